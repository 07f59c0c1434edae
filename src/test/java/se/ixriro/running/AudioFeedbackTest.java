/*
 * Sets up audio feedback through the run setup screen and its interval editor, then runs on placed
 * fixes and reads what text-to-speech last spoke. The interval saved in the editor has to appear
 * on the setup row before GO. Two tests start from the pro version; the third first checks the
 * lite version's pro offer. The setup, fix, idle and picker steps come from Runs and RunSetupTest,
 * and spoken() stays null until something is said.
 */
package se.ixriro.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixriro.running.Runs.*;
import static se.ixriro.running.RunSetupTest.step;

import android.app.Activity;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Host;
import se.ixriro.R;

/**
 * Audio feedback (JOBS 5, 7, pro): the interval set in its editor is used by the run, which speaks
 * distance, time and pace in the user's units each time the interval is crossed; the setup row
 * shows the interval; switched off, nothing is spoken; the lite version offers pro in its place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsShadow.class)
public class AudioFeedbackTest {

	@Test
	public void editedDistanceIntervalIsSpokenWhenAFixCrossesIt() {
		final Activity setup = feedbackSetup();
		final Activity editor = Host.child(ixriro);
		step(editor, R.id.audio_edit_distance_picker1, R.id.number_picker_view_decrement); // 1 km -> 0 km
		step(editor, R.id.audio_edit_distance_picker2, R.id.number_picker_view_increment); // + 100 m
		tap(editor, R.id.audio_edit_save);
		Host.idle();
		assertTrue(((TextView) setup.findViewById(R.id.audiofeedback_text)).getText().toString().contains("0.1km"));

		go(setup);
		confirm();
		fix(0, 100, 5);
		idle(19);
		// After the start fix and 19 s nothing is spoken, since 100 m has not been crossed.
		assertEquals(null, spoken());
		fix(111, 120, 5);
		// The fix at 111 m crosses 100 m: 0.11 km after 20 s, and 20 s / 0.111 km ≈ 180 s, so 3:00
		// per km.
		assertEquals("Distance 0.11 kilometers. Time 0 minutes 20 seconds. Pace 3 minutes 0 seconds per kilometer.", spoken());
	}

	@Test
	public void timeIntervalSpeaksInMilesEachIntervalOfRunning() {
		// Miles are set before setup, so both the setup row and the spoken text use imperial
		// units.
		app().getSharedPreferences("ixriro", 0).edit().putBoolean("settings_metric", false).commit();
		final Activity setup = feedbackSetup();
		final Activity editor = Host.child(ixriro);
		// Switches the editor to a time interval, which starts at 05:00.
		tap(editor, R.id.audio_edit_duration_row_checkmark_container);
		final TextView duration = editor.findViewById(R.id.audio_edit_duration_row_checkmark_container).findViewById(R.id.audio_edit_distance_row_text_id);
		assertTrue(duration.getText().toString(), duration.getText().toString().contains("05:00"));
		for (int i = 0; i < 4; i++) {
			step(editor, R.id.audio_edit_distance_picker1, R.id.number_picker_view_decrement); // 5 min -> 1 min
		}
		tap(editor, R.id.audio_edit_save);
		Host.idle();
		assertTrue(((TextView) setup.findViewById(R.id.audiofeedback_text)).getText().toString().contains("01:00 minutes"));

		go(setup);
		confirm();
		fix(0, 100, 5);
		idle(19);
		fix(111, 120, 5);
		idle(39);
		assertEquals(null, spoken());
		idle(1);
		// At 60 s the minute is spoken: 111 m ≈ 0.07 mi, and about 180 s per km × 1.609 km per
		// mile ≈ 290 s, which is 4:49 per mile.
		assertEquals("Distance 0.07 miles. Time 1 minutes 0 seconds. Pace 4 minutes 49 seconds per mile.", spoken());
	}

	@Test
	public void liteOffersProAndSwitchedOffFeedbackStaysSilent() {
		tap(setup(R.id.sprint_freerun), R.id.audiofeedback_pro);
		// In the lite version the pro button opens the pro app's store page.
		assertEquals("market://details?id=se.ixriro.pro", shadowOf(ixriro).getNextStartedActivityForResult().intent.getDataString());
		pro();
		final Activity setup = setup(R.id.sprint_freerun);
		tap(setup, R.id.audiofeedback_enable);
		final int check = shadowOf(ixriro).getNextStartedActivityForResult().requestCode;
		// The failed voice-data check is answered to the setup screen, which then opens the
		// install-data screen.
		answer(ReflectionHelpers.getField(setup, "mEmbeddedID"), check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(ixriro).getNextStartedActivityForResult().intent.getAction());
		tap(setup, R.id.audiofeedback_enable); // off again
		// Switching feedback off starts nothing further.
		assertEquals(null, shadowOf(ixriro).getNextStartedActivityForResult());

		go(setup);
		confirm();
		fix(0, 100, 5);
		fix(1100, 400, 5);
		// 1100 m passes the 1 km interval, yet nothing is spoken.
		assertEquals(null, spoken());
	}

	/** Pro, the free run setup with audio feedback switched on and its interval editor open. */
	private static Activity feedbackSetup() {
		pro();
		final Activity setup = setup(R.id.sprint_freerun);
		tap(setup, R.id.audiofeedback_enable);
		// Switching feedback on first checks for voice data.
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(ixriro).getNextStartedActivityForResult().intent.getAction());
		tap(setup, R.id.audiofeedback_trigger);
		return setup;
	}

	private static String spoken() {
		final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Null when no speech engine has been created.
		return tts == null ? null : shadowOf(tts).getLastSpokenText();
	}
}
