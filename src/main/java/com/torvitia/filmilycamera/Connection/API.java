/*
 * Uploads a recorded clip to a server in three stages: a reachability check, registration of the
 * clip's metadata, and then the file split into fixed-size parts that are each registered and
 * uploaded one after another. uploadClip pings the server, POSTClip registers the clip and gets
 * its id, and splitFile writes each chunk to the cache directory and hands it to POSTSnippet. Once
 * every part has a server id, the SnippetManager uploads the parts in sequence through
 * Snippet.upload. All stages share one singleton's mutable state (clip, clipId, progress,
 * snippets, hasFailed), which cleanUp resets between clips. Results and progress go to the
 * listener given to setOnResponseListener, which must be set before any upload starts because the
 * callbacks call it without a null check.
 */
package com.torvitia.filmilycamera.Connection;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.torvitia.filmilycamera.Connection.ion.HeadersCallback;
import com.torvitia.filmilycamera.Connection.ion.HeadersResponse;
import com.torvitia.filmilycamera.Connection.ion.Ion;
import com.torvitia.filmilycamera.Connection.ion.ProgressCallback;
import com.torvitia.filmilycamera.Connection.ion.async.future.FutureCallback;
import com.torvitia.filmilycamera.Connection.ion.builder.Builders;
import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.Data.Clip.Clip;
import com.torvitia.filmilycamera.Data.Settings.UniqueIdentifier;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;

public class API {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one object
     * and one active clip; a new uploadClip clears the previous clip's state.
     */
    private static API instance = new API();

    private static String TAG = "API";

    /**
     * Kept from the last uploadClip call and never cleared by cleanUp, so restartUpload and the
     * request callbacks can still reach it after a clip ends.
     */
    private Context context;
    private File clipFile;
    /**
     * Holds one Snippet per part the server has accepted; cleared by cleanUp, and its size
     * reaching the clip's part count starts the uploads.
     */
    private SnippetManager snippets = new SnippetManager<Snippet>();

    private Clip clip;
    private String deviceId;
    /**
     * Server id returned by POSTClip; each part's request carries it, so responses for an earlier
     * clip can be told apart after cleanUp resets it to 0.
     */
    private int clipId;
    /**
     * Progress on a 0-100 scale from the non-upload stages: 10 when the clip is registered, plus
     * 10 spread over the parts as they are written and another 10 as they are registered.
     * getProgress adds the parts' average upload progress on top.
     */
    private double progress;
    /**
     * Retry limit for POSTClip and POSTSnippet; because the check is attempts <= MAX_ATTEMPTS,
     * attempts 0 through 10 each schedule another try, so a request is sent up to 12 times before
     * failure is reported.
     */
    private final int MAX_ATTEMPTS = 10;
    /**
     * Makes videoResponse(false) report a failure only once, even when several requests fail;
     * cleanUp and retryUpload clear it.
     */
    private boolean hasFailed = false;
    private APIResponseListener responseListener;


    private API(){

    }

    static API getInstance(){
        return instance;
    }

