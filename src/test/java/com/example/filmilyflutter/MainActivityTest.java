package com.example.filmilyflutter;

import static org.junit.Assert.assertEquals;

import android.content.Intent;


import com.torvitia.filmilycamera.Activity.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void channelAnswersEachCall() {
        Device.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final List<Object> replies = new ArrayList<>();
        MethodChannel.Result result = new MethodChannel.Result() {
            public void success(Object r) { replies.add(r); }
            public void error(String c, String m, Object d) { replies.add("error " + c); }
            public void notImplemented() { replies.add("notImplemented"); }
        };
        String channel = "com.filmily.flutter/filmilycamera";
        // deviceId is asked twice to check that it gives the same answer both times.
        activity.getFlutterView().send(channel, new MethodCall("deviceId", null), result);
        activity.getFlutterView().send(channel, new MethodCall("deviceId", null), result);
        activity.getFlutterView().send(channel, new MethodCall("instanceId", null), result);
        // A method the channel does not know must answer notImplemented, not error.
        activity.getFlutterView().send(channel, new MethodCall("other", null), result);
        Map<String, Object> args = new HashMap<>();
        args.put("token", "t0k");
        args.put("isProduction", false);
        args.put("email", "a@b.c");
        activity.getFlutterView().send(channel, new MethodCall("openFilmily", args), result);

        // Replies are checked by index, which assumes each call answered before the next one was
        // sent.
        assertEquals(replies.get(0), replies.get(1));
        assertEquals(null, replies.get(2));
        assertEquals("notImplemented", replies.get(3));
        // openFilmily answers true and also starts the permission screen, which is checked below.
        assertEquals(true, replies.get(4));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
    }
}
