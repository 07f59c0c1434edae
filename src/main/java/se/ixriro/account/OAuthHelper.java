package se.ixriro.account;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * OAuth 2 authorization code flow: the address of the service's authorize page, and the exchange
 * of the code the page redirects back with for an access token.
 */
public final class OAuthHelper {
	
	private OAuthHelper() { }
	
	public static Uri buildAuthorizeUri(Uri authorizeUri, String clientId, Uri redirectUri) {
		return authorizeUri.buildUpon()
				.appendQueryParameter("client_id", clientId)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("redirect_uri", redirectUri.toString())
			.build();
	}
	
	/**
	 * Posts the code to the token endpoint. Returns the access token, or null when the service
	 * refuses the code or cannot be reached.
	 */
	public static String requestAccessToken(HttpClient httpClient, String tokenUrl, String clientId, String clientSecret, String code, String redirectUri) {
		String accessToken = null;
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("grant_type", "authorization_code"));
			params.add(new BasicNameValuePair("code", code));
			params.add(new BasicNameValuePair("client_id", clientId));
			params.add(new BasicNameValuePair("client_secret", clientSecret));
			params.add(new BasicNameValuePair("redirect_uri", redirectUri));
			
			HttpPost httppost = new HttpPost(tokenUrl);
			httppost.setHeader("Accept", "application/json");
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httppost);
			String body = response.getEntity() != null ? StreamUtils.readAll(response.getEntity().getContent()) : "";
			if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				accessToken = new JSONObject(body).optString("access_token", null);
			}
			else {
				Log.e("Ixriro", "Token request refused: " + response.getStatusLine().getStatusCode());
			}
		}
		catch(Exception e) {
			Log.e("Ixriro", "Token request failed: " + e);
		}
		return accessToken;
	}
}
