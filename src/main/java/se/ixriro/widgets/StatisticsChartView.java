/*
 * A View that hosts a StatisticsChartDrawable and acts as its Drawable.Callback. The constructor
 * reads colours, text sizes, padding, line width and chart modes from the Widgets styleable,
 * builds the drawable from them and sets the empty-chart text. Callers then pass a Cursor with a
 * value column, and optionally a unit with a factor. Layout gives the drawable the padded content
 * area, and measuring keeps the height at 50 px or more.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import se.ixriro.R;
import se.ixriro.views.StatisticsChartDrawable;

public class StatisticsChartView extends View implements Drawable.Callback {
	private StatisticsChartDrawable chartDrawable;

	public StatisticsChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray styled = context.obtainStyledAttributes(attrs,
				R.styleable.Widgets);

		boolean filled = styled.getBoolean(3, false);
		boolean cumulative = styled.getBoolean(2, false);
		// Colours are read with getInt, so the defaults are plain ARGB ints such as Color.BLACK.
		int gradientStart = styled.getInt(4, Color.BLACK);
		int gradientEnd = styled.getInt(5, Color.DKGRAY);
		int fillColor = styled.getInt(6, Color.GRAY);
		// Dimension defaults are raw pixels, for example 48 px value text and 9 px label text.
		int valueTextSize = styled.getDimensionPixelSize(7, 48);
		int labelTextSize = styled.getDimensionPixelSize(9, 9);
		int sidePadding = styled.getDimensionPixelSize(10, 25);
		styled.getDimensionPixelSize(12, 20);
		int lineWidth = styled.getDimensionPixelSize(13, 6);
		boolean zeroBased = styled.getBoolean(14, false);
		styled.recycle();
		
		chartDrawable = new StatisticsChartDrawable(context, valueTextSize, labelTextSize, sidePadding, lineWidth, zeroBased);
		
		chartDrawable.setColors(gradientStart, gradientEnd);
		chartDrawable.setFillColor(fillColor);
		chartDrawable.setMode(cumulative, filled);
		
		chartDrawable.setCallback(this);
		chartDrawable.setEmptyText(context.getResources().getString(R.string.empty_chart));
		
		setDrawingCacheEnabled(true);
	}

	/**
	 * Gather data from the given cursor
	 */
	public final void setDataFromCursor(Cursor cursor, String valueColumn) {
		// Only forwards to the drawable and does not invalidate this view.
		chartDrawable.setData(cursor, valueColumn, null);
	}
	
	public final void setUnit(String unit, float factor) {
		chartDrawable.setUnit(unit, factor);
	}

	public void invalidateDrawable(Drawable who) {
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		chartDrawable.draw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			chartDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
					getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both spec modes and takes their sizes. A height spec of 30 becomes 50 and an
		// AT_MOST 200 stays 200. An unspecified spec of size 0 gives a height of 50 and a width of
		// 0.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(MeasureSpec.getSize(heightMeasureSpec), 50));
	}

	/**
	 * `when` is an absolute uptime, as the callback contract gives it. The drawable is the
	 * token, so unscheduleDrawable removes only its callbacks.
	 */
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		getHandler().postAtTime(what, who, when);
	}

	public void unscheduleDrawable(Drawable who, Runnable what) {
		getHandler().removeCallbacks(what, who);
	}

}
