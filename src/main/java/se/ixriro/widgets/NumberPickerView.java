/*
 * Builds a value picker from an inflated layout with decrement and increment buttons and a
 * ViewSwitcher holding two copies of a label layout. Each change writes the new value into the
 * hidden copy, flips it into view with an animation for that direction, then swaps which copy
 * counts as front and back. A registered ValueCallback hears each new value.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.views.OvershootInterpolator;

public class NumberPickerView extends LinearLayout implements View.OnClickListener {
	private ViewSwitcher switcher;
	/**
	 * frontLabel is the copy on screen and backLabel the one the next value is written into;
	 * flipDisplay exchanges them after each flip.
	 */
	private View frontLabel;
	private View backLabel;
	private View rootView;
	
	private Animation decrementOutAnimation;
	private Animation decrementInAnimation;
	private Animation	incrementOutAnimation;
	private Animation	incrementInAnimation;
	
	private String label;
	private float minValue;
	private float maxValue;
	private float value;
	private float step;

	private NumberFormat numberFormat;
	private ValueCallback valueChangeListener;

	public NumberPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberPickerView);
		// Styleable indices are read by position; without attributes the range is 0 to 1 in steps
		// of 1, and the value starts at the minimum.
		maxValue = a.getFloat(0, 1.0f);
		minValue = a.getFloat(1, 0.0f);
		step = a.getFloat(2, 1.0f);
		label = a.getString(3);
		value = minValue;
		a.recycle();

		numberFormat = NumberFormat.getInstance();
		// At most one fraction digit and no forced leading zero, so in a locale using a period 3.0
		// shows as 3 and 0.5 as .5.
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMinimumIntegerDigits(0);

		LayoutParams layoutParams = generateDefaultLayoutParams();
		layoutParams.weight = 1.0f;

		// Initialize animations
		OvershootInterpolator interpolator = new OvershootInterpolator();

		decrementInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.number_picker_flip_in_reverse);
		decrementInAnimation.setInterpolator(interpolator);
		decrementOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.number_picker_flip_out_reverse);
		decrementOutAnimation.setInterpolator(interpolator);
		
		incrementInAnimation = AnimationUtils.loadAnimation(context,
				R.anim.number_picker_flip_in);
		incrementInAnimation.setInterpolator(interpolator);
		incrementOutAnimation = AnimationUtils.loadAnimation(context,
				R.anim.number_picker_flip_out);
		incrementOutAnimation.setInterpolator(interpolator);

		// Inflate view
		rootView = inflate(context, R.layout.number_picker_view, null);

		switcher = (ViewSwitcher) rootView
				.findViewById(R.id.number_picker_view_switcher);
		frontLabel = inflate(context, R.layout.number_picker_view_label, null);
		backLabel = inflate(context, R.layout.number_picker_view_label, null);

		rootView.findViewById(R.id.number_picker_view_decrement).setOnClickListener(this);
		rootView.findViewById(R.id.number_picker_view_increment).setOnClickListener(this);

		((TextView) frontLabel.findViewById(R.id.number_picker_view_label))
				.setText(label);
		((TextView) backLabel.findViewById(R.id.number_picker_view_label))
				.setText(label);

		addView(rootView, layoutParams);
	}

	/**
	 * Wraps to the opposite end instead of clamping: with range 0 to 10 and step 1, 10 plus one
	 * gives 11 and becomes 0, and 0 minus one becomes 10. A jump past a bound also lands exactly
	 * on the other bound. The listener hears the value before the flip starts, and steps of 0 or
	 * less animate backwards.
	 */
	public final void stepBy(int steps) {
		value += step * steps;
		if (value < minValue) {
			value = maxValue;
		} else if (value > maxValue) {
			value = minValue;
		}

		if (valueChangeListener != null) {
			valueChangeListener.onValueChanged(value);
		}

		flipDisplay(steps > 0);
	}

	private void flipDisplay(boolean forwards) {
		((TextView) backLabel.findViewById(R.id.number_picker_view_value))
				.setText(numberFormat.format(value));

		switcher.clearAnimation();

		// Set animations
		if (forwards) {
			switcher.setInAnimation(incrementInAnimation);
			switcher.setOutAnimation(incrementOutAnimation);
		} else {
			switcher.setInAnimation(decrementInAnimation);
			switcher.setOutAnimation(decrementOutAnimation);
		}

		// Both copies are detached and re-added in front-then-back order, so showNext always moves
		// from child 0 to child 1, whichever child was showing before.
		switcher.removeAllViews();
		switcher.clearDisappearingChildren();

		switcher.addView(frontLabel, 0);
		switcher.addView(backLabel, 1);
		switcher.showNext();

		View tmp = frontLabel;
		frontLabel = backLabel;
		backLabel = tmp;
	}

	public final float getValue() {
		return value;
	}

	/**
	 * Takes the value as given, with no range check or wrapping. It always plays the forward flip
	 * and notifies the listener after it.
	 */
	public final void setValue(float newValue) {
		value = newValue;
		flipDisplay(true);
		
		if (valueChangeListener != null) {
			valueChangeListener.onValueChanged(value);
		}
	}

	public final void setRange(float max, float step) {
		// The minimum is reset to 0 whatever it was; the current value stays as it is until the
		// next step.
		this.minValue = 0;
		this.maxValue = max;
		this.step = step;
	}

	public final void setLabel(final String newLabel) {
		label = newLabel;

		((TextView) frontLabel.findViewById(R.id.number_picker_view_label))
				.setText(label);
		((TextView) backLabel.findViewById(R.id.number_picker_view_label))
				.setText(label);
	}

	public final void setOnValueChangeListener(ValueCallback valueChangeListener) {
		this.valueChangeListener = valueChangeListener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.number_picker_view_increment) {
			stepBy(1);
		} else if (v.getId() == R.id.number_picker_view_decrement) {
			stepBy(-1);
		}
	}
}
