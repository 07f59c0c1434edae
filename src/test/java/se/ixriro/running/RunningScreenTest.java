package se.ixriro.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixriro.running.Runs.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.ixriro.Host;
import se.ixriro.Ixriro;
import se.ixriro.R;

/**
 * During a run (JOBS 7): lock mode and slide-to-unlock, the sprint display, and the sprint song
 * picked in the music picker, played from the running screen and paused by a phone call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LegacyGpsShadow.class)
public class RunningScreenTest {

	@Test
	public void lockModeHidesTheControlsUntilTheLockIsSlidOpen() {
		go(setup(R.id.sprint_freerun));
		confirm();
		final View pause = running.findViewById(R.id.pause_button_container);
		tap(running, R.id.lock_button_container);
		final View lock = running.findViewById(R.id.ArrowSlinger);
		assertEquals(View.VISIBLE, lock.getVisibility());
		assertFalse(pause.isClickable());

		final Rect thumb = new Rect();
		lock.findViewById(R.id.lock_thumb).getHitRect(thumb);
		final int width = (int) running.getResources().getDimension(R.dimen.slider_max_scroll);
		final long t = SystemClock.uptimeMillis();
		touch(lock, t, MotionEvent.ACTION_DOWN, thumb.centerX(), thumb.centerY());
		for (int x = 10; x <= width; x += 10) {
			touch(lock, t + x, MotionEvent.ACTION_MOVE, thumb.centerX() + x, thumb.centerY());
		}
		touch(lock, t + width + 10, MotionEvent.ACTION_UP, thumb.centerX() + width, thumb.centerY());
		idle(1);
		assertTrue(pause.isClickable());
		assertEquals(View.GONE, lock.getVisibility());
	}

	@Test
	public void sprintDisplayHidesTheLockAndInfoButtonsWhileChecked() {
		go(setup(R.id.sprint_freerun));
		confirm();
		tap(running, R.id.pause_music_checkbox);
		assertFalse(running.findViewById(R.id.lock_button_container).isClickable());
		assertFalse(running.findViewById(R.id.info_buttons_container).isClickable());
		tap(running, R.id.pause_music_checkbox);
		assertTrue(running.findViewById(R.id.lock_button_container).isClickable());
	}

	@Test
	public void pickedSprintSongPlaysAndAPhoneCallPausesItUntilIdle() {
		Robolectric.setupContentProvider(Media.class, "media");
		final Uri song = Uri.parse("content://media/external/audio/media/7");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), song), new ShadowMediaPlayer.MediaInfo(180000, 0));
		final Activity setup = setup(R.id.sprint_freerun);
		tap(setup, R.id.music_pick);
		final ListView songs = Host.child(ixriro).findViewById(R.id.music_picker_list);
		songs.performItemClick(songs.getChildAt(1), 1, 7);
		Ixriro.getNavigator().goBack();
		Host.idle();
		assertEquals("Band - Run", ((TextView) setup.findViewById(R.id.music_sprint_text)).getText().toString());

		go(setup);
		confirm();
		tap(running, R.id.checkbox_sprint);
		assertEquals("Band - Run", text(R.id.track_info));
		final View play = running.findViewById(R.id.button_play);
		assertFalse("playing", play.isSelected());
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().durationHint);

		call(TelephonyManager.EXTRA_STATE_RINGING);
		assertTrue("paused", play.isSelected());
		call(TelephonyManager.EXTRA_STATE_IDLE);
		assertFalse("playing again", play.isSelected());
	}

	private static void touch(View view, long time, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	private static void call(String state) {
		app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
		idle(1);
	}

	/** Stands in for the phone's media store: one song, no playlists. */
	public static final class Media extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (projection == null) {
				return new MatrixCursor(new String[] { "_id", "name" });
			}
			final MatrixCursor c = new MatrixCursor(projection);
			final MatrixCursor.RowBuilder row = c.newRow();
			for (String column : projection) {
				row.add("title".equals(column) ? "Run" : "artist".equals(column) ? "Band" : (Object) 7);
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
