package se.ixriro.running;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ComponentCaller;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckedTextView;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.controllers.running.RunningActivity;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.service.StorageService;

/**
 * The steps of a run as a user takes them, and the phone's part of it (GPS fixes, the service
 * binding and the hand-back of the running screen's result, which Robolectric leaves to the test).
 */
final class Runs {
	static Ixriro ixriro;
	static Intent started;
	static RunningActivity running;
	private static ActivityController<RunningActivity> controller;
	private static String who;
	private static int requestCode;

	private Runs() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static LocationManager gps() {
		return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
	}

	/** Installs the pro package, as the user buying it does. */
	static void pro() {
		final PackageInfo info = new PackageInfo();
		info.packageName = "se.ixriro.pro";
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	/** Starts the app and taps a run mode row: the setup screen. */
	static Activity setup(int row) {
		ixriro = Host.start();
		tap(Host.child(ixriro), row);
		return Host.child(ixriro);
	}

	static void tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle(1);
	}

	/** Taps GO: the running screen the setup screen asked for, bound to the storage service. */
	static RunningActivity go(Activity setup) {
		final StorageService service = Robolectric.buildService(StorageService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), StorageService.class), service.onBind(null));
		setup.findViewById(R.id.list_start).performClick();
		final ShadowActivity.IntentForResult asked = shadowOf(ixriro).getNextStartedActivityForResult();
		started = asked.intent;
		requestCode = asked.requestCode;
		who = ReflectionHelpers.getField(setup, "mEmbeddedID");
		controller = Robolectric.buildActivity(RunningActivity.class, started).setup();
		running = controller.get();
		idle(1);
		return running;
	}

	static View dialog(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/**
	 * Taps a button of the shown dialog and lets its hide animation end. A running screen that
	 * finishes is then paused and destroyed, as the platform does (Robolectric leaves it running).
	 */
	static void press(int id) {
		dialog(id).performClick();
		final long end = SystemClock.uptimeMillis() + 1000;
		while (!running.isFinishing() && SystemClock.uptimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		if (running.isFinishing()) {
			controller.pause().stop().destroy();
		}
	}

	/** GPS reports its first fix, then the confirm dialog's button starts the run. */
	static void confirm() {
		((LegacyGpsShadow) Shadow.extract(gps())).firstFix();
		idle(1);
		press(R.id.dialogButton1);
	}

	/** A fix `north` metres (about) north of the start, taken at `second`. */
	static void fix(int north, int second, float accuracy) {
		final Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(59 + north / 111195.0);
		l.setLongitude(18);
		l.setTime(second * 1000L);
		l.setAccuracy(accuracy);
		shadowOf(gps()).simulateLocation(l);
		ShadowLooper.idleMainLooper();
	}

	static void idle(int seconds) {
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
	}

	static String text(int id) {
		return ((android.widget.TextView) running.findViewById(id)).getText().toString();
	}

	/**
	 * The ended running screen's result handed to the tab screen for the setup screen that asked,
	 * as the platform does; returns the workout URI.
	 */
	static Uri result() {
		assertTrue(running.isFinishing());
		final Intent data = shadowOf(running).getResultIntent();
		answer(who, requestCode, shadowOf(running).getResultCode(), data);
		return data.getData();
	}

	/** Hands a result to the tab screen for the child (by its embedded id) that asked for it. */
	static void answer(String child, int requestCode, int resultCode, Intent data) {
		ReflectionHelpers.callInstanceMethod(ixriro, "dispatchActivityResult", ClassParameter.from(String.class, child),
				ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
				ClassParameter.from(Intent.class, data), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "sendActivityResult"));
		Host.idle();
	}

	static void touch(View view, long time, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	/** A finger put down and lifted at the centre of a control of the running screen, handed to its window. */
	static void touchCentre(int id) {
		final View control = running.findViewById(id);
		final int[] at = new int[2];
		control.getLocationInWindow(at);
		final long t = SystemClock.uptimeMillis();
		touch(running.getWindow().getDecorView(), t, MotionEvent.ACTION_DOWN, at[0] + control.getWidth() / 2, at[1] + control.getHeight() / 2);
		touch(running.getWindow().getDecorView(), t + 50, MotionEvent.ACTION_UP, at[0] + control.getWidth() / 2, at[1] + control.getHeight() / 2);
		idle(1);
	}

	/** Whether the list row's mark shows it checked. */
	static boolean marked(View row, int mark) {
		return StateSet.stateSetMatches(new int[] { android.R.attr.state_checked }, row.<CheckedTextView>findViewById(mark).getCheckMarkDrawable().getState());
	}

	static ContentValues row(Uri workout) {
		final ContentValues values = new ContentValues();
		try (Cursor c = app().getContentResolver().query(workout, null, null, null, null)) {
			c.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(c, values);
		}
		return values;
	}

	static int locations(Uri workout) {
		try (Cursor c = app().getContentResolver().query(Uri.withAppendedPath(workout, "locations"), null, null, null, null)) {
			return c.getCount();
		}
	}

	static Uri workouts() {
		return WorkoutContentProvider.buildUri(app(), "running_workouts");
	}
}
