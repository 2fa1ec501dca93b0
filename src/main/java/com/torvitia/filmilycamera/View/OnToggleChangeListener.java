/*
 * Callback that receives the new selected state when a toggle changes.
 */
package com.torvitia.filmilycamera.View;

public interface OnToggleChangeListener {
    void OnToggleChange(boolean selectedState);
}
