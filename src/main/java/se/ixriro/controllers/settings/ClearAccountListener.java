/*
 * Logout confirmation handler that removes the stored account through a preferences editor,
 * deletes every sync mapping, and then redraws the activity's account section.
 */
package se.ixriro.controllers.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import se.ixriro.account.AccountManager;
import se.ixriro.provider.WorkoutDatabase;

/**
 * Event handler for clearing authorized account. 
 */
final class ClearAccountListener implements DialogInterface.OnClickListener
{
	private SettingsActivity activity;
	
	ClearAccountListener(SettingsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		SharedPreferences sp = activity.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// The editor comes from the same "ixriro" preferences that AuthorizeTask saves the account
		// into.
		AccountManager.clear(editor);
		
		// Clear all synchronization mappings
		WorkoutDatabase.getInstance(activity).deleteAllSyncMappings();
		
		activity.updateAccountView();
	}
}
