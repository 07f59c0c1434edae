/*
 * A view that stacks two chart drawables in the same padded rectangle so their curves share one
 * plot area. The constructor reads styled attributes and gives both charts the same sizes, while
 * callers feed each chart its own cursor, label and format through the two setters. Layout gives
 * both drawables identical bounds, and each draw pass paints both sets of axes before either
 * curve. The view acts as the callback for both drawables, so their invalidation and scheduling go
 * through this view and its handler.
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

/**
 * Draws two statistics charts on top of each other, each with its own label and format.
 */
public class StatisticsDoubleChartView extends View implements Drawable.Callback {
	
	private int sidePadding, labelTextSize, labelMargin;
	
	private StatisticsChartDrawable secondaryChart;
	private StatisticsChartDrawable primaryChart;

    public StatisticsDoubleChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.StatisticsDoubleChartView );
        // Attributes are read by position in the obtained styleable array, so reordering the
        // styleable's attributes changes which value each of these lines gets.
        boolean cumulative = a.getBoolean(3, false);
		boolean filled = a.getBoolean(2, false);

		int valueTextSize = a.getDimensionPixelSize(7, 48);
		// Falls back to 9 px when the attribute is absent.
		labelTextSize = a.getDimensionPixelSize(9, 9); 
		sidePadding = a.getDimensionPixelSize(10, 25);
		labelMargin = a.getDimensionPixelSize(12, 20);
		
		int lineWidth = a.getDimensionPixelSize(13, 6);
		boolean primaryZeroBased = a.getBoolean(15, false);
		boolean secondaryZeroBased = a.getBoolean(16, false);
		
        a.recycle();
		
		// Both charts get the same text sizes, side padding and line width so that they line up
		// when stacked.
		primaryChart = new StatisticsChartDrawable(context, valueTextSize, labelTextSize, sidePadding, lineWidth, primaryZeroBased);
		primaryChart.setColors(context.getResources().getColor(R.color.primaryLine), context.getResources().getColor(R.color.primaryArea));
		primaryChart.setMode(cumulative, filled);
		primaryChart.setCallback(this);
		primaryChart.setEmptyText(context.getResources().getString(R.string.common_empty));
		// This one-decimal format and 3.6 scale only apply until setPrimaryData replaces them with
		// the caller's values.
		primaryChart.setLabelFormat("###0.0", 3.6f);
		
		secondaryChart = new StatisticsChartDrawable(context, valueTextSize, labelTextSize, sidePadding, lineWidth, secondaryZeroBased);
		secondaryChart.setColors(context.getResources().getColor(R.color.secondaryLine), context.getResources().getColor(R.color.secondaryArea));
		secondaryChart.setMode(cumulative, filled);
		secondaryChart.setCallback(this);
		secondaryChart.setLabelFormat("###0", 1f);
		
		setDrawingCacheEnabled(true);
		
    }
	
	/**
	 * The secondary label goes on the opposite side from the primary one, and its label scale stays
	 * fixed at 1.
	 */
	public final void setSecondaryData(Cursor cursor, String yColumn, String xColumn, String label, String labelFormat) {
		// With a label text size of 9 px, the side label is drawn at 13.5 px.
		secondaryChart.setSideLabel(label, labelTextSize*1.5f, false);
		secondaryChart.setLabelFormat(labelFormat, 1f);
		// Data is set last, after the label and format it depends on.
		secondaryChart.setData(cursor, yColumn, xColumn);
	}

	/**
	 * Both charts draw their side label at 1.5 times the label text size.
	 */
	public final void setPrimaryData(Cursor cursor, String yColumn, String xColumn, String label, String labelFormat, float labelScale) {
		primaryChart.setSideLabel(label, labelTextSize*1.5f, true);
		primaryChart.setLabelFormat(labelFormat, labelScale);
		primaryChart.setData(cursor, yColumn, xColumn);
	}

	@Override public void invalidateDrawable(Drawable drawable) {
		// Any change in either drawable redraws the whole view, since both share the same area.
		invalidate();
	}

	@Override public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
				
		// Both charts draw their axes before either draws its curve, so no curve is painted over
		// by the other chart's axes.
		primaryChart.drawAxes(canvas);
		secondaryChart.drawAxes(canvas);
		primaryChart.draw(canvas);
		secondaryChart.draw(canvas);
	}

	@Override protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Bounds are reset only when the layout changed, and both charts get the same padded
		// rectangle.
		if (changed) {
			primaryChart.setBounds( getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() );
			secondaryChart.setBounds( getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() );
		}
		// The drawing cache is rebuilt on every layout pass, whether or not the size changed.
		buildDrawingCache();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The spec mode is ignored and height is clamped to at least 50 px, so an AT_MOST spec of
		// 30 still measures 50.
		int height = Math.max( MeasureSpec.getSize(heightMeasureSpec), 50);
		setMeasuredDimension( width, height );
	}

	@Override public void scheduleDrawable(Drawable drawable, Runnable runnable, long time) {
		// The drawable is the token, so unscheduleDrawable removes only that drawable's pending
		// runnables.
		getHandler().postAtTime( runnable, drawable, time );
	}

	@Override public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
		getHandler().removeCallbacks( runnable, drawable );
	}


}
