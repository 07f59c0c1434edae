/*
 * Keeps one SQLite database with running workouts, the GPS locations recorded for each workout,
 * and a table that maps local workout ids to remote ids. getInstance hands out one shared object,
 * and open must run before any other method, because they all use the database field that open
 * sets. Locations point to their workout through runningworkout_id. Sync mappings are joined on
 * _id = local_id with a left outer join, so a workout with no mapping still appears, with a null
 * remote_id. recalculateWorkouts rebuilds stored totals from location rows, and calculateDistance
 * supplies the distance.
 */
package se.ixriro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

public final class WorkoutDatabase {
	/**
	 * Created on the first getInstance call. The context given then is kept for the life of the
	 * process, and contexts passed on later calls are not used.
	 */
	private static WorkoutDatabase instance = null;
	
	private final Context context;
	/**
	 * Both stay null until open() runs, and every table method goes through database.
	 */
	private WorkoutDbHelper helper;
	private SQLiteDatabase database;
			
	private WorkoutDatabase(Context context) {
		this.context = context;
	}
	
	/**
	 * Returns the same object on every call after the first. Callers still need open() before
	 * using it.
	 */
	public static WorkoutDatabase getInstance(Context context) {
		if(instance == null) {
			instance = new WorkoutDatabase(context);
		}
		
		return instance;
	}
	
	// Sums the distance between stored locations, skipping points with an accuracy worse than 50 meters.
	private int calculateDistance(long runningworkoutId) {
		// Meters are summed as a float from Location.distanceBetween and cut to int on return. For
		// example, legs of 12.6 m and 20.7 m give 33.3, which returns as 33.
		float distance = 0f;
		String[] projection = new String[] {
				"longitude", "latitude", "accuracy"
		};
		String selection = "runningworkout_id = " + runningworkoutId;
		// Sorting by time makes each leg join points in the order they were recorded.
		Cursor locations = queryLocations(projection, selection, null, "time");
		
		float[] floatResult = new float[1];
		if(locations.moveToFirst()) {
			// A previous coordinate of 0 means no accurate point has been seen yet, so the first
			// accurate point only sets the start and adds no distance. A stored point lying
			// exactly on latitude or longitude 0 is treated the same way.
			double lastLongitude = 0;
			double lastLatitude = 0;
			do {
				double longitude = locations.getDouble(locations.getColumnIndex("longitude"));
				double latitude = locations.getDouble(locations.getColumnIndex("latitude"));
				float accuracy = locations.getFloat(locations.getColumnIndex("accuracy"));
				
				// A point worse than 50 m is skipped and does not become the previous point, so
				// the next leg runs from the last accurate point across the gap.
				if(accuracy <= 50f) {
					if(lastLongitude != 0 && lastLatitude != 0) {
						Location.distanceBetween(lastLatitude, lastLongitude, latitude, longitude, floatResult);
						distance += floatResult[0];
					}
					lastLongitude = longitude;
					lastLatitude = latitude;
				}
			} while(locations.moveToNext());
		}
		locations.close();
		return (int)distance;
	}
	
	/**
	 * Deletes the locations first, then the workout row. The result counts only deleted workout
	 * rows, which is 0 or 1 for one _id. Sync mapping rows for the workout are not touched.
	 */
	public final int deleteWorkout(long id) {
		database.delete("locations", "runningworkout_id = " + id, null);
		return database.delete("running_workouts", "_id = " + id, null);
	}

	/**
	 * The link column is added into the caller's own ContentValues, so that object keeps the
	 * runningworkout_id key afterwards.
	 */
	public final long insertLocation(long runningWorkoutId, ContentValues values) {		
		values.put("runningworkout_id", runningWorkoutId);
		return insertLocation(values);
	}

	public final long insertLocation(ContentValues values) {
		// Returns the new row id, or -1 if SQLiteDatabase.insert fails.
		return database.insert("locations", null, values);
	}

	public final Cursor queryLocations(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return database.query("locations", projection, selection, selectionArgs, null, null, sortOrder);
	}
	
