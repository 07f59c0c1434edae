/*
 * Fills a two-level expandable list of workouts: each group row summarises one month from the
 * cursor given to the constructor, and expanding a month makes the adapter call getChildrenCursor,
 * which runs two content provider queries for that month and returns one row per workout, newest
 * first. newGroupView and newChildView only inflate layouts, while bindGroupView and bindChildView
 * fill them and reset background, padding and height on every call, because rows are reused. Group
 * bars are scaled against the maxDistance passed in, and child bars against the month's longest
 * workout, which getChildrenCursor adds to every child row as month_distance.
 */
package se.ixriro.controllers.results;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.UnitSettings;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.widgets.StatisticsBarView;

/**
 * A {@link CursorTreeAdapter} implementation that groups workout data by
 * month, with one group row per month and one child row per workout.
 */
public final class MonthlyResultsAdapter extends CursorTreeAdapter
{
	private Activity activity;
	private int groupLayoutId;
	private int childLayoutId;
	/**
	 * Distance that a full group bar stands for; bindGroupView divides each month's distance by
	 * it, so a month of 15000 against 30000 fills half the bar.
	 */
	private int maxDistance;
	private LayoutInflater inflater;

	/**
	 * Creates an new instance of {@link MonthlyResultsAdapter}
	 * 
	 * @param cursor
	 *            the cursor with one row per month
	 * @param activity
	 *            the owning activity
	 * @param maxDistance
	 *            the distance that a full group bar represents
	 */
	public MonthlyResultsAdapter(final Cursor cursor, final Activity activity,
			final int maxDistance)
	{
		// The true flag asks CursorTreeAdapter to requery the group cursor when its content
		// changes.
		super(cursor, activity, true);

		this.activity = activity;
		this.groupLayoutId = R.layout.results_exp_group;
		this.childLayoutId = R.layout.results_exp_child;
		this.maxDistance = maxDistance;
		this.inflater = activity.getLayoutInflater();
	}

	/**
	 * Sizes a child row: the last child of a month gets bottom padding of listpadding and the
	 * taller exrow_height_expanded, and other children get zero padding and exrow_height. Both
	 * cases set every value because a reused view may still carry the other case's size, and the
	 * view must already have layout parameters.
	 */
	private void applyChildRowSize(final View view, final boolean isLastChild)
	{
		int pixels = activity.getResources().getDimensionPixelSize(
				R.dimen.listpadding);

		view.setPadding(
				0,
				0,
				0,
				isLastChild == true ? pixels : 0);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = isLastChild == true ? activity.getResources()
				.getDimensionPixelSize(
						R.dimen.exrow_height_expanded)
				: activity.getResources()
						.getDimensionPixelSize(R.dimen.exrow_height);
		view.setLayoutParams(layoutParams);
	}

	/**
	 * Group rows are sized the same way, keyed on expansion: padding and exgroup_height_expanded
	 * when open, no padding and exgroup_height when closed.
	 */
	private void applyGroupRowSize(final View view, final boolean isExpanded)
	{
		int pixels = activity.getResources().getDimensionPixelSize(
				R.dimen.listpadding);

		view.setPadding(
				0,
				0,
				0,
				isExpanded == true ? pixels : 0);

		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.height = isExpanded == true ? activity.getResources()
				.getDimensionPixelSize(
						R.dimen.exgroup_height_expanded)
				: activity.getResources().getDimensionPixelSize(
						R.dimen.exgroup_height);
		view.setLayoutParams(layoutParams);
	}

