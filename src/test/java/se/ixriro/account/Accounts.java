package se.ixriro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.controllers.settings.SettingsActivity;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.provider.WorkoutDatabase;
import se.ixriro.stub.ServiceStubServer;

/**
 * The user's steps in the settings and the phone's part of a sign-in (the browser following the
 * authorize page, the platform handing its redirect to SettingsActivity), against the stand-in
 * server on a free local port.
 */
public final class Accounts {
	public static ServiceStubServer stub;
	public static String base;

	private Accounts() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A new process: the workouts database singleton an earlier test's application made is gone
	 * (one process holds one application; Robolectric makes one a test).
	 */
	public static void newProcess() {
		ReflectionHelpers.setStaticField(WorkoutDatabase.class, "instance", null);
	}

	/** Starts the stand-in server, points both accounts at it and installs the pro package. */
	public static void serve() throws IOException {
		newProcess();
		stub = new ServiceStubServer(0);
		base = "http://127.0.0.1:" + stub.getPort();
		for (String p : new String[] { "ixriro.dailymile.api", "ixriro.runkeeper.api", "ixriro.runkeeper.web" }) {
			System.setProperty(p, base);
		}
		final PackageInfo info = new PackageInfo();
		info.packageName = "se.ixriro.pro";
		shadowOf(app().getPackageManager()).installPackage(info);
	}

	public static void stop() {
		stub.stop();
		for (String p : new String[] { "ixriro.dailymile.api", "ixriro.runkeeper.api", "ixriro.runkeeper.web" }) {
			System.clearProperty(p);
		}
	}

	/** Run tab, Settings: the settings screen the run tab opened. */
	public static SettingsActivity settings(Ixriro ixriro) {
		Host.child(ixriro).findViewById(R.id.sprint_preferences).performClick();
		final Intent intent = shadowOf(app()).getNextStartedActivity();
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	/** Taps a sign-in row: the intent that opens the browser. */
	public static Intent tap(SettingsActivity settings, int row) {
		settings.findViewById(row).performClick();
		final Intent browser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		return browser;
	}

	/** The browser opens the authorize page; the redirect (x-ixriro://oauth/...) it answers with. */
	public static Uri follow(Uri authorize) throws IOException {
		final HttpURLConnection c = (HttpURLConnection) new URL(authorize.toString()).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		return Uri.parse(c.getHeaderField("Location"));
	}

	/** The platform hands the redirect to a SettingsActivity; returns once its AuthorizeTask ended. */
	public static SettingsActivity deliver(Uri redirect, int row) throws InterruptedException {
		final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
		final View spinner = settings.findViewById(row).findViewById(R.id.global_progress_spinner);
		final long end = System.currentTimeMillis() + 20000;
		while (spinner.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return settings;
	}

	/** The whole sign-in from the start: the settings screen showing the account. */
	public static SettingsActivity signIn(Ixriro ixriro, int row) throws Exception {
		final Uri redirect = follow(tap(settings(ixriro), row).getData());
		final SettingsActivity settings = deliver(redirect, row);
		assertTrue(AccountManager.getCurrent().isLoggedIn());
		return settings;
	}

	/** A GET on the stand-in server with the signed-in account's token. */
	public static JSONObject get(String path) throws Exception {
		final String token = app().getSharedPreferences("ixriro", 0).getString(
				AccountManager.getCurrent().getServiceName() + "_access_token", null);
		final boolean dailymile = path.startsWith("/entries") || path.startsWith("/people");
		final HttpURLConnection c = (HttpURLConnection) new URL(base + path
				+ (dailymile ? "?oauth_token=" + token : "")).openConnection();
		c.setRequestProperty("Authorization", "Bearer " + token);
		assertEquals(200, c.getResponseCode());
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** A finished workout as StorageService stores it: 5 km in 30 minutes, three fixes. */
	public static Uri workout() {
		final Uri workouts = WorkoutContentProvider.buildUri(app(), "running_workouts");
		final ContentValues w = new ContentValues();
		w.put("date", 1300000000000L);
		w.put("mode", 0);
		w.put("distance", 5000);
		w.put("duration", 1800000);
		w.put("pause_duration", 0);
		w.put("average_speed", 5000 / 1800000f);
		final Uri uri = app().getContentResolver().insert(workouts, w);
		for (int i = 0; i < 3; i++) {
			final ContentValues l = new ContentValues();
			l.put("latitude", 59.0 + i * 0.01);
			l.put("longitude", 18.0);
			l.put("altitude", 10.5 + i);
			l.put("speed", 2.8f);
			l.put("accuracy", 5f);
			l.put("time", 1300000000000L + i * 900000L);
			app().getContentResolver().insert(Uri.withAppendedPath(uri, "locations"), l);
		}
		return uri;
	}
}
