/*
 * Interpolator that runs past the end value and settles back; tension sets the overshoot, read
 * from styleable index 0 with default 2, and increaseTension raises it to 20.
 */
package se.ixriro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import se.ixriro.R;

public class OvershootInterpolator implements Interpolator {

    private float tension;

    public OvershootInterpolator() {
        tension = 2.0f;
    }

    public OvershootInterpolator(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, R.styleable.OvershootInterpolator);
        tension = a.getFloat(0, 2.0f);
        a.recycle();
    }

    public final void increaseTension() {
        tension = 20;
    }

    /**
     * With tension 2 at t = 0.5: 0.25 * (3 * -0.5 + 2) + 1 = 1.125.
     */
    @Override
    public float getInterpolation(float t) {
        // o(t) = (t - 1)^2 * ((tension + 1) * (t - 1) + tension) + 1
        return (t -= 1.0f) * t * ((tension + 1.0f) * t + tension) + 1.0f;
    }

}
