/*
 * Creates and migrates the local SQLite database "workouts" at schema version 4. It holds three
 * tables: location points tied to a workout id, running workouts with their totals, and a
 * two-column map from local to remote workout ids. onCreate builds all three tables at once.
 * onUpgrade instead walks up from the stored version one step at a time.
 */
package se.ixriro.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Persist workout data into a local SQLite database. 
 */
final class WorkoutDbHelper extends SQLiteOpenHelper
{
	// Application context
	private Context context;
	
	// Database helpers
	private static final int DATABASE_VERSION = 4;
	
	// Database queries
	private static final String LOCATIONS_TABLE_CREATE =
            "create table locations" + 
            " (" + 
            BaseColumns._ID + " integer primary key autoincrement" + 
            ", runningworkout_id integer not null" +
            ", longitude real not null" +
            ", latitude real not null" +
            ", altitude real not null" +
            ", speed real not null" +            
            ", accuracy real not null" +
            ", time integer not null" + 
            ");";
	
    /**
     * The version-3 upgrade step adds mode and pause_duration, so fresh and upgraded tables end
     * with the same columns.
     */
    private static final String RUNNING_WORKOUTS_TABLE_CREATE =
            "create table running_workouts (" + 
            BaseColumns._ID + " integer primary key autoincrement" + ", " + 
            "date integer" + ", " + 
            "mode integer" + ", " + 
            "description text" + ", " + 
            "distance integer" + ", " +
            "duration integer" + ", " +
            "pause_duration integer" + ", " +
            "average_speed real" +
            ");";   
    
    /**
     * No key or constraint is declared, so the same local/remote pair can be stored more than
     * once.
     */
    private static final String SYNCHRONIZATION_TABLE_CREATE =
            "create table running_workouts_sync (" + 
            "local_id integer" + 
            ", remote_id integer" +
            ");";
    
	WorkoutDbHelper(Context context)
	{
		super(context, "workouts", null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db)
	{
		db.execSQL(LOCATIONS_TABLE_CREATE);
		db.execSQL(RUNNING_WORKOUTS_TABLE_CREATE);
		db.execSQL(SYNCHRONIZATION_TABLE_CREATE);
	}
	
	@Override
	public final void onUpgrade(SQLiteDatabase db, int currentVersion,
			int upgradingVersion)
	{
		// Version 1 needs no schema change; it only sets a storage_recalculate flag in the
		// "ixriro" preferences.
		if (currentVersion == 1)
		{
			SharedPreferences sp = this.context.getSharedPreferences(
					"ixriro", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("storage_recalculate", true);
			editor.commit();
			
			// Incrementing lets the next check match too, so an upgrade from 1 runs the steps for
			// 1, 2 and 3 in order.
			currentVersion++;
		}
		
		if (currentVersion == 2)
		{
			db.execSQL(SYNCHRONIZATION_TABLE_CREATE);
			currentVersion++;
		}
		
		if (currentVersion == 3)
		{
			// Existing workout rows get null in the two added columns.
			db.execSQL(
		            "alter table running_workouts" + 
		            " add column mode" + 
		            " integer;"
		            );  
			db.execSQL(
		            "alter table running_workouts" + 
		            " add column pause_duration" + 
		            " integer;"
		            );  
		}
	}
}
