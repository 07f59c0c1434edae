package se.ixriro.account;

import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account for RunKeeper's Health Graph API, authorized by OAuth 2. Every API request carries the
 * access token as a Bearer Authorization header. A workout is sent as one fitness activity with
 * its path.
 */
public final class RunKeeperAccount implements AccountService {
	
	// The system properties ixriro.runkeeper.api and ixriro.runkeeper.web point the account at
	// another server.
	private Uri apiBase = Uri.parse(System.getProperty("ixriro.runkeeper.api", "https://api.runkeeper.com"));
	private Uri webBase = Uri.parse(System.getProperty("ixriro.runkeeper.web", "https://runkeeper.com"));
	private Uri authorizeUri = Uri.withAppendedPath(webBase, "apps/authorize");
	private Uri tokenUri = Uri.withAppendedPath(webBase, "apps/token");
	private static Uri redirectUri = Uri.parse("x-ixriro://oauth/runkeeper");
	
	private HttpClient httpClient;
	
	private String accessToken;
	private String username;
	private Uri profileUri;

	public RunKeeperAccount() {
		this.accessToken = null;
		this.username = null;
		this.profileUri = null;
	}
	
	/**
	 * Builds the activity body: type, local start time, distance in meters, duration in seconds,
	 * and the path of stored locations with seconds from the start. A JSON error returns whatever
	 * was filled in so far.
	 */
	private static JSONObject buildActivityJson(Context context, Uri trackUri) {
		JSONObject json = new JSONObject();
		
		String[] projection = new String[] {
				"date",
				"distance",
				"duration"
		};
		Cursor c = context.getContentResolver().query(trackUri, projection, null, null, null);
		try {
			if ( c.moveToFirst() ) {
				long start = c.getLong( c.getColumnIndex("date") );
				final java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", java.util.Locale.US);
				json.put("type", "Running");
				json.put("start_time", formatter.format(new java.util.Date(start)));
				json.put("total_distance", (double) c.getLong( c.getColumnIndex("distance") ));
				json.put("duration", c.getLong( c.getColumnIndex("duration") ) / 1000.);
				
				String[] locationsProject = new String[] {
					"latitude",
					"longitude",
					"altitude",
					"time"
				};
				Cursor locCursor = context.getContentResolver().query(Uri.withAppendedPath(trackUri, "locations"), locationsProject, null, null, "time");
				JSONArray path = new JSONArray();
				try {
					if (locCursor.moveToFirst()) {
						do {
							JSONObject point = new JSONObject();
							point.put("timestamp", (locCursor.getLong(3) - start) / 1000.);
							point.put("latitude", locCursor.getDouble(0));
							point.put("longitude", locCursor.getDouble(1));
							point.put("altitude", locCursor.getDouble(2));
							point.put("type", locCursor.isFirst() ? "start" : locCursor.isLast() ? "end" : "gps");
							path.put(point);
						} while (locCursor.moveToNext());
					}
				} finally {
					locCursor.close();
				}
				json.put("path", path);
			}
		} catch (JSONException e) {
		    Log.e("Ixriro", e.getMessage());
		} finally {
			c.close();
		}
		return json;
	}
	
	/**
	 * Posts a new fitness activity and returns its id. It returns -1 on a non-201 status or any
	 * exception.
	 */
	private long createActivity(Context context, Uri trackUri) {
		long remoteId = -1;
		try {
			JSONObject requestBody = buildActivityJson(context, trackUri);
			Uri requestUri = apiBase.buildUpon().appendEncodedPath("fitnessActivities").build();
			
			HttpClient httpclient = getHttpClient();
			
			HttpPost httppost = new HttpPost(requestUri.toString());
			httppost.setHeader("Authorization", "Bearer " + accessToken);
			httppost.setHeader("Content-Type", "application/vnd.com.runkeeper.NewFitnessActivity+json");
			httppost.setEntity(new StringEntity(requestBody.toString(), "UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
				// The id is the last path segment of the Location header, as in
				// "/fitnessActivities/42".
				Header location = response.getFirstHeader("Location");
				Log.d("Ixriro", "createdActivityPath: " + location.getValue());
				remoteId = ContentUris.parseId(Uri.parse(location.getValue()));
			}
			else {
				Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
			}
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		}
		catch(Exception e) {
			Log.e("Ixriro", "createActivity failed: " + e);
		}
		return remoteId;
	}
	
	/**
	 * One client is created lazily and reused for every request of this account.
	 */
	private HttpClient getHttpClient() {
		if(httpClient == null) {
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
	
	/**
	 * Reads one Health Graph resource of the given media type; null when it cannot be had.
	 */
	private JSONObject getResource(String path, String type) throws Exception {
		HttpGet httpget = new HttpGet(apiBase.buildUpon().appendEncodedPath(path.replaceFirst("^/", "")).build().toString());
		httpget.setHeader("Authorization", "Bearer " + accessToken);
		httpget.setHeader("Accept", "application/vnd.com.runkeeper." + type + "+json");
		HttpResponse response = getHttpClient().execute(httpget);
		HttpEntity entity = response.getEntity();
		if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
			Log.e("Ixriro", "Request status code error: " + response.getStatusLine().getReasonPhrase());
			if (entity != null) {
				entity.consumeContent();
			}
			return null;
		}
		InputStream is = entity.getContent();
		return new JSONObject(StreamUtils.readAll(is));
	}
	
	/**
	 * Fills profileUri and username from the user's profile, found through the user resource.
	 * Failures are only logged, and the fields keep their previous values.
	 */
	private boolean fetchProfile() {
		try {
			JSONObject user = getResource("user", "User");
			JSONObject profile = user != null ? getResource(user.getString("profile"), "Profile") : null;
			if (profile != null) {
				Log.d("Ixriro", "Content: " + profile.toString());
				profileUri = Uri.parse(profile.getString("profile"));
				username = profile.getString("name");
			}
		}
		catch(Exception e) {
			Log.e("Ixriro", "fetchProfile failed: " + e);
		}
		return true;
	}
	
	@Override
	public long upload(Context context, Uri trackUri) {
		// The path travels inside the activity, so one request sends the whole workout.
		return createActivity(context, trackUri);
	}

	@Override
	public Uri getEntryUri(long entryId) {
		// Activity pages sit under the profile URL, so ".../user/runner" and 42 give
		// ".../user/runner/activity/42".
		return profileUri == null ? null : profileUri.buildUpon().appendEncodedPath("activity").appendEncodedPath(String.valueOf(entryId)).build();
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
		editor.putString("runkeeper_access_token", this.accessToken);
		editor.putString("runkeeper_username", this.username);
		editor.putString("runkeeper_profile_uri", this.profileUri != null ? this.profileUri.toString() : null);
		return editor.commit();
	}
	
	@Override
	public boolean restore(SharedPreferences preferences) {
		this.accessToken = preferences.getString("runkeeper_access_token", null);
		this.username = preferences.getString("runkeeper_username", "");
		this.profileUri = Uri.parse(preferences.getString("runkeeper_profile_uri", ""));
		return this.accessToken != null;
	}
	
	@Override
	public boolean authorize(String code) {
		String clientId = "YOUR_CLIENT_ID";
		String clientSecret = "YOUR_CLIENT_SECRET";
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
		this.accessToken = null;
		editor.remove("runkeeper_access_token");
		editor.remove("runkeeper_username");
		editor.remove("runkeeper_profile_uri");
		return editor.commit();
	}

	@Override
	public String getServiceName() {
		return "runkeeper";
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
