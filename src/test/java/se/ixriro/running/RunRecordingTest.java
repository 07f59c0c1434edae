package se.ixriro.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.ixriro.running.Runs.*;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Host;
import se.ixriro.R;
import se.ixriro.controllers.results.ResultActivity;

/**
 * Recording a run (JOBS 6): from GO to the stored workout, for each run mode, and the rules a fix
 * must pass to be stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the results tab draws its charts
public class RunRecordingTest {

	@Test
	public void freeRunIsStoredWithoutItsPausesAndResultsOpenOnIt() {
		go(setup(R.id.sprint_freerun));
		idle(1);
		assertFalse("waits for a fix", dialog(R.id.dialogButton1).isEnabled());
		confirm(); // the run starts here: second 0
		fix(0, 100, 5);
		idle(19);
		fix(111, 120, 5);
		touchCentre(R.id.pause_button_container); // paused at 20 s
		idle(59);
		press(R.id.dialogButton1); // resumed at 80 s
		idle(18);
		fix(222, 200, 5);
		idle(1);
		assertEquals("0.22", text(R.id.stat_distance_number_2));
		assertEquals("00:40", text(R.id.stat_time_number_2));
		touchCentre(R.id.pause_button_container); // paused at 100 s
		press(R.id.dialogButtonDismiss); // ends the run

		final Uri workout = result();
		final ContentValues row = row(workout);
		assertEquals(222, row.getAsInteger("distance"), 1);
		assertEquals(40000, row.getAsInteger("duration"), 1000);
		assertEquals(60000, row.getAsInteger("pause_duration"), 1000);
		assertEquals(222f / 40000, row.getAsFloat("average_speed"), 0.0002f);
		assertEquals(3, locations(workout));
		assertTrue(Host.child(ixriro) instanceof ResultActivity);
		assertEquals(workout, Host.child(ixriro).getIntent().getParcelableExtra("runningworkout_uri"));
	}

	@Test
	public void distanceRunEndsThroughTheGoalDialogOnceTheGoalIsCovered() {
		app().getSharedPreferences("ixriro", 0).edit().putFloat("run_distance", 0.2f).commit();
		go(setup(R.id.sprint_distancerun));
		confirm();
		fix(0, 100, 5);
		idle(20);
		fix(111, 120, 5);
		idle(1);
		final View bar = running.findViewById(R.id.stats_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		// The fill covers the run's share of the goal between equal margins.
		final Object drawn = ReflectionHelpers.getField(bar, "barDrawable");
		final Rect fill = ((Drawable) ReflectionHelpers.getField(drawn, "background")).getBounds();
		assertEquals(ReflectionHelpers.<Float>getField(drawn, "fraction") * (bar.getWidth() - 2 * fill.left), fill.width(), 1);
		assertFalse(running.isFinishing());
		idle(19);
		fix(222, 140, 5); // 0.22 km: goal reached, the goal dialog opens
		idle(1);
		press(R.id.dialogButton1);

		final ContentValues row = row(result());
		assertEquals(222, row.getAsInteger("distance"), 1);
		assertEquals(3, row.getAsInteger("mode").intValue());
	}

	@Test
	public void timeRunCountsDownAndEndsAtTheFirstFixPastTheGoal() {
		app().getSharedPreferences("ixriro", 0).edit().putInt("run_duration", 1).commit();
		pro();
		go(setup(R.id.sprint_timerun));
		confirm();
		fix(0, 100, 5);
		idle(20);
		assertEquals("00:40", text(R.id.stat_time_number_2));
		idle(45);
		assertFalse(running.isFinishing());
		fix(150, 165, 5); // past the minute
		idle(1);
		press(R.id.dialogButton1);

		final ContentValues row = row(result());
		assertEquals(65000, row.getAsInteger("duration"), 1000);
		assertEquals(2, row.getAsInteger("mode").intValue());
	}

	@Test
	public void treadmillRunNeedsNoFix() {
		pro();
		go(setup(R.id.sprint_treadmillrun));
		idle(1);
		assertTrue(dialog(R.id.dialogButton1).isEnabled());
		press(R.id.dialogButton1);
		idle(30);
		assertEquals("00:30", text(R.id.stat_time_number_2));
		touchCentre(R.id.pause_button_container);
		press(R.id.dialogButtonDismiss);

		final Uri workout = result();
		final ContentValues row = row(workout);
		assertEquals(30000, row.getAsInteger("duration"), 1000);
		assertEquals(0, row.getAsInteger("distance").intValue());
		assertEquals(0, locations(workout));
	}

	/** A fix worse than 50 m, within 10 s or within 10 m of the last stored one is not stored. */
	@Test
	public void onlyAccurateFixesFarEnoughInTimeAndDistanceAreStored() {
		go(setup(R.id.sprint_freerun));
		confirm();
		final Uri workout = latest();
		fix(0, 100, 5);
		assertEquals(1, locations(workout));
		fix(111, 120, 60); // not accurate enough
		fix(111, 105, 5); // 5 s after the last stored fix
		fix(5, 130, 5); // 5 m from it
		assertEquals(1, locations(workout));
		fix(111, 130, 50);
		assertEquals(2, locations(workout));
		idle(1);
		assertEquals("0.11", text(R.id.stat_distance_number_2));
	}

	private static Uri latest() {
		try (Cursor c = app().getContentResolver().query(workouts(), new String[] { "_id" }, null, null, "_id desc")) {
			c.moveToFirst();
			return ContentUris.withAppendedId(workouts(), c.getLong(0));
		}
	}
}
