/*
 * Shared static configuration: the release type and email set by Filmily, endpoint URLs derived
 * from the release type, and foreground-service and interval constants.
 */
package com.torvitia.filmilycamera;

import com.torvitia.filmilycamera.Data.Settings.ReleaseType;

public class Constants {
    public static ReleaseType RELEASE_TYPE;

    public static String EMAIL = "";

    /**
     * These URLs are not compile-time constants, so they are computed once, when ENDPOINT is first
     * used; RELEASE_TYPE must be set before then, and later changes to it do not alter them.
     */
    public interface ENDPOINT {
        String CLIP = RELEASE_TYPE.BASE_URL + "/api/Clip";
        String SNIPPET = RELEASE_TYPE.BASE_URL + "/api/Snippet";
        String IS_CONNECTED = RELEASE_TYPE.BASE_URL + "/api/version";
    }

    public interface CLIP {
        /**
         * 5242880 bytes.
         */
        int SNIPPET_SIZE = 1024 * 1024 * 5; // 5 mb
    }

    public interface FOREGROUND_SERVICE {

        String STARTFOREGROUND_ACTION = "com.filmily.filmilycamera.action.startforeground";
        String STOPFOREGROUND_ACTION = "com.filmily.filmilycamera.action.stopforeground";
        String RESTART_UPLOAD_ACTION = "com.filmily.filmilycamera.action.restartupload";
        String CHANNEL_ID = "CLIP_UPLOAD_SERVICE";
        int NOTIFICATION_ID = 101;
    }

    public static int serviceIcon = R.drawable.yellow_logo;

    public static final int LOCATION_INTERVAL = 2000;
    public static final int ACCELERATION_INTERVAL = 2000;
    public static final int DIRECTION_INTERVAL = 2000;

    public static final int HEADING_INTERVAL = 1000;

    public static final int RECORDING_INTERVAL = 2000;
}
