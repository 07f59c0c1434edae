/*
 * Reads a stream as text in the default charset and joins its lines without line breaks, so "a\nb"
 * becomes "ab". The stream is always closed, and a read error returns what was read so far.
 */
package se.ixriro.account;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamUtils {
	
	public static String readAll(InputStream input) {
	    BufferedReader br = new BufferedReader(new InputStreamReader(input));
	    StringBuilder stringBuilder = new StringBuilder();

	    try {
	        String line;
	        while ((line = br.readLine()) != null) {
	            stringBuilder.append(line);
	        }
	    } catch (IOException e) {
	    	Log.e("Ixriro", e.getMessage());
	    } finally {
	        try {
	            input.close();
	        } catch (IOException e) {
	        	Log.e("Ixriro", e.getMessage());
	        }
	    }

	    return stringBuilder.toString();
	}
}
