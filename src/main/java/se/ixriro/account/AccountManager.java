package se.ixriro.account;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Holds the one account the user signed in to. The chosen service's name is kept in preferences
 * next to the account's own credentials, so the start can restore it.
 */
public final class AccountManager {
	
	private static AccountService current = null;
	
	private AccountManager() { }
	
	public static AccountService getCurrent() {
		return current;
	}
	
	/**
	 * Makes a new account for the service type ("dailymile" or "runkeeper") the current one.
	 * Another type leaves no current account.
	 */
	public static AccountService select(String type) {
		if ("dailymile".equals(type)) {
			current = new DailymileAccount();
		} else if ("runkeeper".equals(type)) {
			current = new RunKeeperAccount();
		} else {
			current = null;
		}
		return current;
	}
	
	public static boolean save(Editor editor) {
		editor.putString("account_type", current.getServiceName());
		return current.save(editor);
	}
	
	public static boolean clear(Editor editor) {
		editor.remove("account_type");
		boolean cleared = current.clear(editor);
		current = null;
		return cleared;
	}
	
	/**
	 * Called at the start: selects the saved account type and restores its credentials, so a
	 * signed-in user stays signed in. With none saved there is no current account.
	 */
	public static void restore(SharedPreferences preferences) {
		if (select(preferences.getString("account_type", null)) != null) {
			current.restore(preferences);
		}
	}
}
