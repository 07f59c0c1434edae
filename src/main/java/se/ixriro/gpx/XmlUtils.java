/*
 * Wraps text in CDATA and splits any "]]>" across two sections, so "a]]>b" becomes
 * "<![CDATA[a]]]]><![CDATA[>b]]>".
 */
package se.ixriro.gpx;

import java.text.SimpleDateFormat;
import java.util.SimpleTimeZone;
import java.util.regex.Pattern;

public final class XmlUtils {
	public static String escapeCdata( String unescaped ) {
	    return "<![CDATA["+unescaped.replaceAll("]]>", "]]]]><![CDATA[>")+"]]>";
	}
	
	private static final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	private static final Pattern offsetPattern = Pattern.compile(
        "^(\\.\\d+)?(?:Z|([+-])(\\d{2}):(\\d{2}))?$");

	static {
	    isoFormat.setTimeZone(new SimpleTimeZone(0, "UTC"));
	}
}
