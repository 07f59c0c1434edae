package se.ixriro.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;

/** JOB 22: the first start imports the bundled sample workout, a second start does not. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleImportTest {
	@Test
	public void firstStartImportsTheSampleOnceAndTheListLabelsIt() {
		Workouts.fresh(true);
		Host.start();
		final Ixriro ixriro = Host.start();
		final long id;
		try (Cursor c = ixriro.getContentResolver().query(Workouts.all(), new String[] { "_id", "distance", "duration" }, "description = 'SAMPLE'", null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			id = c.getLong(0);
			assertEquals(1200, c.getInt(1), 10);
			assertEquals(396000, c.getInt(2));
		}
		try (Cursor c = ixriro.getContentResolver().query(Uri.withAppendedPath(Workouts.all(), id + "/locations"), null, null, null, null)) {
			assertEquals(13, c.getCount());
		}

		Workouts.tap(ixriro, R.id.tab_results);
		final ExpandableListView list = (ExpandableListView) Host.child(ixriro).findViewById(R.id.ResultsListView);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		final TextView source = (TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.result_row_source);
		assertTrue(source.getText().length() > 0);
		assertEquals(ixriro.getString(R.string.SamepleWorkout), source.getText().toString());
	}
}
