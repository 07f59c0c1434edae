/*
 * Exposes the workout database through content URIs under the authority
 * "<package>.provider.workoutprovider". onCreate registers the URI patterns, opens the shared
 * WorkoutDatabase and asks it to recalculate workouts. Each of query, insert, update and delete
 * maps the matched pattern code to a single database call. Any URI without a handled code falls
 * through and yields null or 0. The workout-list URIs read through queryWorkoutsWithSync, while
 * the months URI reads through queryWorkouts.
 */
package se.ixriro.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

public class WorkoutContentProvider extends ContentProvider
{
	private UriMatcher uriMatcher;
	private WorkoutDatabase database;
	
	/**
	 * Codes returned by uriMatcher.match; the matcher is built with 0 as its no-match code, so
	 * none of these may be 0.
	 */
	private static final int USERS_ALL = 1;
	private static final int USERS_ONE = 2;
	private static final int LOCATIONS = 3;
	
	private static final int RUNNING_WORKOUTS_ALL = 5;
	private static final int RUNNING_WORKOUTS_ONE = 6;
	private static final int RUNNING_WORKOUTS_UNSYNCED = 9;
	
	private static final int MONTHS_ALL = 7;
	private static final int MONTHS_ONE = 8;
	
	private static final int LOCATIONS_ALL = 10;
	private static final int RUNNING_WORKOUTS_SYNC = 11;
	
	private Cursor queryLocations(String[] projection, String selection, 
			String[] selectionArgs, String sortOrder)
	{
        return database.queryLocations(projection, selection, selectionArgs, sortOrder);
	}
	
	private Cursor queryRunningWorkouts(String[] projection, String selection, 
			String[] selectionArgs, String sortOrder)
	{
        return database.queryWorkoutsWithSync(projection, selection, selectionArgs, sortOrder);
	}
	
	/**
	 * Build and provide a cross-application URI
	 * @param context The context of the application 
	 * @param segment The relative cross-process URI segment
	 * @return A cross-process data URI
	 */
	public static Uri buildUri(Context context, String segment)
	{
		return Uri.parse("content://" + context.getPackageName() + 
				".provider.workoutprovider" + "/" + segment);
	}	

	/**
	 * Delete an object
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Only single-workout deletes report a row count; the bulk cases return 0 whatever they
		// removed.
		int result = 0;
		switch (uriMatcher.match(uri))
		{
			case RUNNING_WORKOUTS_ALL:
				database.deleteAllWorkouts();
				break;
			case RUNNING_WORKOUTS_ONE:
				// The # in the pattern means this last segment is made of digits.
				long runId = Long.parseLong(uri.getLastPathSegment());
				result = database.deleteWorkout(runId);
				break;
			case LOCATIONS_ALL:
				database.deleteAllLocations();
				break;
			// Both the unsynced URI and the sync-table URI clear every sync mapping.
			case RUNNING_WORKOUTS_UNSYNCED:
				database.deleteAllSyncMappings();
				break;
			case RUNNING_WORKOUTS_SYNC:
				database.deleteAllSyncMappings();
				break;
		}
		
		return result;
	}

	/**
	 * Get type from URI
	 */
	@Override
	public String getType(Uri uri)
	{
		// Every URI reports the same directory MIME type.
		return "vnd.android.cursor.dir/vnd.example.user";
	}

