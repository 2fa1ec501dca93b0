// Plays the device's part under Robolectric (the device itself can't be had): the permissions
// that installing the app grants, and the binding that Android makes to the app's own service.
package com.example.filmilyflutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.pelvevik.androidcolocator.service.CoLocatorService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

public final class Device {

    /** The normal permissions of the manifest: granted as the app is installed. */
    public static final String[] INSTALL_PERMISSIONS = {
            Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.FOREGROUND_SERVICE};

    private Device() {
    }

    /** The preview surface that the device gives a SurfaceView's holder (Robolectric's holder has none). */
    @Implements(SurfaceView.class)
    public static class PreviewSurfaceView extends ShadowSurfaceView {
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** A media store with nothing in it: every query answers no rows. */
    public static class EmptyMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static void install(Application app) {
        shadowOf(app).grantPermissions(INSTALL_PERMISSIONS);
        // a device has an id and, when online, a named network
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // its back camera records 1080p, and its media store holds no photos or videos yet
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_1080P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                17000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 2, 48000));
        Robolectric.setupContentProvider(EmptyMediaStore.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(app, CoLocatorService.class);
        ServiceController<CoLocatorService> service = Robolectric.buildService(CoLocatorService.class, intent);
        // onBind runs here before the service is created; Android always calls onCreate before
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, CoLocatorService.class), service.get().onBind(intent));
        // Android creates the service when it is first started or bound, on the main thread
        new Handler(Looper.getMainLooper()).post(service::create);
    }
}
