package se.ixriro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

/** Set-up shared by the tab tests. */
final class Tabs {
	private Tabs() {
	}

	/** What a user of the full version has: the pro package installed. */
	static void installPro() {
		final PackageInfo pro = new PackageInfo();
		pro.packageName = "se.ixriro.pro";
		pro.applicationInfo = new ApplicationInfo();
		pro.applicationInfo.packageName = pro.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
	}

	/** Switches GPS as the given screen sees it. */
	static void gps(Context screen, boolean on) {
		shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}
}
