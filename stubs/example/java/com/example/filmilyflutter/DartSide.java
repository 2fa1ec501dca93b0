// Example that plays the Dart side (the Flutter engine can't be had): it starts the app's launcher
// activity under Robolectric, sends the channel calls named in -Dcalls, prints each reply and the
// screen that each call opened, and with -Dpng writes a picture of the last screen shown.
package com.example.filmilyflutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.torvitia.filmilycamera.Activity.PermissionsActivity;
import com.torvitia.filmilycamera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DartSide {

    private static final String CHANNEL = "com.filmily.flutter/filmilycamera";

    private Activity shown;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        MainActivity main = (MainActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shown = main;

        Deque<String> words = new ArrayDeque<>(Arrays.asList(System.getProperty("calls", "").trim().split("\\s+")));
        while (!words.isEmpty() && !words.peek().isEmpty()) {
            String method = words.poll();
            Map<String, Object> arguments = null;
            if (method.equals("openFilmily")) {
                arguments = new HashMap<>();
                arguments.put("token", words.poll());
                arguments.put("isProduction", Boolean.parseBoolean(words.poll()));
                arguments.put("email", words.poll());
            }
            main.getFlutterView().send(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
                public void success(Object result) {
                    System.out.println(method + " -> " + result);
                }

                public void error(String code, String message, Object details) {
                    System.out.println(method + " -> error " + code + ": " + message);
                }

                public void notImplemented() {
                    System.out.println(method + " -> notImplemented");
                }
            });
            follow(main);
        }
        if (Boolean.getBoolean("grant") && shown instanceof PermissionsActivity) {
            // the user accepts both groups as the permission screen asks for them
            grant((PermissionsActivity) shown, R.id.cameraButton);
            grant((PermissionsActivity) shown, R.id.locationButton);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            follow(shown);
        }
        if (System.getProperty("png") != null) {
            View screen = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen written to " + System.getProperty("png"));
        }
    }

    /** Starts what the activity asked for, as Android would, and prints it. */
    private void follow(Activity from) {
        Intent service;
        while ((service = shadowOf(from.getApplication()).getNextStartedService()) != null) {
            System.out.println("  started service " + service.getComponent().getShortClassName()
                    + " (" + service.getAction() + ")");
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next != null) {
            System.out.println("  opened " + next.getComponent().getShortClassName());
            shown = Robolectric.buildActivity(loadActivity(next), next).setup().get();
        }
    }

    private static Class<? extends Activity> loadActivity(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void grant(PermissionsActivity screen, int button) {
        screen.findViewById(button).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
        shadowOf(screen.getApplication()).grantPermissions(asked);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(requestCode, asked, results);
    }
}
