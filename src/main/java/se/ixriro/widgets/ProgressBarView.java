/*
 * A View that only hosts a ThumbDrawable. The constructor sets its text size and four icon
 * resources, which styleable indices 17 to 20 of Widgets can override. Each public setter forwards
 * to the drawable and invalidates. The drawable draws into the padded content area and follows the
 * view's drawable state.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import se.ixriro.R;
import se.ixriro.views.ThumbDrawable;

public class ProgressBarView extends View {
	private ThumbDrawable progressDrawable;

	public ProgressBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		progressDrawable = new ThumbDrawable(context);
		progressDrawable.setTextSize(context.getResources()
				.getDimensionPixelSize(R.dimen.small_text));
		TypedArray styled = context.obtainStyledAttributes(attrs,
				R.styleable.Widgets);
		progressDrawable.setIconResIds(
				styled.getResourceId(17, R.drawable.bar_ul),
				styled.getResourceId(18, R.drawable.bar_um),
				styled.getResourceId(19, R.drawable.bar_ur),
				styled.getResourceId(20, R.drawable.thumb_pause));
		styled.recycle();
	}

	/**
	 * Both numbers go to setFraction unchanged; this view does no range check of its own.
	 */
	public final void setRange(float fraction, float splitPoint) {
		progressDrawable.setFraction(fraction, splitPoint);
		invalidate();
	}

	public final void setLabel(String label) {
		progressDrawable.setLabel(label);
		invalidate();
	}
	
	public final void setIndeterminate(boolean indeterminate) {
		progressDrawable.setLocked(indeterminate);
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		progressDrawable.setState(getDrawableState());
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		progressDrawable.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Bounds are recomputed only when the layout changed, and they cover the view minus its
		// padding.
		if (changed) {
			progressDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
					getWidth() - getPaddingRight(),	getHeight() - getPaddingBottom());
		}
	}
}
