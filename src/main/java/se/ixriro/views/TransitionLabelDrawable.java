/*
 * Paints a bar whose width follows a fraction of the bounds, with a label inside or beside it, and
 * optionally a full-width TransitionDrawable behind it. setFraction and bounds changes go through
 * layoutBackground; after enableTransition(true) the bar is inset by paddingX, and animateIn and
 * animateOut cross-fade the transition forward or back over 500 ms. draw paints the transition,
 * the bar, then the label.
 */
package se.ixriro.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

import se.ixriro.R;

public final class TransitionLabelDrawable extends Drawable {

    /*===================================== FIELDS
     *=====================================*/

    private Context context;
    /**
     * setFraction gives both the same value, at most 1.
     */
    private float fraction;
    private float targetFraction;
    /**
     * Null until enableTransition(true) loads it; its presence changes the layout.
     */
    private TransitionDrawable transition;
    private Drawable background;
    /**
     * Inset of the bar from the left; the scalable width loses twice this value.
     */
    private int paddingX;
    private Paint textPaint;
    /**
     * Label color outside the bar when not pressed.
     */
    private int normalTextColor;
    private String label = "";

    /*===================================== METHODS
     *=====================================*/

    public TransitionLabelDrawable(Context context) {
        this.context = context;
        background = this.context.getResources().getDrawable(
                R.drawable.bg_seekbar_active_turquoise);
        // Natural size until real bounds arrive.
        background.setBounds(0, 0, background.getMinimumWidth(),
                background.getMinimumHeight());
        transition = null;
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.DKGRAY);
        normalTextColor = this.context.getResources().getColor(
                R.color.label_text);
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        // The transition is painted behind the bar.
        if (transition != null) {
            transition.draw(canvas);
        }
        background.draw(canvas);

        Rect b = background.getBounds();
        // The label fits inside when its width plus 15 px is less than the bar's: an 80 px label
        // needs more than 95 px. Inside it is right-aligned 10 px from the bar end; otherwise it
        // starts 10 px past it.
        if (textPaint.measureText(label) + 15.0f < b.width()) {
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(1.0f, 0.0f, -1.0f, Color.DKGRAY);
            canvas.drawText(label,
                    b.right - textPaint.measureText(label) - 10.0f,
                    (b.bottom + b.top) / 2.0f, textPaint);
        } else {
            // Outside the bar the text turns white only while pressed and drops its shadow.
            boolean pressed = false;
            final int[] states = getState();
            for (int i = 0; i < states.length; i++) {
                if (states[i] == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            if (pressed) {
                textPaint.setColor(Color.WHITE);
            } else {
                textPaint.setColor(normalTextColor);
            }
            textPaint.clearShadowLayer();
            canvas.drawText(label, b.right + 10,
                    (b.bottom + b.top) / 2.0f, textPaint);
        }
    }

    /**
     * Clamps only above 1 and relays out at once, since unchanged bounds would not trigger
     * onBoundsChange.
     */
    public final void setFraction(float fraction) {
        this.targetFraction = Math.min(fraction, 1.0f);
        this.fraction = targetFraction;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public final void setLabel(String text) {
        label = text;
        invalidateSelf();
    }

    /**
     * Loads the transition only once; passing false never removes it.
     */
    public final void enableTransition(boolean enable) {
        if (enable && transition == null) {
            transition = (TransitionDrawable) context.getResources()
                    .getDrawable(R.drawable.transition_seekbar_turquoise);

            paddingX = context
                    .getResources()
                    .getDimensionPixelOffset(
                            R.dimen.thumbnailWidthPlusPaddingDifference);
            transition.setCrossFadeEnabled(true);
            // Relayout so the padded bar appears at once.
            layoutBackground(getBounds());
        }
    }

    /**
     * Needs enableTransition(true) first; transition is null before that.
     */
    public final void animateIn() {
        transition.startTransition(500);
    }

    public final void animateOut() {
        transition.reverseTransition(500);
    }

    private void layoutBackground(Rect bounds) {
        // Without a transition the bar starts at the left edge: width 200 and fraction 0.25 give
        // max(minimum width, 50); the height is capped by the bounds.
        if (transition == null) {
            background.setBounds(bounds.left, bounds.bottom
                    - Math.min(bounds.height(), background.getMinimumHeight()),
                    bounds.left
                            + (int) Math.max(background.getMinimumWidth(),
                                    bounds.width() * fraction), bounds.bottom);
        } else {
            // The width scales from the bounds minus padding on both sides. For example, width
            // 300, paddingX 20 and fraction 0.5 put the right edge at left + 20 + max(minimum
            // width, 130).
            background
                    .setBounds(
                            bounds.left + paddingX,
                            bounds.bottom
                                    - Math.min(bounds.height(),
                                            background.getMinimumHeight()),
                            bounds.left + paddingX
                                    + (int) Math
                                            .max(background.getMinimumWidth(),
                                                    (bounds.width() - paddingX
                                                            * 2) * fraction),
                            bounds.bottom);
            // The transition spans the full width, bottom-aligned, with the same height cap.
            transition.setBounds(bounds.left, bounds.bottom
                    - Math.min(bounds.height(), transition.getMinimumHeight()),
                    bounds.right, bounds.bottom);
        }
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Every bounds change reruns the layout with the current fraction.
        layoutBackground(bounds);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public final void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidateSelf();
    }
}
