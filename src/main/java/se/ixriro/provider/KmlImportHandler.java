package se.ixriro.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for importing KML files into the workout storage. 
 */
public final class KmlImportHandler extends DefaultHandler
{
	/**
	 * startDocument reserves a workout row, each Placemark end inserts one location under it, and
	 * endDocument writes the totals into that row.
	 */
	private Context context;
	
    /**
     * These flags decide whose text characters() collects. Each is cleared when its element ends.
     */
    private boolean inWhen = false;
    private boolean inCoordinates = false;
    private boolean inVelocity = false;
    private boolean inDescription = false;
    
    /**
     * Shared text buffer, emptied after each tracked element ends. characters() may deliver one
     * element's text in several chunks, so it accumulates.
     */
    private StringBuffer textBuffer;
    private NumberFormat numberFormat;
    
    private Time currentTime;
    private Time startTime;
    
    private String description;
    
    private double longitude;
    private double latitude;
    private double altitude;
    private float speed;
    
    /**
     * A latitude of 0 marks that there is no previous point yet.
     */
    private double lastLatitude;
    private double lastLongitude;
    /**
     * Metres, summed as a float and truncated once when stored.
     */
    private float distance;
    
    private Pattern coordinatesPattern;
    
    private ContentValues values;
    private Uri workoutUri;
    
    public KmlImportHandler(Context context)
    {
    	this.context = context;
    }
    
