/*
 * Starts a clip upload. It checks that the clip and its video file exist, probes the server's
 * connection endpoint, gets a server clip id through ClipWrapper when the clip has none, and then
 * cuts the video into snippet files in the app cache. uploadClip saves the context and clip in
 * fields that the later callback steps read. Every result path calls the ApiResponse given to
 * setApiResponse, so that setter must run before a reply arrives. Results use the SUCCESS, FAILURE
 * and EXCEPTION codes, and clip changes go back through updateClip.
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
import com.torvitia.filmilycamera.Data.Clip.Snippet;
import com.torvitia.filmilycamera.Data.Settings.UniqueIdentifier;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class API2 {

    private static String TAG = "API";

    /**
     * Source-only marker for int values limited to the three result codes below.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface APIResult {}
    static final int SUCCESS = 0;
    static final int FAILURE = 1;
    static final int EXCEPTION = 2;

    private final int MAX_ATTEMPTS = 10;
    private String deviceId;
    private ApiResponse response;
    private Clip clip;
    private Context context;

    public API2(){

    }

    /**
     * Returns without calling the listener when the clip is null or its file is missing. Otherwise
     * it returns at once, and the outcome comes later from the request callbacks.
     */
    void uploadClip(Context context, final Clip clip) {
        if (clip == null){
            Log.e(TAG, "Clip is null");
            return;
        }

        // Kept in fields because uploadSnippets and createSnippetFiles take no arguments and run
        // later from callbacks.
        this.context = context;
        this.clip = clip;

        deviceId = new UniqueIdentifier(context).getString();

        File testFile = new File(clip.getFile());
        if (!testFile.isFile()){
            Log.e(TAG, "Video File does not exist");
            return;
        }

        // Reachability probe: only whether an exception is reported matters, and the reply's JSON
        // is never read. Any exception is reported as FAILURE, with no retry.
        Ion.with(context)
                .load(Constants.ENDPOINT.IS_CONNECTED)
                .setHeader("Device-Id", deviceId)
                .setHeader("Filmily-Token", Constants.RELEASE_TYPE.TOKEN)
                .onHeaders(new HeadersCallback() {
                    @Override
                    public void onHeaders(final HeadersResponse headers) {
                        // Only a 500 status is logged; the JSON callback below still decides the
                        // outcome.
                        if (headers.code() == 500) {
                            Log.d(TAG, "IsConnected Response Error Code: "+Integer.toString(headers.code()));
                        }
                    }
                })
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            Log.d(TAG, "Server Reachable");
                            // A clip that already has a server id skips clip creation and goes
                            // straight to snippet splitting; a null id goes through ClipWrapper,
                            // which creates the clip record first.
                            if(clip.getId() != null)
                            {
                                uploadSnippets();
                            }else{
                                // On SUCCESS the new id is stored on the clip and pushed to the
                                // listener before splitting starts. FAILURE and EXCEPTION pass
                                // straight through as this class's codes of the same name.
                                ClipWrapper wrapper = new ClipWrapper(context, deviceId, clip, new ClipCompletionHandler() {
                                    @Override
                                    public void completion(@ClipWrapper.ClipResult int result, Integer clipId) {
                                        switch (result) {
                                            case ClipWrapper.SUCCESS:
                                                clip.setId(clipId);
                                                response.updateClip(clip);
                                                uploadSnippets();
                                                break;
                                            case ClipWrapper.FAILURE:
                                                response.videoResponse(FAILURE);
                                                break;
                                            case ClipWrapper.EXCEPTION:
                                                response.videoResponse(EXCEPTION);
                                                break;
                                        }
                                    }
                                });
                                wrapper.upload();
                            }
                        } else {
                            Log.d(TAG, "Server not Reachable marking as failed");
                            response.videoResponse(FAILURE);
                        }
                    }
                });
    }

    /**
     * Splits the file only when the clip has no snippets; a clip that already has snippets is left
     * unchanged.
     */
    private void uploadSnippets() {
        if (clip.getSnippets().size() == 0){
            try {
                createSnippetFiles();
            } catch (IOException e) {
                // A read or write failure drops the snippets written so far, so a later run
                // splits the file again, and is reported to the listener.
                e.printStackTrace();
                clip.getSnippets().clear();
                response.videoResponse(EXCEPTION);
            }

        }
    }

    /**
     * Reads the video through a buffer of Constants.CLIP.SNIPPET_SIZE bytes and writes each read
     * to its own cache file, named after the clip with a part number, so clip.mp4 gives
     * clip_0.mp4, clip_1.mp4 and so on. Each file becomes a Snippet with no id and uploaded false.
     * The listener gets updateClip once, after the last part.
     */
    private void createSnippetFiles() throws IOException {
        File clipFile = new File(clip.getFile());

        int count;
        byte data[] = new byte[Constants.CLIP.SNIPPET_SIZE];

        // The name needs at least one dot, or nameParts[1] throws; with several dots only the first
        // two pieces are kept.
        String[] nameParts = clipFile.getName().split("\\.");

        try (FileInputStream bis = new FileInputStream(clipFile)) {

            try (BufferedInputStream bf = new BufferedInputStream(bis)) {
                int partCounter = 0;
                // read returns -1 at end of file, which ends the loop. The write is limited to
                // count, so a shorter last read carries no stale bytes from the reused buffer.
                while ((count = bf.read(data)) > 0) {
                    //write each chunk of data read from the buffer to a new file.

                    String fileName = nameParts[0] + "_" + partCounter + "." + nameParts[1];
                    // The part number starts at 0 and matches the snippet's position in the list,
                    // which starts empty.
                    partCounter++;

                    // Delete file if exists
                    File fileCheck = new File(context.getCacheDir(), fileName);
                    if (fileCheck.isFile()){
                        fileCheck.delete();
                        Log.d(TAG, "VideoSegment File Exists and deleted");
                    }

                    File file = new File(context.getCacheDir(), fileName);
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(data, 0, count);
                        // Added only after the write succeeds, so a failed write leaves no entry
                        // for that part.
                        clip.getSnippets().add(new Snippet(null, file.getAbsolutePath(), false));
                        Log.i(TAG, fileName + " created");
                    }
                }
            }
        }
        response.updateClip(clip);
    }

    public void setApiResponse(ApiResponse response) {
        this.response = response;
    }
}