	@Override
	protected final void bindChildView(final View view, final Context context,
			final Cursor cursor, final boolean isLastChild)
	{
		// Only views whose root carries the child layout's id are bound; any other view is left as
		// it is.
		if (view.getId() == R.id.results_exp_child)
		{
			RelativeLayout childRoot = (RelativeLayout) view
					.findViewById(R.id.results_exp_child_root);
			StatisticsBarView statisticsBar = (StatisticsBarView) view
					.findViewById(R.id.result_row_bar);

			// The last child takes the closing background and taller size so the month's block
			// ends with its own edge.
			if (isLastChild == true)
			{
				childRoot.setBackgroundResource(R.drawable.tabellrad_last);
				applyChildRowSize(childRoot, true);
			} else
			{
				childRoot.setBackgroundResource(R.drawable.tabellrad_middle);
				applyChildRowSize(childRoot, false);
			}

			// Distance
			int distance = cursor.getInt(cursor
					.getColumnIndex("distance"));

			// Exactly one decimal digit and at least one integer digit, so with a unit factor of 1
			// a distance of 430 shows as 0.4 and 5230 as 5.2.
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(1);
			nf.setMinimumIntegerDigits(1);

			// The stored distance is divided by 1000, multiplied by the current unit factor, and
			// followed by the unit's string resource.
			statisticsBar.setLabel(nf.format((distance / 1000.0)
					* UnitSettings.getInstance(context).getDistanceFactor())
					+ context.getResources().getString(
							UnitSettings.getInstance(context).getDistanceUnitResId()));

			String sourceValue = cursor.getString(cursor
					.getColumnIndex("description"));
			TextView sourceView = (TextView) view
					.findViewById(R.id.result_row_source);
			// Rows whose description matches either sample marker, ignoring case, get the sample
			// label; every other row, including a null description, gets empty text so a reused
			// view keeps no old label.
			if (sourceValue != null
					&& (sourceValue.equalsIgnoreCase("ixriro sample workout") || sourceValue
							.equalsIgnoreCase("SAMPLE")))
			{
				sourceView.setText(R.string.SamepleWorkout);
			} else
			{
				sourceView.setText("");
			}

			// Fill is this workout's distance over the month's longest, the month_distance
			// constant added by getChildrenCursor, so the longest workout fills the whole bar.
			statisticsBar.setValue(distance
					/ (float) cursor.getInt(cursor
							.getColumnIndex("month_distance")));

			long date = cursor.getLong(cursor
					.getColumnIndex("date"));
			TextView dateView = (TextView) view
					.findViewById(R.id.result_row_date);
			dateView.setText(DateUtils.formatDateTime(context, date,
					DateUtils.FORMAT_ABBREV_MONTH
							| DateUtils.FORMAT_24HOUR
							| DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_TIME));

			TextView durationView = (TextView) view
					.findViewById(R.id.result_row_time);
			// The duration column is divided by 1000 so formatElapsedTime receives seconds.
			String durationString = DateUtils.formatElapsedTime(cursor
					.getInt(cursor.getColumnIndex("duration"))
					/ 1000);
			// formatElapsedTime gives five-character MM:SS below one hour, so it is prefixed to
			// match H:MM:SS: 754000 becomes 754 seconds, 12:34, shown as 0:12:34.
			durationView
					.setText(durationString.length() == 5 ? "0:"
							+ durationString : durationString);
		}
	}

