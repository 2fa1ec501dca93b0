package com.torvitia.filmilycamera.Data.Settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One random id per install. It is made on the first call and kept in a private preferences file,
 * so every later call, from any instance, gives the same id until the app's data is cleared.
 */
public class UniqueIdentifier {

    private static final String PREFERENCES = "uniqueIdentifier";
    private static final String key = "uniqueId";

    /**
     * Only used to open the preferences; any context of this app reaches the same private file.
     */
    private final Context context;

    public UniqueIdentifier(Context context) {
        this.context = context;
    }

    /**
     * Synchronized on the class, so two first calls at once cannot store two different ids.
     */
    public String getString() {
        synchronized (UniqueIdentifier.class) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            // A missing key yields null, which is the sign that no id has been made yet.
            String id = sharedPreferences.getString(key, null);
            if (id == null) {
                // A random version 4 UUID: 36 characters including the hyphens.
                id = UUID.randomUUID().toString();
                // commit() writes synchronously, so the id is on disk before it is handed out.
                sharedPreferences.edit().putString(key, id).commit();
            }
            return id;
        }
    }
}
