/*
 * ClipWrapper's callback: a ClipResult code and, only on SUCCESS, the server clip id.
 */
package com.torvitia.filmilycamera.Connection;

interface ClipCompletionHandler {
    void completion(@ClipWrapper.ClipResult int result, Integer clipId);
}
