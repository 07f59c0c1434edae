/*
 * RelativeLayout that reads a collapsed and an expanded height in pixels from its styleable
 * attributes at indices 0 and 1, each defaulting to 0, and starts with its expanded flag false.
 */
package se.ixriro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import se.ixriro.R;

public class ExpandableRelativeLayout extends RelativeLayout {

    private int collapsedHeight;
    private int expandedHeight;
    private boolean expanded;
    
    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        expanded = false;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableRelativeLayout);
        collapsedHeight = a.getDimensionPixelSize(0, 0);
        expandedHeight = a.getDimensionPixelSize(1, 0);
        a.recycle();
    }

}