    /**
     * Starts an upload of clip from scratch. A null clip or a missing video file is reported
     * through exceptionResponse with no network call; otherwise the server is pinged and, once it
     * answers, the clip's metadata goes to POSTClip.
     */
    void uploadClip(Context context, Clip clip){
        if(clip == null){
            Log.e(TAG, "Clip is null" );
            exceptionResponse();

            return;
        }
        // Clears any earlier clip's state before the new fields are set, so late responses for
        // parts of a previous clip no longer match clipId.
        cleanUp();
        this.context = context;
        this.clip = clip;
        // Sent as the Device-Id header; the clip's own getDeviceId is what goes into the metadata
        // body.
        deviceId = new UniqueIdentifier(context).getString();

        // clip.getFile() is treated as a path; the check runs before the ping, so a missing file
        // never reaches the server.
        if (!new File(clip.getFile()).isFile()) {
            exceptionResponse();
            Log.e(TAG, "Video File does not exist");
            return;
        }



        Ion.with(context)
                .load(Constants.ENDPOINT.IS_CONNECTED)
                .setHeader("Device-Id", deviceId)
                .setHeader("Filmily-Token", clip.getFilmilyToken())
                .onHeaders(new HeadersCallback() {
                    @Override
                    public void onHeaders(HeadersResponse response) {
                        // A 500 status is only logged here; the outcome is decided by the
                        // completion callback below.
                        if (response.code() == 500) {
                            Log.d(TAG, "IsConnected Response Error Code: " + Integer.toString(response.code()));

                        }
                    }
                })
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject response) {
                        // Cancellation comes from cancelAll in restartUpload or the upload
                        // watchdog, and those paths handle the outcome themselves.
                        if(e instanceof CancellationException){
                            Log.d(TAG, "Cancellation exception");
                            return;
                        }
                        // Any completed request counts as reachable; the response body itself is
                        // not inspected.
                        if (e == null) {
                            Log.d(TAG, "Server Reachable");
                            // Kept in a field because POSTClip's callback later passes it to
                            // splitFile.
                            clipFile = new File(clip.getFile());
                            JsonObject json = new JsonObject();
                            json.addProperty("Filename", clipFile.getName());
                            json.addProperty("Length", (int) clip.getDuration());
                            json.addProperty("NumberOfParts", clip.getNumberOfParts());
                            json.addProperty("DeviceId", clip.getDeviceId());
                            json.addProperty("notes", Constants.EMAIL);
                            json.addProperty("UTCStartTime", clip.getStartTime());
                            json.addProperty("frontCamera", clip.isFrontCamera());
                            json.addProperty("Meta", clip.getMetaData());
                            POSTClip(json, 0);
                        } else {
                            // Reported through videoResponse rather than exceptionResponse, so the
                            // clip state survives for retryUpload.
                            Log.d(TAG, "Server not Reachable marking as failed: " + e.getLocalizedMessage());
                            videoResponse(false);
                            //exception while getting response
                        }
                    }
                });
    }

    /**
     * Resumes after a failure. With no part uploaded yet the whole clip starts again; otherwise
     * hasFailed is cleared so a later failure can be reported again, the server is pinged without
     * the device headers, and the first part not yet uploaded is sent.
     */
    void retryUpload(Context context, Clip clip) {
        //Start from scratch as nothing has started
        if (snippets.successfulUploads() == 0) {
            uploadClip(context, clip);
            //Continue from where left off
        } else {
            hasFailed = false;
            Ion.with(context)
                    .load(Constants.ENDPOINT.IS_CONNECTED)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject response) {
                            if(e instanceof CancellationException){
                                Log.d(TAG, "Cancellation exception");
                                return;
                            }
                            if (e == null) {
                                Log.d(TAG, "Server Reachable");
                                // Registered parts and their ids from the earlier run are reused;
                                // only parts still marked not uploaded are sent.
                                snippets.uploadNextSnippet();
                            } else {
                                Log.d(TAG, "Server not Reachable marking as failed");
                                videoResponse(false);
                                //exception while getting response
                            }
                        }
                    });
        }
    }

    /**
     * Cancels every pending Ion request for the stored context, then starts the stored clip again;
     * if cleanUp has already cleared clip, uploadClip reports an exception response instead.
     */
    void restartUpload(){
        Ion.getDefault(context).cancelAll(context);
        uploadClip(context, clip);
    }

    double getProgress(){
        // Example with 4 parts: after registration and all parts written and registered, progress
        // is 30; with two parts fully sent at 70.5 each, getTotalProgress gives 141 / 4 = 35.25,
        // for 65.25 in all.
        return progress + snippets.getTotalProgress();
    }

    /**
     * Returns 0 when no clip is active, e.g. after cleanUp.
     */
    int getNoOfParts(){
        if(clip == null)
            return 0;
        return clip.getNumberOfParts();
    }

    void setOnResponseListener(APIResponseListener responseListener){
        this.responseListener = responseListener;

    }

    /**
     * Registers the clip's metadata with the server. A response reporting success stores the
     * returned id and splits the file; a response reporting failure ends the clip through
     * exceptionResponse; only a missing response, from a network error or no body, leads to a
     * retry.
     */
    private void POSTClip(final JsonObject json, final int attempts){

        Ion.with(context)
                .load(Constants.ENDPOINT.CLIP)
                .onHeaders(new HeadersCallback() {
                    @Override
                    public void onHeaders(HeadersResponse response) {
                        if (response.code() == 500) {
                            Log.d(TAG, "POSTClip Response Error Code: " + Integer.toString(response.code()));

                        }
                    }
                })
                .setHeader("Device-Id", deviceId)
                .setHeader("Filmily-Token", clip.getFilmilyToken())
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject response) {

                        if(e instanceof CancellationException){
                            Log.d(TAG, "Cancellation exception");
                            return;
                        }
                        // A non-null response ends this attempt whether it succeeded or not; the
                        // retry code below is reached only when no response was parsed.
                        if (response != null) {
                            String message = response.get("filmilyResponseCode").getAsString() + ":" +
                                    response.get("message").getAsString();


                            if (response.get("success").getAsBoolean()) {
                                Log.d(TAG, message + " on attempt " + attempts);
                                // Assigned rather than added, so the clip stage is worth exactly
                                // 10 of the 100.
                                progress = 10;
                                responseListener.progressChange();
                                JsonObject data = response.get("data").getAsJsonObject();
                                clipId = data.get("id").getAsInt();
                                try {
                                    // Runs synchronously on the thread delivering this callback
                                    // and reads the whole file there.
                                    splitFile(clipFile);
                                } catch (IOException e2) {
                                    e2.printStackTrace();
                                    exceptionResponse();
                                    //failed, unable to create snippets
                                }
                            } else {
                                Log.e(TAG,  message);
                                exceptionResponse();
                                //json data post to server failed
                            }
                            return;
                        }

                        if (e != null)
                            Log.d(TAG, "POST CLIP encountered a network upload exception on attempt " + attempts);

                        int attemptMade = attempts + 1;
                        // The value goes to Timer.schedule as milliseconds, so
                        // attempt 1 waits 2^1*10 = 20 ms and attempt 11 waits 2^11*10 = 20480 ms.
                        final int delayMillis = (int) Math.pow(2, attemptMade) * 10;

                            // After the last allowed attempt the failure goes to videoResponse,
                            // which keeps the clip state for retryUpload.
                            if (attempts <= MAX_ATTEMPTS) {
                                // A new Timer per retry; the next POSTClip is built on that
                                // Timer's thread, not on the callback's thread.
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Ends the timer's thread once its one task has run.
                                        timer.cancel();
                                        POSTClip(json, attemptMade);

                                    }
                                }, delayMillis);
                            } else {
                                //Exceptions POSTING
                                videoResponse(false);
                            }

                    }
                });
    }

    /**
     * Reads f in chunks of Constants.CLIP.SNIPPET_SIZE bytes, writes each chunk to its own cache
     * file and hands it to POSTSnippet straight away, so part registrations can be in flight while
     * later chunks are still being written.
     */
    private void splitFile(File f) throws IOException {
        byte[] buffer = new byte[Constants.CLIP.SNIPPET_SIZE];
        int bytesRead;
        int count = 0;
        // The name is split on every dot and only the first two pieces are used; for "clip.mp4"
        // the parts are "clip_0.mp4", "clip_1.mp4" and so on.
        String[] filenameArray = f.getName().split("\\.");
        try (FileInputStream inputStream = new FileInputStream(f);
             BufferedInputStream bis = new BufferedInputStream(inputStream)) {
            //writing byte to file
            while ((bytesRead = bis.read(buffer)) > 0) {
                //write each chunk of data into separate file with different number in name
                String filePartName = filenameArray[0] + "_" + count++ + "." + filenameArray[1];
                // A part left in the cache under the same name is deleted before being rewritten.
                if (new File(context.getCacheDir(), filePartName).isFile()) {
                    new File(context.getCacheDir(), filePartName).delete();
                    Log.d(TAG, "VideoSegment File Exists and deleted");
                }

                File newFile = new File(context.getCacheDir(), filePartName);
                try (FileOutputStream out = new FileOutputStream(newFile)) {

                    out.write(buffer, 0, bytesRead);
                    // Each written part adds an equal share of 10; with 4 parts each adds 2.5.
                    double progressSection = 10.0 / clip.getNumberOfParts();
                    progress += progressSection;

                    responseListener.progressChange();
                    File file = new File(context.getCacheDir(), filePartName);
                    JsonObject json = new JsonObject();
                    json.addProperty("length", bytesRead);
                    // count was already incremented when the name was built, so the index sent is
                    // 1-based: "clip_0.mp4" goes with index 1.
                    json.addProperty("index", count);
                    json.addProperty("clipId", clipId);
                    json.addProperty("crc", "");

                    // Each part starts its own registration retries at attempt 0, independent of
                    // the others.
                    POSTSnippet(json, file, 0);

                    Log.i(TAG, filePartName + " created");

                }

            }
        }
    }

    /**
     * One registered part: its server id, its cache file and its upload state. upload sends the
     * file as multipart to the part's endpoint, retries network failures with growing delays, and
     * on success hands control back to the SnippetManager to send the next part.
     */
    private class Snippet{

        private final int MAX_SNIPPET_ATTEMPTS = 10;

        /**
         * Per-request timeout given to Ion for one part's upload.
         */
        private final int SNIPPET_TIME_OUT = 240000; //4 mins
        /**
         * Watchdog separate from the request timeout: if no progress callback arrives for this
         * long, all of the context's requests are cancelled and failure is reported.
         */
        private final int UPLOAD_PROGRESS_TIME_OUT = 180000; // 3 mins

        private int snippetId;
        private File snippetFile;
        private boolean isUploaded=false;
        private double snippetProgress;

        /**
         * Both Handlers are created with no Looper argument, so they bind to the Looper of the
         * thread constructing the Snippet, and their posted runnables run there.
         */
        final Handler nextAttemptHandler = new Handler();
        final Handler uploadProgressTimeoutHandler = new Handler();

        /**
         * Cancelling through cancelAll makes the pending request complete with a
         * CancellationException, which the completion callback treats as already handled.
         */
        final Runnable uploadProgressTimeOut = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Upload Progress Timed Out" );
                Ion.getDefault(context).cancelAll(context);

                videoResponse(false);
            }
        };

        public Snippet(int snippetId, File snippetFile) {
            this.snippetId = snippetId;
            this.snippetFile = snippetFile;
        }

        /**
         * Sends this part's file, where attempts counts earlier failed tries of this part. The
         * watchdog is armed before the request and re-armed on each progress update; every ending
         * path except a retry removes it, and a retry re-arms it when upload runs again.
         */
        public void upload(final int attempts){
            if(!snippetFile.exists()){
                videoResponse(false);
                //exception file not found
            }
            resetUploadProgressTimeOut();

            Ion.with(context)
                    .load(Constants.ENDPOINT.SNIPPET + "/" + snippetId)
                    .onHeaders(new HeadersCallback() {
                        @Override
                        public void onHeaders(HeadersResponse response) {
                            if (response.code() == 500) {
                                Log.d(TAG, snippetFile.getName()+" Response Error Code: " + Integer.toString(response.code()));

                            }
                        }
                    })
                    .setHeader("Device-Id", deviceId)
                    .setHeader("Filmily-Token", clip.getFilmilyToken())
                    .setTimeout(SNIPPET_TIME_OUT)
                    .uploadProgressHandler(new ProgressCallback() {
                        @Override
                        public void onProgress(long uploaded, long total) {
                            // Scales this part's bytes to 0-70 and adds 0.5: 250 of 1000 bytes
                            // gives 17.5 + 0.5 = 18.0, a full upload 70.5.
                            double newProgress = uploaded*70.0/total + .5;
                            // Only increases are kept, so a retry restarting at 0 bytes does not
                            // move reported progress backwards.
                            if(newProgress > snippetProgress) {
                                snippetProgress = newProgress;
                                responseListener.progressChange();
                            }
                            // Any progress callback, even one without an increase, counts as
                            // activity and pushes back the watchdog.
                            resetUploadProgressTimeOut();
                        }
                    })
                    .setMultipartFile("file", snippetFile)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                        @Override
                        public void onCompleted(Exception e, JsonObject response) {
                            if(e instanceof CancellationException){
                                Log.d(TAG, "Cancelation exception");
                                uploadProgressTimeoutHandler.removeCallbacks(uploadProgressTimeOut);
                                return;
                            }
                            // As in POSTClip, only a missing response leads to a retry; a response
                            // reporting failure ends the whole clip through exceptionResponse.
                            if (response != null) {
                                String message = response.get("filmilyResponseCode").getAsString() +
                                        ":" +
                                        response.get("message").getAsString();
                                if (response.get("success").getAsBoolean()) {
                                    // Set before uploadNextSnippet so this part counts as done and
                                    // is not picked again.
                                    isUploaded=true;
                                    uploadProgressTimeoutHandler.removeCallbacks(uploadProgressTimeOut);
                                    Log.d(TAG, snippetFile.getName()+" uploaded: " + snippets.successfulUploads() + " out of " + clip.getNumberOfParts() + " on attempt " + attempts);
                                    // uploadNextSnippet may already report completion and run
                                    // cleanUp before this part's cache file is deleted below.
                                    snippets.uploadNextSnippet();
                                    if(snippetFile.delete())
                                        Log.d(TAG, "File Deleted" );
                                    else
                                        Log.d(TAG, "File not deleted" );
                                } else {
                                    Log.e(TAG,  message);
                                    uploadProgressTimeoutHandler.removeCallbacks(uploadProgressTimeOut);
                                    exceptionResponse();
                                    //json data post to server failed
                                }
                                return;
                            }

                            if (e != null)
                                Log.d(TAG, snippetFile.getName() + " encountered a network upload exception on attempt " + attempts);

                            final int attemptsMade = attempts + 1;
                            final int delayMillis = (int) Math.pow(2, attemptsMade) * 10;

                            // With MAX_SNIPPET_ATTEMPTS at 10 a part is sent up to 12 times;
                            // retries are posted on nextAttemptHandler rather than a Timer, so
                            // they run on the Snippet's Looper thread.
                            if (attempts <= MAX_SNIPPET_ATTEMPTS) {
                                nextAttemptHandler.postDelayed(new Runnable(){
                                    @Override
                                    public void run() {
                                        upload(attemptsMade);
                                    }
                                }, delayMillis);
                            } else {
                                uploadProgressTimeoutHandler.removeCallbacks(uploadProgressTimeOut);
                                //Exceptions POSTING
                                videoResponse(false);
                            }
                        }
                    });
        }

        /**
         * Removing before posting keeps at most one pending watchdog per Snippet, so the 3-minute
         * window always counts from the latest call.
         */
        private void resetUploadProgressTimeOut(){
            uploadProgressTimeoutHandler.removeCallbacks(uploadProgressTimeOut);
            uploadProgressTimeoutHandler.postDelayed(uploadProgressTimeOut, UPLOAD_PROGRESS_TIME_OUT);
        }

        public boolean isUploaded() {
            return isUploaded;
        }

        public double getProgress() {
            return snippetProgress;
        }
    }

    /**
     * Registers one part's metadata. Success adds a 10/parts share of progress and a Snippet with
     * the returned id to snippets, which starts the uploads once every part is registered; a
     * response reporting failure ends the clip; a missing response is retried with the same
     * backoff and limit as POSTClip.
     */
    private void POSTSnippet(final JsonObject json, final File file, final int attempts) {

        Ion.with(context)
                .load(Constants.ENDPOINT.SNIPPET)
                .onHeaders(new HeadersCallback() {
                    @Override
                    public void onHeaders(HeadersResponse response) {
                        if (response.code() == 500) {
                            Log.d(TAG, "POSTSnippet Response Error Code: " + Integer.toString(response.code()));

                        }
                    }
                })
                .setHeader("Device-Id", deviceId)
                .setHeader("Filmily-Token", clip.getFilmilyToken())
                .setJsonObjectBody(json)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject response) {

                        if(e instanceof CancellationException){
                            Log.d(TAG, "Cancelation exception");
                            return;
                        }
                        // A part of a clip that has already ended, e.g. because another part was
                        // rejected, is dropped: cleanUp has cleared that clip's state.
                        if (json.get("clipId").getAsInt() != clipId) {
                            return;
                        }

                        if (response != null) {
                            String message = response.get("filmilyResponseCode").getAsString() +
                                    ":" +
                                    response.get("message").getAsString();
                            if (response.get("success").getAsBoolean()) {
                                Log.d(TAG, message);

                                double progressSection = 10.0 / clip.getNumberOfParts();
                                progress+=progressSection;
                                responseListener.progressChange();

                                JsonObject data = response.get("data")
                                        .getAsJsonObject();
                                int snippetId = data.get("id").getAsInt();

                                // Parts are added in the order their registrations complete, and
                                // uploads later follow this list order.
                                snippets.add(new Snippet(snippetId, file));

                            } else {
                                Log.e(TAG,  message);
                                exceptionResponse();
                                //json data post to server failed
                            }
                            return;
                        }

                        if (e != null)
                            Log.d(TAG, "POST snippet encountered a network upload exception on attempt " + attempts);

                        final int attemptsMade = attempts + 1;
                        final int delayMillis = (int) Math.pow(2, attemptsMade) * 10;

                            if (attempts <= MAX_ATTEMPTS) {
                                Timer timer = new Timer();
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        timer.cancel();
                                        // Not retried once its clip has ended, e.g. when another
                                        // part was rejected and cleanUp ran.
                                        if (json.get("clipId").getAsInt() == clipId)
                                            POSTSnippet(json, file, attemptsMade);

                                    }
                                }, delayMillis);
                            } else {
                                //Exceptions POSTING
                                videoResponse(false);
                            }

                    }
                });
    }

    /**
     * List of registered parts that also drives their uploads: adding the last expected part
     * starts the first upload, and each completed upload calls uploadNextSnippet to pick the next
     * one.
     */
    private class SnippetManager<T> extends ArrayList<Snippet> {


        @Override
        public boolean add(Snippet snippet) {
            boolean result = super.add(snippet);


            // Uploads start only when the count equals the part count exactly; the first entry
            // goes first and the rest follow one at a time through uploadNextSnippet.
            if(size() == clip.getNumberOfParts()){
                     get(0).upload(0);
            }

            return result;
        }

        /**
         * Divides by the clip's part count rather than size(), so parts not yet registered count
         * as 0.
         */
        double getTotalProgress(){
            if(size()==0) return 0;
            double progress = 0.0;

            for(int i=0; i<this.size(); i++){
                progress+=get(i).getProgress();
            }

            return progress/clip.getNumberOfParts();
        }

        /**
         * Counted by scanning on each call, so retryUpload and uploadNextSnippet see the current
         * state.
         */
        int successfulUploads() {
            int count = 0;

            for (int i = 0; i < this.size(); i++) {
                if (get(i).isUploaded())
                    count++;
            }
            return count;
        }

        /**
         * Reports success once every expected part is uploaded; otherwise uploads the first entry,
         * in list order, not yet marked uploaded. If all listed parts are uploaded but fewer than
         * the part count are listed, nothing is sent or reported.
         */
        void uploadNextSnippet() {

            // snippets is this same list, reached through the outer field.
            if (snippets.successfulUploads() == clip.getNumberOfParts()) {
                Log.d(TAG, "Successful upload ");
                videoResponse(true);

                return;
            }

            for (int i = 0; i < this.size(); i++) {

                if (!get(i).isUploaded) {
                    get(i).upload(0);

                    return;
                }
            }
        }
    }

    /**
     * Success is always reported and then clears the clip state; failure is reported once until
     * hasFailed is cleared, and keeps the state so retryUpload can resume.
     */
    private void videoResponse(boolean success){

        if(success){
            responseListener.videoResponse(true, clip);

            cleanUp();
        }
        else{
            if(!hasFailed) {
                responseListener.videoResponse(false, clip);
                hasFailed = true;
            }
        }
    }

    /**
     * Reports failure with a null clip and clears all state, so a following retryUpload starts the
     * clip over; unlike videoResponse it is not limited by hasFailed.
     */
    private void exceptionResponse(){
        responseListener.videoResponse(false, null);
        cleanUp();
    }

    /**
     * Leaves context, deviceId and responseListener in place; resetting clipId to 0 makes late
     * part responses for this clip mismatch, and clearing clip makes getNoOfParts return 0 and
     * restartUpload report an exception.
     */
    private void cleanUp(){
        clipId = 0;
        progress = 0;
        clipFile = null;
        clip = null;
        snippets.clear();
        hasFailed = false;
    }

}
