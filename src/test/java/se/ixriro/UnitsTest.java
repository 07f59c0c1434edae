/*
 * Sets imperial units through the settings screen. It then checks that the goals tab and the
 * distance editor show miles while the saved goal stays in kilometres. Settings is built from the
 * intent the run tab recorded, because Robolectric only records started activities.
 */
package se.ixriro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.ixriro.controllers.settings.SettingsActivity;

/**
 * Units: switching to imperial in Settings makes the screens show miles, while goals stay stored
 * in kilometres.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
	@Test
	public void imperialInSettingsShowsMilesAndTheEditorHandsBackKilometres() {
		final Ixriro ixriro = Host.start();
		Host.child(ixriro).findViewById(R.id.sprint_preferences).performClick();
		final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		final Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// Units are switched before the goals tab opens, so its cards render in miles.
		settings.findViewById(R.id.settings_units_imperial).performClick();

		ixriro.findViewById(R.id.tab_goals).performClick();
		Host.idle();
		// The default goal of 20 km.
		assertEquals("12.4mi", goal(Host.child(ixriro)));

		Host.child(ixriro).findViewById(R.id.distance_card).findViewById(R.id.edit_button).performClick();
		Host.idle();
		final Activity editor = Host.child(ixriro);
		// The editor opens on the card's value: 20 km ÷ 1.609 ≈ 12.43 mi, shown with one decimal
		// as 12.4mi.
		assertEquals("12.4mi", ((TextView) editor.findViewById(R.id.value)).getText().toString());
		// One tap on picker_1's increment raises the value by one mile, from 12.4 to 13.4.
		editor.findViewById(R.id.picker_1).findViewById(R.id.number_picker_view_increment).performClick();
		editor.findViewById(R.id.header_button_ok).performClick();
		Host.idle();

		// The stored goal is back in kilometres: 13.43 × 1.609 ≈ 21.61, checked to within 0.01.
		assertEquals("13.4mi", goal(Host.child(ixriro)));
		// 13.43 miles
		assertEquals(21.61f, ixriro.getSharedPreferences("ixriro", 0).getFloat("goals_distance", 0), 0.01f);
	}

	private static String goal(Activity goals) {
		final View card = goals.findViewById(R.id.distance_card);
		return ((TextView) card.findViewById(R.id.goal)).getText().toString();
	}
}
