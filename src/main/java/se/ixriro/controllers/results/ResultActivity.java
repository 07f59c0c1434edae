/*
 * Shows one workout's results. loadWorkout reads the workout row and compares its distance with
 * the largest in the same month, then fills the bar, duration, pace and date views, sets up the
 * share row and charts the location samples. onCreate and onNewIntent take the URI from the
 * intent, register a WorkoutObserver on it and load. The observer reloads on every change, so
 * loadWorkout must be safe to repeat: it resets remoteUri and releases the previous location
 * cursor. Click handlers use the texts from the last load for the share messages.
 */
package se.ixriro.controllers.results;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.android.Facebook;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.account.AccountManager;
import se.ixriro.account.AccountService;
import se.ixriro.facebook.FacebookHelper;
import se.ixriro.facebook.LoginActivity;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.service.UploadService;
import se.ixriro.views.TransitionDialog;
import se.ixriro.widgets.StatisticsBarView;
import se.ixriro.widgets.StatisticsDoubleChartView;

public class ResultActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Package-private so DeleteConfirmListener can delete this row. Set from the intent's
	 * runningworkout_uri in onCreate and onNewIntent.
	 */
	Uri workoutUri;
	/**
	 * Session fetched in onCreate; the Facebook button checks isSessionValid before posting.
	 */
	private Facebook facebook;
	private Uri remoteUri = null;
	/**
	 * distanceText, paceText and durationText are filled by loadWorkout and reused by both share
	 * paths; they stay null until a workout row has loaded.
	 */
	private String distanceText;
	private String paceText;
	private String durationText;
	/**
	 * Registered on workoutUri; moved in onNewIntent and unregistered in onDestroy.
	 */
	private WorkoutObserver observer;
	/**
	 * Kept between loads so the next load can stop managing and close it.
	 */
	private Cursor locationCursor;
	
	/**
	 * Needs the views from setContentView. Also called by WorkoutObserver on every change to the
	 * workout URI.
	 */
	final void loadWorkout() {
		Cursor cursor;
		
    	// SQLite's 'unixepoch' expects seconds, so date, held in milliseconds, is divided by 1000
    	// before year and month are extracted.
    	String[] projection = { "date", "distance", "duration", "remote_id", "mode",
    			"strftime('%Y', date/1000, 'unixepoch') as year", "strftime('%m', date/1000, 'unixepoch') as month" };
    	cursor = getContentResolver().query(workoutUri, projection, null, null, null);
    	
    	// If the row is missing, the result views keep what they showed before and only the
    	// location part below runs.
    	if(cursor != null && cursor.moveToFirst()) {
    		// calculate distance compared to max month
    		int month = Integer.parseInt(cursor.getString(cursor.getColumnIndex("month")));
    		int year = Integer.parseInt(cursor.getString(cursor.getColumnIndex("year")));
    		
    		String[] mprojection = { "strftime('%Y', date/1000, 'unixepoch') as year",
    				"strftime('%m', date/1000, 'unixepoch') as month", "max(distance) as distance" };
    		// strftime '%m' yields two digits, so the month is zero-padded to match, e.g. 3
    		// becomes '03'; a four-digit year is unchanged by %02d. Sorting on distance descending
    		// puts the month's longest workout first.
    		Cursor c = getContentResolver().query(WorkoutContentProvider.buildUri(getApplicationContext(), "months"), mprojection,
    				"strftime('%m', date/1000, 'unixepoch') = '" + String.format("%02d", month) + "' and strftime('%Y', date/1000, 'unixepoch') = '" + String.format("%02d", year) + "'",
    				null, "distance desc");
    		    		    		
    		// Stays 0 when the month query returns no row.
    		int maxDistance = 0;
    		if(c.moveToFirst()) {
    			maxDistance = c.getInt(c.getColumnIndex("distance"));
    		}
    		c.close();
    		
    		NumberFormat format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(1);
			format.setMinimumFractionDigits(1);
			format.setMinimumIntegerDigits(1);
			
	    	int distance = cursor.getInt(cursor.getColumnIndex("distance"));
	    	
	    	StatisticsBarView barView = (StatisticsBarView)findViewById(R.id.StatisticsBarView);
	    	// The bar shows the ratio to the month's longest workout: 5000 m against 10000 m gives
	    	// 0.5. A nonzero distance with a max of 0 fills the bar with 1.
	    	if(distance == 0)  {
	    		barView.setValue(0);	    		
	    	} else if(maxDistance != 0) {
				barView.setValue((float)distance / maxDistance);
			} else {
				barView.setValue(1);
			}
	    	
	    	// Distance is stored in meters; dividing by 1000 and applying the factor gives the
	    	// shown unit with one decimal. For example, 5230 m with a factor of 1 becomes "5.2"
	    	// plus the unit string.
	    	distanceText = format.format((distance / 1000.0) * UnitSettings.getInstance(this).getDistanceFactor()) + getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId());
			barView.setLabel(distanceText);
										
			int duration = cursor.getInt(cursor.getColumnIndex("duration"));
			
			TextView durationView = (TextView)findViewById(R.id.ResultsDurationTextView);
			// formatElapsedTime returns MM:SS, five characters, under an hour, so "0:" is
			// prefixed: 1800000 ms gives "30:00", then "0:30:00". Longer durations already come
			// back as H:MM:SS.
			durationText = DateUtils.formatElapsedTime(duration / 1000);
			if(durationText.length() == 5) {
				durationText = "0:" + durationText;
			}
			durationView.setText(durationText);
			
			TextView paceHeader = (TextView)findViewById(R.id.PaceHeaderTextView);
			paceHeader.setText(getString(R.string.result_pace, getString(UnitSettings.getInstance(this).getPaceUnitResId())));
			TextView paceView = (TextView)findViewById(R.id.PaceTextView);
			
			if(distance > 0) {
				// Milliseconds per meter equals seconds per kilometer, then it is divided by the
				// factor and truncated. 1800000 ms over 5000 m with a factor of 1 gives 360 s,
				// shown as "06:00". Without a distance paceText is "--:--" as well.
				int pace = (int)(1 / UnitSettings.getInstance(this).getDistanceFactor() * duration / distance);			
				paceText = DateUtils.formatElapsedTime(pace);
				paceView.setText(paceText);			
			} else {
				paceText = "--:--";
				paceView.setText(paceText);
			}
			
			// Milliseconds since the epoch, as formatDateTime expects.
			long start = cursor.getLong(cursor.getColumnIndex("date"));
			
			TextView dateView = (TextView)findViewById(R.id.DateTextView);
			dateView.setText(DateUtils.formatDateTime(this, start, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_ABBREV_MONTH));
			
			// The share row appears only with sync enabled, a logged-in account service and a
			// nonzero remote_id. Only then is remoteUri set, and the Facebook and Twitter shares
			// use it; otherwise the row is hidden and no earlier link is kept.
			remoteUri = null;
			findViewById(R.id.ShareViewGroup).setVisibility(View.GONE);
			if(UnitSettings.isPro(this)) {
				AccountService service = AccountManager.getCurrent();
				// getInt is widened to long; 0 means the workout has no remote entry.
				long id = cursor.getInt(cursor.getColumnIndex("remote_id"));
				if(service != null && service.isLoggedIn() && id != 0) {
					remoteUri = service.getEntryUri(id);
					findViewById(R.id.ShareViewGroup).setVisibility(View.VISIBLE);
					findViewById(R.id.ShareButton).setOnClickListener(this);
					
					((TextView)findViewById(R.id.ShareTextView)).setText(Html.fromHtml(getString(R.string.share_on_service, service.getServiceName()) + " <small>" + getString(R.string.sharing_is_caring) + "</small>"));
				}
			}			
    	}
    	// Closed whether or not a row was found.
    	if(cursor != null) {
    		cursor.close();
    	}
    	
    	StatisticsDoubleChartView view = (StatisticsDoubleChartView)findViewById(R.id.DoubleChartView);
    	
    	String[] locationProjection = { "speed", "altitude", "accuracy", "time" };
    	// The previous load's locations are released as the new ones replace them in the charts.
    	if(locationCursor != null) {
    		// It must stop being managed before close, or the activity would still try to requery
    		// the closed cursor.
    		stopManagingCursor(locationCursor);
    		locationCursor.close();
    	}
    	// managedQuery ties the cursor to the activity lifecycle. Rows come from the workout's
    	// locations path, sorted by time for the chart's x axis.
    	cursor = locationCursor = managedQuery(Uri.withAppendedPath(workoutUri, "locations"), locationProjection, null, null, "time");
    	if(cursor.getCount() > 0) {
			// The 3.6 factor converts meters per second to kilometers per hour, and the distance
			// factor scales that to the shown unit. The label picks km/h or mph from isMetric.
			view.setPrimaryData(cursor, "speed", "time", "Speed (" + (UnitSettings.getInstance(this).isMetric() ? "km/h" : "mph") +")", "###0.0", 3.6f * UnitSettings.getInstance(this).getDistanceFactor());
			view.setSecondaryData(cursor, "altitude", "time", "Elevation (m)", "###0");
			
			// The cache is rebuilt and the view invalidated so the new series is drawn.
			view.buildDrawingCache();
	    	view.invalidate();
    	} else {
		   // no locations? no speed or elevation stats
    		findViewById(R.id.GraphViewGroup).setVisibility(View.GONE);
		   // Without samples there is no route, so the map button is hidden too.
		   findViewById(R.id.ResultsTableRow).findViewById(R.id.CellButton).setVisibility(View.GONE);
    	}
	}
	
	/**
	 * The uri is null unless the share row was enabled by the last load.
	 */
	private void shareOnFacebook(Uri uri) {
		String message = "I ran " + distanceText + " in " + durationText + " (" + paceText + " " + getResources().getString(UnitSettings.getInstance(this).getPaceUnitResId()) + ")";
		FacebookHelper.publishToFeed(facebook, this, message, uri);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 comes from the Facebook button starting LoginActivity. The post goes out
		// only after that login returns RESULT_OK.
		if(requestCode == 1 && resultCode == RESULT_OK) {
			shareOnFacebook(remoteUri);
		}
	}
	
	/** Called when the button is clicked. */
	@Override
	public void onClick(View view) { 
	    Intent intent = null;

	    // Each button shares this listener and is told apart by view id; any other id does
	    // nothing.
	    switch(view.getId()) {
	    case R.id.CellButton:	    		    	
	    	intent = new Intent(this, ResultMapActivity.class);
	    	
	    	// add uri for result
	    	intent.putExtra("runningworkout_uri", workoutUri);
	    	// The map screen gets the same workout URI to draw its route.
	    	Ixriro.getNavigator().replaceCurrentIntent(intent, true);
	    	break;
	    case R.id.CellEditButton:
	    	// After a save there, the notify on workoutUri reaches this screen's observer and
	    	// reloads it.
	    	intent = new Intent(this, ResultEditDistanceActivity.class);
	    	intent.putExtra("runningworkout_uri", workoutUri);	    	    	
	    	Ixriro.getNavigator().replaceCurrentIntent(intent, true);
	    	break;	
	    case R.id.FacebookButton:	    	
	    	// Without a valid session, the login activity runs first and onActivityResult finishes
	    	// the post.
	    	if(!facebook.isSessionValid()) {
    			intent = new Intent(this, LoginActivity.class);
    			startActivityForResult(intent, 1);    			
    		} else {
    			shareOnFacebook(remoteUri);
    		}
	    	break;
	    case R.id.ShareButton:
	    	// upload workout
	    	intent = new Intent(this, UploadService.class);
	    	intent.setAction(UploadService.UPLOAD_ACTION);
	    	intent.putExtra("runningworkout_uri", workoutUri);
	    	// The upload runs in a service, so this screen does not wait for it.
	    	startService(intent);
	    	break;
	    case R.id.ResultsDeleteButton:
	    	// Dialog id 1 is built in onCreateDialog with DeleteConfirmListener.
	    	showDialog(1);
	    	break;
	    case R.id.TwitterButton:
	    	intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_SUBJECT, "I'm a runstar\ufffd!");
	        // With a remote entry the link alone is shared; otherwise a text summary is built from
	        // the last load.
	        if(remoteUri != null) {
	        	intent.putExtra(Intent.EXTRA_TEXT, remoteUri.toString());
	        } else {
	        	intent.putExtra(Intent.EXTRA_TEXT, "I ran " + distanceText +  " in " + durationText + " (" + paceText + " " + getResources().getString(UnitSettings.getInstance(this).getPaceUnitResId()) + ") using @ixriro");
	        }
	        // The chooser lists every app that handles plain-text ACTION_SEND.
	        startActivity(Intent.createChooser(intent, "Share your workout"));
			break;	
	    default:
	    }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        // The layout must be set before any findViewById call here and before loadWorkout.
        setContentView(R.layout.result);
        
        ((TextView)findViewById(R.id.ResultsTableRow).findViewById(R.id.CellTextView)).setText(R.string.result_routemap);
        ((Button)findViewById(R.id.ResultsTableRow).findViewById(R.id.CellButton)).setText(R.string.result_show_map);
        ((Button)findViewById(R.id.ResultsTableRow).findViewById(R.id.CellEditButton)).setText(R.string.result_edit_distance);
        
        // The reused table row's CellButton opens the map and its CellEditButton opens the
        // distance editor.
        findViewById(R.id.ResultsTableRow).findViewById(R.id.CellButton).setOnClickListener(this);
		findViewById(R.id.ResultsTableRow).findViewById(R.id.CellEditButton).setOnClickListener(this);
		
		findViewById(R.id.ResultsDeleteButton).setOnClickListener(this);
		
		findViewById(R.id.TwitterButton).setOnClickListener(this);
		findViewById(R.id.FacebookButton).setOnClickListener(this);
        
        Intent intent = getIntent();    
        
    	// get URI of workout
    	workoutUri = intent.getParcelableExtra("runningworkout_uri");
    	
    	// register observer for workout, reload if there's changes
    	observer = new WorkoutObserver(this, new Handler());
		// With notifyForDescendants false, only notifications on this exact URI reload the screen,
		// such as the one from the distance editor.
		getContentResolver().registerContentObserver(workoutUri, false, observer);
    		
    	Log.d("Ixriro", "[ResultActivity] onCreate: " + intent.getComponent().getClassName());
    		
    	// Fetched before the first load so the Facebook button can use it.
    	facebook = FacebookHelper.getSession(this);
    	
    	loadWorkout();
        		       		                				
    }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		case 1:
			TransitionDialog transitionDialog = new TransitionDialog(this);							
			transitionDialog.setContentView(R.layout.confirm_delete_dialog);
			transitionDialog.setOnButtonClickListener(new DeleteConfirmListener(this));
			dialog = transitionDialog;
			
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is reported as unhandled without calling super, so this activity does not
			// finish itself on Back.
			return false;
		} else {
			return super.onKeyDown(keyCode, event);			
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The instance can be reused for another workout, so it watches and reloads the new intent's URI.
		workoutUri = intent.getParcelableExtra("runningworkout_uri");
		// Unregistering first keeps the single observer from watching both the old and the new
		// workout.
		getContentResolver().unregisterContentObserver(observer);
		getContentResolver().registerContentObserver(workoutUri, false, observer);
		
        Log.d("Ixriro", "[ResultActivity] onNewIntent: " + intent.getComponent().getClassName());
                
        loadWorkout();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops loadWorkout from being called on a destroyed activity.
		getContentResolver().unregisterContentObserver(observer);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Counts a page view on every resume, not only on creation.
		Ixriro.getTracker(this).trackPageView("/result");
	}
}
