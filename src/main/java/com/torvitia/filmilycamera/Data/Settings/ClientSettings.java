package com.torvitia.filmilycamera.Data.Settings;

/**
 * Settings of the capture screen.
 */
public class ClientSettings {

    /**
     * Whether the capture screen shows its info dialog while the device is held in portrait.
     */
    private boolean portraitWarning = true;

    /**
     * Defaults to true; the class has no setter for it.
     */
    public boolean isPortraitWarning() {
        return portraitWarning;
    }
}
