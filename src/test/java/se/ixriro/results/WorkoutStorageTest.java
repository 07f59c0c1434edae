/*
 * Queries the workout provider through a content resolver, using the URIs the screens and services
 * use. It covers per-month totals, the list of unsynced workouts, sync mappings, cascading delete,
 * and the upgrade of a version-1 database. rows() flattens any query into one string, with columns
 * comma-separated and each row ended by a space, so every expectation is a single string
 * comparison.
 */
package se.ixriro.results;

import static org.junit.Assert.assertEquals;
import static se.ixriro.results.Workouts.add;
import static se.ixriro.results.Workouts.date;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.ixriro.provider.WorkoutContentProvider;

/** JOB 20: the workout provider as the screens and services call it. */
@RunWith(RobolectricTestRunner.class)
public class WorkoutStorageTest {
	/**
	 * The Robolectric application's resolver, which the program's provider serves.
	 */
	private final ContentResolver cr = Workouts.app().getContentResolver();

	@Before
	public void fresh() {
		// Drops the open database instance so each test opens its own.
		Workouts.fresh(false);
	}

	private String rows(Uri uri, String[] projection, String selection, String order) {
		String s = "";
		try (Cursor c = cr.query(uri, projection, selection, null, order)) {
			while (c.moveToNext()) {
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Every column is read as a string, so numbers compare by their text.
					s += (i == 0 ? "" : ",") + c.getString(i);
				}
				s += " ";
			}
		}
		return s;
	}

	private static Uri uri(String segment) {
		return WorkoutContentProvider.buildUri(Workouts.app(), segment);
	}

	@Test
	public void monthsUnsyncedWorkoutsSyncMappingsAndDelete() {
		// Two workouts this month and three two months back; of the latter, one has its duration
		// set to 0 and one becomes SAMPLE.
		final Uri a = add(date(0, 2), 3000, 18, true);
		final Uri b = add(date(0, 3), 5000, 25, false);
		final Uri c = add(date(2, 10), 4000, 24, false);
		final ContentValues values = new ContentValues();
		values.put("duration", 0);
		cr.update(add(date(2, 11), 0, 1, false), values, null, null);
		values.clear();
		values.put("description", "SAMPLE");
		cr.update(add(date(2, 12), 1200, 7, false), values, null, null);

		// Newest month first: this month has 2 workouts totalling 3000 + 5000 = 8000 m; two months
		// back has 3 workouts totalling 4000 + 0 + 1200 = 5200 m, so month totals include the
		// zero-duration and sample rows.
		assertEquals(String.format("2,8000,%tY,%<tm 3,5200,%tY,%<tm ", date(0, 2), date(2, 10)), rows(uri("months"), new String[] { "count(_id) as count",
				"sum(distance) as distance", "strftime('%Y', date/1000, 'unixepoch') as year", "strftime('%m', date/1000, 'unixepoch') as month" }, null, "year desc, month desc"));
		final String ids = a.getLastPathSegment() + " " + b.getLastPathSegment() + " " + c.getLastPathSegment() + " ";
		// Unsynced lists only a, b and c, leaving out the zero-duration and sample workouts.
		assertEquals(ids, rows(uri("running_workouts/unsynced"), null, null, null));

		final ContentValues mapping = new ContentValues();
		mapping.put("local_id", Long.parseLong(b.getLastPathSegment()));
		mapping.put("remote_id", 77);
		// A mapping from b to remote id 77 marks b as synced.
		cr.insert(uri("running_workouts_sync"), mapping);
		assertEquals("77 ", rows(b, new String[] { "remote_id" }, null, null));
		assertEquals(a.getLastPathSegment() + " " + c.getLastPathSegment() + " ", rows(uri("running_workouts/unsynced"), null, null, null));
		// Deleting every mapping makes all three unsynced again.
		cr.delete(uri("running_workouts_sync"), null, null);
		assertEquals(ids, rows(uri("running_workouts/unsynced"), null, null, null));

		assertEquals(1, cr.delete(a, null, null));
		// Deleting the workout also removes its fixes.
		assertEquals("", rows(Uri.withAppendedPath(a, "locations"), null, null, null));
		assertEquals("", rows(a, null, null, null));
	}

	@Test
	public void upgradeFromVersionOneAddsTheMissingPartsAndRecalculates() {
		// The program's database file, built by hand in the old layout with no mode, pause or sync
		// parts, then marked as version 1.
		final SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Workouts.app().getDatabasePath("workouts"), null);
		old.execSQL("create table locations (_id integer primary key autoincrement, runningworkout_id integer not null, longitude real not null,"
				+ " latitude real not null, altitude real not null, speed real not null, accuracy real not null, time integer not null)");
		old.execSQL("create table running_workouts (_id integer primary key autoincrement, date integer, description text, distance integer,"
				+ " duration integer, average_speed real)");
		// Workout 1 has no totals; workout 2 has totals but no fixes.
		old.execSQL("insert into running_workouts (date, distance, duration) values (?, 0, 0)", new Object[] { date(1, 5) });
		old.execSQL("insert into running_workouts (date, distance, duration) values (?, 2500, 900000)", new Object[] { date(1, 6) });
		for (int i = 0; i <= 10; i++) {
			// Eleven fixes one minute and about 100 m apart; fix 5 jumps 0.01° off the line with
			// 80 m accuracy.
			old.execSQL("insert into locations (runningworkout_id, longitude, latitude, altitude, speed, accuracy, time) values (1, 18, ?, 0, 3, ?, ?)",
					new Object[] { 59 + i * 0.0009 + (i == 5 ? 0.01 : 0), i == 5 ? 80 : 5, 1000 + i * 60000L });
		}
		old.setVersion(1);
		old.close();

		// Opening through the provider upgrades the database. Mode and pause_duration become 0.
		// Workout 1 gets 10 × 100 m with the off-line fix left out, and 600000 ms from first to
		// last fix. Workout 2 keeps 2500 m and 900000 ms.
		assertEquals("1,0,0,10,600000 2,0,0,25,900000 ", rows(uri("running_workouts"),
				new String[] { "_id", "mode", "pause_duration", "distance / 100", "duration" }, null, "_id"));
		// Workout 1's average_speed is its distance over its duration, in metres per millisecond.
		assertEquals("1 ", rows(uri("running_workouts"), new String[] { "abs(average_speed - distance / 600000.0) < 1e-9" }, "_id = 1", null));
		// The sync table now exists and is empty.
		assertEquals("", rows(uri("running_workouts_sync"), null, null, null));
	}
}
