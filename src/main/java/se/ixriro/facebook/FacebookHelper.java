/*
 * Holds one process-wide Facebook session and posts feed stories through it. getSession builds the
 * session on first use, restoring the token and expiry that LoginActivity stores in the "ixriro"
 * preferences, and returns that same object afterwards. publishToFeed builds a stream.publish
 * attachment (name, message, link and one image), adds an action link, and opens the SDK dialog
 * with a listener that ignores every result.
 */
package se.ixriro.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FacebookHelper
{
	/**
	 * Set once in getSession; later calls return it without rereading the preferences.
	 */
	private static Facebook session;

	public static Facebook getSession(Activity activity)
	{
	    if (FacebookHelper.session == null)
	    {
	    	FacebookHelper.session = new Facebook(
	    			"YOUR_FACEBOOK_APP_ID");
	        SharedPreferences sp = activity.getApplicationContext().getSharedPreferences(
	        		"ixriro", Context.MODE_PRIVATE);
	
	        FacebookHelper.session.setAccessToken(sp.getString("facebook_authorization_token", null));
	        // A missing token is restored as null and a missing expiry as 0.
	        FacebookHelper.session.setAccessExpires(sp.getLong("facebook_expires", 0));
	        FacebookHelper.session.isSessionValid();
	    }
	    
	    return FacebookHelper.session;
	}

	/**
	 * Publish to the user's feed.
	 */
	public static void publishToFeed(Facebook session,
			Context context, String message, Uri resourceUri)
	{
		try
		{
			Bundle parameters = new Bundle();

			JSONObject attachment = new JSONObject();
			attachment.put("name", "I'm a ixriro!");
			attachment.put("description", message);
            // With no resource URI, the attachment links to the fixed site address.
            if (resourceUri != null)
    			attachment.put("href", resourceUri.toString());
            else
            	attachment.put("href", "http://www.fitness-app.example");
			
			JSONArray media = new JSONArray();
			JSONObject mediaObject = new JSONObject();
			mediaObject.put("type", "image");
			mediaObject.put("src", "http://fitness-app.example/images/misc/app_icon.png");
			mediaObject.put("href", "http://www.fitness-app.example");
			media.put(mediaObject);
			
			attachment.put("media", media);
			
			String action_links = "[{\"text\":\"Get the app\",\"href\":" +
					"\"https://market.android.com/details?id=" +
					"se.runstar\"}]";
			parameters.putString("action_links", action_links);
			parameters.putString("attachment", attachment.toString());
	        
			session.dialog(context, "stream.publish", parameters, 
					new NoOpFacebookListener());
		}
		catch (Exception e)
		{
			// Any failure while building the JSON or opening the dialog is printed and swallowed,
			// so callers see no error.
			System.out.println(e.getMessage());
		}
	}
}
