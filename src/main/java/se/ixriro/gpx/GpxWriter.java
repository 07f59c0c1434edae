/*
 * Writes a GPX 1.1 document as text to the stream given to begin, one piece per sink call. begin
 * must come first: until then the writer is null, so the header, footer, track and point methods
 * do nothing, while startSegment and endSegment require the writer to exist. close ends the stream
 * and returns the sink to that idle state.
 */
package se.ixriro.gpx;

import android.content.ContentUris;
import android.net.Uri;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class GpxWriter implements TrackSink {
	
	/**
	 * Elevation keeps at most one decimal and drops trailing zeros, so 12.34 gives "12.3" and 12.0
	 * gives "12". The US symbols keep a dot as the decimal separator.
	 */
	private static DecimalFormat elevationFormat = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));
	private static DecimalFormat degreesFormat = new DecimalFormat("###.#####", new DecimalFormatSymbols(Locale.US));
	/**
	 * Times are formatted in UTC with a literal Z, so time 0 gives "1970-01-01T00:00:00Z".
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	static {
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private PrintWriter writer = null;
	private Uri trackUri;
	private long trackId;

	public GpxWriter() {
	}

	@Override
	public void writeHeader() {
		
		if( writer != null) {
			// The declared encoding is the default charset's name, which is also the charset the
			// PrintWriter built in begin encodes with, so the declaration matches the bytes
			// written.
			writer.format("<?xml version=\"1.0\" encoding=\"%s\" standalone=\"yes\"?>\n", Charset.defaultCharset().name());
			writer.println("<?xml-stylesheet type=\"text/xsl\" href=\"details.xsl\"?>");
			writer.println("<gpx");
			writer.println(" version=\"1.1\"");
			writer.println(" creator=\"ixriro\"");
			writer.println(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
			writer.println(" xmlns=\"http://www.topografix.com/GPX/1/1\"");
			writer.print(" xmlns:topografix=\"http://www.topografix.com/GPX/Private/TopoGrafix/0/1\"");
			writer.print(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 ");
			writer.print("http://www.topografix.com/GPX/1/1/gpx.xsd ");
			writer.print("http://www.topografix.com/GPX/Private/TopoGrafix/0/1 ");
			writer.println("http://www.topografix.com/GPX/Private/TopoGrafix/0/1/topografix.xsd\">");
		}
	}

	@Override
	public void writePoint(double latitude, double longitude, double altitude, long time) {
		if(writer != null) {
			// Plain decimal degrees with at most five decimals, whatever the device's locale.
			writer.println("<trkpt lat=\""+ degreesFormat.format(latitude) + "\" lon=\"" + degreesFormat.format(longitude) + "\">");
			
			Date d = new Date(time);
			writer.println("<ele>" + elevationFormat.format(altitude) + "</ele>");
			writer.println("<time>" + timeFormat.format(d) + "</time>");
			writer.println("</trkpt>");
		}
	}

	@Override
	public void begin(Uri trackUri, OutputStream os) {
		this.trackUri = trackUri;
		writer = new PrintWriter(os);
		// The id is the URI's last path segment, such as 7 for ".../tracks/7", and is used for the
		// track name and number. A non-numeric segment throws here.
		trackId = ContentUris.parseId(this.trackUri);
	}

	@Override
	public void writeFooter() {
		if (writer != null) {
			writer.println("</gpx>");
		}
	}

	@Override
	public void writeTrackHeader() {
		if (writer != null) {
			writer.println("<trk>");
			// The name goes out as CDATA, such as <name><![CDATA[track 7]]></name>.
			writer.println("<name>" + XmlUtils.escapeCdata("track " + trackId) + "</name>");
			writer.println("<desc>" + XmlUtils.escapeCdata("") + "</desc>");
			writer.println("<number>" + trackId + "</number>");
			writer.println("<extensions><topografix:color>c0c0c0</topografix:color></extensions>");
		}
	}

	@Override
	public void writeTrackFooter() {
		if (writer != null) {
			writer.println("</trk>");
		}
	}

	@Override
	public void startSegment() {
		writer.println("<trkseg>");
	}

	@Override
	public void endSegment() {
		writer.println("</trkseg>");
	}

	@Override
	public void close() {
		if(writer != null) {
			// Closing the PrintWriter flushes it and also closes the output stream passed to
			// begin.
			writer.close();
			writer = null;
		}
	}
}
