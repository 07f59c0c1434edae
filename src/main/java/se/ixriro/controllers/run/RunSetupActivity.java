/*
 * Base screen for setting up a run. It builds a list whose header rows hold a start button, a mode
 * row supplied by the subclass, and audio feedback and music toggles, and whose body lists the
 * device's MediaStore playlists. Toggle and playlist choices are written straight to the private
 * "ixriro" preferences, which onCreate, onResume and setupPlaylistList read back. A subclass calls
 * setupPlaylistList after super.onCreate, so the playlist header is added last and the adapter is
 * attached. Start launches RunningActivity for a result with the subclass's extras, and a
 * successful run switches the navigator to the results tab and closes this screen.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.Audio.PlaylistsColumns;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.controllers.running.RunningActivity;
import se.ixriro.service.UploadService;

abstract public class RunSetupActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, SimpleCursorAdapter.ViewBinder {
	
	/**
	 * Set in onCreate, so subclasses can use it only after super.onCreate has run.
	 */
	protected ListView listView; 
	
	/**
	 * Request codes that let onActivityResult tell the finished run apart from the text-to-speech
	 * data check.
	 */
	private static int runRequestCode = 1;
	private static int ttsRequestCode = 2;
	
	/**
	 * Run parameters put into the intent for RunningActivity when Start is pressed.
	 */
	protected abstract Bundle createExtras();
	/**
	 * Hook called in onCreate right after the start button is added, so any row it adds becomes
	 * the second header.
	 */
	protected void addModeHeader() {}
	
	/**
	 * Gives a row its padding and height. The last row of a block gets the taller selected height
	 * and extra bottom padding, so its rounded background has room; other rows get the normal
	 * height and no bottom padding.
	 */
	final void applyRowStyle(View view, boolean last) {
		int padding = getResources().getDimensionPixelSize(R.dimen.listitem_padding);
		int extraPadding = getResources().getDimensionPixelSize(R.dimen.listitem_padding_selected_extra);
		view.setPadding(padding, 0, padding, last ? extraPadding : 0);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = last ? 
			getResources().getDimensionPixelSize(R.dimen.listitem_height_selected) :
			getResources().getDimensionPixelSize(R.dimen.listitem_height);
		view.setLayoutParams(params);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		Log.d("Ixriro", "[RunSetupActivity] onActivityResult(): " + resultCode);
		
		// For the finished run, only RESULT_OK is handled, and the result intent's data URI is
		// passed on to the results tab as "runningworkout_uri".
		if (requestCode == runRequestCode) {
			if (resultCode == RunActivity.RESULT_OK) {
				Bundle bundle = new Bundle();
				bundle.putParcelable("runningworkout_uri", intent.getData());
				Ixriro.getNavigator().selectTab("results", bundle, false, false);
				
				UnitSettings.getInstance(this);
				// Pro users get their finished run queued for upload by starting the upload
				// service.
				if (UnitSettings.isPro(this)) {
					Intent uploadIntent = new Intent(this, UploadService.class);
					uploadIntent.setAction(UploadService.UPLOAD_ACTION);
					startService(uploadIntent);
				}
				
				// Closes the setup screen once the results tab has been selected.
				finish();
			}
		} else if (requestCode == ttsRequestCode) {
			// The voice data check reports CHECK_VOICE_DATA_PASS when speech data is present; any
			// other result sends the user to the install screen for that data.
			if (resultCode != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				Intent installIntent = new Intent();
				installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
				startActivity(installIntent);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_start: {
			Intent intent = new Intent(this, RunningActivity.class);
			intent.putExtras(createExtras());
			startActivityForResult(intent, runRequestCode);
			break;
		}
		
		// Each toggle row flips its own checked state and saves it at once, so onCreate can
		// restore it the next time the screen is built.
		case R.id.audiofeedback_enable: {
			((Checkable)v).toggle();
			
			SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("audiofeedback_enabled", ((Checkable)v).isChecked());
			edit.commit();
			
			// The speech data check runs only when feedback is turned on, and its outcome arrives
			// in onActivityResult under ttsRequestCode.
			if (((Checkable)v).isChecked()) {
				Intent intent = new Intent();
				intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				startActivityForResult(intent, ttsRequestCode);
			}
			
			break;
		}
		case R.id.audiofeedback_pro: {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.ixriro.pro")));
			break;
		
		}
		// Editors are opened by replacing the current intent through the navigator rather than for
		// a result; this screen reads their values from preferences in onResume.
		case R.id.audiofeedback_trigger: {
			Intent intent = new Intent(this, RunEditAudiofeedbackActivity.class);
			Ixriro.getNavigator().replaceCurrentIntent(intent, true);
			break;
		}
		case R.id.music_enable: {
			Ixriro.getTracker(this).trackEvent("click", "music", "toggle");
			
			((Checkable)v).toggle();
		
			SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("music_enabled", ((Checkable)v).isChecked());
			edit.commit();
			break;
		}
		case R.id.music_pick: {
			Intent intent = new Intent(this, MusicPickerActivity.class);
			Ixriro.getNavigator().replaceCurrentIntent(intent, true);	
			break;
		}
		case R.id.music_shuffle: {
			((Checkable)v).toggle();
			
			SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("music_shuffle", ((Checkable)v).isChecked());
			edit.commit();
			break;
		}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.abstractrun);
		listView = (ListView)findViewById(R.id.list_modeselector);
		// Item clicks on the list drive playlist selection in onItemClick.
		listView.setOnItemClickListener(this);
		
		// Get layout inflater
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			
		// Add start button
		View startButtonView = inflater.inflate(R.layout.abstractrun_list_startbutton, listView, false);
		startButtonView.findViewById(R.id.list_start).setOnClickListener(this);
		((Button)startButtonView.findViewById(R.id.list_start)).setText("GO!");
		// Header order here fixes list positions: start, then the mode row, the audio feedback
		// rows and the music rows, and last the playlist header added by setupPlaylistList.
		listView.addHeaderView(startButtonView);
		
		addModeHeader();
		
		UnitSettings.getInstance(this);
		// Only pro users get the working feedback toggle and interval row; others see a single row
		// whose click opens the store page from onClick.
		if (UnitSettings.isPro(this)) {
			// Audiofeedback
			View feedbackClickerView = inflater.inflate(R.layout.abstractrun_list_audiofeedback, listView, false);
			feedbackClickerView.findViewById(R.id.audiofeedback_enable).setOnClickListener(this);
			((Checkable)feedbackClickerView.findViewById(R.id.audiofeedback_enable)).setChecked(
				getSharedPreferences("ixriro", MODE_PRIVATE).getBoolean("audiofeedback_enabled", false));
			listView.addHeaderView(feedbackClickerView);
			
			View feedbackIntervalView = inflater.inflate(R.layout.abstractrun_listitem_audiofeedback_interval, listView, false);
			feedbackIntervalView.findViewById(R.id.audiofeedback_trigger).setOnClickListener(this);
			// Rows added with isSelectable false cannot be picked as list items, but their inner
			// views still receive their own clicks.
			listView.addHeaderView(feedbackIntervalView, null, false);
			// Fills in the interval row's text from preferences, seeding the defaults the first
			// time.
			updateAudioFeedbackText();
		} else {
			View listItem = inflater.inflate(R.layout.abstractrun_list_audiofeedback_pro, listView, false);
			listItem.findViewById(R.id.audiofeedback_pro).setOnClickListener(this);
			listView.addHeaderView(listItem);
		}
		
		
		
		// Music player
		View musicClickerView = inflater.inflate(R.layout.abstractrun_list_musicplayer, listView, false);
		musicClickerView.findViewById(R.id.music_enable).setOnClickListener(this);
		((Checkable)musicClickerView.findViewById(R.id.music_enable)).setChecked(
			getSharedPreferences("ixriro", MODE_PRIVATE).getBoolean("music_enabled", false));
		listView.addHeaderView(musicClickerView);
		
		// Music pick button
		View musicPickButtonView = inflater.inflate(R.layout.abstractrun_list_musicpickbutton, listView, false);
		musicPickButtonView.findViewById(R.id.music_pick).setOnClickListener(this);
		listView.addHeaderView(musicPickButtonView, null, false);
		
		// Music shuffle
		View musicShuffleView = inflater.inflate(R.layout.abstractrun_list_musicshuffle, listView, false);
		musicShuffleView.findViewById(R.id.music_shuffle).setOnClickListener(this);
		((Checkable)musicShuffleView.findViewById(R.id.music_shuffle)).setChecked(
			getSharedPreferences("ixriro", MODE_PRIVATE).getBoolean("music_shuffle", false));
		listView.addHeaderView(musicShuffleView, null, false);
		
		// Add footer
		View footerView = inflater.inflate(R.layout.abstractrun_listitem_poweredby, listView, false);
		// The footer is not selectable, so it never takes the list's checked state.
		listView.addFooterView(footerView, null, false);
		
		Log.d("Ixriro", "[RunSetupActivity] onCreate()");
	}
	
	@Override
	protected void onDestroy() { super.onDestroy();
		Log.d("Ixriro", "[RunSetupActivity] onDestroy()");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows report id -1 through the list's header wrapper, so picking the playlist
		// header row clears the stored playlist. A playlist row's id is its MediaStore playlist
		// _id, which is saved as a full playlist content URI.
		if (id == -1) {
			// Clear selected playlist
			SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.remove("music_playlist_uri");
			edit.commit();
		} else {
			// Store selected playlist
			SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			String uriString = ContentUris.withAppendedId(Playlists.EXTERNAL_CONTENT_URI, id).toString();
			edit.putString("music_playlist_uri", uriString);
			edit.commit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back is left unconsumed and skips the default handling in super.onKeyDown, so this
		// screen does not close itself on Back here.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return false;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() { super.onPause();
		Log.d("Ixriro", "[RunSetupActivity] onPause()");
	}
	
	/**
	 * Adds the playlist header row, attaches the playlist adapter and marks the remembered
	 * playlist as checked. It must run after all other headers are added, because it treats the
	 * last header as the "current list" or "no list" row.
	 */
	protected final void setupPlaylistList(ListView listView) {
		Cursor cursor = managedQuery(Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
        // With no playlists, the no-list row is added and the shuffle row becomes the last row of
        // its block, so it takes the rounded last-row style.
        if (cursor == null || cursor.getCount() == 0) {
        	listView.addHeaderView(View.inflate(this, R.layout.playlistrow_nolist, null));
        	View shuffleRow = listView.findViewById(R.id.music_shuffle);
        	shuffleRow.setBackgroundResource(R.drawable.white_none_rounded);
        	applyRowStyle(shuffleRow, true);
        } else {
        	LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        	View listItem = inflater.inflate(R.layout.playlistrow_currentlist, listView, false);
        	listView.addHeaderView(listItem);
        }
        String[] cols = new String[] { PlaylistsColumns.NAME };
        int[] views = new int[] { R.id.playlist_playlist };
        // A null cursor still gives an adapter with no rows, so the list shows only its headers
        // and footer.
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.playlistrow, cursor, cols, views);
        adapter.setViewBinder(new PlaylistRowBinder(this));
        listView.setAdapter(adapter);
        
        String playlistUriString = getSharedPreferences("ixriro", MODE_PRIVATE).getString("music_playlist_uri", null);
        if (playlistUriString == null) {
        	// With no stored playlist, the last header is checked; for example, with seven headers
        	// that is position 6.
        	listView.setItemChecked(listView.getHeaderViewsCount() - 1, true);
        } else {
        	// The stored URI ends in the playlist id, and the position whose item id matches it
        	// becomes checked.
        	long playlistId = ContentUris.parseId(Uri.parse(playlistUriString));
        	for (int i=0; i<listView.getCount(); i++) {
        		if (listView.getItemIdAtPosition(i) == playlistId)
        			listView.setItemChecked(i, true);
        	}
        }
        
        // Check if selection was removed
        if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION) {
        	SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
        	SharedPreferences.Editor edit = prefs.edit();
        	edit.remove("music_playlist_uri");
        	listView.setItemChecked(listView.getHeaderViewsCount() - 1, true);
        	edit.commit();
        }
	}
	
	@Override
	protected void onResume() { super.onResume();
		Log.d("Ixriro", "[RunSetupActivity] onResume()");
		
		// Update sprint song
		Uri sprintSongUri = null;
		String sprintSongUriString = getSharedPreferences("ixriro", MODE_PRIVATE).getString("music_sprintsong_uri", null);
		if (sprintSongUriString != null)
			sprintSongUri = Uri.parse(sprintSongUriString);
		
		// parseId gives -1 when the URI has no last path segment, which counts as no sprint song,
		// and the default hint text is shown.
		if (sprintSongUri == null || ContentUris.parseId(sprintSongUri) == -1) {
			((TextView)findViewById(R.id.music_sprint_text)).setText(R.string.music_sprinttext);
		} else {
			// Shows "artist - title" for the chosen song; if the query finds no row, the text
			// stays as it was.
			Cursor cursor = managedQuery(sprintSongUri, new String[] {"_id", "title", "artist"}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				((TextView)findViewById(R.id.music_sprint_text)).setText(
						cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)) + " - " +
						cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			}
		}
		
		UnitSettings.getInstance(this);
		// Refreshes the interval text each time the screen returns, so a change made in the audio
		// feedback editor shows up.
		if (UnitSettings.isPro(this))
			updateAudioFeedbackText();
	}
	
	private void updateAudioFeedbackText() {
		SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
		// On first use this stores distance mode with the default distance, so the reads below and
		// the editor both find the keys.
		if (!prefs.contains("audiofeedback_mode")) {
			Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putString("audiofeedback_mode", "audiofeedback_mode_distance");
			editor.putInt("audiofeedback_value", UnitSettings.DEFAULT_DISTANCE_VALUE);
			editor.commit();
		}
		
		if (prefs.getString("audiofeedback_mode", "audiofeedback_mode_distance").contentEquals("audiofeedback_mode_distance")) {
			// Distance is stored in meters and shown in the user's unit with exactly one decimal;
			// with a distance factor of 1, 1500 m shows as 1.5, and the decimal mark follows the
			// default locale.
			int feedbackMeters = prefs.getInt("audiofeedback_value", UnitSettings.DEFAULT_DISTANCE_VALUE);
			
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			nf.setMinimumFractionDigits(1);
			nf.setMinimumIntegerDigits(1);
			
			String firstPart = getString(R.string.run_audiofeedback_enable) + " ";
			String midPart = nf.format((feedbackMeters / 1000.0f) * UnitSettings.getInstance(this).getDistanceFactor());
			String endPart = getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId()) + " ";
			
			((TextView)findViewById(R.id.audiofeedback_text)).setText(firstPart + midPart + endPart);
		} else {
			// Any mode other than distance is read as a time interval in seconds.
			int feedbackSeconds = prefs.getInt("audiofeedback_value", UnitSettings.DEFAULT_TIME_VALUE);
			
			// Minutes and seconds: 90 s shows "01:30", and 3630 s shows "60:30".
			String firstPart = getString(R.string.run_audiofeedback_enable) + " ";
			String midPart = String.format("%02d:%02d", feedbackSeconds / 60, feedbackSeconds % 60);
			String endPart = " " + getString(R.string.duration) + " ";
			
			((TextView)findViewById(R.id.audiofeedback_text)).setText(firstPart + midPart + endPart);
		}
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Same binding as PlaylistRowBinder, which setupPlaylistList installs as the adapter's
		// binder. Returning true for every view keeps the adapter from binding the text itself.
		if (view.getId() == R.id.playlist_playlist)
		{
			TextView playlistNameView = (TextView)view.findViewById(R.id.playlist_playlist_name);
			playlistNameView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
        	// Only the cursor's final playlist row gets the rounded background and taller style,
        	// which closes the list's block.
        	if (cursor.isLast()) {
        		playlistNameView.setBackgroundResource(R.drawable.white_none_rounded);
        		applyRowStyle(playlistNameView, true);
        	} else {
        		playlistNameView.setBackgroundResource(R.drawable.white_none);
        		applyRowStyle(playlistNameView, false);
        	}
		}
		return true;
	}
}
