package se.ixriro.audio;

/**
 * What the audio feedback interval counts: metres (DISTANCE) or seconds (DURATION).
 */
public enum FeedbackMode {
	DISTANCE, DURATION
}
