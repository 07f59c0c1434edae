package se.ixriro.gpx;

import android.content.Context;
import android.net.Uri;

public final class GpxExporterFactory {
	
	private GpxExporterFactory() { } 
	
	/**
	 * Creates a gpx exporter using the given context and track.
	 * 
	 * @return a GpxExporter
	 */
	public static GpxExporter create(Context context, Uri trackUri, ExportFormat exportFormat) {
		// The format decides the sink; the exporter only feeds it rows in order.
		return new GpxExporter(context, trackUri, exportFormat.createSink());
	}
	
}
