// Stand-in for shapeofview's RoundRectView under the package Group_Detail_Adapter imports
// (com.github.florent37; the served shapeofview AAR uses io.github.florent37): a plain FrameLayout.
package com.github.florent37.shapeofview.shapes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Clips nothing, unlike shapeofview's rounded view.
 */
public class RoundRectView extends FrameLayout {

    public RoundRectView(Context context) {
        super(context);
    }

    public RoundRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
