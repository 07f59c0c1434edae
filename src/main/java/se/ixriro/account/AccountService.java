/*
 * Declares what a remote account offers: an authorization-code login, upload of a stored track as
 * a remote entry, preference persistence, and profile details (username and URLs).
 */
package se.ixriro.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

public interface AccountService {
	long upload(Context context, Uri uri);
	Uri getEntryUri(long id);
	String getAuthCode(Uri callbackUri);
	boolean isLoggedIn();
	boolean save(Editor editor);
	boolean restore(SharedPreferences preferences);
	boolean authorize(String code);
	Uri getAuthorizeUri();
	boolean clear(Editor editor);
	String getServiceName();
	Uri getProfileUri();
	String getUsername();
}
