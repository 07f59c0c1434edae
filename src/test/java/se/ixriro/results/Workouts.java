package se.ixriro.results;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import java.util.Calendar;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Host;
import se.ixriro.facebook.FacebookHelper;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.provider.WorkoutDatabase;

/**
 * Workouts stored the way a run stores them (the row, its fixes, then the totals), through the
 * program's provider, and the small steps the results and goals tests share.
 */
public final class Workouts {
	private Workouts() {
	}

	/**
	 * A new process: the open database and the Facebook session of the previous test are dropped.
	 * Without the sample, the start finds it already imported.
	 */
	public static void fresh(boolean sample) {
		ReflectionHelpers.setStaticField(WorkoutDatabase.class, "instance", null);
		ReflectionHelpers.setStaticField(FacebookHelper.class, "session", null);
		prefs().edit().putBoolean("sample_imported", !sample).commit();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("ixriro", 0);
	}

	public static Uri all() {
		return WorkoutContentProvider.buildUri(app(), "running_workouts");
	}

	/** Noon on `day` of the month `monthsAgo` months back. */
	public static long date(int monthsAgo, int day) {
		final Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.MONTH, -monthsAgo);
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, 12);
		return c.getTimeInMillis();
	}

	/** A run north from 59N 18E over `metres` in `minutes`, with a fix about each 100 m when `fixes`. */
	public static Uri add(long date, int metres, int minutes, boolean fixes) {
		final ContentResolver cr = app().getContentResolver();
		final ContentValues v = new ContentValues();
		v.put("date", date);
		v.put("mode", 0);
		v.put("distance", 0);
		v.put("duration", 0);
		v.put("pause_duration", 0);
		final Uri uri = cr.insert(all(), v);
		final int n = fixes ? metres / 100 : -1;
		for (int i = 0; i <= n; i++) {
			v.clear();
			v.put("latitude", 59 + i * 0.0009);
			v.put("longitude", 18.0);
			v.put("altitude", 20 + i % 7);
			v.put("speed", metres / (minutes * 60f));
			v.put("time", date + i * minutes * 60000L / n);
			v.put("accuracy", 5f);
			cr.insert(Uri.withAppendedPath(uri, "locations"), v);
		}
		v.clear();
		v.put("distance", metres);
		v.put("duration", minutes * 60000);
		v.put("average_speed", metres / (minutes * 60000f));
		cr.update(uri, v, null, null);
		cr.notifyChange(uri, null);
		return uri;
	}

	public static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		Host.idle();
	}

	public static void tap(View view) {
		view.performClick();
		Host.idle();
	}

	/** A private field of the program's object, by path: field(bar, "barDrawable", "label"). */
	public static <T> T field(Object o, String... path) {
		for (String name : path) {
			o = ReflectionHelpers.getField(o, name);
		}
		@SuppressWarnings("unchecked")
		final T t = (T) o;
		return t;
	}
}
