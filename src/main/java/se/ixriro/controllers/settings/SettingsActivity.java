package se.ixriro.controllers.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.account.AccountManager;
import se.ixriro.account.AccountService;
import se.ixriro.backup.BackupManager;
import se.ixriro.controllers.TransitionActivity;
import se.ixriro.provider.WorkoutContentProvider;
import se.ixriro.views.TransitionDialog;

/**
 * Settings screen for units, backup and restore, and linking a remote account. It also receives
 * the ACTION_VIEW redirect that ends the browser sign-in.
 */
public class SettingsActivity extends TransitionActivity implements View.OnClickListener
{
	AccountService account;
	private BackupManager backupManager;
	
	/**
	 * Service name restored from saved state. It lets the redirect reselect the account when the
	 * activity was recreated while the browser was open.
	 */
	private String accountType;
		
	/**
	 * Handle application deep links
	 * @param intent The deep link to match 
	 */
	private void handleIntent(Intent intent)
	{
		Log.d("Ixriro", "intent action: " + intent.getAction());
		// The query may carry the authorization code, keep it out of the log
		Log.d("Ixriro", "intent data: " + (intent.getData() != null
				? intent.getData().buildUpon().clearQuery().build() : null));
		Log.d("Ixriro", "restored account type: " + accountType);
		
		String action = intent.getAction();
		// Only an ACTION_VIEW intent is treated as the return from the browser. A normal launch
		// has another action or none and skips authorization.
		if (action != null && action.contentEquals(Intent.ACTION_VIEW))
		{
			// We got back from remote service authentication connect
			account = AccountManager.getCurrent();
			// With no current account, fall back to the type saved by onSaveInstanceState.
			if (account == null)
				account = AccountManager.select(accountType);

			// Execute code asynchronously to be able to show progress to the user
			new AuthorizeTask(this).execute(account.getAuthCode(intent.getData()));
		}		
	}
	
	/**
	 * Update the toggle button to show the given unit
	 * @param metric If true displays the metric unit ("checked").
	 */
	private void setUnitsMetric(boolean metric)
	{
		// Both toggles are set so that exactly one of them is checked.
		Checkable toggleMetric = (Checkable) findViewById(R.id.settings_units_metric);
		toggleMetric.setChecked(metric);
		
		Checkable toggleImperial = (Checkable) findViewById(R.id.settings_units_imperial);
		toggleImperial.setChecked(!metric);	
	}
	
	private void updateRestoreButton()
	{
		// The restore button is only clickable while BackupManager.isAvailable() is true. Its
		// listener is removed as well as being disabled.
		if (BackupManager.isAvailable())
		{
			findViewById(R.id.settings_restore).setOnClickListener(this);
			findViewById(R.id.settings_restore).setEnabled(true);			
		}
		else
		{
			findViewById(R.id.settings_restore).setOnClickListener(null);
			findViewById(R.id.settings_restore).setEnabled(false);
		}				
	}
	
	/**
	 * Update the account UI based on current state
	 */
	final void updateAccountView()
	{
		UnitSettings.getInstance(this);
		// The account section is shown only when UnitSettings.isPro is true. Otherwise both
		// panels stay hidden.
		if (UnitSettings.isPro(this))
		{
			account = AccountManager.getCurrent();
			// An account that exists but is not logged in gets the sign-in buttons too.
			if (account == null || !account.isLoggedIn())
			{
				// We need to show the login buttons
				findViewById(R.id.settings_accounts_logged_in).setVisibility(View.GONE);
				findViewById(R.id.settings_accounts_logged_out).setVisibility(View.VISIBLE);
	
				// Add listeners
				findViewById(R.id.settings_signin_runkeeper).setOnClickListener(this);
				findViewById(R.id.settings_signin_dailymile).setOnClickListener(this);
			}	
			else
			{
				// We need to show user info
				findViewById(R.id.settings_accounts_logged_out).setVisibility(View.GONE);
				findViewById(R.id.settings_accounts_logged_in).setVisibility(View.VISIBLE);
				
				View user = findViewById(R.id.settings_accounts_logged_in);
				
				// Service names other than these two keep the layout's default icon.
				if (account.getServiceName().contentEquals("runkeeper"))
					((ImageView) user.findViewById(R.id.settings_user_icon)).setImageResource(R.drawable.runkeeper_service_64);
				else if (account.getServiceName().contentEquals("dailymile"))
					((ImageView) user.findViewById(R.id.settings_user_icon)).setImageResource(R.drawable.dailymile_service_64);
				
				((TextView)user.findViewById(R.id.settings_user_name)).setText(
						account.getProfileUri() != null ? account.getProfileUri().toString() : "");
				
				// Without a profile address the name row opens nothing.
				findViewById(R.id.settings_user_name).setOnClickListener(account.getProfileUri() != null ? this : null);
				findViewById(R.id.settings_logout).setOnClickListener(this);
			}			
		}
		else
		{
			// Show nothing
			findViewById(R.id.settings_accounts_logged_out).setVisibility(View.GONE);
			findViewById(R.id.settings_accounts_logged_in).setVisibility(View.GONE);				
		}
	}
	
