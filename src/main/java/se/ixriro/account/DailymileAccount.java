/*
 * Logs into a remote fitness API through an OAuth authorization-code flow and uploads recorded
 * tracks to it. getAuthorizeUri gives the page to open, getAuthCode pulls the code out of the
 * redirect, and authorize swaps that code for an access token and then loads the username and
 * profile URL. upload first posts a workout summary built from the track row to create an entry,
 * then PUTs the track's points as GPX under that entry. Every request carries the access token as
 * a query parameter and goes through one lazily created HttpClient. save, restore and clear keep
 * the token, username and profile URL in SharedPreferences.
 */
package se.ixriro.account;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import se.ixriro.UnitSettings;
import se.ixriro.gpx.ExportFormat;
import se.ixriro.gpx.GpxExporter;
import se.ixriro.gpx.GpxExporterFactory;

public final class DailymileAccount implements AccountService {
	
	// The system property ixriro.dailymile.api points the account at another server.
	private Uri apiBase = Uri.parse(System.getProperty("ixriro.dailymile.api", "https://api.dailymile.com"));
	/**
	 * Both endpoints are derived from apiBase when the instance is built, so the system property
	 * moves them along with the API calls.
	 */
	private Uri authorizeUri = Uri.withAppendedPath(apiBase, "oauth/authorize");
	private Uri tokenUri = Uri.withAppendedPath(apiBase, "oauth/token");
	/**
	 * The same value is sent when building the authorize URI and when exchanging the code, as the
	 * OAuth code flow requires the two to match.
	 */
	private static Uri redirectUri = Uri.parse("x-ixriro://oauth/dailymile");
	
	private HttpClient httpClient;
	
	/**
	 * A null token means logged out; isLoggedIn and restore report on this field alone.
	 */
	private String accessToken;
	private String username;
	private Uri profileUri;

	public DailymileAccount() {
		this.accessToken = null;
		this.username = null;
		this.profileUri = null;
	}
	
