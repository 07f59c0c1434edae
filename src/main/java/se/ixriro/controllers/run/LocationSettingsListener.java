/*
 * Dialog click handler that, whichever button was pressed, opens the system location source
 * settings screen from the given run activity.
 */
package se.ixriro.controllers.run;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class LocationSettingsListener implements DialogInterface.OnClickListener {
	private RunActivity activity;
	LocationSettingsListener(RunActivity activity) { this.activity = activity; }
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	};
}