	/**
	 * Event handler
	 */
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.settings_units_metric:
			setUnitsMetric(true);
			// commit() stores the value before observers are notified below.
			SharedPreferences.Editor editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putBoolean("settings_metric", true);				
			editor.commit();
			
			// Notify the content observers to update UI.
			getContentResolver().notifyChange(
					WorkoutContentProvider.buildUri(this, "running_workouts"), null);				
			break;
		case R.id.settings_units_imperial:
			setUnitsMetric(false);
			editor = getSharedPreferences("ixriro", MODE_PRIVATE).edit();
			editor.putBoolean("settings_metric", false);				
			editor.commit();
			
			// Notify the content observers to update UI.
			getContentResolver().notifyChange(
					WorkoutContentProvider.buildUri(this, "running_workouts"), null);
			break;
		case R.id.settings_signin_dailymile:
			// Lets connect to DailyMile
			account = AccountManager.select((String)view.getTag());
			// The account type comes from the button's tag. Sign-in finishes later in
			// handleIntent, when the browser redirects back.
			startActivity(new Intent(Intent.ACTION_VIEW, account.getAuthorizeUri())); // Opens external web browser
			break;
		case R.id.settings_signin_runkeeper:
			// Let's connect to RunKeeper
			account = AccountManager.select((String)view.getTag());
			startActivity(new Intent(Intent.ACTION_VIEW, account.getAuthorizeUri())); // Opens external web browser			
			break;
		case R.id.settings_logout:
			// Show confirmation dialog
			TransitionDialog dialog = new TransitionDialog(this);
			dialog.setContentView(R.layout.confirm_logout);
			// The account is only cleared once the dialog's listener fires.
			dialog.setOnButtonClickListener(new ClearAccountListener(this));
			dialog.show();
			break;
		case R.id.settings_user_name:
			// Open user's profile
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        // account was set by updateAccountView, which is the only place this listener is
	        // attached.
	        intent.setData(account.getProfileUri());
	        startActivity(intent);
			break;
		case R.id.settings_backup:
			backupManager.backup();
			// A backup may make a restore possible, so the restore button state is rechecked.
			updateRestoreButton();
			
			Ixriro.getTracker(this).trackPageView("/settings/backup");			
			break;
		case R.id.settings_restore:
			backupManager.restore();
			
			Ixriro.getTracker(this).trackPageView("/settings/restore");			
			break;
		}		
	}

	/**
	 * Activity created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The type must be back before handleIntent runs at the end of onCreate.
		if (savedInstanceState != null)
			accountType = savedInstanceState.getString("account_type");
		
		setContentView(R.layout.settings);

		TextView title = (TextView) findViewById(R.id.global_header_text);
		title.setText(R.string.settings_title);
		
		findViewById(R.id.settings_units_metric).setOnClickListener(this);
		findViewById(R.id.settings_units_imperial).setOnClickListener(this);
		findViewById(R.id.settings_backup).setOnClickListener(this);
		
		SharedPreferences sp = getSharedPreferences("ixriro", MODE_PRIVATE);
		// Metric is used when the preference was never written.
		setUnitsMetric(sp.getBoolean("settings_metric", true));
		
		// Setup to handle backup/restore
		backupManager = new BackupManager(this);
		
		Ixriro.getTracker(this).trackPageView("/settings");
		
		// This runs last because AuthorizeTask looks up views that exist only after
		// setContentView.
		handleIntent(getIntent());
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Log.d("Ixriro", "[SettingsActivity] onDestroy()");
	}

	/**
	 * On redelivers deep links
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		Log.d("Ixriro", "[SettingsActivity] onNewIntent()");

		// A redirect that reaches an existing instance arrives here instead of onCreate.
		handleIntent(intent);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.d("Ixriro", "[SettingsActivity] onPause()");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("Ixriro", "[SettingsActivity] onResume()");
		
		// Login state can change while the activity is away, for example in the browser, so it is
		// refreshed on every resume.
		updateAccountView();
		updateRestoreButton();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The service name is saved so handleIntent can reselect the account after recreation.
		if (account != null)
			outState.putString("account_type", account.getServiceName());
		
		super.onSaveInstanceState(outState);
	}
}
