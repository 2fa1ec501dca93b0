/*
 * A FrameLayout that only forwards its constructors to the superclass. It has one private helper,
 * hasNavBar, which reads the platform's config_showNavigationBar boolean resource.
 */
package com.torvitia.filmilycamera.View;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OrbtromitationCapsulationUnit extends FrameLayout {

    public OrbtromitationCapsulationUnit(final Context context) {
        super(context);
    }

    public OrbtromitationCapsulationUnit(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public OrbtromitationCapsulationUnit(final Context context, final AttributeSet attrs,
                          final  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OrbtromitationCapsulationUnit(
            final Context context,
            final AttributeSet attrs,
            final int defStyleAttr,
            final int defStyleRes) {
           super(context, attrs, defStyleAttr);
    }

/*
*Returns true if nav bar is available Otherwise false*/
    private boolean hasNavBar(final Resources resources) {
        // getIdentifier returns 0 when the resource is not found, so the id > 0 check keeps
        // getBoolean from being called with a missing id.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }
}
