package com.torvitia.filmilycamera.Connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.Data.Clip.Clip;
import com.torvitia.filmilycamera.Data.Clip.ClipBuffer;
import com.torvitia.filmilycamera.Data.Settings.UniqueIdentifier;
import com.torvitia.filmilycamera.Filmily;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.CameraApiServer;

/**
 * Conscrypt stays off for these tests, so the platform's own TLS provider is used.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CameraApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own stub server, closed again in tearDown.
        server = CameraApiServer.start();
        new Filmily(app, "t0k", false);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void uploadsEachQueuedClipWholeInParts() throws Exception {
        // queue() gives 5 MiB + 4321 bytes two parts and 1000 bytes one, so a is split and b is
        // not.
        byte[] a = queue("a.mp4", 5 * 1024 * 1024 + 4321);
        byte[] b = queue("b.mp4", 1000);
        ServiceController<UploadService> service = start();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<String> texts = new ArrayList<>();
        int[] progress = {0};
        // Samples notification 101 on every looper pass, keeping each distinct text in the order
        // it was first seen.
        await(() -> {
            Notification n = shadowOf(nm).getNotification(101);
            String text = n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            if (n != null && !texts.contains(text)) texts.add(text);
            if (n != null) progress[0] = Math.max(progress[0], n.extras.getInt(Notification.EXTRA_PROGRESS));
            return stopped(service);
        });
        // One "n of total" text per clip, in queue order.
        assertEquals(List.of("1 of 2", "2 of 2"), texts);
        assertTrue(progress[0] > 10);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, nm.getNotificationChannel("CLIP_UPLOAD_SERVICE").getImportance());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertEquals(0, new ClipBuffer(app).count());
        int idA = clipId("a.mp4"), idB = clipId("b.mp4");
        // Clips are registered in queue order, so a gets the lower id.
        assertTrue(idA < idB);
        assertArrayEquals(a, server.upload(idA));
        assertArrayEquals(b, server.upload(idB));
        JsonObject clip = server.clips.get(idA);
        assertEquals(2, clip.get("NumberOfParts").getAsInt());
        // Length, start time and Meta come straight from the Clip built in queue().
        assertEquals(3, clip.get("Length").getAsInt());
        assertEquals(Build.MODEL, clip.get("DeviceId").getAsString());
        assertEquals(1700000000000L, clip.get("UTCStartTime").getAsLong());
        assertEquals("{\"recording\":[]}", clip.get("Meta").getAsString());
        String deviceId = new UniqueIdentifier(app).getString();
        // The token header is the "t0k" given to Filmily in setUp, not the token stored on the
        // clip.
        for (CameraApiServer.Request r : server.requests) {
            assertEquals(deviceId, r.headers.get("Device-Id"));
            assertEquals("t0k", r.headers.get("Filmily-Token"));
        }
    }

    @Test
    public void dropsMissingFileAndRefusedClips() throws Exception {
        // Queued first: a clip whose file does not exist, with no id yet.
        new ClipBuffer(app).append(new Clip(null, "t0k", "/nowhere/gone.mp4", 3, 1, Build.MODEL, 1L, false, "{}"));
        queue("b.mp4", 1000);
        queue("c.mp4", 1000);
        server.refuse = true;
        ServiceController<UploadService> service = start();
        await(() -> stopped(service));
        // The missing file and both refused clips all leave the buffer.
        assertEquals(0, new ClipBuffer(app).count());
        List<String> posted = new ArrayList<>();
        for (CameraApiServer.Request r : server.requests) {
            assertFalse(r.path.startsWith("/api/Snippet"));
            if (r.path.equals("/api/Clip")) posted.add(r.json().get("Filename").getAsString());
        }
        // The missing file is never posted; b and c are posted but never get to parts.
        assertEquals(List.of("b.mp4", "c.mp4"), posted);
    }

    @Test
    public void rejectedPartDropsOnlyItsOwnClip() throws Exception {
        // every part registration of a three-part clip is rejected while the others are pending
        queue("a.mp4", 10 * 1024 * 1024 + 1);
        byte[] b = queue("b.mp4", 1000);
        // Part registrations are held, so all three of a's pile up before any answer.
        server.hold = "/api/Snippet";
        ServiceController<UploadService> service = start();
        await(() -> server.requests.stream().filter(r -> r.path.equals("/api/Snippet")).count() == 3);
        // Forgetting the clips before release makes every held registration fail.
        server.clips.clear();
        server.hold = null;
        await(() -> stopped(service));
        assertArrayEquals(b, server.upload(clipId("b.mp4")));
    }

    @Test
    public void rejectedPartUploadLeavesNoStallTimerForTheNextClip() throws Exception {
        queue("a.mp4", 1000);
        byte[] b = queue("b.mp4", 1000);
        // The trailing slash holds the part upload itself, not the part registration.
        server.hold = "/api/Snippet/";
        ServiceController<UploadService> service = start();
        await(() -> server.requests.stream().anyMatch(r -> r.path.startsWith("/api/Snippet/")));
        // Forgetting the snippets makes the held upload fail when it is let go.
        server.snippets.clear();
        server.hold = "/api/version";
        // Two version checks: one for a, then the held one for b.
        await(() -> server.requests.stream().filter(r -> r.path.equals("/api/version")).count() == 2);
        // the next clip's version check is held, so the clock stays put (Ion's request timeouts run
        // on it): no stall timer of the rejected clip may be left pending
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        server.hold = null;
        await(() -> stopped(service));
        assertArrayEquals(b, server.upload(clipId("b.mp4")));
    }

    @Test
    public void destroyedServiceRunsNoPendingRetry() throws Exception {
        queue("a.mp4", 1000);
        // The first request gets no answer, so a retry is scheduled.
        server.silent = true;
        ServiceController<UploadService> service = start();
        awaitRetryScheduled();
        server.silent = false;
        int requests = server.requests.size();
        service.destroy();
        // Four minutes runs well past the retry delay.
        idleFourMinutes();
        assertEquals(requests, server.requests.size());
    }

    @Test
    public void api2CreatesTheRecordOfANewClip() throws Exception {
        queue("n.mp4", 1000);
        // The clip has no id before this; uploadClip fills it in on this same object.
        Clip clip = new ClipBuffer(app).first();
        List<Clip> updated = new ArrayList<>();
        API2 api2 = new API2();
        api2.setApiResponse(new ApiResponse() {
            public void videoResponse(int result) {}
            public void progressChange() {}
            public void updateClip(Clip c) { updated.add(c); }
        });
        api2.uploadClip(app, clip);
        await(() -> updated.size() == 2);
        assertEquals(clipId("n.mp4"), (int) clip.getId());
        // 1000 bytes is a single part.
        assertEquals(1, clip.getSnippets().size());
    }

    @Test
    public void unansweredClipStaysFirstAndIsRetriedAfterDelay() throws Exception {
        byte[] a = queue("a.mp4", 1000);
        server.silent = true;
        ServiceController<UploadService> service = start();
        awaitRetryScheduled();
        assertTrue(new ClipBuffer(app).first().getFile().endsWith("a.mp4"));
        int requests = server.requests.size();
        // The retry is due 30 s after it was scheduled: nothing goes out at 29 s, and the 30th
        // second sends it.
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertEquals(requests, server.requests.size());
        server.silent = false;
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> stopped(service));
        assertArrayEquals(a, server.upload(clipId("a.mp4")));
    }

    @Test
    public void restartStartsTheClipOverAndCancelStops() throws Exception {
        byte[] a = queue("a.mp4", 1000);
        server.silent = true;
        ServiceController<UploadService> service = start();
        awaitRetryScheduled();
        server.silent = false;
        // Ion's request timeouts (30 s) run on the main looper's clock: it moves a second before
        // Restart, so the 29 s after it reach the retry pending before Restart but no timeout
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        service.withIntent(action(Constants.FOREGROUND_SERVICE.RESTART_UPLOAD_ACTION)).startCommand(0, 2);
        // the retry pending before Restart must not start the clip a second time
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        await(() -> stopped(service));
        assertArrayEquals(a, server.upload(clipId("a.mp4")));
        // Only one clip record, so neither the retry nor Restart registered the clip twice.
        assertEquals(1, server.clips.size());

        // Cancel during the version check, then during the part upload: nothing comes back
        queue("b.mp4", 1000);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (String path : List.of("/api/version", "/api/Snippet/")) {
            server.hold = path;
            int before = server.requests.size();
            ServiceController<UploadService> second = start();
            // skip(before) limits the wait to requests of this round.
            await(() -> server.requests.stream().skip(before).anyMatch(r -> r.path.startsWith(path)));
            second.withIntent(action(Constants.FOREGROUND_SERVICE.STOPFOREGROUND_ACTION)).startCommand(0, 2);
            server.hold = null;
            // Cancel stops the service at once, with no looper idling needed.
            assertTrue(stopped(second));
            assertTrue(shadowOf(second.get()).isForegroundStopped());
            int requests = server.requests.size();
            // Any retry or timeout left behind would send a request within these four minutes.
            idleFourMinutes();
            assertEquals(requests, server.requests.size());
            assertNull(shadowOf(nm).getNotification(101));
            // Cancel keeps the clip queued at the front for a later run.
            assertTrue(new ClipBuffer(app).first().getFile().endsWith("b.mp4"));
        }
    }

    /** Writes a clip file and queues it as the capture screen does. */
    private byte[] queue(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so equal sizes give equal bytes on every run.
        new Random(size).nextBytes(bytes);
        File file = new File(app.getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        // Parts are length / 5 MiB + 1: 1000 bytes gives 1, 5 MiB + 4321 gives 2, 10 MiB + 1 gives
        // 3.
        new ClipBuffer(app).append(new Clip(null, Constants.RELEASE_TYPE.TOKEN, file.getAbsolutePath(), 3,
                (int) (file.length() / (5 * 1024 * 1024L)) + 1, Build.MODEL, 1700000000000L, false,
                "{\"recording\":[]}"));
        return bytes;
    }

    private Intent action(String action) {
        return new Intent(app, UploadService.class).setAction(action);
    }

    private ServiceController<UploadService> start() {
        return Robolectric.buildService(UploadService.class,
                action(Constants.FOREGROUND_SERVICE.STARTFOREGROUND_ACTION)).create().startCommand(0, 1);
    }

    private static boolean stopped(ServiceController<UploadService> service) {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    private int clipId(String name) {
        // get() throws if no clip with that filename was registered.
        return server.clips.entrySet().stream().filter(e -> e.getValue().get("Filename").getAsString().equals(name))
                .findFirst().get().getKey();
    }

    private static void awaitRetryScheduled() throws InterruptedException {
        // True once the main looper holds a task due later than its current time.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
    }

    /** Runs the device clock four minutes on, then the main looper for a second more. */
    private static void idleFourMinutes() throws InterruptedException {
        // Idling moves the clock and runs what falls due; the loop then lets callbacks from Ion's
        // threads arrive and run.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper, where Ion delivers its callbacks, until done (at most 30 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Wall-clock deadline, since the looper's clock only moves when the test idles it.
        long end = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
