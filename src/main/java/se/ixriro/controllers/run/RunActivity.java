/*
 * Builds the run mode menu and dispatches its taps. onCreate inserts mode rows into the scroll
 * container starting at index 1, each using this activity as its click listener. It adds three
 * reduced rows when UnitSettings.isPro is false and four full rows otherwise. In onClick, the
 * GPS-based modes first call ensureGpsEnabled, which shows dialog 1 and aborts the tap when the
 * GPS provider is off; otherwise they hand the mode's activity to the app navigator. Treadmill
 * skips the GPS check, about and settings start directly, and the upgrade ids open a store
 * listing.
 */
package se.ixriro.controllers.run;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.about.AboutActivity;
import se.ixriro.controllers.settings.SettingsActivity;
import se.ixriro.views.TransitionDialog;

public class RunActivity extends Activity implements View.OnClickListener {
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_run);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewGroup parent = (ViewGroup)findViewById(R.id.sprint_run_scrollview_container);

        UnitSettings.getInstance(this);
        
        // Rows are inserted at indexes 1 upward, so the container's existing first child stays
        // above them. Each index assumes the previous row has already been added, so the call
        // order matters.
        if (!UnitSettings.isPro(this)) {
	        // Rows of the reduced run mode list
	        View row = inflater.inflate(R.layout.list_row_cell_sprint_run_free_lite, parent, false);
	        row.setOnClickListener(this);
	        parent.addView(row, 1);
	        
	        row = inflater.inflate(R.layout.list_row_cell_sprint_run_distance_lite, parent, false);
	        row.setOnClickListener(this);
	        parent.addView(row, 2);	
	        
	        row = inflater.inflate(R.layout.list_row_cell_sprint_run_pro_only, parent, false);
	        row.setOnClickListener(this);
	        parent.addView(row, 3);		        
        } else {        
	        View row = inflater.inflate(R.layout.list_row_cell_sprint_run_free, parent, false);
	        row.setOnClickListener(this);
	        parent.addView(row, 1);

	        row = inflater.inflate(R.layout.list_row_cell_sprint_run_distance, parent, false);
	        row.setOnClickListener(this);
	        parent.addView(row, 2);
	        
	        row = inflater.inflate(R.layout.list_row_cell_sprint_run_time, parent, false);
	        row.setOnClickListener(this);
	        parent.addView(row, 3);
	
	        row = inflater.inflate(R.layout.list_row_cell_sprint_run_treadmill, parent, false);
	        row.setOnClickListener(this);
	        parent.addView(row, 4);
        }

        findViewById(R.id.sprint_freerun).setOnClickListener(this);
        findViewById(R.id.sprint_about).setOnClickListener(this);
        findViewById(R.id.sprint_preferences).setOnClickListener(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent data) {
		// Results from started activities are only logged, and no request code is acted on.
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("Ixriro", "[RunActivity] onActivityResult(): " + resultCode);
	}

	
	/**
	 * Returns true if GPS is enabled. Otherwise, the location settings dialog is shown.
	 */
	private boolean ensureGpsEnabled() {
		// Only the GPS provider is checked, so an enabled network location provider does not
		// count.
		LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			// showDialog builds dialog 1 through onCreateDialog on first use and may reuse that
			// dialog on later calls.
			showDialog(1);
			return false;
		}
		
		return true;
	}
	
	 @Override
	    protected Dialog onCreateDialog(int id) {
	        // Id 1 is the location settings prompt raised by ensureGpsEnabled. Other ids fall
	        // through to the superclass.
	        Dialog dialog = null;
	        
	        switch(id) {
	        case 1:
	            dialog = new TransitionDialog(this);
	            dialog.setContentView(R.layout.dialog_content_location_settings);
	            ((TransitionDialog)dialog).setOnButtonClickListener(new LocationSettingsListener(this));
	            break;
	        default:
	            dialog = super.onCreateDialog(id);
	            break;
	        }
	        return dialog;
	    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
        switch (v.getId())
        {
        case R.id.sprint_freerun:
        	// A false return means the settings dialog has been shown instead, so the run screen
        	// is not opened.
        	if (!ensureGpsEnabled())
        			return;

        	final Intent intentFree = new Intent(this, RunFreeActivity.class);
        	// Run modes are handed to the app navigator rather than started with startActivity,
        	// always with true as the second argument.
        	Ixriro.getNavigator().replaceCurrentIntent(intentFree, true);
            break;
        case R.id.sprint_distancerun:
        	if (!ensureGpsEnabled())
        			return;

        	final Intent intentDistance = new Intent(this, RunDistanceActivity.class);
        	Ixriro.getNavigator().replaceCurrentIntent(intentDistance, true);
            break;
        case R.id.sprint_timerun:
        	if (!ensureGpsEnabled())
        			return;
        	
        	final Intent intentTime = new Intent(this, RunTimeActivity.class);
        	Ixriro.getNavigator().replaceCurrentIntent(intentTime, true);
            break;
        // Treadmill runs skip the GPS check.
        case R.id.sprint_treadmillrun:
        {
        	final Intent intentTreadmill = new Intent(this, RunTreadmillActivity.class);
        	Ixriro.getNavigator().replaceCurrentIntent(intentTreadmill, true);
            break;
        }
        case R.id.sprint_about:
        {
        	// About and settings use the plain Activity start instead of
        	// Ixriro.getNavigator().
        	final Intent intentAbout = new Intent(this, AboutActivity.class);
        	startActivity(intentAbout);
            break;
        }
        case R.id.sprint_preferences:
        {
        	final Intent intentSettings = new Intent(this, SettingsActivity.class);
            startActivity(intentSettings);
        	break;
        }
        // These four ids share one action, an ACTION_VIEW intent for a market details URI, so
        // tapping any of the upgrade texts opens the same listing.
        case R.id.sprint_only_pro_title:
        case R.id.sprint_only_pro_subtitle:
        case R.id.sprint_settings_subtitle:
        case R.id.sprint_about_subtitle:
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=se.ixriro.pro"))); 
        	break;
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.d("Ixriro", "[RunActivity] onResume()");
		// The page view is tracked on every resume, so returning from a mode, about or settings
		// screen counts again.
		Ixriro.getTracker(this).trackPageView(
        		"/run");
	}
}
