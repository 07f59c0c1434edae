/*
 * Draws the view's text as images instead of glyphs. Each decimal digit maps to one of ten
 * TransitionDrawables and each colon to a separator drawable. Two full sets are loaded, normal and
 * alternate, and setAlternate picks the set that later draws and transitions use. Drawing measures
 * the whole string from the drawable sizes, shrinks it evenly if the view is too narrow, never
 * enlarges it, and centres it horizontally.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import se.ixriro.R;

public class NumberView extends TextView {
	private Canvas scratchCanvas;

	private TransitionDrawable[] digits;
	private TransitionDrawable[] digitsNormal;
	private TransitionDrawable[] digitsAlternate;
	private TransitionDrawable separator;
	private TransitionDrawable separatorNormal;
	private TransitionDrawable separatorAlternate;

	/**
	 * Sizes come from the normal digit 0 and the normal separator at construction and are used for
	 * every digit and separator in both sets.
	 */
	private int digitWidth, digitHeight, separatorWidth;
	/**
	 * Margin in pixels trimmed from both sides of each character cell, with one margin kept at
	 * each end of the whole row.
	 */
	private int digitMargin;

	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Get style attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NumberView);
		digitMargin = a.getDimensionPixelSize(0, 0);
		a.recycle();

		// Create Canvas
		scratchCanvas = new Canvas();

		// Load drawables
		separatorNormal = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_separator);
		separatorAlternate = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_separator);
		
		separator = separatorNormal;

		digitsNormal = new TransitionDrawable[10];
		digitsNormal[0] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_0);
		digitsNormal[1] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_1);
		digitsNormal[2] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_2);
		digitsNormal[3] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_3);
		digitsNormal[4] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_4);
		digitsNormal[5] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_5);
		digitsNormal[6] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_6);
		digitsNormal[7] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_7);
		digitsNormal[8] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_8);
		digitsNormal[9] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_9);

		digitsAlternate = new TransitionDrawable[10];
		digitsAlternate[0] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_0);
		digitsAlternate[1] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_1);
		digitsAlternate[2] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_2);
		digitsAlternate[3] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_3);
		digitsAlternate[4] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_4);
		digitsAlternate[5] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_5);
		digitsAlternate[6] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_6);
		digitsAlternate[7] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_7);
		digitsAlternate[8] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_8);
		digitsAlternate[9] = (TransitionDrawable) context.getResources()
				.getDrawable(R.drawable.number_view_inactive_9);
		
		digits = digitsNormal;
		// Get dimension values from drawable
		digitWidth = digits[0].getMinimumWidth();
		digitHeight = digits[0].getMinimumHeight();
		separatorWidth = separator.getMinimumWidth();
	}

	/**
	 * Starts a 500 ms transition on all ten digits and the separator of the current set only; the
	 * other set is left untouched.
	 */
	public final void playTransition() {
		for (int i = 0; i < digits.length; ++i) {
			digits[i].startTransition(500);
		}
		separator.startTransition(500);
	}

	public final void setAlternate(boolean alternate) {
		// Only swaps the references and invalidates nothing, so the change shows on the next draw.
		if (alternate) {
			digits = digitsAlternate;
			separator = separatorAlternate;
		} else {
			digits = digitsNormal;
			separator = separatorNormal;
		}
	}
	
	/**
	 * Reverses the current set over 500 ms; calling setAlternate between the two transition calls
	 * makes them act on different sets.
	 */
	public final void playReverseTransition() {
		for (int i = 0; i < digits.length; ++i) {
			digits[i].reverseTransition(500);
		}
		separator.reverseTransition(500);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);

		// With no padding or margin, digits 40 px wide and a 20 px separator, the text 12:34 needs
		// 4 * 40 + 20 = 180 px.
		float requiredWidth = 2 * digitMargin;

		int i = 0;
		for (i = 0; i < getText().length(); ++i) {
			if (getText().charAt(i) == ':') {
				requiredWidth += (separatorWidth + getPaddingLeft()
						+ getPaddingRight() - 2 * digitMargin);
			} else {
				requiredWidth += (digitWidth + getPaddingLeft()
						+ getPaddingRight() - 2 * digitMargin);
			}
		}

		// In a 90 px view the scale is 0.5; at 180 px or wider it stays 1, so images are never
		// drawn larger than their drawable size.
		float widthScale = Math.min(1.0f, getWidth() / requiredWidth);

		float scaledMargin = widthScale * digitMargin;
		float scaledLeftPadding = widthScale * getPaddingLeft();

		// Left edge of the scaled row, centred in the view; in the 90 px example this is 45 - 90 /
		// 2 = 0.
		int x = (int) ((getWidth() / 2.0f - requiredWidth * widthScale / 2.0f) + scaledMargin - scaledLeftPadding);

		for (i = 0; i < getText().length(); ++i) {
			if (getText().charAt(i) == ':') {
				// Images are aligned to the top at y 0, and their height is scaled by the same
				// factor as the width.
				separator.setBounds(
						(int) (x + scaledLeftPadding - scaledMargin),
						0,
						(int) (x + scaledLeftPadding - scaledMargin
								+ widthScale * separatorWidth),
						(int) (widthScale * digitHeight));
				separator.draw(canvas);

				x += (int) (2 * scaledLeftPadding + widthScale * separatorWidth - 2 * scaledMargin);
			} else {

				// Any character other than ':' must parse as a single decimal digit, otherwise
				// parseInt throws NumberFormatException during drawing.
				int digit = Integer.parseInt(String.valueOf(getText().charAt(i)), 10);

				digits[digit].setBounds((int) (x + scaledLeftPadding - scaledMargin), 0, (int) (x + scaledLeftPadding - scaledMargin + widthScale * digitWidth),
						(int) (widthScale * digitHeight));

				digits[digit].draw(canvas);

				// Moves right by the scaled cell: image width plus both paddings minus two
				// margins, truncated to int; in the example 0.5 * 40 = 20 px.
				x += (int) (2 * scaledLeftPadding + widthScale * digitWidth - 2 * scaledMargin);
			}

			// Also draw every digit onto the off-screen canvas
			for (int j = 0; j < digits.length; ++j) {
				digits[j].draw(scratchCanvas);
			}
		}
	}
}
