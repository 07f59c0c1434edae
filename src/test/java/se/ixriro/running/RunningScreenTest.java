/*
 * Tests the running screen after Runs has started a run through setup, go and confirm. Checks look
 * at pictures of the window through drawn, which reads pixels, at view states such as isClickable
 * and isSelected, and at private fields of the map view and the music controller read by
 * reflection. The nested Media provider answers the song, playlist and playlist-member queries
 * under the "media" authority. Its install step also gives each song a length in
 * ShadowMediaPlayer, so playback ends after 180 s for songs and 60 s for the sprint song. Tests
 * that draw the screen or measure text use native graphics mode.
 */
package se.ixriro.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixriro.running.Runs.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;

/**
 * During a run (JOBS 7): lock mode and slide-to-unlock, the sprint display, the sprint song picked
 * in the music picker, played from the running screen and paused by a phone call, the music
 * controls, the route panel with its map, and the GPS info page of the confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsShadow.class)
public class RunningScreenTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures of the screen
	public void lockModeHidesTheControlsUntilTheLockIsSlidOpen() {
		// runWithMusic leaves the screen in the static running field that every helper below
		// reads.
		runWithMusic();
		final View pause = running.findViewById(R.id.pause_button_container);
		// Once locked, the controls behind the slider neither take taps nor are drawn.
		tap(running, R.id.lock_button_container);
		final View lock = running.findViewById(R.id.ArrowSlinger);
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertFalse(pause.isClickable());
		assertFalse("music buttons", drawn(R.id.row_track_buttons));
		assertFalse("sprint song", drawn(R.id.checkbox_sprint));

		final Rect thumb = new Rect();
		lock.findViewById(R.id.lock_thumb).getHitRect(thumb);
		// The slider rests at this scroll value, so a scrollX back at it after the let-go shows it
		// slid home; the second drag moves this full distance.
		final int width = (int) running.getResources().getDimension(R.dimen.slider_max_scroll);
		// Let go before the snap point: the lock slides back, drawn a frame each time it asks for one.
		final long t0 = SystemClock.uptimeMillis();
		// A 40 px drag in 10 px steps is far short of the full width, so the release comes before
		// the snap point.
		touch(lock, t0, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY());
		for (int x = 10; x <= 40; x += 10) {
			touch(lock, t0 + x, MotionEvent.ACTION_MOVE, thumb.centerX() + x, thumb.centerY());
		}
		touch(lock, t0 + 50, MotionEvent.ACTION_UP, thumb.centerX() + 40, thumb.centerY());
		final View screen = running.getWindow().getDecorView();
		final Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		// Drawing goes on, 16 ms apart, while the slider keeps invalidating itself; the cap of 100
		// frames ends the loop if the animation never settles.
		for (int i = 0; i < 100 && shadowOf(lock).wasInvalidated(); i++) {
			shadowOf(lock).clearWasInvalidated();
			// Each frame gets the current clock as its drawing time so the slide animation moves
			// forward between draws.
			ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			screen.draw(frame);
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
		assertEquals(width, lock.getScrollX());

		final long t = SystemClock.uptimeMillis();
		touch(lock, t, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY());
		// Drags the full width in 10 px steps, reaching the unlock point.
		for (int x = 10; x <= width; x += 10) {
			touch(lock, t + x, MotionEvent.ACTION_MOVE, thumb.centerX() + x, thumb.centerY());
		}
		touch(lock, t + width + 10, MotionEvent.ACTION_UP, thumb.centerX() + width, thumb.centerY());
		// Gives the unlock a second to finish after the finger lifts.
		idle(1);
		assertTrue(pause.isClickable());
		assertEquals(View.GONE, lock.getVisibility());
		// The resource entry name is the failure message, so a failing check names the control.
		for (int control : new int[] { R.id.row_track_buttons, R.id.checkbox_sprint, R.id.pause_button_container, R.id.lock_button_container }) {
			assertTrue(running.getResources().getResourceEntryName(control), drawn(control));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures of the screen
	public void sprintDisplayHidesTheLockAndInfoButtonsWhileChecked() {
		go(setup(R.id.sprint_freerun));
		confirm();
		// A touch at the checkbox's centre checks the sprint display; the second touch below
		// unchecks it.
		touchCentre(R.id.pause_music_checkbox);
		assertFalse(running.findViewById(R.id.lock_button_container).isClickable());
		assertFalse(running.findViewById(R.id.info_buttons_container).isClickable());
		// The hidden controls neither take taps nor show in the picture.
		assertFalse(drawn(R.id.lock_button_container) || drawn(R.id.info_buttons_container));
		touchCentre(R.id.pause_music_checkbox);
		assertTrue(running.findViewById(R.id.lock_button_container).isClickable());
		// Unchecking brings both back; only the lock's clickability is checked again.
		assertTrue(drawn(R.id.lock_button_container) && drawn(R.id.info_buttons_container));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real text heights
	public void pickedSprintSongPlaysAndAPhoneCallPausesItUntilIdle() {
		Media.install();
		final Activity setup = setup(R.id.sprint_freerun);
		tap(setup, R.id.music_pick);
		final ListView songs = Host.child(ixriro).findViewById(R.id.music_picker_list);
		// Row 0 is the 'none' row and footers are left out, so only song rows are checked: "Run"
		// and "Walk" from the provider's full song list.
		for (int i = 1; i < songs.getChildCount() - songs.getFooterViewsCount(); i++) { // each song's artist shows under its title
			final ViewGroup row = (ViewGroup) songs.getChildAt(i);
			final TextView artist = row.findViewById(R.id.music_picker_list_row_text_artist);
			final Rect area = new Rect();
			artist.getDrawingRect(area);
			// Moves the artist's rectangle into row coordinates, so the check fails if the line is
			// squeezed below one line height or runs past the row's bottom.
			row.offsetDescendantRectToMyCoords(artist, area);
			assertEquals("Band", artist.getText().toString());
			assertTrue(area + " in " + row.getHeight(), area.height() >= artist.getLineHeight() && area.bottom <= row.getHeight());
		}
		// Picks "Run", id 7, at row 1.
		songs.performItemClick(songs.getChildAt(1), 1, 7);
		Ixriro.getNavigator().goBack();
		Host.idle();
		tap(setup, R.id.music_pick);
		// Reopening the picker shows row 1 checked, so the pick was kept.
		assertTrue(marked(Host.child(ixriro).<ListView>findViewById(R.id.music_picker_list).getChildAt(1), R.id.music_picker_list_row_text_title));
		Ixriro.getNavigator().goBack();
		Host.idle();
		// The setup shows the pick as artist, a dash, then title.
		assertEquals("Band - Run", ((TextView) setup.findViewById(R.id.music_sprint_text)).getText().toString());

		go(setup);
		confirm();
		// The sprint checkbox plays the picked song rather than the built-in one.
		tap(running, R.id.checkbox_sprint);
		assertEquals("Band - Run", text(R.id.track_info));
		final View play = running.findViewById(R.id.button_play);
		assertFalse("playing", play.isSelected());
		// The player asked for lasting audio focus, AUDIOFOCUS_GAIN.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

		// Ringing pauses the music, and so does off hook; only idle resumes it.
		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue("paused", play.isSelected());
		call(TelephonyManager.EXTRA_STATE_OFFHOOK); // answered
		assertTrue("paused", play.isSelected());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse("playing again", play.isSelected());
	}

	@Test
	public void musicControlsPauseSkipAndGoBackThroughTheSongs() {
		runWithMusic();
		final View play = running.findViewById(R.id.button_play);
		assertEquals("Band - Run", text(R.id.track_info));
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS); // half a second from the once-a-second update on either side
		assertEquals("00:02", text(R.id.elapsed_time));
		tap(running, R.id.button_play);
		assertTrue("paused", play.isSelected());
		// While paused, the elapsed time is blanked rather than frozen.
		assertEquals("", text(R.id.elapsed_time));
		tap(running, R.id.button_play);
		assertFalse("playing", play.isSelected());
		// Skip moves to the next song in query order, Run then Walk.
		tap(running, R.id.button_skip);
		assertEquals("Band - Walk", text(R.id.track_info));
		tap(running, R.id.button_back);
		assertEquals("Band - Run", text(R.id.track_info));
		tap(running, R.id.button_back); // before the first song: the last
		assertEquals("Band - Walk", text(R.id.track_info));

		tap(running, R.id.button_play); // paused, then the sprint song played to its end
		tap(running, R.id.checkbox_sprint);
		assertFalse("playing", play.isSelected());
		// The sprint song lasts 60 000 ms, so 61 s of idle plays it to its end and the play button
		// shows the stopped state.
		idle(61);
		assertTrue("ended", play.isSelected());
		tap(running, R.id.button_play);
		// Play after the sprint song resumes the paused track, "Walk".
		assertEquals("Band - Walk", text(R.id.track_info));

		touchCentre(R.id.pause_button_container);
		press(R.id.dialogButtonDismiss); // ends the run: the music's player and clock are let go
		// Reads the controller's private fields: the player must be in END state, and no message
		// with what 1 may remain queued on its handler.
		final Object music = ReflectionHelpers.getField(running, "musicController");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ReflectionHelpers.<MediaPlayer>getField(music, "player")).getState());
		assertFalse(ReflectionHelpers.<Handler>getField(music, "handler").hasMessages(1));
	}

	@Test
	public void routePanelShowsTheMapCentredOnTheRunnerAndSwitchesMapType() {
		go(setup(R.id.sprint_freerun));
		confirm();
		// A fix 0 m north of latitude 59, taken at second 100 with 5 m accuracy; 59 degrees is
		// 59000000 in E6 units.
		fix(0, 100, 5);
		tap(running, R.id.info_buttons_container);
		final View panel = running.findViewById(R.id.route_panel);
		assertEquals(View.VISIBLE, panel.getVisibility());
		final MapView map = running.findViewById(R.id.mapView);
		// The first overlay is the my-location overlay; assertSame below shows that the map's
		// center is that same point object.
		final GeoPoint me = ((MyLocationOverlay) map.getOverlays().get(0)).getMyLocation();
		assertEquals(59000000, me.getLatitudeE6());
		assertSame(me, ReflectionHelpers.getField(map, "center"));

		// The hybrid button turns satellite on and shows the standard button, which turns it off
		// again.
		tap(running, R.id.hybrid_button_container);
		assertTrue(ReflectionHelpers.<Boolean>getField(map, "satellite"));
		assertEquals(View.VISIBLE, running.findViewById(R.id.standard_button_container).getVisibility());
		tap(running, R.id.standard_button_container);
		assertFalse(ReflectionHelpers.<Boolean>getField(map, "satellite"));
		assertEquals(View.VISIBLE, running.findViewById(R.id.hybrid_button_container).getVisibility());

		// Back is sent straight to onKeyDown and closes the route panel.
		running.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(1);
		assertEquals(View.GONE, panel.getVisibility());

		tap(running, R.id.info_buttons_container); // shown again: a tap on its edge stays on the panel
		final View pause = running.findViewById(R.id.pause_button_container);
		final int[] at = new int[2];
		final long t = SystemClock.uptimeMillis();
		running.findViewById(R.id.hybrid_button_container).getLocationInWindow(at);
		// at[1] is the map type button's top in window coordinates, so 2 px above it lands over
		// the pause button.
		final int edge = at[1] - 2; // just above the map type button, over the pause button
		pause.getLocationInWindow(at);
		touch(running.getWindow().getDecorView(), t, MotionEvent.ACTION_DOWN, at[0] + pause.getWidth() / 2, edge);
		touch(running.getWindow().getDecorView(), t + 50, MotionEvent.ACTION_UP, at[0] + pause.getWidth() / 2, edge);
		idle(1);
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The pause dialog did not open, so the panel took the touch.
		assertFalse("pause dialog", ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void gpsHelpTurnsTheConfirmDialogIntoTheGpsInfoPage() throws Exception {
		go(setup(R.id.sprint_freerun));
		// The confirm dialog's help button hides its OK and cancel buttons and shows the info
		// page.
		dialog(R.id.help_button_container).performClick();
		assertEquals(View.GONE, dialog(R.id.button_ok).getVisibility());
		assertEquals(View.GONE, dialog(R.id.button_cancel).getVisibility());
		assertEquals(View.VISIBLE, dialog(R.id.linesLayout).getVisibility());
		final String page = new String(app().getAssets().open("gpsInfo.html").readAllBytes(), "UTF-8");
		// The page's text is the gpsInfo.html asset as Html.fromHtml renders it.
		assertEquals(Html.fromHtml(page).toString(), ((TextView) dialog(R.id.text_view)).getText().toString());
		assertTrue(page.contains("open sky"));
	}

	/** A free run started with music on, from the phone's songs. */
	private static void runWithMusic() {
		Media.install();
		final Activity setup = setup(R.id.sprint_freerun);
		tap(setup, R.id.music_enable);
		go(setup);
		confirm();
	}

	/** Whether the control shows in a picture of the running screen once its animation has ended. */
	private static boolean drawn(int id) {
		// The bitmap covers the whole decor view, so controls are tested where they sit on screen.
		final ViewGroup screen = (ViewGroup) running.getWindow().getDecorView();
		final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Idles first so running animations reach their end state before the picture is taken.
		idle(1);
		// Robolectric draws no frames of its own: the time a frame would give the animations is set here.
		ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		screen.draw(new Canvas(picture));
		final View control = running.findViewById(id);
		final Rect area = new Rect();
		control.getDrawingRect(area);
		screen.offsetDescendantRectToMyCoords(control, area);
		// Clips to the bitmap so getPixel never reads outside it for a control partly off screen.
		area.intersect(0, 0, picture.getWidth(), picture.getHeight());
		for (int x = area.left; x < area.right; x++) {
			for (int y = area.top; y < area.bottom; y++) {
				// Any pixel not equal to 0xff101010, the colour this check treats as empty, means
				// something was drawn in the control's area.
				if (picture.getPixel(x, y) != 0xff101010) {
					return true;
				}
			}
		}
		// If the clipped area is empty or all that colour, the control counts as hidden.
		return false;
	}

	private static void call(String state) {
		// Sends the phone state broadcast; idle(1) lets the receiver act before the checks.
		app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
		idle(1);
	}

	/**
	 * Stands in for the phone's media store: songs 7 "Run" and 8 "Walk", playlists 1 and 2 holding
	 * songs 9 and 10; it keeps the order a song query asked for.
	 */
	public static final class Media extends ContentProvider {
		/**
		 * Indexed by song id minus 7, for ids 7 to 10.
		 */
		private static final String[] TITLES = { "Run", "Walk", "Jog", "Sprint" };
		/**
		 * The sort order of the last query made with a projection, read by the tests afterwards.
		 */
		static String order;

		/** Serves the store and lets the player play its songs and the built-in sprint song. */
		static void install() {
			// Registers the provider under the "media" authority that the MediaStore URIs use.
			Robolectric.setupContentProvider(Media.class, "media");
			for (int id = 7; id <= 10; id++) {
				// Each song id from 7 to 10 is given 180000 ms of playback.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)), new ShadowMediaPlayer.MediaInfo(180000, 0));
			}
			// The built-in sprint song, R.raw.bensprside, is given 60000 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.bensprside)), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A null projection is answered as the playlist query: Morning with id 1 and Evening
			// with id 2.
			if (projection == null) {
				final MatrixCursor c = new MatrixCursor(new String[] { "_id", "name" });
				c.addRow(new Object[] { 1, "Morning" });
				c.addRow(new Object[] { 2, "Evening" });
				return c;
			}
			Media.order = order;
			final List<String> path = uri.getPathSegments();
			// A members path has the playlist id at segment 3, so playlist 1 gives song 9 and
			// playlist 2 gives song 10; another path longer than three segments names one song id
			// there; otherwise the list starts at 7.
			final int first = path.contains("members") ? 8 + Integer.parseInt(path.get(3)) : path.size() > 3 ? Integer.parseInt(path.get(3)) : 7;
			final MatrixCursor c = new MatrixCursor(projection);
			// A three-segment path is the full song list, ids 7 and 8; any other path yields the
			// single row first.
			for (int id = first; id <= (path.size() == 3 ? 8 : first); id++) {
				final MatrixCursor.RowBuilder row = c.newRow();
				for (String column : projection) {
					// The title comes from TITLES, the artist is always "Band", and every other
					// column gets the id.
					row.add("title".equals(column) ? TITLES[id - 7] : "artist".equals(column) ? "Band" : (Object) id);
				}
			}
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
