/*
 * Creates the clip record on the server and hands the new clip id to a ClipCompletionHandler.
 * upload skips the request when the clip already has an id. Otherwise createClip builds a JSON
 * body from the clip's metadata and POSTClip sends it, rescheduling itself on a Timer with a
 * growing delay while no JSON reply arrives. Each run ends in at most one handler call: SUCCESS
 * with the id, EXCEPTION when the server answers with success false, and FAILURE when retries run
 * out. A cancelled request calls nothing.
 */
package com.torvitia.filmilycamera.Connection;

import android.content.Context;
import android.util.Log;

import com.torvitia.filmilycamera.Connection.ion.HeadersCallback;
import com.torvitia.filmilycamera.Connection.ion.HeadersResponse;
import com.torvitia.filmilycamera.Connection.ion.Ion;
import com.torvitia.filmilycamera.Connection.ion.async.future.FutureCallback;
import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.Data.Clip.Clip;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;

public class ClipWrapper extends Wrapper {

    private static String TAG = "ClipWrapper";

    /**
     * Source-only marker for int values limited to the three result codes below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ClipResult {}
    static final int SUCCESS = 0;
    static final int FAILURE = 1;
    static final int EXCEPTION = 2;

    private final int MAX_ATTEMPTS = 10;
    private Clip clip;
    private File clipFile;
    private ClipCompletionHandler completionHandler;

    public ClipWrapper(Context context, String deviceId, Clip clip, ClipCompletionHandler completionHandler) {
        super(context, deviceId);
        this.clip = clip;
        this.deviceId = deviceId;
        this.completionHandler = completionHandler;
    }

    public void upload(){
        // An existing id is reported at once as SUCCESS, without any request.
        if(clip.getId() != null){
            completionHandler.completion(SUCCESS, clip.getId());
            return;
        }else{
            createClip();
        }
    }

    private void createClip(){
        clipFile = new File(clip.getFile());
        JsonObject clipBody = new JsonObject();
        clipBody.addProperty("Filename", clipFile.getName());
        clipBody.addProperty("Length", (int) clip.getDuration());
        clipBody.addProperty("NumberOfParts", clip.getNumberOfParts());
        clipBody.addProperty("DeviceId", clip.getDeviceId());
        clipBody.addProperty("UTCStartTime", clip.getStartTime());
        clipBody.addProperty("Meta", clip.getMetaData());
        // The retry chain starts at attempt 0.
        POSTClip(clipBody, 0);
    }

    /**
     * Sends one POST with the same body each time. attempts counts earlier tries and sets both the
     * back-off delay and the retry limit.
     */
    private void POSTClip(final JsonObject body, final int attempts){
        Ion.with(context)
                .load(Constants.ENDPOINT.CLIP)
                .onHeaders(new HeadersCallback() {
                    @Override
                    public void onHeaders(final HeadersResponse headers) {
                        if (headers.code() == 500) {
                            Log.d(TAG, "POSTClip Response Error Code: "+Integer.toString(headers.code()));
                        }
                    }
                })
                .setHeader("Device-Id", deviceId)
                .setHeader("Filmily-Token", Constants.RELEASE_TYPE.TOKEN)
                .setJsonObjectBody(body)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A cancelled request returns without calling the handler, so nothing is
                        // reported for this clip.
                        if (e instanceof CancellationException){
                            Log.d(TAG, "Cancellation exception");
                            return;
                        }
                        // Any JSON reply ends the chain without retry. success true must carry
                        // data.id as an int, and success false is reported as EXCEPTION.
                        if (result != null){
                            String responseCode = result.get("filmilyResponseCode").getAsString();
                            boolean status = result.get("success").getAsBoolean();

                            if (status) {
                                Log.d(TAG, responseCode + " on attempt " + attempts);
                                JsonObject dataObj = result.get("data").getAsJsonObject();
                                int clipId = dataObj.get("id").getAsInt();
                                completionHandler.completion(SUCCESS, clipId);
                            }else{
                                Log.e(TAG, responseCode);
                                completionHandler.completion(EXCEPTION, null);
                            }
                            return;
                        }

                        if (e != null) {
                            Log.d(TAG, "POST CLIP encountered a network upload exception on attempt "+attempts);
                        }
                        int attemptNum = attempts + 1;
                        // The delay grows as 2^(attempts+1)*10 ms: 20 ms after the first failure,
                        // 40 ms after the second, up to 20480 ms before the last try.
                        int timeInMillis = (int) Math.pow(2, (attemptNum)) * 10;

                        // Retries are scheduled after attempts 0 through 10, so at most twelve
                        // requests go out before FAILURE.
                        if (attempts <= MAX_ATTEMPTS) {
                            // A new Timer per retry runs the next POST on that timer's background
                            // thread, not on the callback's thread.
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Ends the timer's thread once its one task has run.
                                    timer.cancel();
                                    POSTClip(body, attemptNum);
                                }
                            }, timeInMillis);
                        }else{
                            completionHandler.completion(FAILURE, null);
                        }
                    }
                });
    }
}
