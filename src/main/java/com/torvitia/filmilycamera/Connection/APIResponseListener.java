/*
 * Reports a clip upload's success flag with its clip, and progress changes.
 */
package com.torvitia.filmilycamera.Connection;

import com.torvitia.filmilycamera.Data.Clip.Clip;

public interface APIResponseListener {

    void videoResponse(boolean success, Clip clip);

    void progressChange();

}
