/*
 * Replaces TextView's drawing with one line of text filled by a vertical gradient. While idle it
 * uses the styled start and end colours, black and white by default; while pressed it uses solid
 * white. The gradient spans the padded content height and is rebuilt on each draw from the current
 * size and pressed state.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

import se.ixriro.R;

public class GradientTextView extends TextView {
	private Paint textPaint;
	private int startColor;
	private int endColor;

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
		startColor = styled.getColor(0, Color.BLACK);
		endColor = styled.getColor(1, Color.WHITE);
		styled.recycle();

		textPaint = new Paint(getPaint());
		textPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean pressed = false;
		for (int state : getDrawableState()) {
			if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}

		if (pressed) {
			textPaint.setShader(new LinearGradient(0, getPaddingTop(), 0,
					getHeight() - getPaddingBottom(), Color.WHITE, Color.WHITE,
					Shader.TileMode.CLAMP));
		} else {
			textPaint.setShader(new LinearGradient(0, getPaddingTop(), 0,
					getHeight() - getPaddingBottom(), startColor, endColor,
					Shader.TileMode.CLAMP));
		}

		// super.onDraw is not called, so this drawText is the only drawing; the text starts at the
		// left padding with its baseline on the bottom padding edge.
		canvas.drawText(getText().toString(), getPaddingLeft(),
				getHeight() - getPaddingBottom(), textPaint);
	}
}
