package se.ixriro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Units chosen in SettingsActivity (metric or imperial) and the pro check.
 */
public final class UnitSettings {
	/** Default audio feedback interval in distance mode, in metres. */
	public static final int DEFAULT_DISTANCE_VALUE = 1000;
	/** Default audio feedback interval in time mode, in seconds. */
	public static final int DEFAULT_TIME_VALUE = 300;

	private final SharedPreferences prefs;

	private UnitSettings(Context context) {
		prefs = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE);
	}

	public static UnitSettings getInstance(Context context) {
		return new UnitSettings(context);
	}

	/**
	 * Metric unless SettingsActivity stored imperial.
	 */
	public boolean isMetric() {
		return prefs.getBoolean("settings_metric", true);
	}

	/**
	 * Shown units per kilometre: 1 metric, miles per kilometre imperial.
	 */
	public float getDistanceFactor() {
		return isMetric() ? 1f : 0.62150407f;
	}

	public int getDistanceUnitResId() {
		return isMetric() ? R.string.unit_distance_km : R.string.unit_distance_mi;
	}

	public int getPaceUnitResId() {
		return isMetric() ? R.string.unit_pace_km : R.string.unit_pace_mi;
	}

	/**
	 * True when the pro package is installed.
	 */
	public static boolean isPro(Context context) {
		try {
			context.getPackageManager().getPackageInfo("se.ixriro.pro", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
