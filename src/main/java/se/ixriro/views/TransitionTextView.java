/*
 * Text view that shows its text through a two-layer TransitionDrawable: one bitmap rendered in the
 * start color and one in the end color, both from styleable attributes with black and white
 * defaults. A size or text change calls rebuildTransition, which renders both bitmaps through the
 * superclass drawing and fits them to the view, and onDraw paints only the transition.
 */
package se.ixriro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import se.ixriro.R;

public class TransitionTextView extends TextView {

    /**
     * Canvas with no bitmap, used only to step the transition.
     */
    private Canvas scratchCanvas;
    private TransitionDrawable transition;
    /**
     * True from construction; when false, each rebuild jumps the transition to its end.
     */
    private boolean ready;
    private int endColor;
    private int startColor;

    public TransitionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TransitionTextView);
        startColor = a.getColor(0, Color.BLACK);
        endColor = a.getColor(1, Color.WHITE);
        ready = true;
        scratchCanvas = new Canvas();
        a.recycle();
    }

    private Bitmap renderTextBitmap(int color, int w, int h) {
        // One new ARGB_8888 bitmap per call, 4 bytes per pixel: 200 x 50 takes 40000 bytes.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // Changes the view's own text color; after a rebuild it is left at endColor.
        setTextColor(color);
        // The superclass draws the text into the bitmap, bypassing this class's onDraw.
        super.onDraw(c);
        return bmp;
    }

    private void rebuildTransition(int w, int h) {
        // Skipped at zero size, such as setText before layout; onSizeChanged rebuilds later.
        if (w > 0 && h > 0) {
            if (transition == null) {
                transition = new TransitionDrawable(new Drawable[] {
                                                            new BitmapDrawable(
                                                                    renderTextBitmap(
                                                                            startColor,
                                                                            w, h)),
                                                            new BitmapDrawable(
                                                                    renderTextBitmap(
                                                                            endColor,
                                                                            w, h)) });
                // Layer ids let later rebuilds swap the bitmaps in place.
                transition.setId(0, 0);
                transition.setId(1, 1);
            } else {
                transition.setDrawableByLayerId(0, new BitmapDrawable(
                        renderTextBitmap(startColor, w, h)));
                transition.setDrawableByLayerId(1, new BitmapDrawable(
                        renderTextBitmap(endColor, w, h)));
            }
            transition.setBounds(0, 0, w, h);
            // Complete the transition instantly on an off-screen canvas
            if (!ready) {
                transition.startTransition(0);
                transition.draw(scratchCanvas);
                transition.draw(scratchCanvas);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass is not called, so the text only shows once a transition exists.
        if (transition != null) {
            transition.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuildTransition(w, h);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // New text is rendered at once when the view already has a size.
        rebuildTransition(getWidth(), getHeight());
    }
}
