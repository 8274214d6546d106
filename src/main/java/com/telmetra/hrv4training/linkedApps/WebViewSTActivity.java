/*
 * Links a second remote service through the same OAuth2 authorization-code flow in a WebView and
 * can post a daily heart-rate summary to its metrics endpoint. onCreate loads the authorize page,
 * the WebViewClient catches the redirect and its code, and AuthCodeTokenTask trades the code,
 * client id and native-supplied secret for tokens in the background. onPostExecute stages any
 * refresh token on the shared editor before storeToken commits the access token and status ints
 * and finishes the activity. refreshAccessToken and pushMetrics depend on prefs and editor, which
 * onCreate or initPreferences set.
 */
package com.telmetra.hrv4training.linkedApps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebViewSTActivity extends Activity {

	private String storedToken;
	/**
	 * Holds the refresh token: refreshAccessToken sets it before a refresh, and requestAuthToken
	 * overwrites it from the token response.
	 */
	private String refreshToken;
	private WebView webView;
	/**
	 * Null until onCreate or initPreferences runs; pushMetrics reads the access token from it.
	 */
	SharedPreferences prefs = null; // to store preferences and data
	SharedPreferences.Editor editor;
	/**
	 * 0 is Context.MODE_PRIVATE, so the preferences file belongs to this app alone.
	 */
	final int mode = 0;
	
	
	// developer info for authorization; the client secret is provided by the native library

	static String serviceName = "SportTracks";
	static String appName = "com.hrv4training.appname.oauth.sporttracks";
	static String clientId = "YOUR_SPORTTRACKS_CLIENT_ID";
	/**
	 * Used as the callback prefix in shouldOverrideUrlLoading and as redirect_uri in the authorize
	 * URL and both token requests.
	 */
	static String redirectUri = "sporttracks-app://com.hrv4training";
	static String tokenUrl = "https://api.sporttracks.mobi/oauth2/token";
	static String authorizeUrl = "https://api.sporttracks.mobi/oauth2/authorize";
	static String metricsUrl = "https://api.sporttracks.mobi/api/v2/metrics";
	static {
		// Runs once at class load; a missing keys library makes the class fail with an
		// UnsatisfiedLinkError.
		System.loadLibrary("keys");
	}
	
	/**
	 * Implemented in the keys library; its value goes out as client_secret in both token requests.
	 */
	public native String getNativeKeySTr();

	private String logTag = "ST";
	
	static String baseUrl = "https://wwww.sporttracks.mobi/";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_auth);

		// initialize the prefs
		prefs= getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", mode);
		editor = prefs.edit();

		webView = (WebView) findViewById(R.id.viewAuth);
		// Only JavaScript is turned on here; DOM storage and zoom stay at WebView defaults.
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// check if we already have the data
		storedToken= "";
		if ((storedToken != null)&&(storedToken.length() != 0)){

		}
		else {
		
			if(TrainingFormatter.debugLogging) Log.i(logTag, "get access token with oauth2");

			// Only URLs starting with redirectUri are intercepted; all other pages load through
			// default handling.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					
					if (url.startsWith(WebViewSTActivity.redirectUri)) {
						
						if(TrainingFormatter.debugLogging) Log.i(logTag, "url " + url);
						Uri uri = Uri.parse(url);
						// Example: redirectUri?code=abc gives authCode "abc"; without a code query
						// it is null, and the branch below still returns true so the custom scheme
						// is never loaded.
						authCode = uri.getQueryParameter("code"); // get the authorization code
						if ((authCode != null)&&(authCode.length() != 0)){
							if(TrainingFormatter.debugLogging) Log.i(logTag, "Got code, get access token");
							
							// Returning true keeps the WebView off the callback URL while the
							// exchange runs in the background.
							new AuthCodeTokenTask().execute(); // get token request from authorization code
							return true;
						} else {
							// no authorization code
							if(TrainingFormatter.debugLogging) Log.i("Authorize", "The user doesn't allow authorization.");
							return true;
						}
						
					}
	
					return super.shouldOverrideUrlLoading(view, url);
				}
			});
		}
		
		String myURL = buildAuthorizeUrl();
		// open the web page
		webView.loadUrl(myURL);
		
	}
	
	
	/**
	 * Set by the WebViewClient on the UI thread and read by AuthCodeTokenTask on its worker
	 * thread.
	 */
	String authCode = "";
	
	/**
	 * Every value, redirect_uri included, is appended without percent-encoding, and state is sent
	 * as a fixed value.
	 */
	private String buildAuthorizeUrl() {
		
		if(TrainingFormatter.debugLogging) Log.i(logTag, "sendAuthorizationRequest");

		StringBuilder builder = new StringBuilder(authorizeUrl);
		builder.append("?");
		
		builder.append("&client_id=" + clientId);
		builder.append("&state=random");
		builder.append("&response_type=code");
		builder.append("&redirect_uri=" + redirectUri);
		if(TrainingFormatter.debugLogging) Log.i(logTag, builder.toString());
		return builder.toString();
	}
	
	// Initialize shared preferences if not already done
	public void initPreferences(Context context){
	  // Lets a caller holding a Context but never passed through onCreate set prefs and editor,
	  // which pushMetrics and storeToken dereference.
	  prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", mode);
	  editor = prefs.edit();
	}
	
	/**
	 * Returns at once; storeToken later saves the new access token on the UI thread and finishes
	 * this activity.
	 */
	public void refreshAccessToken (String refreshToken){
		
		if(TrainingFormatter.debugLogging) Log.i(logTag, "refreshAccessToken");
		this.refreshToken = refreshToken;
		new RefreshTokenTask().execute(); // refresh token task
	}
	
	/**
	 * Blocking POST of one summary; it must run off the main thread, where Android rejects network
	 * I/O. A null ds returns false without a request.
	 */
	public boolean pushMetrics(DailySummary ds){
		
		if(TrainingFormatter.debugLogging) Log.i(logTag, "push ST metrics");

		boolean mesApresEtAu = false;
		if (ds != null){
		try {
			  // UTC timestamp with a literal Z; Locale.US keeps the digits ASCII on any device
			  // locale.
			  SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			  utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			  String dt_string = "" + utcFormat.format(ds.getTimestamp());
			  
			  if(TrainingFormatter.debugLogging) Log.i(logTag, dt_string);

			String URL = metricsUrl;
			
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(URL);
			
			httppost.addHeader("content-type", "application/json");
			
			
			
			// An empty string is used when no access token was stored; a null prefs throws here
			// and ends as false.
			httppost.addHeader("Authorization", "Bearer " + prefs.getString("ACCESS_TOKEN_SPORTTRACKS", ""));
			
							// Hand-built JSON with every value quoted, so numbers arrive as
							// strings; heartrate has no int cast here, so its decimal part, if
							// any, is kept.
							String param2 = "\"timestamp\":\"" + dt_string + "\",";
							String param2bis = "\"hrv\":\"" + ds.getRecoveryPoints() + "\",";
							String param3 = "\"restingHeartrate\":\"" + ds.getHeartrate() + "\",";
							String param4 = "\"rmssd\":\"" + ds.getRmssd() + "\"";
							String strg = "{" + param2 + param2bis + param3 + param4 + "}";
							
							if(TrainingFormatter.debugLogging) Log.i(logTag, "Sending JSON " + strg);
							httppost.setEntity(new StringEntity(strg));
							
					        HttpResponse httpRes = httpclient.execute(httppost);
					        HttpEntity resEntity = httpRes.getEntity();

					        
					        String responseBody = EntityUtils.toString(resEntity);
							if(TrainingFormatter.debugLogging) Log.i(logTag, "responseBody" + responseBody);
					        // Needs a non-empty body and a 2xx status: 201 / 100 = 2 succeeds, 401
					        // / 100 = 4 fails, and a 200 with an empty body also fails.
					        if(responseBody.length() > 0 && httpRes.getStatusLine().getStatusCode() / 100 == 2)
					        mesApresEtAu = true;
					        
			
				} catch (Exception e) {
					// Network errors, a null prefs or a failed parse all end here as false.
					e.printStackTrace();
					mesApresEtAu = false;
				}
		}
		return mesApresEtAu;
	
	}
	
	/**
	 * Raw AsyncTask: doInBackground trades refreshToken for a new access token, and onPostExecute
	 * hands it to storeToken on the UI thread.
	 */
	class RefreshTokenTask extends AsyncTask {

		
		
		/**
		 * Returns only access_token, or empty on any failure; a response without access_token
		 * makes getString throw, which leads to the empty result.
		 */
		protected String requestRefreshedToken(Object... urls) {
			
			String responseString = "";
			try {
				

				HttpClient httpClient = new DefaultHttpClient();

				// Same address as tokenUrl, written out literally.
				HttpPost httpPost = new HttpPost("https://api.sporttracks.mobi/oauth2/token");

				// specify what to ask for
				List<NameValuePair>
				postParam = new ArrayList<NameValuePair>(); 
				postParam.add(new BasicNameValuePair("refresh_token", refreshToken));
				postParam.add(new BasicNameValuePair("client_id", clientId));
				postParam.add(new BasicNameValuePair("client_secret", getNativeKeySTr()));
				postParam.add(new BasicNameValuePair("redirect_uri", redirectUri));
				postParam.add(new BasicNameValuePair("grant_type", "refresh_token"));
				

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParam);
				httpPost.setEntity(entity);


				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				String responseBody = EntityUtils.toString(resEntity);




					JSONObject json = new JSONObject(responseBody);

					String accesstoken = json.getString("access_token");

					 responseString = accesstoken;


			} catch (Exception e) {
				 responseString = "";
				e.printStackTrace();
			}  

			return responseString;
		}

		/**
		 * Empty output writes nothing and leaves the activity open; otherwise commit runs before
		 * finish, so the token is on disk first.
		 */
		protected void storeToken(String output) {
			if ((output != null)&&(output.length() != 0)){

				if(TrainingFormatter.debugLogging) Log.i(logTag, "Got access token, store it and close this view");
				// store token and mark the account as linked, clearing all pending authorization flags
				editor.putString("ACCESS_TOKEN_SPORTTRACKS", output);
				editor.putInt("USING_SPORTTRACKS_USER_AUTHORIZED",2);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS",1);
				
				editor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS",1);
				
				editor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER",1);
				
				editor.commit();
				finish();
			} else {
				if(TrainingFormatter.debugLogging) Log.i("Authorize", "No access token in this call");
			}

		}

		@Override
		protected Object doInBackground(Object... urlType) {
			return requestRefreshedToken(urlType);
		}

		@Override
		protected void onPostExecute(Object message) {
			// doInBackground returns the String from requestRefreshedToken, so this cast matches.
			storeToken((String) message);
		}
	}
	
	class AuthCodeTokenTask extends AsyncTask {

		
		
		/**
		 * Exchanges the redirect's code as an authorization_code grant and returns the access
		 * token, or empty on any failure.
		 */
		protected String requestAuthToken(Object... urls) {
			
			String responseString = "";
			try {
				

				HttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(tokenUrl);

				// specify what to ask for
				List<NameValuePair>
				postParam = new ArrayList<NameValuePair>(); 
				postParam.add(new BasicNameValuePair("code", authCode));
				postParam.add(new BasicNameValuePair("client_id", clientId));
				postParam.add(new BasicNameValuePair("client_secret", getNativeKeySTr()));
				postParam.add(new BasicNameValuePair("redirect_uri", redirectUri));
				postParam.add(new BasicNameValuePair("grant_type", "authorization_code"));
				

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParam);
				httpPost.setEntity(entity);


				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				String responseBody = EntityUtils.toString(resEntity);




					JSONObject json = new JSONObject(responseBody);

					String accesstoken = json.getString("access_token");
					// optString lets a response without refresh_token still succeed, leaving
					// refreshToken empty; onPostExecute reads this field on the UI thread.
					refreshToken = json.optString("refresh_token", "");

					 responseString = accesstoken;


			} catch (Exception e) {
				 responseString = "";
				e.printStackTrace();
			}  

			return responseString;
		}

		/**
		 * Same writes as RefreshTokenTask.storeToken; after a code exchange, this finish closes
		 * the login screen.
		 */
		protected void storeToken(String output) {
			if ((output != null)&&(output.length() != 0)){

				if(TrainingFormatter.debugLogging) Log.i(logTag, "Got access token, store it and close this view");
				// store token and mark the account as linked, clearing all pending authorization flags
				editor.putString("ACCESS_TOKEN_SPORTTRACKS", output);
				editor.putInt("USING_SPORTTRACKS_USER_AUTHORIZED",2);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS",1);
				
				editor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS",1);
				
				editor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER",1);
				
				editor.commit();
				finish();
			} else {
				if(TrainingFormatter.debugLogging) Log.i("Authorize", "No access token in this call");
			}

		}

		@Override
		protected Object doInBackground(Object... urlType) {
			return requestAuthToken(urlType);
		}

		@Override
		protected void onPostExecute(Object message) {
			// The put is only staged; the commit inside storeToken writes it, and that commit runs
			// only when an access token arrived.
			if ((refreshToken != null)&&(refreshToken.length() != 0)) editor.putString("REFRESH_TOKEN_SPORTTRACKS", refreshToken);
			storeToken((String) message);
		}
	}

}
