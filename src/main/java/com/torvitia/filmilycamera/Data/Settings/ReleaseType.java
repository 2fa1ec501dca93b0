package com.torvitia.filmilycamera.Data.Settings;

/**
 * The API base URL and the Filmily token that Filmily chose; Constants reads both.
 */
public class ReleaseType {
    /**
     * Public final fields, read directly rather than through getters.
     */
    public final String BASE_URL;
    public final String TOKEN;

    public ReleaseType(String baseUrl, String token) {
        this.BASE_URL = baseUrl;
        this.TOKEN = token;
    }
}