	public final WorkoutDatabase open() {
		helper = new WorkoutDbHelper(context);
		// open returns this, so getInstance(context).open() can be chained.
		database = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Tries an update first and inserts only if the update did not change exactly one row. For
	 * example, the first upload of workout 7 updates nothing and inserts (7, remoteId), and a
	 * later upload of 7 overwrites that row. Returns true if either step succeeded.
	 */
	public final boolean saveSyncMapping(long localId, long remoteId) {
		boolean rowUpdated = false;
		ContentValues values = new ContentValues();
		values.put("local_id", localId);
		values.put("remote_id", remoteId);
		
		if(database.update("running_workouts_sync", values, "local_id = " + localId, null) == 1) {
			rowUpdated = true;
		} else {
			if(database.insert("running_workouts_sync", null, values) != -1) {
				rowUpdated = true;
			}
		}
		if(!rowUpdated) {
			Log.e("Ixriro", "running workout id mapping failed: " + localId);
		}
		return rowUpdated;
	}

	public final int deleteAllLocations() {
		return database.delete("locations", null, null);
	}

	public final int updateWorkout(long runningworkoutId, ContentValues values) {
		return database.update("running_workouts", values, "_id = " + runningworkoutId, null);
	}

	public final long insertWorkout(ContentValues values) {
		// The import reserves its row with no values, which SQLite takes only through a null column.
		long id = database.insert("running_workouts", "description", values);
		if(id == -1) {
			Log.e("Ixriro", "createRunningWorkout() create running workout failed");
		}
		return id;
	}
	
	/**
	 * The join puts remote_id beside the workout columns. A workout with no mapping gets a null
	 * remote_id.
	 */
	public final Cursor queryWorkoutsWithSync(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return database.query(
			"running_workouts LEFT OUTER JOIN running_workouts_sync ON _id = local_id", 
			projection, 
			selection, 
			selectionArgs, 
			null, 
			null, 
			sortOrder
		);
	}

	public final int deleteAllWorkouts() {
		return database.delete("running_workouts", null, null);
	}

	public final Cursor queryWorkouts(String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Rows are grouped by year and month, so with an aggregate projection the cursor has one
		// row per month.
		return database.query("running_workouts", projection, selection, selectionArgs, "year, month", null, sortOrder);
	}

	public final boolean insertSyncMapping(ContentValues values) {
		// A plain insert with no update step, so an existing local_id is not overwritten here the
		// way saveSyncMapping overwrites it.
		return (database.insert("running_workouts_sync", null, values) != -1);
	}
	
	// Fills in missing mode and pause values and recomputes duration, distance and
	// average speed for workouts without a distance; clears the recalculate flag if it was set.
	public final void recalculateWorkouts() {
		// The flag only decides whether it is cleared at the end. Both passes run whatever its
		// value.
		SharedPreferences preferences = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
		boolean recalculate = preferences.getBoolean("storage_recalculate", false);
		String[] projection = new String[] { "_id" };
		// Rows with neither column set get mode 0 and pause_duration 0, written as two separate
		// updates.
		String selection = "mode is null and pause_duration is null";
		Cursor workoutsWithoutMode = database.query("running_workouts", projection, selection, null, null, null, null);
		if(workoutsWithoutMode.moveToFirst()) {
			do {
				long workoutId = workoutsWithoutMode.getLong(workoutsWithoutMode.getColumnIndex("_id"));
				ContentValues values = new ContentValues();
				values.put("mode", 0);
				updateWorkout(workoutId, values);
				values = new ContentValues();
				values.put("pause_duration", 0);
				updateWorkout(workoutId, values);
			} while(workoutsWithoutMode.moveToNext());
		}
		workoutsWithoutMode.close();
		
		
		projection = new String[] { "_id" };
		// Rows whose mode is still null do not match, because comparing null in SQL is not true.
		// Rows set to mode 0 by the first pass do match when they have no positive distance.
		selection = "mode != 1 and " + "distance <= 0";
		Cursor workouts = database.query("running_workouts", projection, selection, null, null, null, null);			
		if(workouts.moveToFirst()) {
			do {
				long workoutId = workouts.getLong(workouts.getColumnIndex("_id"));
				String[] projection2 = new String[] { "time" };
				String selection2 = "runningworkout_id = " + workoutId;					
				Cursor locations = queryLocations(projection2, selection2, null, "time");

				// Duration is the span from the first to the last location time, with pauses not
				// removed. For example, times 1000 and 601000 give 600000 ms. A workout with no
				// locations gets 0.
				long duration = 0;
				if(locations.getCount() > 0) {
					locations.moveToFirst();
					long startTime = locations.getLong(locations.getColumnIndex("time"));
					locations.moveToLast();
					long endTime = locations.getLong(locations.getColumnIndex("time"));
					duration = endTime - startTime;
				}
				locations.close();
				
				ContentValues values = new ContentValues();
				// The span is narrowed through int, the same width used for durations elsewhere.
				values.put("duration", (long)(int)duration);
				updateWorkout(workoutId, values);
				
				int distance = calculateDistance(workoutId);
				
				values = new ContentValues();
				values.put("distance", distance);
				updateWorkout(workoutId, values);
				
				float averageSpeed = 0;
				projection2 = new String[] {
					"distance", "duration"
				};
				selection2 = "_id = " + workoutId;
				// Reads back the distance and duration just written, rather than reusing the local
				// values.
				Cursor cursor2 = queryWorkoutsWithSync(projection2, selection2, null, null);
				if(cursor2.moveToFirst()) {
					int dbDistance = cursor2.getInt(cursor2.getColumnIndex("distance"));
					int dbDuration = cursor2.getInt(cursor2.getColumnIndex("duration"));
					// Meters per millisecond, the same unit StorageService.stopCollecting stores.
					// For example, 1000 m over 300000 ms gives about 0.00333.
					averageSpeed = (dbDuration > 0) ? dbDistance / (float)dbDuration : 0;
				}
				cursor2.close();
				values = new ContentValues();
				values.put("average_speed", averageSpeed);
				updateWorkout(workoutId, values);
			} while(workouts.moveToNext());
		}
		// The flag is cleared only after every matching workout has been processed.
		if(recalculate) {
			SharedPreferences.Editor editor = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE).edit();
			editor.putBoolean("storage_recalculate", false);
			editor.commit();
		}
		workouts.close();
	}

