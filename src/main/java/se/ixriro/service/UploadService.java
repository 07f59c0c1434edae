/*
 * An IntentService that uploads workouts to the current account on its worker thread, one intent
 * at a time. An UPLOAD_ACTION intent that carries runningworkout_uri uploads that one workout.
 * Without that extra, each workout the provider lists as unsynced is uploaded in turn. Each upload
 * that returns a remote id has the mapping saved through WorkoutDatabase.saveSyncMapping and a
 * change sent for the workout URI. A progress notification tracks the work and is cancelled when
 * it ends and in onDestroy.
 */
package se.ixriro.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import se.ixriro.Ixriro;
import se.ixriro.R;
import se.ixriro.account.AccountManager;
import se.ixriro.account.AccountService;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.provider.WorkoutDatabase;

public class UploadService extends IntentService {

	/**
	 * Intents with any other action are ignored.
	 */
	public static String UPLOAD_ACTION = "se.ixriro.service.UPLOAD";
	
	/**
	 * One fixed id, so each notify replaces the same progress notification and cancel removes it.
	 */
	private final int notificationId = 2;
	private NotificationManager notificationManager;
	private AccountService account;
	private RemoteViews remoteViews;
	
	public UploadService() {
		super("UploadService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		cancelNotification();
	}

	/**
	 * The progress bar gets syncCount as its maximum and 1 as its progress. remoteViews is kept so
	 * uploadAllWorkouts can move the same bar forward.
	 */
	private void showProgressNotification(int syncCount) {
		Notification notification = new Notification(R.drawable.notification_upload, getResources().getString(R.string.upload_ticker), System.currentTimeMillis());
		
		notification.flags = Notification.FLAG_ONGOING_EVENT;
				
		Intent notificationIntent = new Intent(this, Ixriro.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		remoteViews = new RemoteViews(getPackageName(), R.layout.upload_progress);
		
		
		remoteViews.setProgressBar(R.id.progressBar1, syncCount, 1, false);		
		notification.contentIntent = contentIntent;
		notification.contentView = remoteViews;
		
		notificationManager.notify(notificationId, notification);
	}
	
	private void cancelNotification() {
		notificationManager.cancel(notificationId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(UPLOAD_ACTION.equals(intent.getAction())) {
			if(intent.hasExtra("runningworkout_uri")) {
				Uri workout = intent.getParcelableExtra("runningworkout_uri");

				WorkoutDatabase database = WorkoutDatabase.getInstance(this);
				database.logSyncStatus();
				
				Log.d("Ixriro", "UPLOADING WORKOUT: " + workout.toString());
			
				account = AccountManager.getCurrent();

				// With no current account, or one not logged in, the intent ends with no
				// notification and no upload.
				if((account == null) || (!account.isLoggedIn())) {
					return;
				} 
				
				showProgressNotification(0);

				// The local id is the URI's last path segment. ContentUris.parseId throws
				// NumberFormatException if that segment is not a number.
				long localId = ContentUris.parseId(workout);
				long remoteId = account.upload(UploadService.this, workout);

				// A return of -1 means the upload failed, and no mapping is saved.
				if(remoteId != -1) {						
					database.saveSyncMapping(localId, remoteId);
					getContentResolver().notifyChange(workout, null);
				} else {
					Log.e("Ixriro", "Could not create running workouts on server for workout: " + localId);
				}	
				
				cancelNotification();
			} else {
				uploadAllWorkouts();
			}		
		}
	}

	private void uploadAllWorkouts() {
		WorkoutDatabase database = WorkoutDatabase.getInstance(this);
		database.logSyncStatus();
		
		Log.d("Ixriro", "UPLOADING WORKOUTS");
	
		account = AccountManager.getCurrent();

		if((account == null) || (!account.isLoggedIn())) {
			return;
		} 

		String[] projection = new String[] { "_id" };
		Uri workoutsUri = WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts");
		Uri queryUri = Uri.withAppendedPath(workoutsUri, "unsynced");
		Cursor cursor = getContentResolver().query(queryUri, projection, null, null, null);
		// An empty result shows no notification and only closes the cursor.
		if(cursor.moveToFirst()) {
			
			int syncCount = cursor.getCount();
			showProgressNotification(syncCount);
			int syncedCount = 0;
			
			while(!cursor.isAfterLast()) {
				// Each workout has its own try block, so an exception is printed and the loop
				// moves on to the next row.
				try {
					long localId = cursor.getLong(cursor.getColumnIndex("_id"));
					Uri workoutUri = ContentUris.withAppendedId(WorkoutContentProvider.buildUri(getApplicationContext(), "running_workouts"), localId);
	
					long remoteId = account.upload(UploadService.this, workoutUri);
					if(remoteId != -1) {						
						database.saveSyncMapping(localId, remoteId);
						syncedCount++;
						
						Notification notification = new Notification(R.drawable.notification_upload, getResources().getString(R.string.upload_ticker), System.currentTimeMillis());						
						// Moves the shared bar forward, for example to 3 of 5 after the third
						// success. Failures do not advance it, so the bar can end below its
						// maximum.
						remoteViews.setProgressBar(R.id.progressBar1, syncCount, syncedCount, false);
						notification.flags = Notification.FLAG_NO_CLEAR;						
						Intent notificationIntent = new Intent(this, Ixriro.class);
						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						notification.contentView = remoteViews;
						notification.contentIntent = contentIntent;
						notificationManager.notify(notificationId, notification);
						
						getContentResolver().notifyChange(workoutUri, null);
		
					} else {
						Log.e("Ixriro", "Could not create running workouts on server for workout: " + localId);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				cursor.moveToNext();
			}
			cancelNotification();
		}
		cursor.close();
		

		
	}

}
