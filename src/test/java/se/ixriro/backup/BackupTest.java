/*
 * Backs up the workouts from the settings screen, deletes the sample workout through the content
 * provider and restores it. It then checks that the rows, the sample's locations and the results
 * tab's month list come back. The results tab is opened first and its list is kept, so the last
 * check shows that already-built list picking up the restore.
 */
package se.ixriro.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.ixriro.account.Accounts.app;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.account.Accounts;
import se.ixriro.controllers.settings.SettingsActivity;
import se.ixriro.provider.WorkoutContentProvider;

/**
 * Job 17: backup and restore of the workouts from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the results tab draws its charts
public class BackupTest {
	/**
	 * Lists every workout as "_id description distance;" in _id order. Two snapshots can then be
	 * compared as strings, and the first _id can be read from the front.
	 */
	private static String workouts() {
		final StringBuilder rows = new StringBuilder();
		try (Cursor c = app().getContentResolver().query(WorkoutContentProvider.buildUri(app(), "running_workouts"),
				new String[] { "_id", "description", "distance" }, null, null, "_id")) {
			while (c.moveToNext()) {
				rows.append(c.getLong(0)).append(' ').append(c.getString(1)).append(' ').append(c.getLong(2)).append(';');
			}
		}
		return rows.toString();
	}

	@Test
	public void backupThenDeleteThenRestoreBringsTheWorkoutBack() {
		// Clears the database singleton, so this test's application opens its own workouts
		// database.
		Accounts.newProcess();
		final Ixriro ixriro = Host.start();
		ixriro.findViewById(R.id.tab_results).performClick();
		Host.idle();
		final ExpandableListView months = Host.child(ixriro).findViewById(R.id.ResultsListView);
		ixriro.findViewById(R.id.tab_run).performClick();
		Host.idle();
		final SettingsActivity settings = Accounts.settings(ixriro);
		final View restore = settings.findViewById(R.id.settings_restore);
		assertFalse(BackupManager.isAvailable());
		// Before any backup exists, restore starts disabled.
		assertFalse(restore.isEnabled());
		final String before = workouts();
		assertTrue(before, before.contains("SAMPLE"));

		settings.findViewById(R.id.settings_backup).performClick();
		// Restore becomes enabled as soon as the backup is made.
		assertTrue(restore.isEnabled());

		// The sample workout is deleted as the result screen's delete confirmation does it.
		final Uri sample = ContentUris.withAppendedId(WorkoutContentProvider.buildUri(app(), "running_workouts"),
				Long.parseLong(before.substring(0, before.indexOf(' '))));
		app().getContentResolver().delete(sample, null, null);
		assertEquals("", workouts());

		restore.performClick();
		assertEquals(before, workouts());
		ixriro.findViewById(R.id.tab_results).performClick();
		Host.idle();
		assertEquals("the open results tab shows the restored month", 1, months.getExpandableListAdapter().getGroupCount());
		try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(sample, "locations"), null, null, null, null)) {
			assertTrue(c.getCount() > 0);
		}
	}
}
