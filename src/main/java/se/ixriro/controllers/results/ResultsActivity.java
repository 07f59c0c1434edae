/*
 * Lists workouts grouped by month in an expandable list with header and footer views. onCreate
 * finds the largest monthly distance total, then binds a managed months cursor to
 * MonthlyResultsAdapter along with that maximum. The cursor's notification URI is
 * running_workouts, so notifies there, such as the one after a delete, reach it. A child click
 * builds the workout URI from the row id and opens ResultActivity; an intent carrying
 * runningworkout_uri does the same at creation or on a new intent.
 */
package se.ixriro.controllers.results;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.provider.WorkoutContentProvider;

/**
 * Activity for result list
 *
 */
public class ResultsActivity extends Activity implements View.OnClickListener, ExpandableListView.OnChildClickListener {
    private ResultsController resultsController;
    private ExpandableListView listView;
	
	/** Called when the button is clicked. */
	@Override
	public void onClick(View view) { 
	    // No view id is handled; every click falls through to the empty default.
	    switch(view.getId()) {
	    default:
	    }		
	}

    /**
     * Does nothing unless the intent carries runningworkout_uri; the URI is copied into a new
     * intent for ResultActivity.
     */
    private void openWorkoutFromIntent(Intent intent) {
    	// try to show workout
    	if(intent.hasExtra("runningworkout_uri")) {
    		Log.d("Ixriro", "[ResultsActivity] has RUNNINGWORKOUT_URI");

    		Intent i = new Intent(this, ResultActivity.class);    		    	
	    	i.putExtra("runningworkout_uri", (Parcelable)intent.getParcelableExtra("runningworkout_uri"));
    		Ixriro.getNavigator().replaceCurrentIntent(i, false);
    	}    	
    }

    /** Handle clicking on a child item. */
    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
        // The id is the child row's id appended to the running_workouts URI: id 42 gives
        // .../running_workouts/42. Returning true marks the click as consumed.
        Intent i = new Intent(this, ResultActivity.class);
        
        Bundle b = new Bundle();        
        b.putParcelable("runningworkout_uri", ContentUris.withAppendedId(
        		WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts"), id));
        i.putExtras(b);
        Ixriro.getNavigator().replaceCurrentIntent(i, true);
        
        return true;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	Log.d("Ixriro", "[ResultsActivity] onCreate()");
        
        setContentView(R.layout.results);
        
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView = (ExpandableListView)findViewById(R.id.ResultsListView);
                
        // Headers and the footer are added before setAdapter, as older ListView versions require.
        listView.addHeaderView(inflater.inflate(R.layout.results_header, listView, false));
        listView.addHeaderView(inflater.inflate(R.layout.your_monthly_progress, listView, false));
        listView.addFooterView(inflater.inflate(R.layout.results_footer, listView, false));
                
        listView.setOnChildClickListener(this);
        
		resultsController = new ResultsController(this, listView);
        resultsController.refresh();   
        
    	String[] yprojection = { "strftime('%Y', date/1000, 'unixepoch') as year",
    			"strftime('%m', date/1000, 'unixepoch') as month", "sum(distance) as distance" };
    	// Sums distance per month and sorts descending, so the first row holds the largest monthly
    	// total; the total stays 0 when there are no rows.
    	Cursor yc = getContentResolver().query(WorkoutContentProvider.buildUri(getApplicationContext(), "months"), yprojection, null, null, "distance desc");
    	
    	int maxMonthDistance = 0;
    	if(yc.moveToFirst()) {    		    	
    		maxMonthDistance = yc.getInt(yc.getColumnIndex("distance"));
    	}
    	yc.close();
        
    	String[] mprojection = { "_id", "strftime('%Y', date/1000, 'unixepoch') as year",
    			"strftime('%m', date/1000, 'unixepoch') as month", "sum(distance) as distance", "count(_id) as count" };
    	// Newest month first; the _id column is included for the cursor-backed adapter.
    	Cursor mc = managedQuery(WorkoutContentProvider.buildUri(getApplicationContext(), "months"), mprojection, null, null, "year desc, month desc");
    	mc.setNotificationUri(getContentResolver(), WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts"));           			
    	MonthlyResultsAdapter adapter = new MonthlyResultsAdapter(mc, this, maxMonthDistance);        	        	
        listView.setAdapter(adapter);
        
        listView.startLayoutAnimation();
        
        // Runs after the list is built, so a workout passed in the launching intent opens on top
        // of it.
        openWorkoutFromIntent(getIntent());
	}
	
	@Override 
	protected void onDestroy() {	
		super.onDestroy();

		Log.d("Ixriro", "[ResultsActivity] onDestroy()");	
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	Log.d("Ixriro", "[ResultsActivity] onNewIntent()");

    	openWorkoutFromIntent(intent);
	}
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	Log.d("Ixriro", "[ResultsActivity] onPause()");    	
    }

	@Override
	protected void onResume() {
		super.onResume();
		
    	Log.d("Ixriro", "[ResultsActivity] onResume()");
		// Counts a page view on every resume.
		Ixriro.getTracker(this).trackPageView("/results");
	}
}
