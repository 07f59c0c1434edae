/*
 * Drives the Results tab: three buttons pick a date range, and loadPeriod queries the workouts
 * from that range's start and feeds the same cursor to three charts for distance, average speed
 * and duration. The charts sit side by side in a horizontal scroll view whose touches go through a
 * GestureDetector, so drags move the view by hand and lifting the finger snaps it to the nearest
 * of three pages and checks the matching radio tab. Each new range replaces the cursor held
 * before, and a ResultsChangeObserver on the new cursor reapplies the distance unit when the data
 * changes.
 */
package se.ixriro.controllers.results;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;

import java.util.Calendar;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.widgets.StatisticsChartView;

/**
 * Handles content in the Results tab
 */
public final class ResultsController implements GestureDetector.OnGestureListener,
		View.OnClickListener, View.OnTouchListener
{
	Activity activity;
	/**
	 * Radio tab ids in page order; the snap logic uses indexes 0, 1 and 2 for the left, middle and
	 * right pages.
	 */
	private int[] tabIds = { R.id.tabHigh, R.id.tabMid, R.id.tabLow };
	private GestureDetector gestureDetector;
	View rootView;
	/**
	 * Index into tabIds that is checked at construction.
	 */
	private int selectedTab;
	private HorizontalScrollView scrollView;
	private RadioGroup tabGroup;
	/**
	 * Cursor the charts currently show; null until the first loadPeriod.
	 */
	private Cursor data;

	/**
	 * @param rootView
	 *            a reference to the top view of the content provided by this
	 *            ResultsController
	 * @param activity
	 *            The activity that this controller belongs to.
	 */
	public ResultsController(Activity activity, View rootView)
	{
		this.rootView = rootView;
		this.activity = activity;
		this.selectedTab = 0;

		gestureDetector = new GestureDetector(this.activity, this);

		scrollView = (HorizontalScrollView) this.rootView
				.findViewById(R.id.scrollView);
		tabGroup = (RadioGroup) this.rootView.findViewById(R.id.tabGroup);

		tabGroup.check(tabIds[selectedTab]);

		this.rootView.findViewById(R.id.sortOneMonth).setOnClickListener(this);
		this.rootView.findViewById(R.id.sortTwelveMonths).setOnClickListener(this);
		this.rootView.findViewById(R.id.sortAllTime).setOnClickListener(this);
		// Touches on the scroll view go to onTouch, which decides whether the view's own touch
		// handling runs.
		this.rootView.findViewById(R.id.scrollView).setOnTouchListener(this);
	}

	private void loadPeriod(final String period)
	{
		// Any other period string keeps fromDate at 0 and so loads the whole history, as all_time
		// does.
		Calendar calendar = Calendar.getInstance();
		long fromDate = 0;

		// Start of the current month
		calendar.set(Calendar.DATE, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		if ("one_month".contentEquals(period))
		{
			fromDate = calendar.getTimeInMillis();
		} else if ("twelve_months".contentEquals(period))
		{
			// Month 0 with day 1 is January 1 of the current year, so twelve_months loads from the
			// start of this year.
			calendar.set(Calendar.MONTH, 0);
			fromDate = calendar.getTimeInMillis();
		} else if ("all_time".contentEquals(period))
		{
			fromDate = 0;
		}

		// Year and month are derived in the query from the millisecond date column, divided by
		// 1000 for strftime's unixepoch modifier.
		String[] projection = new String[] {
				"_id",
				"distance",
				"average_speed",
				"duration",
				"date",
				"strftime('%Y',date/1000, 'unixepoch') as year",
				"strftime('%m',date/1000, 'unixepoch') as month"
						};

		// The previous range's cursor, and the observer registered on it, are released first.
		if (data != null)
		{
			activity.stopManagingCursor(data);
			data.close();
		}
		// managedQuery ties the cursor's lifecycle to the activity; the selection keeps workouts
		// dated at or after fromDate, oldest first.
		data = activity.managedQuery(WorkoutContentProvider
				.buildUri(activity, "running_workouts"), projection, "date >= "
				+ fromDate, null, "date asc");
		// The notification uri lets provider changes to running_workouts reach observers
		// registered on this cursor.
		data.setNotificationUri(activity.getContentResolver(),
				WorkoutContentProvider.buildUri(activity, "running_workouts"));
		data.registerContentObserver(new ResultsChangeObserver(this,
				new Handler()));

		{
			StatisticsChartView distanceChartView = (StatisticsChartView) rootView
					.findViewById(R.id.resultsStatisticsView1);
			// 0.001 times the unit factor is the multiplier the chart applies to the raw distance
			// values.
			distanceChartView.setUnit(activity.getResources().getString(
					UnitSettings.getInstance(activity).getDistanceUnitResId()),
					0.001f * UnitSettings.getInstance(activity).getDistanceFactor());
			distanceChartView.setDataFromCursor(data, "distance");
			distanceChartView.invalidate();
		}

		{
			StatisticsChartView speedChartView = (StatisticsChartView) rootView
					.findViewById(R.id.resultsStatisticsView2);
			speedChartView.setDataFromCursor(data, "average_speed");
			speedChartView.invalidate();
		}

		{
			StatisticsChartView durationChartView = (StatisticsChartView) rootView
					.findViewById(R.id.resultsStatisticsView3);
			// 2.777778e-7 is 1/3,600,000, which turns millisecond durations into hours.
			durationChartView.setUnit("h", 2.777778e-7f);
			durationChartView.setDataFromCursor(data, "duration");
			durationChartView.invalidate();
		}
	}

	/**
	 * Refreshes this controllers content.
	 */
	public final void refresh()
	{
		// Always returns to the one-month range, whichever range was chosen before.
		loadPeriod("one_month");
	}

	@Override
	public final void onClick(final View view)
	{
		if (view.getId() == R.id.sortOneMonth)
		{
			loadPeriod("one_month");
			Ixriro.getTracker(activity).trackEvent("click", "results", "sort1");
		} else if (view.getId() == R.id.sortTwelveMonths)
		{
			loadPeriod("twelve_months");
			Ixriro.getTracker(activity).trackEvent("click", "results", "sort12");
		} else if (view.getId() == R.id.sortAllTime)
		{
			loadPeriod("all_time");
			Ixriro.getTracker(activity).trackEvent("click", "results", "sortall");
		}
	}

	@Override
	public final boolean onDown(MotionEvent event)
	{
		// Returning true for the down event lets the GestureDetector go on to report the scroll
		// events of the same gesture.
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent downEvent, MotionEvent moveEvent,
			float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public final void onLongPress(MotionEvent event)
	{
	}

	@Override
	public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent,
			float distanceX, float distanceY)
	{
		// distanceX is the movement since the previous scroll callback, so the content follows the
		// finger horizontally only.
		scrollView.scrollBy((int) (distanceX), 0);
		return true;
	}

	@Override
	public final void onShowPress(MotionEvent event)
	{
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent event)
	{
		return false;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event)
	{
		// The detector sees every event first so onScroll can move the view during a drag.
		final boolean handled = gestureDetector.onTouchEvent(event);

		Log.d("Ixriro", "onTouch() action: " + event.getAction());

		// Returning true from this listener keeps the HorizontalScrollView's own touch handling
		// from running, so on release the snap below takes the place of any fling.
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_OUTSIDE)
		{
			// Snap to the nearest of the three chart pages
			int scrollTotal = rootView
					.findViewById(R.id.scrollViewChildLayout).getWidth();

			// Each threshold lies halfway into a page: with a width of 1440 each page is 480, so
			// scrollX below 240 snaps to 0, below 720 snaps to 480, and anything else to 960.
			if (scrollView.getScrollX() < (scrollTotal / 3f) * 0.5)
			{
				this.scrollView.smoothScrollTo(0, 0);
				tabGroup.check(tabIds[0]);
				Ixriro.getTracker(activity).trackEvent("click", "results", "scroll1");
			} else if (scrollView.getScrollX() < (scrollTotal / 3f) * 1.5)
			{
				this.scrollView.smoothScrollTo((scrollTotal / 3), 0);
				tabGroup.check(tabIds[1]);
				Ixriro.getTracker(activity).trackEvent("click", "results", "scroll2");
			} else
			{
				this.scrollView.smoothScrollTo((scrollTotal / 3) * 2, 0);
				tabGroup.check(tabIds[2]);
				Ixriro.getTracker(activity).trackEvent("click", "results", "scroll3");
			}

			return true;
		}

		// Other events return what the detector reported; down and scroll events return true, so
		// the scroll view's own handling is skipped for them too.
		return handled;
	}

}
