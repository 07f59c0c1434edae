/*
 * Tests the upload service against a local server that Accounts.serve starts before each test and
 * Accounts.stop stops after it. Each test makes a sample workout and signs in through a settings
 * row. It then takes the service intent the app started and runs that service on the test thread.
 * Last, it reads the server's JSON by path and the local sync table. The table's
 * running_workouts_sync rows map a workout's local id to the id the server gave it.
 */
package se.ixriro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixriro.account.Accounts.app;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.account.Accounts;
import se.ixriro.controllers.results.ResultActivity;
import se.ixriro.provider.WorkoutContentProvider;

/**
 * Job 19 (upload of every unsynced workout and of one), job 21 (its GPX track) and the share row
 * of job 13, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {
	@Before
	public void serve() throws Exception {
		Accounts.serve();
	}

	@After
	public void stop() {
		Accounts.stop();
	}

	/** The platform runs the started upload service. */
	private static void run(Intent upload) {
		// Only an upload intent is run; any other started service fails here.
		assertEquals(UploadService.UPLOAD_ACTION, upload.getAction());
		// Robolectric creates the service and onHandleIntent is called directly, so the upload has
		// finished before the next line.
		final UploadService service = Robolectric.buildService(UploadService.class, upload).create().get();
		service.onHandleIntent(upload);
		service.onDestroy();
	}

	private static long remoteId(Uri workout) {
		// Expects exactly one sync row, for this workout, and returns its server id.
		try (Cursor c = app().getContentResolver().query(WorkoutContentProvider.buildUri(app(), "running_workouts_sync"), null,
				null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(ContentUris.parseId(workout), c.getLong(c.getColumnIndex("local_id")));
			return c.getLong(c.getColumnIndex("remote_id"));
		}
	}

	@Test
	public void signInUploadsUnsyncedWorkoutWithGpxTrackOnce() throws Exception {
		final Ixriro ixriro = Host.start();
		final Uri workout = Accounts.workout();
		Accounts.signIn(ixriro, R.id.settings_signin_dailymile);
		// The sign-in starts the upload of every unsynced workout (the sample is not one).
		final Intent upload = shadowOf(app()).getNextStartedService();
		// On a phone that writes decimals with a comma.
		final Locale locale = Locale.getDefault();
		// German formats decimals with a comma, so the dotted "59.02" and "12.5" in the GPX show
		// that numbers are written the same in any locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			run(upload);
		} finally {
			// Restored in finally so later tests keep the default even if the upload throws.
			Locale.setDefault(locale);
		}

		final JSONArray items = Accounts.get("/entries.json").getJSONArray("items");
		assertEquals(1, items.length());
		final JSONObject entry = items.getJSONObject(0);
		final JSONObject workoutJson = entry.getJSONObject("entry").getJSONObject("workout");
		// The workout is 5 km over 1800 s.
		assertEquals(5.0, workoutJson.getJSONObject("distance").getDouble("value"), 1e-9);
		assertEquals("kilometers", workoutJson.getJSONObject("distance").getString("units"));
		assertEquals(1800, workoutJson.getLong("duration"));
		assertEquals(59.0, entry.getJSONObject("entry").getDouble("lat"), 1e-9);
		final String gpx = entry.getString("track");
		// Splitting on "<trkpt " gives one more piece than there are matches, so 4 pieces mean 3
		// track points.
		assertEquals(3, gpx.split("<trkpt ").length - 1);
		assertTrue(gpx, gpx.contains("<trkpt lat=\"59.02\" lon=\"18\">\n<ele>12.5</ele>\n<time>2011-03-13T07:36:40Z</time>"));
		// The server's id for the entry is stored in the sync table.
		assertEquals(entry.getLong("id"), remoteId(workout));

		// Uploading all again sends nothing new.
		run(upload);
		// The workout is already synced, so the server still holds one entry.
		assertEquals(1, Accounts.get("/entries.json").getJSONArray("items").length());
	}

	@Test
	public void shareRowOfSyncedWorkoutUploadsItToRunKeeperWithItsPath() throws Exception {
		final Ixriro ixriro = Host.start();
		final Uri workout = Accounts.workout();
		Accounts.signIn(ixriro, R.id.settings_signin_runkeeper);
		// The sign-in upload gives the workout its first remote id.
		run(shadowOf(app()).getNextStartedService());
		final long first = remoteId(workout);

		// The synced workout's result screen shows the share row.
		ixriro.findViewById(R.id.tab_results).performClick();
		Host.idle();
		// Opens the workout's result screen in place of the results tab's current screen.
		Ixriro.getNavigator().replaceCurrentIntent(new Intent(Host.child(ixriro), ResultActivity.class)
				.putExtra("runningworkout_uri", workout), true);
		Host.idle();
		final ResultActivity result = (ResultActivity) Host.child(ixriro);
		assertEquals(View.VISIBLE, result.findViewById(R.id.ShareViewGroup).getVisibility());
		assertTrue(((TextView) result.findViewById(R.id.ShareTextView)).getText().toString().contains("runkeeper"));

		result.findViewById(R.id.ShareButton).performClick();
		final Intent one = shadowOf(app()).getNextStartedService();
		// The share button starts a one-workout upload that carries the workout's URI.
		assertEquals(workout, one.getParcelableExtra("runningworkout_uri"));
		run(one);

		final JSONObject activity = Accounts.get("/fitnessActivities/" + remoteId(workout)).getJSONObject("entry");
		// The share upload replaces the sync row's remote id with the new one.
		assertTrue(remoteId(workout) != first);
		assertEquals("Running", activity.getString("type"));
		// Distance is sent in metres here: 5 km is 5000.
		assertEquals(5000, activity.getDouble("total_distance"), 1e-9);
		assertEquals(1800, activity.getDouble("duration"), 1e-9);
		final JSONArray path = activity.getJSONArray("path");
		assertEquals(3, path.length());
		assertEquals("start", path.getJSONObject(0).getString("type"));
		// The last path point is at 1800 s, the end of the workout.
		assertEquals(1800, path.getJSONObject(2).getDouble("timestamp"), 1e-9);
		assertEquals(59.02, path.getJSONObject(2).getDouble("latitude"), 1e-9);
		assertEquals("end", path.getJSONObject(2).getString("type"));
		// The server holds two activities: one from the sign-in upload and one from the share.
		assertEquals(2, Accounts.get("/fitnessActivities").getJSONArray("items").length());
	}
}