	/**
	 * Insert
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri result = null;
		switch (uriMatcher.match(uri))
		{
			// Sync inserts return null even when they succeed.
			case RUNNING_WORKOUTS_SYNC:
				database.insertSyncMapping(values);
				break;
			case RUNNING_WORKOUTS_ALL:
				// The returned URI is built from the running_workouts base, e.g. id 7 gives
				// .../running_workouts/7. KmlImportHandler appends "locations" to it when adding
				// points.
				long id = database.insertWorkout(values);
				result = ContentUris.withAppendedId(WorkoutContentProvider.buildUri(getContext(), 
					"running_workouts"), id);
				break;
			case LOCATIONS_ALL:
				id = database.insertLocation(values);
				result = ContentUris.withAppendedId(uri, id);
				break;
			case LOCATIONS:
				// Segment 1 of running_workouts/#/locations is the workout id, e.g.
				// running_workouts/12/locations adds a point to workout 12.
				long runningWorkoutId = Long.parseLong(uri.getPathSegments().get(1));
				id = database.insertLocation(runningWorkoutId, values);
				result = ContentUris.withAppendedId(uri, id);
				break;
		}
		
		return result;
	}

	@Override
	public boolean onCreate()
	{
		String auth = getContext().getPackageName() + ".provider.workoutprovider";
		uriMatcher = new UriMatcher(0);
		uriMatcher.addURI(auth, "users", USERS_ALL);
		uriMatcher.addURI(auth, "users/#", USERS_ONE);		
		uriMatcher.addURI(auth, "running_workouts", RUNNING_WORKOUTS_ALL);
		uriMatcher.addURI(auth, "running_workouts/unsynced", RUNNING_WORKOUTS_UNSYNCED);		
		uriMatcher.addURI(auth, "running_workouts/#", RUNNING_WORKOUTS_ONE);
		uriMatcher.addURI(auth, "running_workouts/#/locations", LOCATIONS);
		uriMatcher.addURI(auth, "months", MONTHS_ALL);
		uriMatcher.addURI(auth, "months/#", MONTHS_ONE);	
		uriMatcher.addURI(auth, "locations", LOCATIONS_ALL);
		uriMatcher.addURI(auth, "running_workouts_sync", RUNNING_WORKOUTS_SYNC);
		
		database = WorkoutDatabase.getInstance(getContext());
		database.open();
		// Runs every time the provider is created, before any request is served.
		database.recalculateWorkouts();
		
		return true;
	}

	/**
	 * Execute a query
	 */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
    	Cursor result = null;
        switch (uriMatcher.match(uri))
        {
        	case RUNNING_WORKOUTS_SYNC:
        		result = database.querySyncMappings();
        		break;
        	case RUNNING_WORKOUTS_ALL:
        		result = queryRunningWorkouts(projection, selection, selectionArgs, sortOrder);
        	    break;
        	case RUNNING_WORKOUTS_ONE:
        		// The caller's selection is replaced, not combined, by an id filter built from the
        		// digits in the URI.
        		result = queryRunningWorkouts(projection, 
        				BaseColumns._ID + " = " + uri.getLastPathSegment(), selectionArgs, sortOrder);
        		break;
        	case LOCATIONS:
	        	long runningWorkoutId = Long.parseLong(uri.getPathSegments().get(1));
	        	// Here too the caller's selection is dropped in favour of the workout id filter.
	        	result = queryLocations(projection, 
	        			"runningworkout_id" + "=" + runningWorkoutId, selectionArgs, sortOrder);
	            break;        		
        	case MONTHS_ALL:
        	    result = database.queryWorkouts(projection, selection, selectionArgs, sortOrder);
        		break;
        	case USERS_ALL:
        		break;
        	case LOCATIONS_ALL:
        		// Only the projection is passed on; selection, arguments and sort order are
        		// ignored.
        		result = queryLocations(projection, null, null, null);
        		break;
        	case RUNNING_WORKOUTS_UNSYNCED:
        		result = database.queryUnsyncedWorkouts();
        		break;
        }        
        
        return result;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs)
	{
		int result = 0;
		
		switch (uriMatcher.match(uri))
		{
			case RUNNING_WORKOUTS_ONE:
				final long id = ContentUris.parseId(uri);
				// Null values skip the database and leave the result at 0 rows.
				if (values != null)
				{
					Log.d("Ixriro", "update " + id + " with " +
							values.size());
					result = database.updateWorkout(id, values);
					Log.d("Ixriro", "updated rows " + result);
				}
				break;
			default:
				break;
		}
		
		return result;
	}
}
