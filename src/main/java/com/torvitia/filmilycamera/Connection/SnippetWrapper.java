/*
 * Uploads a clip's snippet files to the server one at a time, in list order. upload picks the
 * first snippet not yet marked uploaded. A snippet without an id is first registered with a JSON
 * request whose reply gives its id, and its bytes are then sent as a multipart file to the
 * snippet's own URL. Each successful data upload marks the snippet, bumps successfulUploads and
 * calls upload again, so the chain runs until every part is uploaded and then reports SUCCESS. Ids
 * and uploaded flags are written into the caller's Snippet objects, so a later wrapper on the same
 * list resumes where this one stopped.
 */
package com.torvitia.filmilycamera.Connection;

import android.content.Context;
import android.util.Log;

import com.torvitia.filmilycamera.Connection.ion.HeadersCallback;
import com.torvitia.filmilycamera.Connection.ion.HeadersResponse;
import com.torvitia.filmilycamera.Connection.ion.Ion;
import com.torvitia.filmilycamera.Connection.ion.ProgressCallback;
import com.torvitia.filmilycamera.Connection.ion.async.future.FutureCallback;
import com.torvitia.filmilycamera.Constants;
import com.torvitia.filmilycamera.Data.Clip.ClipBuffer;
import com.torvitia.filmilycamera.Data.Clip.Snippet;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;

public class SnippetWrapper extends Wrapper {

    private static String TAG = "SnippetWrapper";

    @Retention(RetentionPolicy.SOURCE)
    public @interface SnippetResult {}
    static final int SUCCESS = 0;
    static final int FAILURE = 1;
    static final int EXCEPTION = 2;

    private final int MAX_ATTEMPTS = 10;
    /**
     * Request timeout in milliseconds, four minutes, set only on the data upload.
     */
    private final int SNIPPET_TIME_OUT = 240000;
    private SnippetCompletionHandler completionHandler;
    /**
     * Server id of the parent clip, sent with every snippet registration.
     */
    private int clipId;
    /**
     * Parts marked uploaded. It is seeded in the constructor from flags already set and compared
     * with numberOfParts to know when the run is done.
     */
    private int successfulUploads = 0;
    /**
     * Taken from the list size at construction and not updated afterwards.
     */
    private int numberOfParts;
    private List<Snippet> snippets;
    private ClipBuffer clipBuffer;

    public SnippetWrapper(Context context, String deviceId, int clipId, List<Snippet> snippets, SnippetCompletionHandler completionHandler) {
        super(context, deviceId);
        this.context = context;
        this.clipId = clipId;
        this.snippets = snippets;
        this.numberOfParts = snippets.size();
        this.completionHandler = completionHandler;

        // Counting here lets a wrapper built on a partly uploaded list start from the right total.
        successfulUploads = getSuccessfulUploads();
    }

    /**
     * Example: with three snippets of which the first is uploaded, successfulUploads starts at 1,
     * so the loop skips index 0 and starts index 1. After index 1 and index 2 succeed, the count
     * reaches 3 and SUCCESS is reported. With an empty list both counts are 0, so SUCCESS comes at
     * once.
     */
    public void upload(){
        // Determine Upload Progress
        if (successfulUploads == numberOfParts){
            completionHandler.completion(SUCCESS);
            return;
        }else{
            for (int i = 0; i < snippets.size(); i++) {
                Snippet part = snippets.get(i);
                if (!part.isUploaded()) {
                    // Only one snippet is in flight at a time; the next starts from uploadData's
                    // success callback, which calls upload again.
                    uploadSnippet(part, i);
                    return;
                }
            }
        }
    }

    /**
     * Resolves the snippet's file name and picks the first step: registration when it has no id,
     * or the data upload directly.
     */
    private void uploadSnippet(final Snippet snippet, final int clipIndex) {
        File testFile = new File(snippet.getFile());
        // A missing file ends the whole run with EXCEPTION, not just this snippet.
        if (!testFile.isFile()){
            completionHandler.completion(EXCEPTION);
            Log.e(TAG, "Video File does not exist");
            return;
        }

        // Get File details
        String[] filePath = snippet.getFile().split("/");
        String fileName = filePath[filePath.length -1];
        File snippetData = new File(snippet.getFile());

        // A snippet that already has an id skips registration, so a resumed run does not register
        // it twice.
        if (snippet.getId() == null) {
            // Length is the file size in bytes, passed as a decimal string.
            createSnippet(snippetData, fileName, Long.toString(snippetData.length()), clipIndex, 0);
        } else {
            uploadData(snippet.getId(), snippetData, fileName, clipIndex, 0);
        }
    }

