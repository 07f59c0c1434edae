/*
 * Checks the run tab's mode list. Each test starts the tab screen with Host.start, takes the shown
 * tab activity with Host.child and checks which rows exist or what a tap starts. Whether the pro
 * package is installed decides which rows appear. GPS state is set with Tabs.gps on the list's own
 * LocationManager. Started activities are read from the application shadow's queue, so each check
 * takes the next intent right after the tap that caused it.
 */
package se.ixriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import se.ixriro.about.AboutActivity;
import se.ixriro.controllers.run.RunFreeActivity;
import se.ixriro.controllers.run.RunTreadmillActivity;

/**
 * The run mode list: three rows in the lite version, four when the pro package is installed; GPS
 * off shows the location settings dialog; About opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RunListTest {
	@Test
	public void liteListsFreeDistanceAndProOnlyRowThatOpensTheStore() {
		// Without the pro package the list keeps only the free and distance modes, plus a row that
		// points at the pro version.
		final Activity list = Host.child(Host.start());

		assertNotNull(list.findViewById(R.id.sprint_freerun));
		assertNotNull(list.findViewById(R.id.sprint_distancerun));
		assertNotNull(list.findViewById(R.id.sprint_only_pro_title));
		assertNull(list.findViewById(R.id.sprint_timerun));
		assertNull(list.findViewById(R.id.sprint_treadmillrun));

		list.findViewById(R.id.sprint_only_pro_title).performClick();
		// The store link carries the pro package's id in its data string.
		assertEquals("market://details?id=se.ixriro.pro", shadowApp().getNextStartedActivity().getDataString());
	}

	@Test
	public void fullListsFourModesOnceProIsInstalled() {
		// The package is installed before Host.start, so the list is built with the pro rows.
		Tabs.installPro();
		final Ixriro ixriro = Host.start();
		final Activity list = Host.child(ixriro);

		assertNotNull(list.findViewById(R.id.sprint_freerun));
		assertNotNull(list.findViewById(R.id.sprint_distancerun));
		assertNotNull(list.findViewById(R.id.sprint_timerun));
		assertNotNull(list.findViewById(R.id.sprint_treadmillrun));
		assertNull(list.findViewById(R.id.sprint_only_pro_title));

		// Treadmill runs need no GPS.
		list.findViewById(R.id.sprint_treadmillrun).performClick();
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof RunTreadmillActivity);
	}

	@Test
	public void gpsOffShowsLocationSettingsInsteadOfTheSetup() {
		final Ixriro ixriro = Host.start();
		final Activity list = Host.child(ixriro);
		Tabs.gps(list, false);

		list.findViewById(R.id.sprint_freerun).performClick();
		Host.idle();
		// With GPS off, the tap leaves the list in place and shows the dialog instead of the setup
		// screen.
		assertSame(list, Host.child(ixriro));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Once GPS is back on, the same row goes on to the free run screen.
		Tabs.gps(list, true);
		list.findViewById(R.id.sprint_freerun).performClick();
		Host.idle();
		assertTrue(Host.child(ixriro) instanceof RunFreeActivity);
	}

	@Test
	public void aboutOpensWithTheVersion() {
		Host.child(Host.start()).findViewById(R.id.sprint_about).performClick();

		final Intent intent = shadowApp().getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the start, so the about screen is built from the recorded
		// intent to read its version text.
		final Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
	}

	private static ShadowApplication shadowApp() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}
}