	@Override
	protected final void bindGroupView(final View view, final Context context,
			Cursor cursor, final boolean isExpanded)
	{
		// Only views whose root carries the group layout's id are bound.
		if (view.getId() == R.id.expandable_list_group_root)
		{
			RelativeLayout groupRoot = (RelativeLayout) view;
			StatisticsBarView statisticsBar = (StatisticsBarView) view
					.findViewById(R.id.expandable_list_statistics_bar);

			// An expanded month shows the open indicator state and hides its bar, since its child
			// rows carry their own bars; a collapsed month clears the indicator state and shows
			// the bar.
			if (isExpanded == true)
			{
				ImageView indicator = (ImageView) view
						.findViewById(R.id.expandable_list_indicator);
				indicator.setImageState(
						new int[] { android.R.attr.state_expanded }, true);
				statisticsBar.setVisibility(View.INVISIBLE);

				groupRoot.setBackgroundResource(R.drawable.tabellrad_first);
				applyGroupRowSize(groupRoot, true);
			} else
			{
				ImageView indicator = (ImageView) view
						.findViewById(R.id.expandable_list_indicator);
				indicator.setImageState(new int[] {}, true);
				statisticsBar.setVisibility(View.VISIBLE);

				groupRoot.setBackgroundResource(R.drawable.tabellrad_notfirst);
				applyGroupRowSize(groupRoot, false);

				// Distance
				int distance = cursor.getInt(cursor
						.getColumnIndex("distance"));

				NumberFormat nf = NumberFormat.getInstance();
				nf.setMaximumFractionDigits(1);
				nf.setMinimumFractionDigits(1);
				nf.setMinimumIntegerDigits(1);

				statisticsBar.setLabel(nf.format(distance / 1000.0
						* UnitSettings.getInstance(context).getDistanceFactor())
						+ context.getResources().getString(
								UnitSettings.getInstance(context).getDistanceUnitResId()));

				// Group fill is relative to the adapter-wide maxDistance, not to the other months
				// in this cursor.
				statisticsBar.setValue(distance / (float) maxDistance);
			}

			// The month column arrives as text and is parsed; 3 selects months_array entry 2, and
			// values outside 1 to 12 leave the month label unchanged.
			int monthNr = Integer.parseInt((cursor.getString(cursor
					.getColumnIndex("month"))));
			if (monthNr > 0 && monthNr <= 12)
			{
				TextView monthView = (TextView) view
						.findViewById(R.id.expandable_list_month);
				monthView.setText(String
						.valueOf(view.getResources().getTextArray(
								R.array.months_array)[monthNr - 1]));
			}

			TextView countView = (TextView) view
					.findViewById(R.id.expandable_list_number);
			int workoutCount = cursor.getInt(cursor
					.getColumnIndex("count"));
			// Only counts above one get the plural s: 1 gives 1 workout, 4 gives 4 workouts.
			countView.setText(String.valueOf(workoutCount) + " workout"
					+ (workoutCount > 1 ? "s" : ""));
		}
	}

	@Override
	protected final Cursor getChildrenCursor(final Cursor cursor)
	{
		// Month and year come from the group row as text and are parsed so they can be zero-padded
		// for the filters below.
		int monthValue = Integer.parseInt((cursor.getString(cursor
				.getColumnIndex("month"))));
		int yearValue = Integer.parseInt((cursor.getString(cursor
				.getColumnIndex("year"))));
	
		// Longest workout of the month, used to scale the child bars
		String[] columns = new String[] { "max(distance) as distance" };
		// The filter compares against zero-padded strftime output, so the month is formatted with
		// %02d, turning 3 into 03; both queries use the same month and year filter.
		Cursor maxCursor = activity.getContentResolver().query(
				WorkoutContentProvider.buildUri(activity, "running_workouts"),
				columns,
				"strftime('%m', date/1000, 'unixepoch') = '"
						+ String.format("%02d", monthValue) + "' and "
						+ "strftime('%Y', date/1000, 'unixepoch') = '"
						+ String.format("%02d", yearValue) + "'", null, null);

		// Stays 0 when the maximum query returns no row.
		int monthDistance = 0;
		if (maxCursor.moveToFirst())
		{
			monthDistance = maxCursor.getInt(maxCursor
					.getColumnIndex("distance"));
		}
		// Only the single maximum is kept, so this cursor is closed right away.
		maxCursor.close();

		// The month's maximum is appended as a literal column, for example 12000 as
		// month_distance, so every child row carries it and bindChildView can scale its bar
		// without another query.
		columns = new String[] {
				"_id",
				"distance",
				"duration",
				"description",
				"date",
				monthDistance + " as month_distance"
								};

		// CursorTreeAdapter takes this cursor as the expanded month's children.
		return activity.getContentResolver().query(
				WorkoutContentProvider.buildUri(activity, "running_workouts"),
				columns,
				"strftime('%m', date/1000, 'unixepoch') = '"
						+ String.format("%02d", monthValue) + "' and "
						+ "strftime('%Y', date/1000, 'unixepoch') = '"
						+ String.format("%02d", yearValue) + "'",
				null,
				"date desc");
	}

	@Override
	protected final View newChildView(final Context context,
			final Cursor cursor, final boolean isLastChild, final ViewGroup parent)
	{
		// Inflated against parent without attaching, so the root gets the layout parameters that
		// applyChildRowSize changes.
		return this.inflater.inflate(this.childLayoutId, parent, false);
	}

	@Override
	protected final View newGroupView(final Context context,
			final Cursor cursor, final boolean isExpanded, final ViewGroup parent)
	{
		return this.inflater.inflate(this.groupLayoutId, parent, false);
	}
}