    /**
     * Registers one snippet with its byte length, its list index and the clip id. The reply's
     * data.id is stored on the Snippet in the list before the data upload starts at attempt 0.
     */
    private void createSnippet(final File snippetData, final String fileName, final String length,
                               final int clipIndex, final int attempts) {

        JsonObject snippetBody = new JsonObject();
        snippetBody.addProperty("length", length);
        snippetBody.addProperty("index", clipIndex);
        snippetBody.addProperty("clipId", clipId);
        snippetBody.addProperty("crc", "");

        Ion.with(context)
                .load(Constants.ENDPOINT.SNIPPET)
                .onHeaders(new HeadersCallback() {
                    @Override
                    public void onHeaders(final HeadersResponse headers) {
                        if (headers.code() == 500) {
                            Log.d(TAG, "POSTSnippet Response Error Code: "+Integer.toString(headers.code()));
                        }
                    }
                })
                .setHeader("Device-Id", deviceId)
                .setHeader("Filmily-Token", Constants.RELEASE_TYPE.TOKEN)
                .setJsonObjectBody(snippetBody)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // A cancelled request stops the chain with no handler call.
                        if (e instanceof CancellationException){
                            Log.d(TAG, "Cancellation exception");
                            return;
                        }

                        if (result != null){
                            String responseCode = result.get("filmilyResponseCode").getAsString();
                            boolean status = result.get("success").getAsBoolean();

                            if (status) {
                                Log.d(TAG, responseCode);
                                JsonObject dataObj = result.get("data").getAsJsonObject();
                                int snippetId = dataObj.get("id").getAsInt();
                                snippets.get(clipIndex).setId(snippetId);
                                uploadData(snippetId, snippetData, fileName, clipIndex, 0);
                            }else{
                                // success false is reported as EXCEPTION, with no retry.
                                Log.e(TAG, responseCode);
                                completionHandler.completion(EXCEPTION);
                            }
                            return;
                        }

                        if (e != null) {
                            Log.d(TAG, "POST snippet encountered a network upload exception on attempt "+attempts);
                        }
                        int attemptNum = attempts + 1;
                        // Same back-off as the clip request: 20 ms, then 40 ms, doubling each
                        // time, with at most twelve requests in all before FAILURE.
                        int timeInMillis = (int) Math.pow(2, (attemptNum)) * 10;

                        if (attempts <= MAX_ATTEMPTS) {
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Ends the timer's thread once its one task has run.
                                    timer.cancel();
                                    createSnippet(snippetData, fileName, length, clipIndex, attemptNum);
                                }
                            }, timeInMillis);
                        }else{
                            completionHandler.completion(FAILURE);
                        }
                    }
                });
    }

    // Upload snippet data onto server
    private void uploadData(final int snippetId, final File snippetData, final String fileName,
                            final int clipIndex, final int attempts) {
        // Checked on every try, including retries, so a file removed between tries ends the run
        // with EXCEPTION.
        if (!snippetData.exists()) {
            completionHandler.completion(EXCEPTION);
            return;
        }

        // Sends the file as the multipart field file to the snippet's own URL, with
        // SNIPPET_TIME_OUT as the request timeout.
        Ion.with(context)
                .load(Constants.ENDPOINT.SNIPPET + "/" + snippetId)
                .onHeaders(new HeadersCallback() {
                    @Override
                    public void onHeaders(final HeadersResponse headers) {
                        if (headers.code() == 500) {
                            Log.d(TAG, fileName + " Response Error Code: "+Integer.toString(headers.code()));
                        }
                    }
                })
                .setHeader("Device-Id", deviceId)
                .setHeader("Filmily-Token", Constants.RELEASE_TYPE.TOKEN)
                .setTimeout(SNIPPET_TIME_OUT)
                .uploadProgressHandler(new ProgressCallback() {
                    @Override
                    public void onProgress(long uploaded, long total) {
                    }
                })
                .setMultipartFile("file", snippetData)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                        if (e instanceof CancellationException){
                            Log.d(TAG, "Cancelation exception");
                            return;
                        }

                        if (result != null) {
                            String responseCode = result.get("filmilyResponseCode").getAsString();
                            boolean status = result.get("success").getAsBoolean();

                            if (status) {
                                // Marking the part before calling upload keeps the loop from
                                // picking it again. upload runs before this file is deleted, so
                                // the next request may already be under way, and a failed delete
                                // is only logged.
                                snippets.get(clipIndex).setUploaded(true);
                                successfulUploads++;
                                Log.d(TAG, snippetData.getName() +" uploaded: "+Integer.toString(successfulUploads)+
                                        " out of "+Integer.toString(numberOfParts)+" on attempt "+
                                        attempts);
                                upload();
                                if (snippetData.delete())
                                    Log.d(TAG, "File Deleted");
                                else
                                    Log.d(TAG, "File not deleted");
                            } else {
                                Log.e(TAG, responseCode);
                                // success false is reported as EXCEPTION, with no retry.
                                completionHandler.completion(EXCEPTION);
                            }
                            return;
                        }

                        if (e != null) {
                            Log.d(TAG, snippetData.getName() +" encountered a network upload exception on attempt "+attempts);
                        }
                        int attemptNum = attempts + 1;
                        // Each retry resends the whole file. The attempt count restarts at 0 for
                        // every new snippet, so each part gets its own twelve tries.
                        int timeInMillis = (int) Math.pow(2, (attemptNum)) * 10;

                        if (attempts <= MAX_ATTEMPTS) {
                            Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // Ends the timer's thread once its one task has run.
                                    timer.cancel();
                                    uploadData(snippetId, snippetData, fileName, clipIndex, attemptNum);
                                }
                            }, timeInMillis);
                        }else{
                            completionHandler.completion(FAILURE);
                        }
                    }
                });
    }

    /**
     * Counts snippets whose uploaded flag is set; an empty list gives 0.
     */
    private int getSuccessfulUploads(){
        int successfulCount = 0;
        for (int i = 0; i < snippets.size(); i++) {
            Snippet snippet = snippets.get(i);
            if(snippet.isUploaded())
                successfulCount++;
        }
        return successfulCount;
    }

    interface UploadCompletionHandler {
        void completion(boolean status);
    }
}
