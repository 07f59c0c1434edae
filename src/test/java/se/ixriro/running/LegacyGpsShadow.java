package se.ixriro.running;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host set-up: a phone running the app (target SDK below 31) serves GpsStatus listeners, which
 * Robolectric's SDK 35 LocationManager refuses. This keeps them and reports a first fix.
 */
@Implements(LocationManager.class)
public class LegacyGpsShadow extends ShadowLocationManager {
	private final List<GpsStatus.Listener> listeners = new ArrayList<>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return listeners.add(listener);
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	void firstFix() {
		for (GpsStatus.Listener l : new ArrayList<>(listeners)) {
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		}
	}
}
