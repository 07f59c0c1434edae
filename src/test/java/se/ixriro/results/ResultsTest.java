/*
 * Exercises the results tab through the host app, starting from four workouts stored before
 * start-up: two this month, one a month back without fixes, and one thirteen months back. The
 * tests read the month list, charts, detail, map, edit, delete and share screens through their
 * views and private fields. Each navigation step is a tap or item click followed by Host.idle. The
 * current screen is then re-read with Host.child, because each step replaces the tab's child
 * activity. Cursors that Robolectric never requeries are requeried by hand to show they are still
 * open when a screen is left.
 */
package se.ixriro.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixriro.results.Workouts.add;
import static se.ixriro.results.Workouts.date;
import static se.ixriro.results.Workouts.field;
import static se.ixriro.results.Workouts.tap;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.controllers.results.ResultActivity;
import se.ixriro.controllers.results.ResultEditDistanceActivity;
import se.ixriro.controllers.results.ResultMapActivity;
import se.ixriro.controllers.results.ResultsActivity;
import se.ixriro.facebook.LoginActivity;

/** The results tab (JOBS 8 to 13) on workouts in three months, opened through the tabs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultsTest {
	/**
	 * The host activity; the screen a test inspects is its current child.
	 */
	private Ixriro ixriro;
	/**
	 * The workout stored without fixes, used to open a detail screen that has no route.
	 */
	private Uri untracked;

	@Before
	public void start() {
		// Marks the sample as already imported so start-up adds no workout of its own; this has to
		// run before Host.start.
		Workouts.fresh(false);
		// This month: 3 km and 5 km, each with a fix every 100 m, so the month totals 8 km.
		add(date(0, 2), 3000, 18, true);
		add(date(0, 3), 5000, 25, true);
		// One month back, 4 km with no fixes at all.
		untracked = add(date(1, 10), 4000, 24, false);
		// Thirteen months back: outside the twelve-month chart but inside all time.
		add(date(13, 10), 6000, 36, true);
		ixriro = Host.start();
		tap(ixriro, R.id.tab_results);
	}

	/**
	 * Looked up again on each call, since the child screen changes as a test navigates.
	 */
	private ExpandableListView list() {
		return (ExpandableListView) Host.child(ixriro).findViewById(R.id.ResultsListView);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A group (child -1) or workout row as the list binds it: bar label, bar fraction, then texts. */
	private String row(int group, int child, int... ids) {
		// Binds the adapter's own group or child view with no layout pass, so the texts are
		// exactly what the adapter puts in a row.
		final ExpandableListAdapter a = list().getExpandableListAdapter();
		final View v = child < 0 ? a.getGroupView(group, false, null, list()) : a.getChildView(group, child, false, null, list());
		// Month rows and workout rows use different bar views; both hold a barDrawable whose
		// fraction is relative to the largest bar in the list.
		final Object bar = field(v.findViewById(child < 0 ? R.id.expandable_list_statistics_bar : R.id.result_row_bar), "barDrawable");
		String s = field(bar, "label") + " " + field(bar, "fraction");
		for (int id : ids) {
			s += " " + text(v, id);
		}
		return s;
	}

	/** A screen coming back after a stop: the platform requeries every cursor it manages (Robolectric skips it). */
	private static void restart(Activity screen) {
		// requery returns false on a closed cursor, so every cursor the screen manages must still
		// be open.
		for (Cursor c : shadowOf(screen).getManagedCursors()) {
			assertTrue(c.requery());
		}
	}

	/** Taps a month, then one of its workouts: the detail screen. */
	private Activity open(int group, int child) {
		// Clicking an expanded group would collapse it, so the group is clicked only while closed.
		if (!list().isGroupExpanded(group)) {
			list().performItemClick(null, list().getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), 0);
		}
		// Packed positions are turned into flat positions so that header views and the rows of
		// expanded groups above are counted.
		list().performItemClick(null, list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		// Runs the queued work, so that the detail screen has replaced the list as the host's
		// child.
		Host.idle();
		return Host.child(ixriro);
	}

	/**
	 * Three groups for the three months that have workouts; the empty months in between get none.
	 */
	@Test
	public void listShowsMonthsNewestFirstExpandingToTheirWorkouts() {
		assertEquals(3, list().getExpandableListAdapter().getGroupCount());
		final String[] months = ixriro.getResources().getStringArray(R.array.months_array);
		// This month shows its name from months_array and 3 + 5 = 8 km, the largest month, so its
		// fraction is 1.0; the others give 4/8 = 0.5 and 6/8 = 0.75.
		assertEquals("8.0km 1.0 " + months[Calendar.getInstance().get(Calendar.MONTH)] + " 2 workouts", row(0, -1, R.id.expandable_list_month, R.id.expandable_list_number));
		assertEquals("4.0km 0.5 1 workout", row(1, -1, R.id.expandable_list_number));
		assertEquals("6.0km 0.75 1 workout", row(2, -1, R.id.expandable_list_number));

		// The first flat position after the headers is group 0.
		list().performItemClick(null, list().getHeaderViewsCount(), 0);
		assertTrue(list().isGroupExpanded(0));
		// Newest first: the day-3 run of 5 km leads with fraction 1.0 and an empty source text;
		// the 3 km run gets 3/5 = 0.6.
		assertEquals("5.0km 1.0 0:25:00 ", row(0, 0, R.id.result_row_time, R.id.result_row_source));
		assertEquals("3.0km 0.6 0:18:00", row(0, 1, R.id.result_row_time));
	}

	@Test
	public void chartsShowOneMonthTwelveMonthsAndAllTimeAndSnapWhenSwiped() {
		final Activity results = Host.child(ixriro);
		final View distance = results.findViewById(R.id.resultsStatisticsView1);
		// The one-month range holds this month's two workouts.
		final Cursor month = field(distance, "chartDrawable", "cursor");
		assertEquals(2, month.getCount());
		// Switching range gives the charts a new cursor.
		tap(results, R.id.sortTwelveMonths);
		// The range left is let go of, with its observer.
		assertTrue(month.isClosed());
		// The twelve months start on 1 January, so last month counts from February on.
		final int year = Calendar.getInstance().get(Calendar.MONTH) > 0 ? 3 : 2;
		// Views 1 and 3 both read the new range.
		assertEquals(year, ((Cursor) field(distance, "chartDrawable", "cursor")).getCount());
		assertEquals(year, ((Cursor) field(results.findViewById(R.id.resultsStatisticsView3), "chartDrawable", "cursor")).getCount());
		tap(results, R.id.sortAllTime);
		// All time takes all four workouts, including the one from thirteen months back.
		assertEquals(4, ((Cursor) field(results.findViewById(R.id.resultsStatisticsView2), "chartDrawable", "cursor")).getCount());
		// The replacement cursors must survive the screen coming back after a stop.
		restart(results);

		// Units changed in the settings relabel the distance chart.
		Workouts.prefs().edit().putBoolean("settings_metric", false).commit();
		// After a change is notified on the workouts' URI and the queue is idled, the distance
		// chart reads miles.
		results.getContentResolver().notifyChange(Workouts.all(), null);
		Host.idle();
		assertEquals("mi", field(distance, "chartDrawable", "unit"));

		final HorizontalScrollView scroll = (HorizontalScrollView) results.findViewById(R.id.scrollView);
		final int width = results.findViewById(R.id.scrollViewChildLayout).getWidth();
		assertTrue(width > 0);
		// Stops just past a third of the content's width; releasing the touch snaps the view and
		// checks the middle tab.
		scroll.scrollTo(width / 3 + 10, 0);
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals(R.id.tabMid, ((RadioGroup) results.findViewById(R.id.tabGroup)).getCheckedRadioButtonId());
	}

	/**
	 * The 5 km workout: label 5.0km, time 25 min, and pace 25 min / 5 km = 05:00 per km.
	 */
	@Test
	public void detailShowsTheWorkoutAndHidesChartsAndMapWithoutFixes() {
		final Activity detail = open(0, 0);
		assertTrue(detail instanceof ResultActivity);
		assertEquals("5.0km", field(detail.findViewById(R.id.StatisticsBarView), "barDrawable", "label"));
		assertEquals("0:25:00", text(detail, R.id.ResultsDurationTextView));
		assertEquals("05:00", text(detail, R.id.PaceTextView));
		assertTrue(text(detail, R.id.DateTextView).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		// 51 points: fixes 0 to 50, one for each 100 m of 5000 m.
		assertEquals(51, ((Cursor) field(detail.findViewById(R.id.DoubleChartView), "primaryChart", "cursor")).getCount());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.GraphViewGroup).getVisibility());
		restart(detail);

		// The end of a run opens the results tab on the stored workout.
		final Bundle run = new Bundle();
		run.putParcelable("runningworkout_uri", untracked);
		// A finished run's bundle carries the stored workout's URI, and selecting the results tab
		// with it opens that workout's detail.
		Ixriro.getNavigator().selectTab("results", run, false, false);
		Host.idle();
		final Activity plain = Host.child(ixriro);
		assertEquals(untracked, field(plain, "workoutUri"));
		// With no fixes, both the charts group and the map button are hidden.
		assertEquals(View.GONE, plain.findViewById(R.id.GraphViewGroup).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.ResultsTableRow).findViewById(R.id.CellButton).getVisibility());
	}

	@Test
	public void mapDrawsTheWholeRouteWithStartEndAndWholeUnitMarkers() {
		final Activity detail = open(0, 0);
		tap(detail.findViewById(R.id.ResultsTableRow).findViewById(R.id.CellButton));
		final Activity map = Host.child(ixriro);
		assertTrue(map instanceof ResultMapActivity);
		final List<?> overlays = ((MapView) map.findViewById(R.id.ResultsMapView)).getOverlays();
		// The route overlay holds all 51 fixes.
		assertEquals(51, ((List<?>) field(overlays.get(0), "points")).size());
		final GeoPoint start = field(overlays.get(1), "startPoint");
		final GeoPoint end = field(overlays.get(1), "endPoint");
		// The first fix is at 59°, and the last at 59 + 50 × 0.0009 = 59.045°; both are in
		// millionths of a degree, compared with a tolerance of 1.
		assertEquals(59000000, start.getLatitudeE6(), 1);
		assertEquals(59045000, end.getLatitudeE6(), 1);
		String marks = "";
		for (Object m : (List<?>) field(overlays.get(1), "markers")) {
			marks += field(m, "value") + "@" + field(m, "elapsedMillis") + " ";
		}
		// One marker per whole kilometre: fixes are 30 s (25 min / 50) and 100 m apart, so km 1
		// falls on fix 10 at 300000 ms and km n at n × 300000 ms.
		assertEquals("1@300000 2@600000 3@900000 4@1200000 5@1500000 ", marks);
		restart(map);

		// The satellite button hides itself and shows the street button in its place.
		tap(map, R.id.SatelliteButton);
		assertEquals(View.VISIBLE, map.findViewById(R.id.StreetButton).getVisibility());
		assertEquals(View.INVISIBLE, map.findViewById(R.id.SatelliteButton).getVisibility());
	}

	@Test
	public void editedDistanceIsSavedAndDeleteAsksFirst() {
		final Activity detail = open(0, 0);
		tap(detail.findViewById(R.id.ResultsTableRow).findViewById(R.id.CellEditButton));
		final Activity edit = Host.child(ixriro);
		assertTrue(edit instanceof ResultEditDistanceActivity);
		// One step on the first picker raises 5.0 km to 6.0 km.
		tap(edit.findViewById(R.id.NumberPickerView1).findViewById(R.id.number_picker_view_increment));
		assertEquals("6.0km", text(edit, R.id.NewDistanceTextView));
		// Saving closes the editor, and the detail screen then shows the edited distance.
		tap(edit, R.id.CellButton);
		assertTrue(Host.child(ixriro) == detail);
		assertEquals("6.0km", field(detail.findViewById(R.id.StatisticsBarView), "barDrawable", "label"));

		tap(detail, R.id.ResultsDeleteButton);
		// Dismissing the dialog keeps all four workouts.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonDismiss));
		assertEquals(4, count());
		tap(detail, R.id.ResultsDeleteButton);
		// Confirming deletes the workout and returns to the list.
		tap(ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton1));
		assertEquals(3, count());
		assertTrue(Host.child(ixriro) instanceof ResultsActivity);
		// This month now holds only the 3 km run; the pattern leaves its fraction open.
		assertTrue(row(0, -1, R.id.expandable_list_number).matches("3.0km .* 1 workout"));
		// The closed screen no longer watches its workout.
		for (ContentObserver o : shadowOf(detail.getContentResolver()).getContentObservers(field(detail, "workoutUri"))) {
			// Each observer still registered on the deleted workout's URI is checked by its class
			// name.
			assertFalse(o.getClass().getSimpleName().equals("WorkoutObserver"));
		}
	}

	/**
	 * Counts all workout rows through the provider; try-with-resources closes the cursor.
	 */
	private int count() {
		try (Cursor c = ixriro.getContentResolver().query(Workouts.all(), null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void sharesOnTwitterAndOnFacebookAfterLogin() {
		final Activity detail = open(0, 0);
		tap(detail, R.id.TwitterButton);
		// Activities started by the screens are recorded on the application, so they are read from
		// it.
		final Intent chooser = shadowOf(Workouts.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text repeats the detail screen's distance, time and pace.
		assertEquals("I ran 5.0km in 0:25:00 (05:00 min/km) using @ixriro", send.getStringExtra(Intent.EXTRA_TEXT));

		tap(detail, R.id.FacebookButton);
		final Intent login = shadowOf(Workouts.app()).getNextStartedActivity();
		// The login screen is built from the very intent the detail screen started.
		final LoginActivity facebook = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		final Intent authorize = shadowOf(facebook).getNextStartedActivityForResult().intent;
		// The authorize screen answers with a token and a lifetime; the login stores the token and
		// finishes.
		shadowOf(facebook).receiveResult(authorize, Activity.RESULT_OK, new Intent().putExtra("access_token", "token").putExtra("expires_in", "3600"));
		assertTrue(facebook.isFinishing());
		assertEquals("token", Workouts.prefs().getString("facebook_authorization_token", null));
		// The group hands the result to the screen that asked (ActivityGroup.dispatchActivityResult).
		shadowOf(detail).receiveResult(login, shadowOf(facebook).getResultCode(), null);
		final List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
		assertEquals(1, posts.size());
		// Exactly one post, logged under the Facebook tag, whose description is the share text.
		assertTrue(posts.get(0).msg, posts.get(0).msg.startsWith("stream.publish ") && posts.get(0).msg.contains("\"description\":\"I ran 5.0km in 0:25:00 (05:00 min"));
	}
}
