/*
 * Treadmill run setup: it labels the screen, adds the playlist rows and starts the run with only
 * mode "1", passing no goal value.
 */
package se.ixriro.controllers.run;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;

public class RunTreadmillActivity extends RunSetupActivity {
	
	@Override
	protected final Bundle createExtras() {
		Bundle bundle = new Bundle();
		bundle.putString("mode", String.valueOf(1));
		return bundle;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Every click is passed to the base class handler.
		default:
			super.onClick(v);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState);
		TextView headerText = (TextView)findViewById(R.id.list_menubar_text);
		headerText.setText(R.string.mode_treadmill);
		
		setupPlaylistList(listView);
	}

	@Override
	protected void onResume() { super.onResume();
		Ixriro.getTracker(this).trackPageView("/run/treadmill");
	}
}
