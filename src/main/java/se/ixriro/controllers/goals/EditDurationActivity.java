/*
 * Edits a duration goal, kept in minutes, with an hour picker and a minute picker. onCreate seeds
 * both pickers from the duration extra, and onValueChanged turns them back into minutes after
 * every change. updateDisplay renders the total as HH:mm. Ok returns the minutes under "duration";
 * Cancel returns without extras.
 */
package se.ixriro.controllers.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.widgets.NumberPickerView;
import se.ixriro.widgets.ValueCallback;

public class EditDurationActivity extends Activity implements View.OnClickListener, ValueCallback {
    public static String durationExtra = "duration";

    private int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goals_edit);

        Intent intent = getIntent();

        ((TextView) findViewById(R.id.header_title)).setText(R.string.text_goals_duration);

        TextView buttonOk = (TextView) findViewById(R.id.header_button_ok);
        buttonOk.setText(R.string.text_button_ok);
        buttonOk.setOnClickListener(this);

        TextView buttonCancel = (TextView) findViewById(R.id.header_button_cancel);
        buttonCancel.setText(R.string.text_button_cancel);
        buttonCancel.setOnClickListener(this);

        // Defaults to 0 minutes when there is no extra. For 90, the pickers below are stepped by 1
        // and 30.
        duration = intent.getIntExtra(durationExtra, 0);

        ((NumberPickerView) findViewById(R.id.picker_1)).stepBy(duration / 60);
        ((NumberPickerView) findViewById(R.id.picker_2)).stepBy(duration % 60);

        ((NumberPickerView) findViewById(R.id.picker_1)).setOnValueChangeListener(this);
        ((NumberPickerView) findViewById(R.id.picker_2)).setOnValueChangeListener(this);

        ((TextView) findViewById(R.id.home_distance_title)).setText(R.string.text_goals_duration);

        updateDisplay();
    }

    private void updateDisplay() {
        // Builds today's Date with the goal's hours and minutes, so 90 shows as 01:30. Date
        // carries hours past 23 into the next day, so 1500 minutes shows 01:00.
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
        Date date = new Date();
        date.setHours(duration / 60);
        date.setMinutes(duration % 60);

        ((TextView) findViewById(R.id.value)).setText(fmt.format(date));
    }

    @Override
    public final void onValueChanged(float value) {
        // Both pickers are reread whatever value is passed; 2 and 15 give 2 × 60 + 15 = 135
        // minutes.
        int hourPart = (int) ((NumberPickerView) findViewById(R.id.picker_1)).getValue();
        int minutePart = (int) ((NumberPickerView) findViewById(R.id.picker_2)).getValue();
        duration = hourPart * 60 + minutePart;
        updateDisplay();
    }

    /**
     * Ok sends the minutes under "duration", which GoalsActivity.onNewIntent stores as
     * goals_duration.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = null;

        switch (v.getId()) {
            case R.id.header_button_ok:
                bundle = new Bundle();
                bundle.putInt("duration", duration);
                Ixriro.getNavigator().goBackWithExtras(bundle);
                break;
            case R.id.header_button_cancel:
                Ixriro.getNavigator().goBack();
                break;
        }
    }

    /**
     * The back key is reported as not handled and bypasses the superclass handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
