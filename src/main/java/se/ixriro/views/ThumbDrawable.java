/*
 * Paints a slider: a left bar whose width follows a fraction, a thumb icon centered on the bar's
 * end, a right track image, a marker at the split point, a guide line and a label. setFraction and
 * setLocked set the state; onBoundsChange picks drawables from it, locked first, then empty, full,
 * or a bar color from the fraction against splitPoint, and lays them out. draw paints line, bar
 * and label, marker, track, then thumb.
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

import se.ixriro.R;

public final class ThumbDrawable extends Drawable {

    /*===================================== FIELDS
     *=====================================*/

    private final Context context;
    /**
     * Filled bar drawn from the left edge; null when the fraction is exactly 0.
     */
    private Drawable leftDrawable;
    private Drawable thumbDrawable;
    /**
     * Track image at the right end; null when the fraction is 1 or more.
     */
    private Drawable rightDrawable;
    private Drawable markerDrawable;
    /**
     * Zero-height rect marking the guide line, 12 dp above the bottom and inset by half the marker
     * width on each side.
     */
    private Rect baseline;
    private Paint textPaint;
    private Paint linePaint;
    /**
     * setFraction gives both the same value, clamped to at most 1.
     */
    private float fraction, targetFraction;
    /**
     * Fraction of the width where the marker sits; it also chooses the left bar color. Starts at
     * 1.
     */
    private float splitPoint;
    private float density;
    /**
     * Takes priority over the fraction when drawables are chosen.
     */
    private boolean locked;
    /**
     * Label color when the text sits outside the bar and the drawable is not pressed.
     */
    private int normalTextColor;
    private int emptyIconRes;
    private int partIconRes;
    private int fullIconRes;
    private int lockedIconRes;
    private String label = "";

    /*===================================== METHODS
     *=====================================*/

    public ThumbDrawable(Context context) {
        this.context = context;
        fraction = 0;
        splitPoint = 1.0f;
        this.density = this.context.getResources().getDisplayMetrics().density;
        locked = false;
        baseline = new Rect();
        markerDrawable = this.context.getResources().getDrawable(
                R.drawable.seekbar_1km);
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(1);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.DKGRAY);
        normalTextColor = this.context.getResources().getColor(
                R.color.label_text);
        linePaint = new Paint();
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(1);
        linePaint.setAlpha(127);
    }

    public final void setTextSize(float size) {
        textPaint.setTextSize(size);
        invalidateSelf();
    }

    /**
     * Only the upper end is clamped: 1.5 becomes 1.0, while negatives pass through. onBoundsChange
     * is called directly because unchanged bounds would not trigger a relayout.
     */
    public final void setFraction(float fraction, float splitPoint) {
        this.targetFraction = Math.min(fraction, 1.0f);
        this.fraction = targetFraction;
        this.splitPoint = splitPoint;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    /**
     * These ids must be set before the first layout, since onBoundsChange loads them.
     */
    public final void setIconResIds(int emptyRes, int partRes, int fullRes,
            int lockedRes) {
        emptyIconRes = emptyRes;
        partIconRes = partRes;
        fullIconRes = fullRes;
        lockedIconRes = lockedRes;
    }

    @Override
    protected final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        
        // Drawables are chosen here, so a change of state shows only after this method runs.
        if (locked) {
            this.thumbDrawable = context.getResources()
                    .getDrawable(lockedIconRes);
            this.leftDrawable = context.getResources()
                    .getDrawable(R.drawable.bg_seekbar_active_green);
            this.rightDrawable = context.getResources()
                    .getDrawable(R.drawable.bg_seekbar_double_1km);
        } else if (fraction == 0) {
            // Fraction exactly 0: empty-icon thumb and no left bar.
            this.thumbDrawable = context.getResources().getDrawable(
                    emptyIconRes);
            this.leftDrawable = null;
            this.rightDrawable = context.getResources()
                    .getDrawable(R.drawable.bg_seekbar_double_1km);
        } else if (fraction >= 1.0f) {
            // Fraction 1 or above: full-icon thumb, turquoise bar and no right track.
            this.thumbDrawable = context.getResources()
                    .getDrawable(fullIconRes);
            this.leftDrawable = context.getResources()
                    .getDrawable(R.drawable.bg_seekbar_active_turquoise);
            this.rightDrawable = null;
        } else {
            // With splitPoint 0.6: fraction 0.2 gives 0.4 < 0.6, green; 0.4 gives 0.8, not below
            // 0.6, but 0.4 < 0.6, mix; 0.7 reaches 0.6, blue.
            if (fraction * 2 < splitPoint) {
                this.thumbDrawable = context.getResources().getDrawable(
                        partIconRes);
                this.leftDrawable = context.getResources()
                        .getDrawable(R.drawable.bg_seekbar_active_green);
                this.rightDrawable = context.getResources()
                        .getDrawable(R.drawable.bg_seekbar_double_1km);
            } else if (fraction >= splitPoint) {
                this.thumbDrawable = context.getResources().getDrawable(
                        partIconRes);
                this.leftDrawable = context.getResources().getDrawable(
                        R.drawable.bg_seekbar_active_blue);
                this.rightDrawable = context.getResources().getDrawable(
                        R.drawable.bg_seekbar_double_1km);
            } else {
                this.thumbDrawable = context.getResources().getDrawable(
                        partIconRes);
                this.leftDrawable = context.getResources().getDrawable(
                        R.drawable.bg_seekbar_active_mix);
                this.rightDrawable = context.getResources().getDrawable(
                        R.drawable.bg_seekbar_double_1km);
            }
        }

        // Half the thumb width is removed so a centered thumb never passes the right edge: width
        // 300 and thumb 40 give 280, and at fraction 1 the thumb spans 260 to 300.
        final int availableWidth = bounds.width()
                - thumbDrawable.getMinimumWidth() / 2;
        if (rightDrawable != null) {
            // Natural size, bottom-aligned, ending half a marker width before the right edge.
            rightDrawable.setBounds(bounds.right - rightDrawable.getMinimumWidth()
                    - markerDrawable.getMinimumWidth() / 2,
                    bounds.bottom - rightDrawable.getMinimumHeight(),
                    bounds.right - markerDrawable.getMinimumWidth() / 2,
                    bounds.bottom);
        }
        
        if (leftDrawable != null) {
            // The bar end is fraction times availableWidth, never below the bar's minimum width
            // nor past availableWidth: at 280 and 0.5, with a narrower minimum, it is left + 140.
            leftDrawable.setBounds(bounds.left, bounds.bottom - leftDrawable.getMinimumHeight(),
                    bounds.left + (int) Math.min(availableWidth,
                                    Math.max(leftDrawable.getMinimumWidth(),
                                            availableWidth * fraction)),
                    bounds.bottom);
            // The thumb is centered on the bar's end and bottom-aligned.
            thumbDrawable.setBounds(bounds.left + (int) Math.min(availableWidth,
                            Math.max(leftDrawable.getMinimumWidth(),
                                    availableWidth * fraction))
                            - thumbDrawable.getMinimumWidth() / 2,
                    bounds.bottom - thumbDrawable.getMinimumHeight(),
                    bounds.left + (int) Math.min(availableWidth,
                            Math.max(leftDrawable.getMinimumWidth(),
                                    availableWidth * fraction))
                            + thumbDrawable.getMinimumWidth() / 2,
                    bounds.bottom);
            // The marker uses the full width: width 300 and splitPoint 0.6 put its right edge at
            // left + 178, 5 px above the bottom. Its bounds are only set when a left bar exists.
            markerDrawable.setBounds(bounds.left
                    + (int) Math.min(bounds.width(),
                            Math.max(leftDrawable.getMinimumWidth(),
                                    bounds.width() * splitPoint))
                    - markerDrawable.getMinimumWidth() - 2,
                    bounds.bottom - markerDrawable.getMinimumHeight() - 5,
                    bounds.left
                            + (int) Math.min(bounds.width(),
                                    Math.max(leftDrawable.getMinimumWidth(),
                                            bounds.width() * splitPoint)) - 2,
                    bounds.bottom - 5);
        } else {
            // Without a left bar the thumb sits at the left edge at natural size.
            thumbDrawable.setBounds(bounds.left, bounds.bottom - thumbDrawable.getMinimumHeight(),
                    bounds.left + thumbDrawable.getMinimumWidth(), bounds.bottom);
        }
        
        // At density 2 the line lies 24 px above the bottom.
        baseline.set(bounds.left + markerDrawable.getMinimumWidth() / 2,
                bounds.bottom - (int)(12.0f * density + 0.5f),
                bounds.right - markerDrawable.getMinimumWidth() / 2,
                bounds.bottom - (int)(12.0f * density + 0.5f));
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);

        canvas.drawLine(baseline.left, baseline.bottom,
                baseline.right, baseline.bottom, linePaint);

        if (leftDrawable != null) {
            leftDrawable.draw(canvas);

            Rect b = leftDrawable.getBounds();
            // The label goes inside the bar when 1.9 times its width fits: a 50 px label needs a
            // bar wider than 95 px. It is right-aligned one and a half text sizes from the bar
            // end, with its baseline on the bar's vertical middle.
            if (textPaint.measureText(label) * 1.9f < b.width()) {
                textPaint.setColor(Color.WHITE);
                textPaint.setShadowLayer(1.0f, 0.0f, -1.0f, Color.DKGRAY);
                canvas.drawText(label, b.right - textPaint.measureText(label)
                        - textPaint.getTextSize() * 1.5f,
                        (b.bottom + b.top) / 2.0f, textPaint);
            } else {
                // Outside the bar the label color depends on the pressed state and the text has no
                // shadow.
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
                canvas.drawText(label, b.right + textPaint.getTextSize() * 1.5f,
                        (b.bottom + b.top) / 2.0f, textPaint);
            }
            // The marker is drawn only with a left bar, the only case in which its bounds were
            // set.
            markerDrawable.draw(canvas);
        }
        
        if (rightDrawable != null) {
            rightDrawable.draw(canvas);
        }
        
        // Drawn last so the thumb covers bar and track.
        thumbDrawable.draw(canvas);
        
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

    /**
     * The label is placed in draw, so invalidating is enough.
     */
    public final void setLabel(String text) {
        label = text;
        invalidateSelf();
    }

    /**
     * Only stores the flag; it takes effect when onBoundsChange next runs, such as through
     * setFraction.
     */
    public final void setLocked(boolean locked) {
        this.locked  = locked;
        
    }
}
