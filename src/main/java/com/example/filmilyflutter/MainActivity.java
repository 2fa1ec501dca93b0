/*
 * Sets up a portrait, full-screen Flutter activity that keeps the screen on, starts the location
 * and Firebase libraries, and serves three calls from Dart on one method channel. "openFilmily"
 * builds a camera intent from the caller's token, mode flag and email and starts it. "instanceId"
 * and "deviceId" return identifiers, and any other method name is answered as not implemented.
 */
package com.example.filmilyflutter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.torvitia.filmilycamera.DeviceId;
import com.torvitia.filmilycamera.Filmily;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import net.pelvevik.androidcolocator.CoLocator;

public class MainActivity extends FlutterActivity {

    private static final String CHANNEL = "com.filmily.flutter/filmilycamera";

    MethodChannel channel;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        CoLocator.init(getApplication(), "YOUR_COLOCATOR_APP_KEY.colocator.net:443/socket", "YOUR_COLOCATOR_APP_KEY");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A window feature can only be requested before a content view is added, which is why the
        // window setup runs ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);

        context = getApplicationContext();

        FirebaseApp.initializeApp(this);

        // getFlutterView() is used only after super.onCreate, and the Dart side must use the same
        // channel name.
        channel = new MethodChannel(getFlutterView(), CHANNEL);
        channel.setMethodCallHandler(
                new MethodChannel.MethodCallHandler() {
                    @Override
                    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {

                        if (call.method.equals("openFilmily")) {

                            String monetizeToken = call.argument("token");
                            // Unboxing the Boolean means "isProduction" must be sent; a missing
                            // value throws a NullPointerException here.
                            boolean isProduction = call.argument("isProduction");
                            String email = call.argument("email");

                            openFilmily(monetizeToken, isProduction, email);

                            // Success is reported once startActivity is requested, not when the
                            // camera screen closes.
                            result.success(true);

                        } else if (call.method.equals("instanceId")) {
                            result.success(token());
                        } else if (call.method.equals("deviceId")) {
                            result.success(new DeviceId(context).getDeviceId());
                        } else {
                            result.notImplemented();
                        }
                    }
                }
        );
    }

    /**
     * getToken() can return null while no token has been generated yet, and Dart then receives
     * null.
     */
    private String token() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        return refreshedToken;
    }

    private void openFilmily(String aToken, boolean isProduction, String email) {

        Filmily filmily = new Filmily(getApplicationContext(), aToken, isProduction);
        startActivity(filmily.cameraInstance(email));
    }
}