	/**
	 * Returns true only when the track has at least one stored point and the server answers 201 to
	 * the GPX upload; an empty track, any other status or any exception gives false.
	 */
	private boolean uploadTrack(Context context, Uri trackUri, long entryId) {
		String[] projection = new String[] {
			"_id"
		};
		
		boolean status = false;
		Uri pointsUri = Uri.withAppendedPath(trackUri, "locations");
		Cursor c = context.getContentResolver().query(pointsUri, projection, null, null, null);
	    
	    // The cursor only tests that points exist, so it is closed before the export, which runs
	    // its own query.
	    if ( c != null && c.moveToFirst() ) {
	    	c.close();
	    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    GpxExporter gpxExporter = GpxExporterFactory.create(context, trackUri, ExportFormat.GPX);
		    // The whole GPX document is buffered in memory so that its byte length is known;
		    // available() on the byte array stream returns that full length for the entity.
		    gpxExporter.writeTo(baos);
		    ByteArrayInputStream is = new ByteArrayInputStream(baos.toByteArray());

			try {
				// For entry 42 this gives the API base plus
				// entries/42/track.json?oauth_token=<token>.
				Uri requestUri = apiBase.buildUpon()
						.appendEncodedPath(String.format("entries/%d/track.json", entryId))
						.appendQueryParameter("oauth_token", accessToken)
					.build();
				
				Log.d("Ixriro", "entries track uri: " + requestUri.getPath());
				HttpClient httpclient = getHttpClient();
				HttpPut httpput = new HttpPut(requestUri.toString());
                httpput.setHeader("Content-Type", "application/gpx+xml");
                InputStreamEntity gpsEntity = new InputStreamEntity(is, is.available());
                httpput.setEntity(gpsEntity);
				HttpResponse response = httpclient.execute(httpput);
				if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					status = true;
					HttpEntity rEntity = response.getEntity();
					if (rEntity != null) {
						Log.d("Ixriro", "Content length: " + rEntity.getContentLength());
						// Consuming the body releases the connection, which the shared client
						// needs before it can run the next request.
						rEntity.consumeContent();
					}
				}
				else {
					Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
					status = false;
				}
			}
			catch(Exception e) {
				Log.e("Ixriro", "uploadTrack failed: " + e);
				e.printStackTrace();
			}
	    }
	    else if ( c != null ) {
	    	c.close();
	    }
	    return status;
	}
	
	/**
	 * Builds {"lat", "lon", "workout": {activity_type, completed_at, distance, duration}} from the
	 * track row and its first point. If the track row is missing the object stays empty; a
	 * JSONException is logged and whatever was put so far is returned.
	 */
	private static JSONObject buildWorkoutJson(Context context, Uri trackUri) {
		JSONObject json = new JSONObject();
		
		String[] projection = new String[] {
				"date",
				"distance",
				"duration"
		};
		Cursor c = context.getContentResolver().query(trackUri, projection, null, null, null);
		try {
			if ( c.moveToFirst() ) {
				JSONObject workout = new JSONObject();
				
				String[] locationsProject = new String[] {
					"latitude",
					"longitude"
				};
				
				Uri locationsUri = Uri.withAppendedPath(trackUri, "locations");
				// The sort clause carries "limit 1", so only the point with the lowest _id is
				// asked for as the start position.
				Cursor locCursor = context.getContentResolver().query(locationsUri, locationsProject, null, null, android.provider.BaseColumns._ID+" asc limit 1");
				final int lati = locCursor.getColumnIndexOrThrow("latitude");
				final int lngi = locCursor.getColumnIndexOrThrow("longitude");
				
				try {
					// With no points, lat and lon are simply left out of the request.
					if(locCursor.moveToFirst()) {
						json.put("lat", locCursor.getDouble(lati));
						json.put("lon", locCursor.getDouble(lngi));
					}
				} finally {
					locCursor.close();
				}

				workout.put("activity_type", "running");
				
			    final java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", java.util.Locale.US);
			    // The finish time is start plus duration, both in milliseconds: a date of
			    // 1,000,000 and a duration of 1,800,000 give 2,800,000. The Z pattern adds the
			    // default zone's offset, such as +0100.
			    java.util.Date d = new java.util.Date( c.getLong( c.getColumnIndex("date") ) + c.getLong( c.getColumnIndex("duration") ) );
				workout.put("completed_at", formatter.format(d));
				
				JSONObject distance = new JSONObject();
				// The stored distance is divided by 1000 and scaled by the unit factor, so 5000
				// gives 5.0 times that factor. The same settings pick the "kilometers" or "miles"
				// label.
				distance.put("value", c.getLong( c.getColumnIndex("distance")) / 1000. * UnitSettings.getInstance(context).getDistanceFactor());
				distance.put("units", UnitSettings.getInstance(context).isMetric() ? "kilometers" : "miles");
				workout.put("distance", distance);
				// Milliseconds become whole seconds by integer division, so 1,805,500 gives 1805.
				workout.put("duration", c.getLong( c.getColumnIndex("duration")) / 1000);
				json.put("workout", workout);
			}
		} catch (JSONException e) {
		    Log.e("Ixriro", e.getMessage());
		} finally {
			c.close();
		}
		return json;
	}
	
	/**
	 * Returns the id of the created entry, or -1 on any failure. The id is the last path segment
	 * of the Location header, so ".../entries/42" gives 42. A non-numeric segment throws, which
	 * the catch turns into -1.
	 */
	private long createWorkout(Context context, Uri trackUri) {
		long remoteId = -1;
		try {
			JSONObject requestBody = buildWorkoutJson(context, trackUri);
			Uri requestUri = apiBase.buildUpon()
					.appendEncodedPath("/entries.json")
					.appendQueryParameter("oauth_token", accessToken)
				.build();
			
			HttpClient httpclient = getHttpClient();
			
			HttpPost httppost = new HttpPost(requestUri.toString());
            httppost.setHeader("Content-Type", "application/json");
            StringEntity postEntity = new StringEntity(requestBody.toString());
            httppost.setEntity(postEntity);
            // StringEntity is repeatable, so reading its content for the log still leaves the body
            // intact for execute.
            Log.d("Ixriro", "createRunningWorkout entity: " + StreamUtils.readAll(postEntity.getContent()));
			HttpResponse response = httpclient.execute(httppost);
			// A 201 without a response entity also leaves remoteId at -1.
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					Log.d("Ixriro", "Content length: " + entity.getContentLength());
					
					Header location = response.getFirstHeader("Location");
					String createdActivityPath = location.getValue();
					Log.d("Ixriro", "createdActivityPath: " + createdActivityPath);
					remoteId = ContentUris.parseId(Uri.parse(createdActivityPath));
					Log.d("Ixriro", "remoteId: " + remoteId);
					entity.consumeContent();
				}
			}
			else {
				Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
			}
		}
		catch(Exception e) {
			Log.e("Ixriro", "createWorkout failed: " + e);
			e.printStackTrace();
		}
		return remoteId;
	}
	
	/**
	 * Created on first use; every request of this account then shares the same client.
	 */
	private HttpClient getHttpClient() {
		if(httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
	
	/**
	 * Sets profileUri and username from the "url" and "username" fields of the profile JSON. On
	 * any failure, errors are only logged and the previous values stay.
	 */
	private boolean fetchProfile() {
		try {
			Uri requestUri = apiBase.buildUpon()
					.appendEncodedPath("/people/me.json")
					.appendQueryParameter("oauth_token", accessToken)
				.build();
			
			HttpClient httpclient = getHttpClient();
			HttpGet httpget = new HttpGet(requestUri.toString());
			httpget.setHeader("Accept", "application/json");
			HttpResponse response = httpclient.execute(httpget);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					Log.d("Ixriro", "Content length: " + entity.getContentLength());
					
					InputStream is = entity.getContent();
					String resp = StreamUtils.readAll(is);
					JSONTokener jsonTokener = new JSONTokener(resp);
					// An empty body leaves both fields unchanged. A top-level array fails the cast
					// and ends up in the catch.
					if(jsonTokener.more()) {
						JSONObject json = (JSONObject)jsonTokener.nextValue();
						Log.d("Ixriro", "Content: " + json.toString());
						profileUri = Uri.parse(json.getString("url"));
						username = json.getString("username");
					}
					is.close();
					entity.consumeContent();
				}
			}
			else {
				Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
			}
		}
		catch(Exception e) {
			Log.e("Ixriro", "fetchProfile failed: " + e);
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns the remote entry id, or -1 when either the entry creation or the track upload fails.
	 */
	@Override
	public long upload(Context context, Uri trackUri) {
		long entryId = createWorkout(context, trackUri);
		
		// the entry only counts as uploaded when its track was accepted too
		if(entryId != -1) {
			boolean trackUploaded = uploadTrack(context, trackUri, entryId);
			if(!trackUploaded) {
				entryId = -1;
			}
		}
		
		return entryId;
	}

	@Override
	public Uri getEntryUri(long entryId) {
		// Entry pages sit under the profile URL, so ".../runner" and 42 give
		// ".../runner/entries/42". Without a profile there is no entry page.
		return profileUri == null ? null : profileUri.buildUpon().appendEncodedPath("entries").appendEncodedPath(String.valueOf(entryId)).build();
	}

	@Override
	public String getAuthCode(Uri callbackUri) {
		return callbackUri.getQueryParameter("code");
	}

	@Override
	public boolean isLoggedIn() {
		return this.accessToken != null;
	}

	@Override
	public boolean save(Editor editor) {
		Log.d("Ixriro", "store");
		editor.putString("dailymile_access_token", this.accessToken);
		editor.putString("dailymile_username", this.username);
		editor.putString("dailymile_profile_uri", this.profileUri != null ? this.profileUri.toString() : null);
		return editor.commit();
	}
	
	@Override
	public boolean restore(SharedPreferences preferences) {
		// With no stored token the default is null, so restore returns false. A missing username
		// comes back as "" rather than null.
		this.accessToken = preferences.getString("dailymile_access_token", null);
		this.username = preferences.getString("dailymile_username", "");
		this.profileUri = Uri.parse(preferences.getString("dailymile_profile_uri", ""));
		Log.d("Ixriro", "restore");
		return this.accessToken != null;
	}
	
	@Override
	public boolean authorize(String code) {
		String clientId = "YOUR_CLIENT_ID";
		String clientSecret = "YOUR_CLIENT_SECRET";
		// The profile is fetched only after a token was obtained, since that request needs the
		// token.
		this.accessToken = OAuthHelper.requestAccessToken(getHttpClient(), tokenUri.toString(), clientId, clientSecret, code, redirectUri.toString());
		if(isLoggedIn()) {
			this.fetchProfile();
		}
		return this.accessToken != null;
	}
	
	@Override
	public Uri getAuthorizeUri() {
		String clientId = "YOUR_CLIENT_ID";
		return OAuthHelper.buildAuthorizeUri(authorizeUri, clientId, redirectUri);
	}
	
	@Override
	public boolean clear(Editor editor) {
		// Only the token is reset in memory; the username and profileUri fields keep their values
		// while the stored keys are removed.
		this.accessToken = null;
		editor.remove("dailymile_access_token");
		editor.remove("dailymile_username");
		editor.remove("dailymile_profile_uri");
		return editor.commit();
	}

	@Override
	public String getServiceName() {
		return "dailymile";
	}

	@Override
	public Uri getProfileUri() {
		return this.profileUri;
	}

	@Override
	public String getUsername() {
		return this.username;
	}
}
