/*
 * Seeds this month with two workouts and last month with one, opens the goals tab and checks each
 * card. card flattens a card into one string, so a single assertion covers its marks, bar label,
 * goal, month and count. edit drives the goal editor through its increment button and OK. The pro
 * version shows a duration card; the lite version instead shows a row that opens the count editor.
 * Goals and their month live in preferences, which the tests seed before the start and read after
 * edits.
 */
package se.ixriro.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixriro.results.Workouts.add;
import static se.ixriro.results.Workouts.date;
import static se.ixriro.results.Workouts.field;
import static se.ixriro.results.Workouts.tap;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.controllers.goals.GoalsCountActivity;
import se.ixriro.controllers.goals.GoalsDistanceActivity;
import se.ixriro.controllers.goals.GoalsDurationActivity;
import se.ixriro.results.Workouts;

/** The goals tab (JOBS 14, 15): this month's 22 km in 90 minutes over two workouts, last month's left out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoalsTest {
	private Ixriro ixriro;
	/**
	 * Calendar.MONTH counts from 0 for January, so this index picks the current month's name.
	 */
	private final String month = Workouts.app().getResources().getStringArray(R.array.goals_month_names)[Calendar.getInstance().get(Calendar.MONTH)];

	private Activity start(boolean pro) {
		Workouts.fresh(false);
		if (pro) {
			final PackageInfo info = new PackageInfo();
			info.packageName = "se.ixriro.pro";
			shadowOf(Workouts.app().getPackageManager()).installPackage(info);
		}
		// This month: 12 km in 50 min plus 10 km in 40 min gives 22 km and 90 min. Last month's 30
		// km stays out of every card.
		add(date(0, 2), 12000, 50, false);
		add(date(0, 3), 10000, 40, false);
		add(date(1, 10), 30000, 150, false);
		ixriro = Host.start();
		tap(ixriro, R.id.tab_goals);
		return Host.child(ixriro);
	}

	/** Marks shown (check, flag, failure, share, reset), then bar label, goal, month and count. */
	private String card(int id) {
		final View v = Host.child(ixriro).findViewById(id);
		String s = "";
		for (int mark : new int[] { R.id.check, R.id.flag, R.id.failure, R.id.share_button, R.id.reset_button }) {
			// Each mark becomes "1" if visible and "0" otherwise; for example, "11010" means
			// check, flag and share are shown.
			s += v.findViewById(mark).getVisibility() == View.VISIBLE ? "1" : "0";
		}
		s += " " + field(v.findViewById(R.id.progress), "progressDrawable", "label");
		for (int text : new int[] { R.id.goal, R.id.month, R.id.run_count }) {
			s += " " + ((TextView) v.findViewById(text)).getText();
		}
		return s;
	}

	private void edit(int card, int picker, int steps) {
		tap(Host.child(ixriro).findViewById(card).findViewById(R.id.edit_button));
		final Activity editor = Host.child(ixriro);
		for (int i = 0; i < steps; i++) {
			tap(editor.findViewById(picker).findViewById(R.id.number_picker_view_increment));
		}
		tap(editor, R.id.header_button_ok);
	}

	@Test
	public void cardsMeasureThisMonthAgainstBothGoalsWhichAreEditedAndShared() {
		Workouts.prefs().edit().putString("facebook_authorization_token", "token").commit();
		start(true);
		// 22 km meets the 20 km goal and 1h30m meets 0h20m, so both cards show check, flag and
		// share.
		assertEquals("11010 22km 20km " + month + " 2 workouts", card(R.id.distance_card));
		assertEquals("11010 1h30m 0h20m " + month + " 2 workouts", card(R.id.duration_card));

		tap(Host.child(ixriro).findViewById(R.id.distance_card).findViewById(R.id.share_button));
		final List<ShadowLog.LogItem> posts = ShadowLog.getLogsForTag("Facebook");
		assertEquals(1, posts.size());
		// With a Facebook token in preferences, sharing logs one post that names the distance goal
		// and the month.
		assertTrue(posts.get(0).msg, posts.get(0).msg.contains("I completed my goal to run 20km in " + month));

		tap(Host.child(ixriro).findViewById(R.id.distance_card).findViewById(R.id.edit_button));
		assertTrue(Host.child(ixriro) instanceof GoalsDistanceActivity);
		tap(Host.child(ixriro), R.id.header_button_cancel);
		final View bar = Host.child(ixriro).findViewById(R.id.distance_card).findViewById(R.id.progress);
		// The invalidated flag is cleared so the later check sees only a redraw caused by the
		// edit.
		shadowOf(bar).clearWasInvalidated();
		// Three increments raise the goal from 20 to 23 km, above the 22 km run, so every mark
		// clears.
		edit(R.id.distance_card, R.id.picker_1, 3);
		assertEquals(23f, Workouts.prefs().getFloat("goals_distance", 0), 0.01f);
		assertEquals("00000 22km 23km " + month + " 2 workouts", card(R.id.distance_card));
		assertTrue("shown bar redrawn", shadowOf(bar).wasInvalidated());

		tap(Host.child(ixriro).findViewById(R.id.duration_card).findViewById(R.id.edit_button));
		assertTrue(Host.child(ixriro) instanceof GoalsDurationActivity);
		tap(Host.child(ixriro), R.id.header_button_cancel);
		// One increment on the duration editor's first picker adds an hour: 20 becomes 80 minutes,
		// still under the 90 run.
		edit(R.id.duration_card, R.id.picker_1, 1);
		assertEquals(80, Workouts.prefs().getInt("goals_duration", 0));
		assertEquals("11010 1h30m 1h20m " + month + " 2 workouts", card(R.id.duration_card));
	}

	@Test
	public void missedGoalOfAnEarlierMonthFailsUntilResetAndTheLiteCountCardOpens() {
		final Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		// A 50 km goal stamped with last month's yyyy-MM makes the card judge an earlier month.
		Workouts.prefs().edit().putFloat("goals_distance", 50f)
				.putString("goals_distance_month", new SimpleDateFormat("yyyy-MM").format(last.getTime())).commit();
		final Activity goals = start(false);
		// "00101" shows failure and reset; tapping reset clears both.
		assertEquals("00101 22km 50km " + month + " 2 workouts", card(R.id.distance_card));
		tap(goals.findViewById(R.id.distance_card).findViewById(R.id.reset_button));
		assertEquals("00000 22km 50km " + month + " 2 workouts", card(R.id.distance_card));

		// The lite version has no duration card; the content view's second child opens the count
		// goal editor.
		assertNull(goals.findViewById(R.id.duration_card));
		tap(((ViewGroup) goals.findViewById(R.id.content)).getChildAt(1));
		assertTrue(Host.child(ixriro) instanceof GoalsCountActivity);
	}
}
