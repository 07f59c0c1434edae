package se.ixriro.backup;

import android.content.Context;
import android.database.SQLException;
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
	 * Replaces each table's rows with the backup's in one transaction, in the database file that
	 * the open screens read, then tells the workout observers.
	 */
	public boolean restore() {
		SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("workouts").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try {
			database.execSQL("attach database ? as backup", new Object[] { getBackupFile().getPath() });
			database.beginTransaction();
			try {
				for (String table : new String[] { "locations", "running_workouts", "running_workouts_sync" }) {
					database.delete(table, null, null);
					database.execSQL("insert into " + table + " select * from backup." + table);
				}
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		} catch (SQLException e) {
			Log.e("Ixriro", "Restore failed: " + e.getMessage());
			return false;
		} finally {
			database.close();
		}
		context.getContentResolver().notifyChange(WorkoutContentProvider.buildUri(context, "running_workouts"), null);
		return true;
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
