/*
 * A TextView that implements Checkable and draws a check mark drawable inside extra right padding.
 * The drawable follows the view's drawable state, which includes state_checked while checked, and
 * onDraw places it against the right edge using the view's vertical gravity.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.TextView;

import se.ixriro.R;

/**
 * An extension to TextView that supports the {@link android.widget.Checkable}
 * interface and draws a check mark drawable at its right edge.
 */
public class PaddedCheckedTextView extends TextView implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };
	private boolean checked;
	/**
	 * Right padding as read at construction, before the check mark width is added; onDraw
	 * positions the mark from it.
	 */
	private int rightPadding = -1;
	private Drawable checkMark;
	private int drawableWidth;

	/**
	 * @see TextView#TextView(Context, AttributeSet)
	 */
	public PaddedCheckedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * @see TextView#TextView(Context, AttributeSet, int)
	 */
	public PaddedCheckedTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PaddedCheckedTextView, defStyle, 0);
		
		rightPadding = getPaddingRight();

		// Styleable index 2 is the check mark and index 1 the starting checked flag, default
		// false.
		Drawable d = a.getDrawable(2);
		if (d != null) {
			setCheckMarkDrawable(d);
		}

		boolean checked = a.getBoolean(1, false);
		setChecked(checked);

		a.recycle();
	}

	/**
	 * Unhooks any earlier drawable before taking the new one. The state is set to checked first,
	 * so the minimum height and the width are read in that state. Right padding becomes the
	 * original plus the mark width, for example 8 + 24 = 32 px.
	 */
	private void setCheckMarkDrawable(Drawable d) {
		if (d != null) {
			if (checkMark != null) {
				checkMark.setCallback(null);
				unscheduleDrawable(checkMark);
			}
			d.setCallback(this);
			d.setVisible(getVisibility() == VISIBLE, false);
			d.setState(CHECKED_STATE_SET);
			setMinHeight(d.getIntrinsicHeight());

			drawableWidth = d.getIntrinsicWidth();
			setPadding(getPaddingLeft(), getPaddingTop(), rightPadding + drawableWidth, getPaddingBottom());
			d.setState(getDrawableState());
			checkMark = d;
		} else {
			setPadding(getPaddingLeft(), getPaddingTop(), rightPadding, getPaddingBottom());
		}
		requestLayout();

	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (checkMark != null) {
			int[] myDrawableState = getDrawableState();
			checkMark.setState(myDrawableState);
			invalidate();
		}
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so state_checked can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		final Drawable checkMark = this.checkMark;
		if (checkMark != null) {
			int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			final int height = checkMark.getIntrinsicHeight();

			int y = 0;

			// TOP and any other gravity keep y at 0. For a 100 px view with 10 px padding top and
			// bottom and a 30 px mark, BOTTOM gives 50 and CENTER_VERTICAL 25; both are then
			// shifted down by the top padding.
			switch (verticalGravity) {
			case Gravity.BOTTOM:
				y = getHeight() - getPaddingTop() - getPaddingBottom() - height;
				break;
			case Gravity.CENTER_VERTICAL:
				y = (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
				break;
			}

			final int width = getWidth();
			checkMark.setBounds(width - drawableWidth - rightPadding, y + getPaddingTop(), width
					- rightPadding, y + getPaddingTop() + height);
			checkMark.draw(canvas);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		// The state is refreshed only on a real change.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	public void setPadding(int left, int top, int right, int bottom) {
		super.setPadding(left, top, right, bottom);
	}

	public void toggle() {
		setChecked(!checked);
	}
}
