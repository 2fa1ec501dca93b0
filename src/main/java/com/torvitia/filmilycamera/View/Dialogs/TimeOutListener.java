package com.torvitia.filmilycamera.View.Dialogs;

/**
 * Listener that CameraOverlay hands to its TimeOut view. The code names no callback on it yet.
 */
public interface TimeOutListener {
}
