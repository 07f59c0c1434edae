/*
 * A View that hosts a TransitionLabelDrawable and acts as its Drawable.Callback, so the drawable's
 * invalidations and scheduled callbacks run through this view. Text size and whether transitions
 * are enabled come from styleable attributes. Bounds follow the padded content area, and the
 * drawable state is passed on at each change.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import se.ixriro.R;
import se.ixriro.views.TransitionLabelDrawable;

public class StatisticsBarView extends View implements Drawable.Callback {

	private TransitionLabelDrawable barDrawable;

	public StatisticsBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final TypedArray styled = context.obtainStyledAttributes(attrs,
				R.styleable.StatisticsBarView);
		// The text size default of 18 is in pixels, because getDimension returns raw pixels.
		final float textSize = styled.getDimension(0, 18);
		final boolean enableTransition = styled.getBoolean(1, false);
		styled.recycle();

		barDrawable = new TransitionLabelDrawable(context);
		barDrawable.setCallback(this);
		barDrawable.setTextSize(textSize);
		barDrawable.enableTransition(enableTransition);
	}

	public final void playTransition() {
		barDrawable.animateIn();
		invalidate();
	}

	/**
	 * Unlike playTransition, setValue and setLabel do not call invalidate themselves.
	 */
	public final void setValue(float fraction) {
		barDrawable.setFraction(fraction);
	}
	
	public final void setLabel(String label) {
		barDrawable.setLabel(label);
	}
	
	public final void playReverseTransition() {
		barDrawable.animateOut();
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		barDrawable.setState(getDrawableState());
	}

	/**
	 * Invalidation from any drawable redraws the whole view.
	 */
	public void invalidateDrawable(Drawable who) {
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		barDrawable.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Bounds change only when the layout changed; they are the view's size minus its
			// padding.
			barDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
					getWidth() - getPaddingRight(), getHeight()
							- getPaddingBottom());
		}
	}

	/**
	 * `when` is an absolute uptime, as the callback contract gives it. Using the
	 * drawable as the token lets unscheduleDrawable remove only its callbacks.
	 */
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		getHandler().postAtTime(what, who, when);
	}

	public void unscheduleDrawable(Drawable who, Runnable what) {
		getHandler().removeCallbacks(what, who);
	}
}
