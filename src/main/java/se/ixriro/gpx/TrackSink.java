package se.ixriro.gpx;

import android.net.Uri;

import java.io.OutputStream;

/**
 * Receives a track in order: begin, header, track header, segments of points, footers, close.
 */
public interface TrackSink {
	void begin(Uri trackUri, OutputStream os);
	void writeHeader();
	void writeTrackHeader();
	void startSegment();
	void writePoint(double latitude, double longitude, double altitude, long time);
	void endSegment();
	void writeTrackFooter();
	void writeFooter();
	void close();
}
