/*
 * Checks the first-start import of the bundled sample workout. With the imported flag cleared, two
 * starts under a locale that writes decimals with a comma store the sample once, with its totals
 * and thirteen fixes, and the results list labels its row as the sample. A hand-built KML document
 * then goes through the same import handler, showing that points without times still give a
 * distance and a zero duration.
 */
package se.ixriro.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.InputSource;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.provider.KmlImportHandler;

/** JOB 22: the first start imports the bundled sample workout, a second start does not. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SampleImportTest {
	@Test
	public void firstStartImportsTheSampleOnceAndTheListLabelsIt() throws Exception {
		// Clears the imported flag so that start-up imports the sample.
		Workouts.fresh(true);
		final Ixriro ixriro;
		// A phone set to a language that writes decimals with a comma.
		final Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// The first start imports; the second must see the flag set and skip the import.
			Host.start();
			ixriro = Host.start();
		} finally {
			// Restored in finally so later tests keep their locale even if a start fails.
			Locale.setDefault(locale);
		}
		final long id;
		try (Cursor c = ixriro.getContentResolver().query(Workouts.all(), new String[] { "_id", "distance", "duration" }, "description = 'SAMPLE'", null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			id = c.getLong(0);
			// 12 steps of 100.2 m
			assertEquals(1203, c.getInt(1));
			assertEquals(396000, c.getInt(2));
		}
		try (Cursor c = ixriro.getContentResolver().query(Uri.withAppendedPath(Workouts.all(), id + "/locations"), new String[] { "latitude", "longitude", "speed" }, null, null, "time")) {
			// Thirteen fixes: the start plus one at the end of each of the 12 steps.
			assertEquals(13, c.getCount());
			// The sample runs north through Stockholm at 3 m/s.
			c.moveToFirst();
			// Read while the default locale wrote decimals with a comma, yet stored as 59.33.
			assertEquals(59.33, c.getDouble(0), 1e-9);
			assertEquals(18.06, c.getDouble(1), 1e-9);
			assertEquals(3.0, c.getDouble(2), 1e-6);
		}

		Workouts.tap(ixriro, R.id.tab_results);
		final ExpandableListView list = (ExpandableListView) Host.child(ixriro).findViewById(R.id.ResultsListView);
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		final TextView source = (TextView) list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.result_row_source);
		assertTrue(source.getText().length() > 0);
		// The sample's row shows the sample label as its source.
		assertEquals(ixriro.getString(R.string.SamepleWorkout), source.getText().toString());

		// A track without times is stored with its distance.
		final ContentResolver cr = ixriro.getContentResolver();
		// Each placemark is a point of longitude, latitude and altitude; the two latitudes differ
		// by 0.0009°, about 100 m.
		final String point = "<Placemark><Point><coordinates>18.06,%s,20</coordinates></Point></Placemark>";
		final SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace-aware, because the document declares the KML namespace on its root.
		spf.setNamespaceAware(true);
		spf.newSAXParser().parse(new InputSource(new StringReader("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><description>UNTIMED</description>"
				+ String.format(point, "59.33") + String.format(point, "59.3309") + "</Document></kml>")), new KmlImportHandler(ixriro));
		try (Cursor c = cr.query(Workouts.all(), new String[] { "distance", "duration" }, "description = 'UNTIMED'", null, null)) {
			c.moveToFirst();
			// The distance is computed from the points, while with no times the duration stays 0.
			assertEquals(100, c.getInt(0));
			assertEquals(0, c.getInt(1));
		}
	}
}
