/*
 * Listener used by API2: an APIResult code, progress changes and updated clip data.
 */
package com.torvitia.filmilycamera.Connection;

import com.torvitia.filmilycamera.Data.Clip.Clip;

interface ApiResponse {
    void videoResponse(@API2.APIResult int result);

    void progressChange();

    void updateClip(Clip clip);
}
