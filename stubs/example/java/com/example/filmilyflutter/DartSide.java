// Example that plays the Dart side (the Flutter engine can't be had): it starts the app's launcher
// activity under Robolectric, sends the channel calls named in -Dcalls, prints each reply and the
// screen that each call opened, with -Drecord records one clip on the capture screen and shows its
// upload to the camera API stand-in, and with -Dpng writes a picture of the last screen shown.
package com.example.filmilyflutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torvitia.filmilycamera.Activity.CameraCaptureAPI;
import com.torvitia.filmilycamera.Activity.PermissionsActivity;
import com.torvitia.filmilycamera.R;

import net.pelvevik.androidcolocator.service.CoLocatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import stubs.CameraApiServer;
import stubs.PositioningServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = Device.PreviewSurfaceView.class)
public class DartSide {

    private static final String CHANNEL = "com.filmily.flutter/filmilycamera";

    private Activity shown;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CameraApiServer cameraApi = CameraApiServer.start();
        PositioningServer positioning = PositioningServer.start();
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
        if (Boolean.getBoolean("record") && shown instanceof CameraCaptureAPI) {
            record((CameraCaptureAPI) shown, cameraApi);
        }
        System.out.println("positioning server: " + positioning.opened.size() + " sockets opened");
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
        positioning.close();
        cameraApi.close();
    }

    /** The user records a clip of six megabytes (the device writes the recorder's bytes); the upload then runs. */
    private void record(CameraCaptureAPI capture, CameraApiServer cameraApi) throws Exception {
        SurfaceView preview = capture.findViewById(R.id.SurfaceView);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, 1080, 1920);
        }
        View button = capture.findViewById(R.id.record_button);
        button.performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(capture, "recorder");
        String path = shadowOf(recorder).getOutputPath();
        byte[] clip = new byte[6 * 1024 * 1024];
        new java.util.Random(1).nextBytes(clip);
        Files.write(Paths.get(path), clip);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(capture, Uri.fromFile(new File(path))),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        button.performClick();
        System.out.println("recorded " + path);
        follow(capture);
        for (int i = 0; i < 600 && cameraApi.clips.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (int i = 0; i < 600 && !cameraApi.clips.isEmpty()
                && cameraApi.upload(cameraApi.clips.keySet().iterator().next()).length < clip.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        for (Integer id : cameraApi.clips.keySet()) {
            System.out.println("camera API received clip " + id + " " + cameraApi.clips.get(id) + " in "
                    + cameraApi.parts.size() + " parts, equal to the file: "
                    + Arrays.equals(clip, cameraApi.upload(id)));
        }
    }

    /** Starts what the activity asked for, as Android would, and prints it. */
    private void follow(Activity from) {
        Intent service;
        while ((service = shadowOf(from.getApplication()).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            System.out.println("  started service " + service.getComponent().getShortClassName()
                    + " (" + service.getAction() + ")");
            // Android would also deliver this start to the bound service's onStartCommand; here
            // the intent is only printed and dropped.
            if (name.equals(CoLocatorService.class.getName())) {
                continue; // the device created it as it was bound
            }
            if (services.containsKey(name) && shadowOf(services.get(name).get()).isStoppedBySelf()) {
                services.remove(name).destroy();
            }
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(load(service, Service.class), service).create());
            }
            // Every start here passes flags 0 and start id 1; Android gives each start of a
            // running service a new, higher start id.
            services.get(name).withIntent(service).startCommand(0, 1);
        }
        // Only one started activity is taken per call, and the one shown before is neither paused
        // nor stopped; Android would start each started activity and stop the one it covers.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            System.out.println("  asked another app for " + next);
        } else if (next != null) {
            System.out.println("  opened " + next.getComponent().getShortClassName());
            shown = Robolectric.buildActivity(load(next, Activity.class), next).setup().get();
        }
    }

    private static <T> Class<? extends T> load(Intent intent, Class<T> kind) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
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