	public final Cursor queryUnsyncedWorkouts() {
		// A workout counts as unsynced when it has no mapping or a mapping of 0, a positive
		// duration, and a description other than 'SAMPLE'. The explicit null test is needed
		// because null != 'SAMPLE' is not true in SQL.
		String selection = "(" + 
				"remote_id" + " is null " + 
				"or " + "remote_id" + " = 0) " +
				"and duration > 0 " + 
				"and (" + "description" + " is null or " + "description" + " != 'SAMPLE')";
		return database.query("running_workouts" + 
				" LEFT OUTER JOIN " + 
				"running_workouts_sync" + 
				" ON " + 
				"_id" + 
				" = " + 
				"local_id",
			new String[] { 
				"_id" 
			},
			selection,
			null,
			null,
			null,
			null
		);
	}

	public final void deleteAllSyncMappings() {
		database.delete("running_workouts_sync", null, null);
	}

	/**
	 * Logs every workout with its mapped remote id at debug level. It writes nothing.
	 */
	public final void logSyncStatus() {
		String[] projection = new String[] { 
				"_id", 
				"remote_id" };
		Cursor cursor = queryWorkoutsWithSync(projection, null, null, null);
		if(cursor.moveToFirst()) {
			Log.d("Ixriro", "RUNNING WORKOUT SYNC STATUS");
			do {
				long localId = cursor.getLong(cursor.getColumnIndex("_id"));
				long remoteId = cursor.getLong(cursor.getColumnIndex("remote_id"));
				Log.d("Ixriro", localId + " synced with " + remoteId);
			} while(cursor.moveToNext());
		}
		cursor.close();
	}

	public final Cursor querySyncMappings() {
		return database.query("running_workouts_sync", new String[] { "local_id", "remote_id" }, null, null, null, null, null);
	}
	

}
