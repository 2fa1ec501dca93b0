/*
 * Gates entry to camera capture behind two permission groups: camera, audio and storage, and
 * coarse and fine location. If both groups are already granted, onCreate goes straight to capture.
 * Otherwise it shows two buttons, each requesting one group, and marks a button accepted once its
 * whole group is granted. When both groups are granted, capture starts after a half-second delay.
 * Starting capture sends the start-foreground action to UploadService, opens CameraCaptureAPI and
 * finishes this screen.
 */
package com.torvitia.filmilycamera.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.torvitia.filmilycamera.Connection.UploadService;
import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.R;
import com.torvitia.filmilycamera.View.PermissionButton;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * The two request codes must differ so onRequestPermissionsResult can tell which button's
     * request came back.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;
    private static final int LOCATION_PERMISSION_CODE = 101;
    private static final String TAG = "PermissionsActivity";

    private static final String[] CAMERA_PERMISSION_STRINGS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private static final String[] LOCATION_PERMISSION_STRINGS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private PermissionButton cameraButton;

    private PermissionButton locationButton;

    private TextView cameraTitle;

    /**
     * The application context, used for every permission check and for starting the service.
     */
    private Context context;

    private ImageButton exit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // A window feature must be requested before any content view is set, so this runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



         context = getApplicationContext();
        // With both groups already granted, capture starts and finish is called, but finish does
        // not return from this method, so the layout below is still inflated.
        if(hasPermissions(context, CAMERA_PERMISSION_STRINGS ) && hasPermissions(context, LOCATION_PERMISSION_STRINGS)){
            startVideoCapture();
        }


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filmily);

        exit = findViewById(R.id.exit);

         cameraButton = findViewById(R.id.cameraButton);
         locationButton = findViewById(R.id.locationButton);
         cameraTitle = findViewById(R.id.camera_title);



        cameraButton.setText("CAMERA ACCESS");
        locationButton.setText("LOCATION ACCESS");

        // The title shows the app's label in upper case rather than a fixed string.
        String applicationName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString().toUpperCase();

        cameraTitle.setText(applicationName);


        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(PermissionsActivity.this, CAMERA_PERMISSION_STRINGS, CAMERA_PERMISSION_CODE);
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(PermissionsActivity.this, LOCATION_PERMISSION_STRINGS, LOCATION_PERMISSION_CODE);
            }
        });

        // Marks groups granted in an earlier session so those buttons do not look pending.
        if(hasPermissions(context, CAMERA_PERMISSION_STRINGS)) {
            cameraButton.setAccepted();
        }

        if(hasPermissions(context, LOCATION_PERMISSION_STRINGS)) {
            locationButton.setAccepted();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The state is read again from the system rather than from grantResults. A partial grant,
        // such as camera without audio, leaves the button unaccepted.
        if(requestCode == CAMERA_PERMISSION_CODE && hasPermissions(context, CAMERA_PERMISSION_STRINGS)){
            cameraButton.setAccepted();
        }
        if(requestCode == LOCATION_PERMISSION_CODE && hasPermissions(context, LOCATION_PERMISSION_STRINGS)){
            locationButton.setAccepted();
        }

        // This runs after either request returns, so whichever group is granted second starts
        // capture. The 500 ms delay comes after the button update.
        if(hasPermissions(context, CAMERA_PERMISSION_STRINGS ) && hasPermissions(context, LOCATION_PERMISSION_STRINGS)){

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startVideoCapture();
                }
            },500);

        }
    }


    /**
     * Returns false on the first permission not granted. Below API 23, or with a null context or
     * null array, it returns true without checking, as does an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void startVideoCapture(){
        // The service is started, then the capture screen is opened, then this one is finished so
        // Back does not return here.
        Intent svc = new Intent(context, UploadService.class);
        svc.setAction(Constants.FOREGROUND_SERVICE.STARTFOREGROUND_ACTION);
        context.startService(svc);

        startActivity(new Intent(this, CameraCaptureAPI.class));

        finish();

    }


    /**
     * Only the first camera id is checked. It returns false below API 21, when there are no
     * cameras, or when access throws.
     */
    boolean isHardwareLevelSupported( int requiredLevel) {
        boolean ans = false;
        int level;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {



            CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
            try {
                String[] cameraIds = manager.getCameraIdList();
                if (cameraIds.length > 0) {
                    level = manager.getCameraCharacteristics(cameraIds[0]).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

                    // A legacy device only satisfies an exact legacy request
                    if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                        return requiredLevel == level;
                    }
                    return requiredLevel <= level;
                }

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        }
        return ans;
    }

    /**
     * Takes a View so it fits the click-handler signature, and only closes this screen.
     */
    public void exit(View v){
        finish();
    }
}
