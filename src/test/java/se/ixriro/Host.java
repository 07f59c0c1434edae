package se.ixriro;

import android.app.Activity;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host set-up shared by the tests and the start command: Robolectric's platform answers true to a
 * sandbox flag that no phone of the app's era has, which stops LocalActivityManager's children from
 * starting; it is turned off before the launcher is built.
 */
public final class Host {
	private Host() {
	}

	public static Ixriro start() {
		try {
			final Class<?> flags = Class.forName("com.android.sdksandbox.flags.FeatureFlags");
			final Object off = Proxy.newProxyInstance(flags.getClassLoader(), new Class<?>[] { flags }, (p, m, a) -> false);
			ReflectionHelpers.setStaticField(Class.forName("com.android.sdksandbox.flags.Flags"), "FEATURE_FLAGS", off);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		final Ixriro ixriro = Robolectric.buildActivity(Ixriro.class).setup().get();
		idle();
		return ixriro;
	}

	/** The screen on top of the current tab. */
	public static Activity child(Ixriro ixriro) {
		return ixriro.getLocalActivityManager().getCurrentActivity();
	}

	/** Runs the main looper long enough for pending messages and the transitions to finish. */
	public static void idle() {
		for (int i = 0; i < 4; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
	}
}
