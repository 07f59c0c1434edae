package se.ixriro;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import se.ixriro.account.AccountManager;
import se.ixriro.controllers.TabController;
import se.ixriro.controllers.goals.GoalsActivity;
import se.ixriro.controllers.results.ResultsActivity;
import se.ixriro.controllers.run.RunActivity;
import se.ixriro.provider.KmlImportHandler;

/**
 * The launcher: the tab screen. Each tab runs its screens as child activities of this group,
 * through the TabController that every screen reaches as the navigator.
 */
public class Ixriro extends ActivityGroup {
	private static Ixriro instance;
	private TabController navigator;
	/**
	 * Set by the route map while it is paused or showing.
	 */
	private boolean mapPaused;

	public static TabController getNavigator() {
		return instance.navigator;
	}

	public static Ixriro getInstance() {
		return instance;
	}

	public static GoogleAnalyticsTracker getTracker(Context context) {
		return GoogleAnalyticsTracker.getInstance();
	}

	public void setMapPaused(boolean paused) {
		mapPaused = paused;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.tabs);

		// A signed-in user stays signed in; the sample workout is imported once, on the first launch.
		final SharedPreferences prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
		AccountManager.restore(prefs);
		if (!prefs.getBoolean("sample_imported", false)) {
			new KmlImportHandler(this).loadFromResource(R.raw.sample_workout);
			prefs.edit().putBoolean("sample_imported", true).commit();
		}

		navigator = new TabController(this, getLocalActivityManager());
		navigator.setContainer((ViewGroup) findViewById(R.id.container));
		navigator.setOverlayView(findViewById(R.id.overlay));
		navigator.addTab("run", findViewById(R.id.tab_run), findViewById(R.id.tab_run_highlight), new Intent(this, RunActivity.class));
		navigator.addTab("results", findViewById(R.id.tab_results), findViewById(R.id.tab_results_highlight), new Intent(this, ResultsActivity.class));
		navigator.addTab("goals", findViewById(R.id.tab_goals), findViewById(R.id.tab_goals_highlight), new Intent(this, GoalsActivity.class));
		navigator.showTab("run");
	}

	/**
	 * The navigator keeps each tab's screens: a screen that finishes itself (the run setup once its
	 * run is stored) leaves the tab screen open, and its tab is cut back to the root when shown again.
	 */
	@Override
	public void finishFromChild(Activity child) {
	}

	/**
	 * A tab's first screen has nothing below it to go back to: there only Back goes to the
	 * navigator, and other keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final Activity current = getLocalActivityManager().getCurrentActivity();
		if (keyCode != KeyEvent.KEYCODE_BACK
				&& (current instanceof RunActivity || current instanceof ResultsActivity || current instanceof GoalsActivity)) {
			return super.onKeyDown(keyCode, event);
		}
		return navigator.handleKeyDown(keyCode, event);
	}
}
