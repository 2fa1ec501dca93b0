/*
 * Keeps a persistent first-in first-out queue of clips in private SharedPreferences, as one Gson
 * JSON array under a single key. Each public method parses the whole stored array, and append and
 * removeFirst then write all of it back.
 */
package com.torvitia.filmilycamera.Data.Clip;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ClipBuffer {

    private static final String TAG = "ClipBuffer";
    private static final String key = "failedClips";
    /**
     * These are static, so each new ClipBuffer points every instance at the preferences of the
     * most recent context.
     */
    private static SharedPreferences sharedPreferences;
    private static SharedPreferences.Editor editor;

    public ClipBuffer(Context context) {
        sharedPreferences = context.getSharedPreferences(key, context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public void append(Clip clip) {
        ArrayList<Clip> clips = getList();
        clips.add(clip);
        setList(clips);
    }

    /**
     * On an empty queue nothing is removed, but the empty list is still written.
     */
    public void removeFirst() {
        ArrayList<Clip> clips = getList();
        if(clips.size() > 0)
        {
            clips.remove(0);
        }
        setList(clips);
    }

    public Clip first() {
        ArrayList<Clip> clips = getList();
        if (clips.size() == 0)
            return null;
        return clips.get(0);
    }

    public int count() {
        return getList().size();
    }

    private void setList(List<Clip> clips) {
        Log.d(TAG, "There's " + clips.size() + " items in ClipBuffer");
        Gson gson = new Gson();
        set(key, gson.toJson(clips));
    }

    private ArrayList<Clip> getList() {
        Gson gson = new Gson();
        String json = sharedPreferences.getString(key, "");
        // An empty string means nothing has been stored yet, so an empty list is returned.
        if (json.equals("")) {
            return (new ArrayList<Clip>());
        }
        List<Clip> clips = gson.fromJson(json, new TypeToken<List<Clip>>(){}.getType());
        // Copying guarantees a mutable ArrayList whatever list type Gson produced.
        ArrayList<Clip> output = new ArrayList<>();
        output.addAll(clips);
        return output;
    }

    private static void set(String key, String value) {
        editor.putString(key, value);
        // commit writes synchronously, so the stored list is up to date when the method returns.
        editor.commit();
    }
}
