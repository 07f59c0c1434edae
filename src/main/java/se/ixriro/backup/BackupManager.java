package se.ixriro.backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.provider.WorkoutDatabase;

/**
 * Backs the workouts database up to a file on external storage and restores it from there.
 */
public final class BackupManager {
	
	private final Context context;
	
	public BackupManager(Context context) {
		this.context = context;
	}
	
	private static File getBackupFile() {
		return new File(Environment.getExternalStorageDirectory(), "ixriro/workouts.backup");
	}
	
	/**
	 * True when a backup file exists to restore from.
	 */
	public static boolean isAvailable() {
		return getBackupFile().exists();
	}
	
	public boolean backup() {
		getBackupFile().getParentFile().mkdirs();
		return copy(context.getDatabasePath("workouts"), getBackupFile());
	}
	
	/**
	 * Copies the backup over the database and reopens it, then tells the workout observers.
	 */
	public boolean restore() {
		File database = context.getDatabasePath("workouts");
		// Journal files of the replaced database must not be applied to the restored one.
		SQLiteDatabase.deleteDatabase(database);
		boolean restored = copy(getBackupFile(), database);
		WorkoutDatabase.getInstance(context).open();
		context.getContentResolver().notifyChange(WorkoutContentProvider.buildUri(context, "running_workouts"), null);
		return restored;
	}
	
	private static boolean copy(File from, File to) {
		try {
			InputStream in = new FileInputStream(from);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			return true;
		} catch (IOException e) {
			Log.e("Ixriro", "Copy failed: " + e.getMessage());
			return false;
		}
	}
}
