/*
 * Drives the run setup screen through the helpers in Runs. Each test opens the setup screen for a
 * run mode, then edits a goal or a music choice on the child screens of the tab host. Host.idle
 * then lets the edit return to the setup screen. The test checks what the screen shows, what the
 * "ixriro" shared preferences hold, and the extra in the intent that go captures. The music test
 * installs RunningScreenTest.Media before setup so the song and playlist lists have rows, and it
 * goes on into the running screen through go and confirm.
 */
package se.ixriro.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static se.ixriro.running.Runs.*;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;

/**
 * Run setup (JOBS 4): the distance and time goals edited on their own screens come back to the
 * setup screen through onNewIntent, are kept, and go with the run; so do the music choices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsShadow.class)
public class RunSetupTest {

	@Test
	public void distanceGoalEditedComesBackAndGoesWithTheRun() {
		// setup starts the app fresh and returns the screen the mode row opened; tapping the goal
		// row makes the editor the host's new child.
		final Activity setup = setup(R.id.sprint_distancerun);
		tap(setup, R.id.sprint_distancerun_goal);
		final Activity editor = Host.child(ixriro);
		step(editor, R.id.picker_1, R.id.number_picker_view_increment); // 3 km -> 4 km
		tap(editor, R.id.header_button_ok);
		// Lets the editor's result reach the setup screen before the checks read it.
		Host.idle();

		// The same setup instance is the host's child again, so the edit came back to it rather
		// than to a new screen.
		assertEquals(setup, Host.child(ixriro));
		assertEquals("4.0km", ((TextView) setup.findViewById(R.id.sprint_distancerun_goal_value)).getText().toString());
		// A fallback of 0 makes a missing save fail the check, since the goal must be 4.
		assertEquals(4f, app().getSharedPreferences("ixriro", 0).getFloat("run_distance", 0), 0);
		go(setup);
		// go keeps the intent the setup screen started; its "value" extra carries the goal in
		// kilometres.
		assertEquals(4f, started.getFloatExtra("value", 0), 0);
	}

	@Test
	public void timeGoalEditedComesBackAndGoesWithTheRun() {
		// The pro package is installed before setup starts the app.
		pro();
		final Activity setup = setup(R.id.sprint_timerun);
		tap(setup, R.id.workout_pick);
		final Activity editor = Host.child(ixriro);
		// One increment on the first picker adds an hour, so 20 minutes becomes 80.
		step(editor, R.id.picker_1, R.id.number_picker_view_increment); // 20 min -> 1 h 20 min
		tap(editor, R.id.header_button_ok);
		Host.idle();

		assertEquals(setup, Host.child(ixriro));
		assertEquals("01:20", ((TextView) setup.findViewById(R.id.workout_pick_text)).getText().toString());
		// The duration is kept in minutes: 1 h 20 min is 60 + 20 = 80.
		assertEquals(80, app().getSharedPreferences("ixriro", 0).getInt("run_duration", 0));
		go(setup);
		assertEquals(80, started.getIntExtra("value", 0));
	}

	@Test
	public void musicShuffleAndPlaylistChosenOnTheSetupPlayInTheRun() {
		// The provider must be in place before the setup screen queries its songs and playlists.
		RunningScreenTest.Media.install();
		final Activity setup = setup(R.id.sprint_freerun);
		tap(setup, R.id.music_enable);
		tap(setup, R.id.music_shuffle);
		final ListView list = setup.findViewById(R.id.list_modeselector);
		// Header views come first in the list, then Morning and Evening, so Evening is at headers
		// + 1.
		final int evening = list.getHeaderViewsCount() + 1;
		// getChildAt counts only the rows on screen, so the first visible position is subtracted
		// from the adapter position.
		list.performItemClick(list.getChildAt(evening - list.getFirstVisiblePosition()), evening, list.getItemIdAtPosition(evening));
		// Leaving the setup and opening free run again checks that the playlist choice was kept,
		// not just shown.
		Ixriro.getNavigator().goBack();
		Host.idle();
		tap(Host.child(ixriro), R.id.sprint_freerun);
		final ListView again = Host.child(ixriro).findViewById(R.id.list_modeselector);
		// Scrolls the row into view; idle(1) gives the list its layout pass so getChildAt finds
		// the row.
		again.setSelection(evening);
		idle(1);
		assertTrue(marked(again.getChildAt(evening - again.getFirstVisiblePosition()), R.id.playlist_playlist_name));
		// A sprint song picked, then the 'none' row: Back shows the setup without a sprint song.
		tap(Host.child(ixriro), R.id.music_pick);
		final ListView songs = Host.child(ixriro).findViewById(R.id.music_picker_list);
		// Row 1 with id 7 is the song "Run"; row 0 with id -1 is the 'none' row that clears the
		// pick.
		songs.performItemClick(songs.getChildAt(1), 1, 7);
		songs.performItemClick(songs.getChildAt(0), 0, -1);
		ixriro.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		// With no sprint song picked, the line falls back to the music_sprinttext string.
		assertEquals(app().getString(R.string.music_sprinttext), ((TextView) Host.child(ixriro).findViewById(R.id.music_sprint_text)).getText().toString());

		go(Host.child(ixriro));
		confirm();
		// Playlist 2 holds song 10, TITLES[10 - 7] = "Sprint", so the Evening playlist plays; the
		// provider saw the random order asked for by shuffle.
		assertEquals("Band - Sprint", text(R.id.track_info));
		assertFalse("playing", running.findViewById(R.id.button_play).isSelected());
		assertEquals("random()", RunningScreenTest.Media.order);
	}

	/**
	 * Looks the button up inside the given picker, so the same button id can be used in each
	 * picker.
	 */
	static void step(Activity screen, int picker, int button) {
		screen.findViewById(picker).findViewById(button).performClick();
	}
}
