/*
 * Sets up a free run with no goal. It titles the shared setup screen, fills its playlist list, and
 * supplies only mode "0" through createExtras, with no "value" entry. Every click is forwarded to
 * the superclass, and each resume records a page view.
 */
package se.ixriro.controllers.run;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;

public class RunFreeActivity extends RunSetupActivity {
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final TextView textView = (TextView)findViewById(R.id.run_setup_header_text);

		textView.setText(R.string.sprint_freerun);

		setupPlaylistList(listView);			
	}

	/* (non-Javadoc)
	 * @see se.ixriro.controllers.run.RunSetupActivity#createExtras()
	 */
	@Override
	protected final Bundle createExtras() {
		final Bundle bundle = new Bundle();
		
		bundle.putString("mode", String.valueOf(0));

		return bundle;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(
			View view)
	{
		// No view ids are handled here, so this override only forwards to the superclass.
		super.onClick(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Ixriro.getTracker(this).trackPageView(
        		"/run/free");
	}
}
