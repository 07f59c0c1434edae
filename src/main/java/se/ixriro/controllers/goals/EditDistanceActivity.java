/*
 * Edits a distance goal with two number pickers, one for whole units and one for the fraction,
 * starting from the float passed under distanceExtra. onCreate splits that value across the
 * pickers according to UnitSettings. onValueChanged rebuilds the field distance from both pickers
 * on every change, and updateDisplay shows it in the current unit. Ok hands the value back to the
 * navigator in a bundle under "distance"; Cancel leaves without one.
 */
package se.ixriro.controllers.goals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.UnitSettings;
import se.ixriro.widgets.NumberPickerView;
import se.ixriro.widgets.ValueCallback;

public class EditDistanceActivity extends Activity implements View.OnClickListener, ValueCallback {
    /**
     * Intent extra key read in onCreate; EditDistanceListener writes the stored goal under it.
     */
    public static String distanceExtra = "distance";

    /**
     * Goal distance in kilometres, as the metric pickers build it; imperial picker values are
     * divided by the distance factor to get back to it.
     */
    private float distance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goals_edit);

        Intent intent = getIntent();

        ((TextView) findViewById(R.id.header_title)).setText(R.string.text_goals_distance);

        TextView buttonOk = (TextView) findViewById(R.id.header_button_ok);
        buttonOk.setText(R.string.text_button_ok);
        buttonOk.setOnClickListener(this);

        TextView buttonCancel = (TextView) findViewById(R.id.header_button_cancel);
        buttonCancel.setText(R.string.text_button_cancel);
        buttonCancel.setOnClickListener(this);

        findViewById(R.id.header_button_cancel).setOnClickListener(this);

        // Falls back to 3.0 when the starting intent carries no distance.
        distance = intent.getFloatExtra(distanceExtra, 3.0f);

        float integerPart = 0;
        float decimalPart = 0;
        if (UnitSettings.getInstance(this).isMetric()) {
            // Metric pickers hold whole kilometres plus metres in steps of 100. For example, 3.47
            // km gives 3 and 500, and 3.97 km gives 4 and 0.
            integerPart = Math.round(distance * 10) / 10;
            decimalPart = (Math.round(distance * 10) % 10) * 100;

            ((NumberPickerView) findViewById(R.id.picker_1)).setRange(999, 1);
            ((NumberPickerView) findViewById(R.id.picker_1)).setLabel("kilometers");

            ((NumberPickerView) findViewById(R.id.picker_2)).setRange(900, 100);
            ((NumberPickerView) findViewById(R.id.picker_2)).setLabel("meters");
        }
        else {
            // Imperial pickers split the converted value into whole miles and the fractional
            // remainder, so a converted value of 3.4 gives 3 and about 0.4.
            integerPart = (int) (distance * UnitSettings.getInstance(this).getDistanceFactor());
            decimalPart = (distance * UnitSettings.getInstance(this).getDistanceFactor()) % 1;

            ((NumberPickerView) findViewById(R.id.picker_1)).setRange(999, 1);
            ((NumberPickerView) findViewById(R.id.picker_1)).setLabel("miles");

            ((NumberPickerView) findViewById(R.id.picker_2)).setRange(0.9f, 0.1f);
            ((NumberPickerView) findViewById(R.id.picker_2)).setLabel("miles");
        }

        ((NumberPickerView) findViewById(R.id.picker_1)).setValue(integerPart);
        ((NumberPickerView) findViewById(R.id.picker_2)).setValue(decimalPart);

        ((NumberPickerView) findViewById(R.id.picker_1)).setOnValueChangeListener(this);
        ((NumberPickerView) findViewById(R.id.picker_2)).setOnValueChangeListener(this);

        ((TextView) findViewById(R.id.home_distance_title)).setText(R.string.text_goals_distance);

        // Shows the starting value before any picker has changed.
        updateDisplay();
    }

    private void updateDisplay() {
        // A fresh formatter with exactly one fraction digit, so a converted 3 shows as 3.0
        // followed by the unit string; the decimal separator follows the device locale.
        NumberFormat fmt = NumberFormat.getInstance();
        fmt.setMaximumFractionDigits(1);
        fmt.setMinimumFractionDigits(1);
        fmt.setMinimumIntegerDigits(1);

        String unit = getResources().getString(UnitSettings.getInstance(this).getDistanceUnitResId());
        String distString = fmt.format(distance * UnitSettings.getInstance(this).getDistanceFactor()) + unit;

        ((TextView) findViewById(R.id.value)).setText(distString);
    }

    /**
     * Ignores the passed value and rereads both pickers, so a change in either one yields the full
     * distance. In metric, 3 and 500 give 3 + 500 × 0.001 = 3.5.
     */
    @Override
    public final void onValueChanged(float value) {
        if (UnitSettings.getInstance(this).isMetric()) {
            float integerPart = ((NumberPickerView) findViewById(R.id.picker_1)).getValue();
            float decimalPart = ((NumberPickerView) findViewById(R.id.picker_2)).getValue();
            distance = integerPart + (decimalPart * 0.001f);
        }
        else {
            float integerPart = ((NumberPickerView) findViewById(R.id.picker_1)).getValue();
            float decimalPart = ((NumberPickerView) findViewById(R.id.picker_2)).getValue();
            // Imperial picker values are summed and divided by the distance factor, which reverses
            // the multiplication done in onCreate.
            distance = (integerPart + decimalPart) / UnitSettings.getInstance(this).getDistanceFactor();
        }

        updateDisplay();
    }

    /**
     * Ok sends the distance under "distance", the key GoalsActivity.onNewIntent checks for; Cancel
     * returns with no extras and leaves the stored goal as it was.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = null;

        switch (v.getId()) {
            case R.id.header_button_ok:
                bundle = new Bundle();
                bundle.putFloat("distance", distance);
                Ixriro.getNavigator().goBackWithExtras(bundle);
                break;
            case R.id.header_button_cancel:
                Ixriro.getNavigator().goBack();
                break;
        }
    }

    /**
     * The back key is reported as not handled and never reaches the superclass; every other key
     * goes to it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
