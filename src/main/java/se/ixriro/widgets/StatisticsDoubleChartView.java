package se.ixriro.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import se.ixriro.R;
import se.ixriro.views.StatisticsChartDrawable;

/**
 * Draws two statistics charts on top of each other, each with its own label and format.
 */
public class StatisticsDoubleChartView extends View implements Drawable.Callback {
	
	private int chartHeight, markerSize, labelMargin;
	
	private StatisticsChartDrawable secondaryChart;
	private StatisticsChartDrawable primaryChart;

    public StatisticsDoubleChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

		// Attributes are read by index into the styleable array, so each index must match that
		// array's declared order.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.StatisticsDoubleChartView );
        boolean cumulative = a.getBoolean(3, false);
		boolean monotonous = a.getBoolean(2, false);

		int labelWidth = a.getDimensionPixelSize(7, 48);
		markerSize = a.getDimensionPixelSize(9, 9); 
		chartHeight = a.getDimensionPixelSize(10, 25);
		labelMargin = a.getDimensionPixelSize(12, 20);
		
		int chartPadding = a.getDimensionPixelSize(13, 6);
		boolean primaryHideAxis = a.getBoolean(15, false);
		boolean secondaryHideAxis = a.getBoolean(16, false);
		
        a.recycle();
		
		// Both charts get the same label width, marker size, height and padding so that they line
		// up when stacked.
		primaryChart = new StatisticsChartDrawable(context, labelWidth, markerSize, chartHeight, chartPadding, primaryHideAxis);
		primaryChart.setColors(context.getResources().getColor(R.color.primaryLine), context.getResources().getColor(R.color.primaryArea));
		primaryChart.setMode(cumulative, monotonous);
		primaryChart.setCallback(this);
		primaryChart.setEmptyText(context.getResources().getString(R.string.common_empty));
		primaryChart.setLabelFormat("###0.0", 3.6f);
		
		secondaryChart = new StatisticsChartDrawable(context, labelWidth, markerSize, chartHeight, chartPadding, secondaryHideAxis);
		secondaryChart.setColors(context.getResources().getColor(R.color.secondaryLine), context.getResources().getColor(R.color.secondaryArea));
		secondaryChart.setMode(cumulative, monotonous);
		secondaryChart.setCallback(this);
		secondaryChart.setLabelFormat("###0", 1f);
		
		setDrawingCacheEnabled(true);
		
    }
	
	/**
	 * The secondary label goes on the opposite side from the primary one, and its label precision
	 * stays fixed at 1.
	 */
	public final void setSecondaryData(Cursor cursor, String xField, String yField, String label, String labelFormat) {
		secondaryChart.setSideLabel(label, markerSize*1.5f, false);
		secondaryChart.setLabelFormat(labelFormat, 1f);
		secondaryChart.setData(cursor, xField, yField);
	}

	/**
	 * Both charts offset their side label by 1.5 marker sizes.
	 */
	public final void setPrimaryData(Cursor cursor, String xField, String yField, String label, String labelFormat, float labelPrecision) {
		primaryChart.setSideLabel(label, markerSize*1.5f, true);
		primaryChart.setLabelFormat(labelFormat, labelPrecision);
		primaryChart.setData(cursor, xField, yField);
	}

	/**
	 * A change in either chart redraws the whole view.
	 */
	@Override public void invalidateDrawable(Drawable drawable) {
		invalidate();
	}

	@Override public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
				
		// The axes of both charts are drawn before either chart, so neither chart's axes cover the
		// other's plot.
		primaryChart.drawAxes(canvas);
		secondaryChart.drawAxes(canvas);
		primaryChart.draw(canvas);
		secondaryChart.draw(canvas);
	}

	@Override protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			// Both charts share one padded area, so they overlap rather than sit side by side.
			primaryChart.setBounds( getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() );
			secondaryChart.setBounds( getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom() );
		}
		buildDrawingCache();
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// The height is never below 50 px, and the width is taken from the spec whatever its mode.
		int height = Math.max( MeasureSpec.getSize(heightMeasureSpec), 50);
		setMeasuredDimension( width, height );
	}

	@Override public void scheduleDrawable(Drawable drawable, Runnable runnable, long time) {
		final Handler handler = getHandler();
		final long when = time;
		handler.postAtTime( runnable, drawable, when );
	}

	@Override public void unscheduleDrawable(Drawable drawable, Runnable runnable) {
		getHandler().removeCallbacks( runnable, drawable );
	}


}
