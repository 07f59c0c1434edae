package se.ixriro.audio;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.text.NumberFormat;

import se.ixriro.R;
import se.ixriro.UnitSettings;

/**
 * Speaks distance, time and pace once every interval of the run: every value metres in DISTANCE
 * mode, checked at each accepted fix (onUpdate), or every value seconds in DURATION mode, checked
 * each second (update). Distance and pace are said in the user's units.
 */
public final class AudioFeedbackManager {

	private Context context;
	private TextToSpeech tts;
	private FeedbackMode mode;
	private int interval;
	// The metre or second count at which the next sentence is due.
	private int next;
	private int meters;

	public AudioFeedbackManager(Context context) {
		this.context = context;
		tts = new TextToSpeech(context, null);
	}

	public void start(FeedbackMode mode, int value) {
		this.mode = mode;
		interval = value;
		next = value;
		meters = 0;
	}

	/**
	 * Each accepted fix: seconds run and metres covered so far.
	 */
	public void onUpdate(int seconds, int meters) {
		this.meters = meters;
		if (mode == FeedbackMode.DISTANCE && meters >= next) {
			next = (meters / interval + 1) * interval;
			speak(seconds, meters, seconds > 0 ? meters / (float) seconds : 0);
		}
	}

	/**
	 * Each second: seconds run and the average speed in m/s, said as pace.
	 */
	public void update(int seconds, float speed) {
		if (mode == FeedbackMode.DURATION && seconds >= next) {
			next = (seconds / interval + 1) * interval;
			speak(seconds, meters, speed);
		}
	}

	public void shutdown() {
		tts.shutdown();
	}

	private void speak(int seconds, int meters, float speed) {
		UnitSettings units = UnitSettings.getInstance(context);
		boolean metric = units.isMetric();
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		nf.setMinimumFractionDigits(2);
		String text = context.getString(R.string.audiofeedback_sentence,
				nf.format(meters / 1000f * units.getDistanceFactor()),
				context.getString(metric ? R.string.audiofeedback_kilometers : R.string.audiofeedback_miles),
				seconds / 60, seconds % 60);
		// Seconds per unit; none is said while standing still or slower than an hour per unit.
		int pace = speed > 0 ? (int) (1000 / (speed * units.getDistanceFactor())) : 3600;
		if (pace < 3600) {
			text += " " + context.getString(R.string.audiofeedback_pace, pace / 60, pace % 60,
					context.getString(metric ? R.string.audiofeedback_kilometer : R.string.audiofeedback_mile));
		}
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
	}
}
