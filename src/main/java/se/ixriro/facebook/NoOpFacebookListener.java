package se.ixriro.facebook;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

/**
 * Listener that ignores all Facebook dialog callbacks.
 */
final class NoOpFacebookListener implements DialogListener
{
	/**
	 * Passed to the feed dialog in FacebookHelper, whose outcome is not acted on.
	 */
	@Override
	public final void onCancel()
	{
		; // Not used
	}

	@Override
	public final void onComplete(Bundle values)
	{
		; // Not used
	}

	@Override
	public final void onError(DialogError e)
	{
		; // Not used
	}

	@Override
	public final void onFacebookError(FacebookError e)
	{
		; // Not used
	}
}
