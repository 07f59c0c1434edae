/*
 * Refreshes a chart when its cursor's content changes: onChange requeries the cursor, rebuilds the
 * chart path from the new rows, then asks the drawable to redraw.
 */
package se.ixriro.views;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

final class ChartDataObserver extends ContentObserver {

	private StatisticsChartDrawable chart;
	
	ChartDataObserver(StatisticsChartDrawable chart, Handler handler) {
		super(handler);
	    this.chart = chart;
	}
	
	@Override
	public final void onChange(boolean selfChange) {
		Log.d("Ixriro", "StatisticsChartDrawable, onChange()");
		chart.cursor.requery();
		chart.rebuildPath();
		chart.invalidateSelf();
	}
}
