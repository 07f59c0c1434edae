/*
 * Turns the running dialog into a help page. It hides the progress bar and the cancel, OK and
 * reset buttons, then shows the gpsInfo.html asset as formatted text in the dialog's text view.
 */
package se.ixriro.controllers.running;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import se.ixriro.account.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

import se.ixriro.R;

final class GpsInfoClickListener implements View.OnClickListener {

    private RunningActivity activity;

    GpsInfoClickListener(RunningActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.runningDialog.findViewById(R.id.progressbar).setVisibility(
                View.GONE);
        activity.runningDialog.findViewById(R.id.button_cancel).setVisibility(
                View.GONE);
        activity.runningDialog.findViewById(R.id.button_ok).setVisibility(
                View.GONE);
        activity.runningDialog.findViewById(R.id.button_reset).setVisibility(
                View.GONE);
        // If the asset cannot be read, the trace is printed and linesLayout stays as it was, with
        // the buttons still hidden.
        try {
            InputStream is = activity.getAssets().open("gpsInfo.html");
            String html = StreamUtils.readAll(is);
            ((TextView)activity.runningDialog.findViewById(R.id.text_view))
            	.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
            activity.runningDialog.findViewById(R.id.linesLayout)
            	.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
