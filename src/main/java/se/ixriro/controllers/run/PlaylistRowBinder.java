/*
 * Binds each playlist row's name from the MediaStore cursor and styles the row: the cursor's last
 * row gets a rounded background and the taller last-row style through the activity's
 * applyRowStyle, and every other row gets the plain style.
 */
package se.ixriro.controllers.run;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import se.ixriro.R;

final class PlaylistRowBinder implements SimpleCursorAdapter.ViewBinder {
	private RunSetupActivity activity;
	PlaylistRowBinder(RunSetupActivity activity) { this.activity = activity; }
	@Override
	public final boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (view.getId() == R.id.playlist_playlist)
		{
			TextView playlistNameView = (TextView)view.findViewById(R.id.playlist_playlist_name);
			playlistNameView.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)));
        	if (cursor.isLast()) {
        		playlistNameView.setBackgroundResource(R.drawable.white_none_rounded);
        		activity.applyRowStyle(playlistNameView, true);
        	} else {
        		playlistNameView.setBackgroundResource(R.drawable.white_none);
        		activity.applyRowStyle(playlistNameView, false);
        	}
		}
		// Returning true for every view stops the adapter from binding any text itself, including
		// for views other than the playlist row.
		return true;
	}
}