    /**
     * Initiate loading of files
     * 
     * @param resId The resource id of the KML file
     */
    public final void loadFromResource(int resId)
	{
		InputStream is = context.getResources().openRawResource(resId);
		
		try
		{
			final SAXParserFactory spf = SAXParserFactory.newInstance();
			// The handler matches local names, which only a namespace-aware parser reports.
			spf.setNamespaceAware(true);
			final SAXParser sp = spf.newSAXParser();

			final XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			xr.setEntityResolver(new EntityResolver()
			{
				@Override
				public InputSource resolveEntity(String publicId, String systemId)
				{
					return new InputSource(new StringReader(""));
				}
			});
			xr.setContentHandler(this);
			// Parsing drives the callbacks synchronously. On a clean run, endDocument's update
			// completes before this method returns.
			xr.parse(new InputSource(new BufferedInputStream(is)));
		}
		catch (ParserConfigurationException e)
		{
			// Errors are only printed. Rows inserted before the failure are kept.
			e.printStackTrace();
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (FactoryConfigurationError e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}    
		
	/**
	 * Buffer the input characters for parsing
	 */
    @Override
    public final void characters(char[] characters, int start, int length)
    {
    	// Text outside the tracked elements is dropped.
    	if (inWhen || inCoordinates || inVelocity || inDescription)
    		textBuffer.append(characters, start, length);
    }

    /**
     * Finished the document and prepare metadata for the workout.
     * We can now calculate the distance and insert it in the parent record.
     */
	@Override
	public final void endDocument()
	{
		ContentResolver cr = context.getContentResolver();
		
        // Now see cummulative information about the whole run
        values.clear();
        values.put("description", description);   
        // Without a parsable when, the workout starts and ends at the time its points were given.
        if (startTime == null)
        	startTime = new Time(currentTime);
        values.put("date", startTime.toMillis(false));
		// Duration is the last parsed when minus the first. For example, 10:00:00 to 10:30:00
		// gives 1,800,000 ms.
		values.put("duration", currentTime.toMillis(false) - startTime.toMillis(false));			
		values.put("pause_duration", 0);
		values.put("distance", (int) distance);
		
		// Update the workout with the aggregates
		cr.update(workoutUri, values, null, null);	
		
		// Notify that we inserted a new record to update UI.
		cr.notifyChange(workoutUri, null);		
	}

	/**
	 * Intercept ending of elements
	 */
	@Override
    public final void endElement(String uri, String localName, String name)
    {
        // Each Placemark stores the latest when, coordinates and velocity seen. A value missing
        // from one Placemark carries over from the previous one.
        if (localName.equalsIgnoreCase("Placemark"))
        {
        	// This is the end of one entry, so lets insert into database
        	
    		values.clear();
    		values.put("latitude", latitude);
    		values.put("longitude", longitude);			
    		values.put("altitude", altitude);
    		values.put("speed", speed);
    		values.put("time", currentTime.toMillis(true));
    		values.put("accuracy", 0f); // Add faked accuracy
	        
    		context.getContentResolver().insert(
    				Uri.withAppendedPath(workoutUri, "locations"), values);
    		
    		// Aggregate distance for each location
    		float[] distResult = new float[1];
    		// The first point has no predecessor, so distResult stays 0. A point at latitude
    		// exactly 0 is also treated as a first point.
    		if (lastLatitude != 0)
	        	Location.distanceBetween(lastLatitude, lastLongitude, 
	        			latitude, longitude, distResult);
        	distance += distResult[0];
        	lastLatitude = latitude;
        	lastLongitude = longitude;	        		
        }
		else if (localName.equalsIgnoreCase("when"))
		{
			inWhen = false;	
			
			try
			{
				currentTime.parse(textBuffer.toString());
				
				// The first when that parses becomes the workout start.
				if (startTime == null)
					startTime = new Time(currentTime);
			}
			catch (TimeFormatException e)
			{
				Log.e("Ixriro", "time cannot be parsed: " + 
						textBuffer.toString());				
			}
			finally
			{
				// The buffer is cleared even after a parse failure, so the next element starts
				// empty.
				textBuffer.setLength(0);
			}
		}
		else if (localName.equalsIgnoreCase("coordinates"))
		{
			inCoordinates = false;			
			
			try
			{
				Matcher m = coordinatesPattern.matcher(textBuffer.toString());
				
				// Only digits and dots match. Text with a sign or spaces leaves the previous
				// position unchanged.
				if (m.matches())
				{
					// KML orders a point as longitude, latitude, altitude.
					longitude = Location.convert(m.group(1));
					latitude = Location.convert(m.group(2));
					altitude = numberFormat.parse(m.group(3)).doubleValue();
				}
			}
			catch (ParseException e)
			{
				Log.e("Ixriro", "coordinates cannot be parsed: " + 
						textBuffer.toString());				
			}
			finally
			{
				textBuffer.setLength(0);
			}
		}
		else if (localName.equalsIgnoreCase("velocity"))
		{
			inVelocity = false;
			
			try
			{
				speed = numberFormat.parse(textBuffer.toString()).floatValue();
			}
			catch (ParseException e)
			{
				Log.e("Ixriro", "velocity cannot be parsed: " + 
						textBuffer.toString());	
			}
			finally
			{
				textBuffer.setLength(0);
			}
		}
		else if (localName.equalsIgnoreCase("description"))
		{
			inDescription = false;
			
			description = textBuffer.toString();
			textBuffer.setLength(0);
		}
    }
	
	/**
	 * This method resets any in-variables to start state. 
	 */
	@Override
	public final void startDocument()
	{
		// Everything is reset here so one handler instance can import more than one file.
		coordinatesPattern = Pattern.compile("([0-9\\.]*),([0-9\\.]*),([0-9\\.]*)");

		// This one instance is reused, and cleared, for every insert and for the final update.
		values = new ContentValues();
		
		// Reserve a new row for this import
        workoutUri = context.getContentResolver().insert(WorkoutContentProvider.buildUri(context, 
        		"running_workouts"), null);

        // Parser helpers
        // KML numbers always use a dot as the decimal separator.
        numberFormat = NumberFormat.getInstance(Locale.US);
        numberFormat.setMaximumFractionDigits(6);
        numberFormat.setMinimumFractionDigits(0);
        numberFormat.setMinimumIntegerDigits(1);
        
        textBuffer = new StringBuffer();
        currentTime = new Time();
        
		// Initial values
		distance = 0;
		// Zero marks that there is no previous point, so the first Placemark adds no distance.
		lastLatitude = 0d;
		lastLongitude = 0d;
		
		// Null lets the first parsed when set the start.
		startTime = null;
	}

	/**
	 * Intercept start of elements
	 */
	@Override
    public final void startElement(String uri, String localName, String name,
        Attributes attributes)
    {
		// Element names are matched on the local name, ignoring case.
		if (localName.equalsIgnoreCase("when"))
		{
			inWhen = true;
		}
		else if (localName.equalsIgnoreCase("coordinates"))
		{
			inCoordinates = true;
		}
		else if (localName.equalsIgnoreCase("velocity"))
		{
			inVelocity = true;
		}
		else if (localName.equalsIgnoreCase("description"))
		{
			inDescription = true;
		}
    }
}
