/*
 * Drives the browser sign-in for dailymile and RunKeeper. A tap in settings yields the authorize
 * URL, Accounts.follow reads the server's redirect, and Accounts.deliver hands that redirect to a
 * new SettingsActivity, which exchanges the code. Before each test, serve starts a local server
 * and sets the system properties for the account endpoints; after each test, stop shuts the server
 * and clears them. Assertions compare the shown profile with what the server returns for the saved
 * token. They also check the token and account keys in the "ixriro" preferences, the started
 * upload service and the logout dialog.
 */
package se.ixriro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixriro.account.Accounts.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.controllers.settings.SettingsActivity;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.service.UploadService;

/**
 * Job 18: signing in to dailymile and RunKeeper through the browser redirect, the profile, a
 * refused code, logging out; and the start restoring the saved account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * Clears the database singleton, starts the server on a free port and installs the pro
	 * package, all before the test calls Host.start.
	 */
	@Before
	public void serve() throws Exception {
		Accounts.serve();
	}

	@After
	public void stop() {
		Accounts.stop();
	}

	/**
	 * Fails unless the logged-in panel is shown and the logged-out panel is gone, then returns the
	 * name shown on the settings screen.
	 */
	private static String shownName(SettingsActivity settings) {
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_accounts_logged_in).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settings_accounts_logged_out).getVisibility());
		return ((TextView) settings.findViewById(R.id.settings_user_name)).getText().toString();
	}

	@Test
	public void dailymileSignInShowsProfileAndTheNextStartRestoresIt() throws Exception {
		final Ixriro ixriro = Host.start();
		final Intent browser = Accounts.tap(Accounts.settings(ixriro), R.id.settings_signin_dailymile);
		// Clearing the query leaves only the endpoint, so this checks base and path; redirect_uri
		// is checked on its own.
		assertEquals(Accounts.base + "/oauth/authorize", browser.getData().buildUpon().clearQuery().build().toString());
		assertEquals("x-ixriro://oauth/dailymile", browser.getData().getQueryParameter("redirect_uri"));

		final SettingsActivity settings = Accounts.deliver(Accounts.follow(browser.getData()), R.id.settings_signin_dailymile);
		// The shown name is the profile URL the server returns for the saved token.
		final String profile = Accounts.get("/people/me.json").getString("url");
		assertEquals(profile, shownName(settings));
		// A successful sign-in also starts the upload service.
		assertEquals(UploadService.UPLOAD_ACTION, shadowOf(app()).getNextStartedService().getAction());

		// The shown name opens the profile.
		settings.findViewById(R.id.settings_user_name).performClick();
		assertEquals(Uri.parse(profile), shadowOf(app()).getNextStartedActivity().getData());

		// The app starts again in a new process: the saved account is signed in.
		ReflectionHelpers.setStaticField(AccountManager.class, "current", null);
		// With the static current account cleared, this start has to rebuild the account from what
		// sign-in saved in preferences.
		assertEquals(profile, shownName(Accounts.settings(Host.start())));
		assertEquals("dailymile", AccountManager.getCurrent().getServiceName());
	}

	@Test
	public void runKeeperSignInShowsProfile() throws Exception {
		final Ixriro ixriro = Host.start();
		final Intent browser = Accounts.tap(Accounts.settings(ixriro), R.id.settings_signin_runkeeper);
		assertEquals(Accounts.base + "/apps/authorize", browser.getData().buildUpon().clearQuery().build().toString());

		final SettingsActivity settings = Accounts.deliver(Accounts.follow(browser.getData()), R.id.settings_signin_runkeeper);
		// RunKeeper's profile field becomes the shown name, and its name field becomes the
		// account's user name.
		final String profile = Accounts.get("/profile").getString("profile");
		assertEquals(profile, shownName(settings));
		assertEquals(Accounts.get("/profile").getString("name"), AccountManager.getCurrent().getUsername());
	}

	@Test
	public void refusedCodeLeavesTheUserSignedOut() throws Exception {
		final Ixriro ixriro = Host.start();
		final Uri redirect = Accounts.follow(Accounts.tap(Accounts.settings(ixriro), R.id.settings_signin_dailymile).getData());
		// A code the service never issued is refused at the token exchange.
		final Uri forged = redirect.buildUpon().clearQuery().appendQueryParameter("code", "forged").build();

		final SettingsActivity settings = Accounts.deliver(forged, R.id.settings_signin_dailymile);
		// The forged code leaves the logged-out panel showing, stores no token and starts no
		// upload.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_accounts_logged_out).getVisibility());
		assertFalse(AccountManager.getCurrent().isLoggedIn());
		assertFalse(app().getSharedPreferences("ixriro", 0).contains("dailymile_access_token"));
		assertNull(shadowOf(app()).getNextStartedService());

		// The token is granted but the profile cannot be read: the user is still signed in.
		final Uri granted = Accounts.follow(Accounts.tap(Accounts.settings(ixriro), R.id.settings_signin_dailymile).getData());
		// Pointing apiBase at a path the server does not serve makes the profile read fail after
		// the token exchange has succeeded.
		ReflectionHelpers.setField(AccountManager.getCurrent(), "apiBase", Uri.parse(Accounts.base + "/unavailable"));
		Accounts.deliver(granted, R.id.settings_signin_dailymile);
		assertTrue(AccountManager.getCurrent().isLoggedIn());
		assertTrue(app().getSharedPreferences("ixriro", 0).contains("dailymile_access_token"));
		assertEquals(UploadService.UPLOAD_ACTION, shadowOf(app()).getNextStartedService().getAction());
	}

	@Test
	public void logOutAfterConfirmationClearsAccountAndSyncMappings() throws Exception {
		final Ixriro ixriro = Host.start();
		final SettingsActivity settings = Accounts.signIn(ixriro, R.id.settings_signin_runkeeper);
		final Uri sync = WorkoutContentProvider.buildUri(app(), "running_workouts_sync");
		final ContentValues mapping = new ContentValues();
		mapping.put("local_id", 1);
		mapping.put("remote_id", 7);
		// A sync mapping is inserted so that logout's clearing of running_workouts_sync can be
		// seen.
		app().getContentResolver().insert(sync, mapping);

		settings.findViewById(R.id.settings_logout).performClick();
		// The dialog's dismiss button keeps the account; its first button logs out.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonDismiss).performClick();
		Host.idle();
		assertTrue(AccountManager.getCurrent().isLoggedIn());
		settings.findViewById(R.id.settings_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogButton1).performClick();
		Host.idle();

		assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_accounts_logged_out).getVisibility());
		// After logout there is no current account at all, not just a logged-out one.
		assertNull(AccountManager.getCurrent());
		final SharedPreferences prefs = app().getSharedPreferences("ixriro", 0);
		assertFalse(prefs.contains("account_type") || prefs.contains("runkeeper_access_token"));
		try (Cursor c = app().getContentResolver().query(sync, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
	}
}
