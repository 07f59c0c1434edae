/*
 * Streams a stored track's points to a TrackSink in a fixed order: begin, writeHeader, then, if
 * points exist, writeTrackHeader, startSegment, one writePoint per location row, endSegment and
 * writeTrackFooter, and finally writeFooter and close. Points come from the track URI's
 * "locations" sub-path, in the order the provider returns them.
 */
package se.ixriro.gpx;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.OutputStream;

import se.ixriro.data.TrackBuffer;

public final class GpxExporter {
	
	private final Context context;
	private final Uri uri;
	private final TrackSink sink;
	private final TrackBuffer buffer;
	private Runnable completionCallback = null;
	private boolean finished = false;
	private int progress = -1;
	private File outputFile = null;
	private File cacheFile = null;

	public GpxExporter(Context context, Uri uri, TrackSink sink) {
		this.context = context;
		this.uri = uri;
		this.sink = sink;
		this.buffer = new TrackBuffer();
	}

	public void writeTo(OutputStream os) {
		finished = false;
    	// A null URI writes nothing to the stream and leaves finished false.
    	if (uri != null) {
            sink.begin(uri, os);


    		sink.writeHeader();

    		String[] projection = { "latitude", "longitude", "altitude", "time" }; 
    
    		Cursor c = context.getContentResolver().query(Uri.withAppendedPath(uri, "locations"), projection, null, null, null);
    		
    		int lati = c.getColumnIndex("latitude");
    		int lngi = c.getColumnIndex("longitude");
    		int alti = c.getColumnIndex("altitude");
    		int timeI = c.getColumnIndex("time");
    
    		// A track without points still produces the document header and footer, but no track
    		// section.
    		if ( c.moveToFirst() ) {
    			
    			sink.writeTrackHeader();
    		
    			sink.startSegment();
    			do {
                    final double lat = c.getDouble(lati);
                    final double lng = c.getDouble(lngi);
                    final double alt = c.getDouble(alti);
                    final long time = c.getLong(timeI);
    			
    				sink.writePoint(lat, lng, alt, time);
    			} while ( c.moveToNext() );
    			sink.endSegment();
    		
    			sink.writeTrackFooter();
    		}
    		c.close();
    		sink.writeFooter();
    		sink.close();
    		finished = true;
    	}

        // The callback runs on the UI thread, and only when the context is an Activity; with any
        // other context it is never run.
        if ( completionCallback != null ) {
            if ( context instanceof Activity ) {
                ((Activity) context).runOnUiThread(completionCallback);
            }
        }
	}
}
