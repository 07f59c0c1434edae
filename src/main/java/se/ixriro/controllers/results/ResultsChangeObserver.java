/*
 * Reacts to changes in the workout cursor that ResultsController registers it on by reapplying the
 * current distance unit and its scale to the distance chart, using the controller's
 * package-visible rootView and activity. onChange runs on the thread of the Handler passed to the
 * constructor.
 */
package se.ixriro.controllers.results;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import se.ixriro.R;
import se.ixriro.UnitSettings;
import se.ixriro.widgets.StatisticsChartView;

final class ResultsChangeObserver extends ContentObserver
{
	private ResultsController controller;

	ResultsChangeObserver(final ResultsController controller, final Handler handler)
	{
		super(handler);

		this.controller = controller;
	}

	@Override
	public final void onChange(final boolean selfChange)
	{
		StatisticsChartView distanceChartView = (StatisticsChartView) controller.rootView
				.findViewById(R.id.resultsStatisticsView1);
		// 0.001 times the unit factor is the same multiplier loadPeriod sets when it first fills
		// the chart.
		distanceChartView.setUnit(controller.activity.getResources().getString(
				UnitSettings.getInstance(controller.activity).getDistanceUnitResId()),
				0.001f * UnitSettings.getInstance(controller.activity).getDistanceFactor());

		Log.d("Ixriro", "ResultsStatisticsController, onChange()");
	}
}
