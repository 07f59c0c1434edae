/*
 * Shows the device's external audio tracks, each row with title and artist, below a 'none' header
 * row, and records the tapped track as a content URI in the "ixriro" preferences under
 * "music_sprintsong_uri". onCreate builds the list and then checks the row whose media id matches
 * the stored URI. When no row matches, it removes the preference, so a vanished track leaves no
 * stale choice. Row drawing is routed through setViewValue, which fills both text fields and picks
 * a top, middle, bottom or single background by cursor position. onItemClick writes or clears the
 * preference on each tap, with no separate save step.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;

/**
 * Lists device audio tracks so one can be chosen as the sprint song. The choice is kept in the
 * "ixriro" preferences as a content URI under "music_sprintsong_uri".
 */
public class MusicPickerActivity extends Activity implements
		AdapterView.OnItemClickListener,
		SimpleCursorAdapter.ViewBinder {
	/**
	 * Holds the track list. Its item ids are the media _ID values for track rows and -1 for header
	 * rows.
	 */
	private ListView listView;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_music_picker);

		final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		listView = (ListView)findViewById(R.id.music_picker_list);

		// Single choice mode lets setItemChecked below clear any other row, and
		// getCheckedItemPosition returns INVALID_POSITION when nothing is checked.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		
		// Add header row
		View row = inflater.inflate(
				R.layout.list_row_cell_header,
				listView,
				false);
		TextView label = (TextView)row.findViewById(R.id.run_setup_header_text);
		label.setText(R.string.music_edit_none_selection);
		listView.addHeaderView(row);

		// Add footer
		row = inflater.inflate(
				R.layout.list_row_cell_footer,
				listView,
				false);
		// Passing false as isSelectable keeps the footer from being checked and from delivering
		// clicks to onItemClick.
		listView.addFooterView(row, null, false);
		
		
		// Only TITLE is bound, through the one-element 'to' array below. setViewValue reads ARTIST
		// directly from the cursor.
		final String columns[] = {
				MediaStore.Audio.AudioColumns.TITLE,
				MediaStore.Audio.AudioColumns.ARTIST,
		};
		// _ID must be in the projection because the cursor adapter requires it and turns it into
		// each row's item id. Both the selection scan below and onItemClick use that id.
		// managedQuery ties the cursor to this activity's lifecycle.
		Cursor cursor = managedQuery(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] {
				  MediaStore.Audio.Media._ID,
				  MediaStore.Audio.Media.TITLE,
				  MediaStore.Audio.Media.ARTIST
				},
				null,
				null,
				null);

		// A null or empty result adds a second header holding the permission notice. Like the
		// 'none' row it is selectable, so tapping it also reports id -1 and clears the choice.
		if (cursor == null ||
				cursor.getCount() == 0)
		{
			final View v = View.inflate(this, R.layout.list_row_cell_music_permission_notice, null);
			listView.addHeaderView(v);
		}
	
		// One target view, the row's container, receives the TITLE mapping, so setViewValue is
		// called once per row with that container.
		final int[] to = new int[] { R.id.music_picker_list_row_container_icons_container };
		final SimpleCursorAdapter adapter = new SimpleCursorAdapter(
				this,
				R.layout.list_row_cell_music,
				cursor,
				columns,
				to);

		adapter.setViewBinder(this);
	
		listView.setAdapter(adapter);

		// The same file name and key are written in onItemClick.
		SharedPreferences settings = getSharedPreferences("ixriro", MODE_PRIVATE);
		String uriString = settings.getString("music_sprintsong_uri", null);
		
		if (uriString != null) {
			Uri uri = Uri.parse(uriString);
			// parseId reads the trailing number of the URI. For example, a stored URI ending in
			// /42 gives 42, which is the id onItemClick appended.
			long id = ContentUris.parseId(uri);
		
			// getCount covers the whole list, including header and footer rows, not just the
			// cursor, so positions here are list positions.
			for (int i = 0; i < listView.getCount(); i++)
			{
				if (listView.getItemIdAtPosition(i) == id)
					listView.setItemChecked(i, true);
			}
		}
		
		// No checked row means nothing was stored or the stored track was not found, so the key is
		// removed. For example, a stored id 42 with no track 42 in the query clears the choice.
		if (listView.getCheckedItemPosition() == ListView.INVALID_POSITION)
		{
	        SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
	        editor.remove("music_sprintsong_uri");
	        editor.commit();
		}
		
		Log.d("Ixriro", "[MusicPickerActivity] onCreate()");
	}

	/* (non-Javadoc)
	 * @see android.widget.SimpleCursorAdapter.ViewBinder#setViewValue(android.view.View, android.database.Cursor, int)
	 */
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex)
	{
		// The method returns true for every view, which tells the adapter the view was bound here
		// and skips its default text binding.
		switch (view.getId())
		{
		case R.id.music_picker_list_row_container_icons_container:
		{
			TextView textView;
			textView = (TextView)view.findViewById(R.id.music_picker_list_row_text_title);
			String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
			textView.setText(title);
			
			textView = (TextView)view.findViewById(R.id.music_picker_list_row_text_artist);
			String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
			textView.setText(artist);

			// Recycled row views keep earlier styling, so each branch sets the background,
			// separator visibility and height. With three tracks, row 0 gets the top background,
			// row 1 the middle and row 2 the bottom. A lone track gets the single-cell background
			// and the last-row height.
			if (cursor.isFirst() && cursor.isLast()) {
				view.findViewById(R.id.music_picker_list_row_background).setBackgroundResource(R.drawable.cell_background);
				view.findViewById(R.id.music_picker_list_row_separator).setVisibility(View.INVISIBLE);
				applyRowHeight(view, true);
			}
			else
			if (cursor.isFirst()) {
				view.findViewById(R.id.music_picker_list_row_background).setBackgroundResource(R.drawable.cell_top_background);
				view.findViewById(R.id.music_picker_list_row_separator).setVisibility(View.INVISIBLE);
				final ViewGroup.LayoutParams params = view.getLayoutParams();
				applyRowHeight(view, false);
				view.setLayoutParams(params);
			}
			else
			if (cursor.isLast()) {
				view.findViewById(R.id.music_picker_list_row_background).setBackgroundResource(R.drawable.cell_bottom_background);
				view.findViewById(R.id.music_picker_list_row_separator).setVisibility(View.VISIBLE);
				applyRowHeight(view, true);
			}
			else {
				view.findViewById(R.id.music_picker_list_row_background).setBackgroundResource(R.drawable.cell_middle_background);
				view.findViewById(R.id.music_picker_list_row_separator).setVisibility(View.VISIBLE);
				applyRowHeight(view, false);
			}
		}
		break;
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(
			AdapterView parent,
			View view,
			int position,
			long id)
	{		
		// Header rows report id -1: the 'none' row clears the stored choice.
		if (id == -1) {
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.remove("music_sprintsong_uri");
			editor.commit();
			return;
		}

		// Store new selection
		SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
		// The URI is built from the same base URI that onCreate queries, so parseId recovers this
		// row id on the next visit.
		editor.putString(
				"music_sprintsong_uri",
				ContentUris.withAppendedId(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					id).toString());
		editor.commit();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
    @Override
    public boolean onKeyDown(
    		int keyCode,
    		KeyEvent event) {
    	// The back key is answered with false and is not passed to the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }	
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Records a page view each time the screen returns to the foreground, not only when it is
		// created.
		Ixriro.getTracker(this).trackPageView(
        		"/run/musicpicker");
	}

	/**
	 * Sets the row's layout height from cell_row_last_height when last is true and from
	 * cell_row_height otherwise. setViewValue passes true for the final or only row.
	 */
	private void applyRowHeight(View view, boolean last) {
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = last ?
				getResources().getDimensionPixelSize(R.dimen.cell_row_last_height) :
				getResources().getDimensionPixelSize(R.dimen.cell_row_height);
		view.setLayoutParams(params);
	}
}
