/*
 * Count goal editor with a single picker. onValueChanged takes each picker value, truncates it to
 * an int and shows it in count_value. Both header buttons return through the navigator.
 */
package se.ixriro.controllers.goals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.widgets.NumberPickerView;
import se.ixriro.widgets.ValueCallback;

public class GoalsCountActivity extends Activity implements View.OnClickListener, ValueCallback {
    /**
     * Current picker value as a whole number; it starts at 0 on each launch, not from a stored
     * value.
     */
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goals_count);

        ((TextView) findViewById(R.id.header_title)).setText("Count goal");

        TextView buttonOk = (TextView) findViewById(R.id.header_button_ok);
        buttonOk.setText("Save");
        buttonOk.setOnClickListener(this);

        TextView buttonCancel = (TextView) findViewById(R.id.header_button_cancel);
        buttonCancel.setText("Cancel");
        buttonCancel.setOnClickListener(this);

        findViewById(R.id.header_button_cancel).setOnClickListener(this);

        // Starts from zero on each launch. The listener is attached before stepBy, so any callback
        // that stepBy makes reaches onValueChanged.
        count = 0;

        ((NumberPickerView) findViewById(R.id.count_picker)).setOnValueChangeListener(this);
        ((NumberPickerView) findViewById(R.id.count_picker)).stepBy(count);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records the /goals/count page view on each resume.
        Log.d("Ixriro", "[GoalsDistanceActivity] onResume()");
        Ixriro.getTracker(this).trackPageView("/goals/count");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Ixriro", "[GoalsDistanceActivity] onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Ixriro", "[GoalsDistanceActivity] onPause()");
    }

    @Override
    public final void onValueChanged(float value) {
        // Unlike the distance and duration editors, this uses the passed value directly, so 4.0
        // gives 4.
        count = (int) value;
        ((TextView) findViewById(R.id.count_value)).setText(String.valueOf(count));
    }

    @Override
    public void onClick(View v) {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        // Save opens and commits an editor on the "ixriro" preferences before going back; Cancel
        // only goes back.
        switch (v.getId()) {
            case R.id.header_button_ok:
                prefs = getSharedPreferences("ixriro", MODE_PRIVATE);
                prefsEditor = prefs.edit();
                prefsEditor.commit();
                Ixriro.getNavigator().goBack();
                break;
            case R.id.header_button_cancel:
                Ixriro.getNavigator().goBack();
                break;
        }
    }

    /**
     * The back key is reported as not handled and bypasses the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
