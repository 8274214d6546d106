/*
 * Runs an OAuth2 authorization-code sign-in inside a WebView, then later posts daily metrics using
 * the stored token. onCreate loads the authorize page. When the WebView is about to open the
 * redirect URI, the code query parameter is captured into authCode, and TokenTask exchanges it on
 * a worker thread for an access token. That token is committed to shared preferences before
 * UserIdTask uses it to fetch the account id. Both tasks and pushMetrics share prefs and editor,
 * so pushMetrics needs onCreate or loadPreferences to have run first, and it reads the token and
 * user id that the two tasks stored.
 */
package com.telmetra.hrv4training.linkedApps;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.utilities.TrainingFormatter;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebViewTodaysPlanActivity extends Activity {
	SharedPreferences prefs = null;
	SharedPreferences.Editor editor;
	static String accessTokenUrl = "https://whats.todaysplan.com.au/rest/oauth/access_token";
	static String authorizeUrl = "https://whats.todaysplan.com.au/authorize/hrv4training";
	/**
	 * redirectUri is used three ways: sent URL-encoded in the authorize URL, matched as a prefix
	 * in shouldOverrideUrlLoading, and sent raw in the token request form; all three must agree.
	 */
	static String redirectUri = "todaysplan-app://com.hrv4training";
	static String userInfoUrl ="https://whats.todaysplan.com.au/rest/users/me";
	static String setDayUrl = "https://whats.todaysplan.com.au/rest/users/day/set";
	static String clientId = "hrv4training";
	final int state = 0;

	// User's access token.
	private String accessToken;
	private WebView webView;

	private String logTag = "TPL";

	// Authorization code.
	String authCode = "";

	/**
	 * Implemented by the native library loaded in the static block below; requestAccessToken calls
	 * it for the client_secret form field, so the library must load when the class initializes or
	 * the class cannot be used.
	 */
	public native String getNativeKeyTodaysPlan();
	static {
		// Loads the native library that provides the client secret.
		System.loadLibrary("keys"); //libkeys.so
	}



	/**
	 * Builds the URL of the authorization page.
	 */
	private String buildAuthorizationUrl() {
		if (TrainingFormatter.debugLogging) {
			Log.i(logTag, "sendAuthorizationRequest");}
		// Create the URL and request parameters.
		StringBuilder authUrlBuilder = new StringBuilder();
		// Produces authorizeUrl?client_id=...&response_type=code&redirect_uri=<encoded>; encoding
		// turns ':' and '/' into %3A and %2F so the redirect stays one query value, and if
		// encoding throws, only the redirect_uri part is left out.
		authUrlBuilder.append(authorizeUrl);
		authUrlBuilder.append("?");
		authUrlBuilder.append("client_id=" + clientId);
		authUrlBuilder.append("&response_type=code");
		try {
			authUrlBuilder.append("&redirect_uri=" +
					URLEncoder.encode(redirectUri,"UTF-8"));
		} catch (Exception e) {e.printStackTrace();}
		if (TrainingFormatter.debugLogging) {
			Log.i(logTag, authUrlBuilder.toString());
		}		return authUrlBuilder.toString();
	}

	/**
	 * Binds prefs and editor to the same preferences file onCreate uses, from any Context; mode 0
	 * equals MODE_PRIVATE. pushMetrics depends on this when the activity itself was never created.
	 */
	public void loadPreferences(Context extContext) {
		prefs = extContext.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
		editor = prefs.edit();
	}

	/**
	 * Sends one day's resting heart rate and recovery points synchronously on the calling thread,
	 * and returns true only when the response body is the text true, ignoring case. Null input
	 * returns false at once; any exception, including a null prefs or Android refusing network use
	 * on the main thread, is printed and becomes false.
	 */
	public boolean pushMetrics (DailySummary theSumm)  {
		if (TrainingFormatter.debugLogging) {
			Log.i(logTag, "push TodaysPlan metrics");}
				if (theSumm == null) return false;
		try{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(theSumm.getTimestamp());
			// The day of year is 1-based and taken in the device's default time zone: a timestamp
			// on the 34th day of its year yields setDayUrl/<userId>/<year>/34.
			int theDayOfTheYear = calendar.get(Calendar.DAY_OF_YEAR);
			int theYear = calendar.get(Calendar.YEAR);
			// If UserIdTask never saved an id, the empty default still builds a URL, with an empty
			// path segment.
			String theUserId = prefs.getString("TODAYSPLAN_USER_ID","");
			String thePath = setDayUrl + "/"+theUserId+"/"+theYear+"/"+theDayOfTheYear;
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "request URL "+ thePath);}
			boolean result = false;

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(thePath);

			//OAuth version
			httppost.addHeader("content-type", "application/json");
			httppost.addHeader("Authorization", "Bearer "+prefs.getString("ACCESS_TOKEN_TODAYSPLAN",""));
			// Builds nested JSON by hand: with heart rate 52.7 and recovery points 7.5 the body is
			// {"restingBpm":52, "hrv":{"hrv":7.5}}; the int cast truncates the heart rate and
			// values are concatenated, not escaped.
			String jsonText =
					"\"restingBpm\":"+(int)theSumm.getHeartrate()+"";
			String thehrv = "\"hrv\":"+theSumm.getRecoveryPoints();
			String hrvObject = "{" + thehrv + "}";
			jsonText = "{"+jsonText+", \"hrv\":"+hrvObject+"}";
			httppost.setEntity(new StringEntity(jsonText));

			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "Sending JSON "+jsonText);
			}

			HttpResponse response1 = httpclient.execute(httppost);
			HttpEntity entity1 = response1.getEntity();
			String responseBody = EntityUtils.toString(entity1);
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "responseBody" + responseBody);}
			// Any other body, such as a JSON object or an error page, leaves result false.
			if (responseBody.compareToIgnoreCase("true")==0) result = true;

			return result;
		}
		catch(Exception e) {e.printStackTrace();return false;}
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setContentView(R.layout.webview_auth);

		//Web view
		prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
		// Binds the same preferences file as loadPreferences, so the tasks below write where
		// pushMetrics later reads.
		editor = prefs.edit();

		webView = (WebView) findViewById(R.id.viewAuth);
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// Because accessToken is reset right here, the condition below always holds and the
		// redirect-catching client is always installed.
		accessToken = "";
		if (accessToken ==null || accessToken.length()==0) {
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "get access token with oauth2");}

			webView.setWebViewClient(
					new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Only URLs beginning with the redirect URI are intercepted; returning
						// true keeps the WebView from loading that custom scheme, while every
						// other URL gets the default handling.
						if (url.startsWith(redirectUri)) {
							// This is the authorize callback
							if (TrainingFormatter.debugLogging) {
								Log.i(logTag, "url " + url);}
							Uri uri = Uri.parse(url);
							authCode = uri.getQueryParameter("code");


							// A callback without a code parameter, such as one carrying only an
							// error, gives a null authCode; no task starts and the activity stays
							// open.
							if (authCode == null || authCode.length()==0) {
								if (TrainingFormatter.debugLogging) {
									Log.i("Authorize", "The user doesn't allow authorization.");}
							} else {
								if (TrainingFormatter.debugLogging) {
									Log.i(logTag, "Got code, get access token");}
								// authCode is a field that TokenTask reads on its worker thread,
								// so it must be set before execute, as it is here.
								new TokenTask().execute();
							}
							return true;
						}
						return super.shouldOverrideUrlLoading(view, url);
					}

				});
		}

		//Prepare to authorize and run in web view
		String authorizationUrl = buildAuthorizationUrl();
		// Loading starts only after the client is set, so the first redirect is already caught.
		webView.loadUrl(authorizationUrl);
	}


	/**
	 * Handles the OAuth2 token response.
	 * Exchanges the authorization code received from Today's Plan
	 * for an access token.
	 * After the access token is obtained, the token is stored
	 * and the user ID is requested.
	 */
	class TokenTask extends AsyncTask {

		/**
		 * Performs the POST
		 */
		protected String requestAccessToken(Object... code) {
			String theToken = "";
			try
			{
				// Create the URL and request parameters.
				HttpClient httpclient = new DefaultHttpClient();
				// Posts a form-encoded authorization_code grant with the captured code;
				// redirect_uri goes in unencoded because UrlEncodedFormEntity encodes form values
				// itself.
				HttpPost httppost = new HttpPost(accessTokenUrl);
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("code", authCode));
				nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
				nameValuePairs.add(new BasicNameValuePair("client_secret", getNativeKeyTodaysPlan()));
				nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
				nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				JSONObject responseJSON = new JSONObject(EntityUtils.toString(response.getEntity()));
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "responseJSON" + responseJSON.names());}
				// Read response and obtain access token.
				String accessToken = responseJSON.getString("access_token");
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "accesstoken received");}
				editor.commit();

				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, String.valueOf(responseJSON.names()));}
				// Reached only when the response held access_token; a missing key or a network
				// failure throws earlier, and the empty string is returned.
				theToken = accessToken;
			}  catch (Exception e) {
				// Connection error.
				e.printStackTrace();
			}
			return theToken;
		}

		/**
		 * Called by the Android system.
		 */
        @Override
		protected Object doInBackground(Object[] params) {
			// Runs on a worker thread; the returned string is passed to onPostExecute on the main
			// thread.
			return requestAccessToken(params);
		}

		/**
		 * After the POST task is called,
		 * the token code needs to be saved in preferences.
		 */
        @Override
		protected void onPostExecute(Object result) {
        	String theToken = (String)result;
			// An empty token means the exchange failed; nothing is stored and the activity stays
			// on the callback.
			if (theToken!=null && theToken.length()!=0) {
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "Got access token, store it and close this view");}
				// The token is committed before UserIdTask starts: fetchUserId reads it from prefs.
				editor.putString("ACCESS_TOKEN_TODAYSPLAN",theToken);
				editor.commit();

				//request the device user ID
				new UserIdTask().execute();

				// The flag values are committed after the user-id request starts, and then the
				// activity finishes; UserIdTask keeps running and saves the id when it completes.
				editor.putInt("USING_TODAYSPLAN_USER_AUTHORIZED",2);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS",1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS",1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER",1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_FINALSURGE",1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TODAYSPLAN",1);
				editor.commit();
				finish();
			} else {
				if (TrainingFormatter.debugLogging) {
					Log.i("Authorize", "No access token in this call");}
			}

		}
	}

	/**
	 * Fetches the account record with the stored bearer token on a worker thread and saves its id
	 * field, which pushMetrics puts into its request path.
	 */
	class UserIdTask extends AsyncTask {

		/**
		 * Performs the GET
		 */
		protected String fetchUserId(Object... code) {

			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "read user ID Todays Plan");}
			String theUserIdLoad = "";
			try {
				HttpResponse response;
				String urlStringGetID = userInfoUrl;
				JSONObject obj = null;
				new URL(urlStringGetID);
				HttpClient client = new DefaultHttpClient();
				HttpGet httpGet = new HttpGet(urlStringGetID);
				httpGet.addHeader("content-type", "application/json");
				// Reads the token from prefs rather than from a field, which is why onPostExecute
				// commits it before starting this task.
				httpGet.addHeader("Authorization", "Bearer "+prefs.getString("ACCESS_TOKEN_TODAYSPLAN",""));
				response = client.execute(httpGet);

				HttpEntity entitySessionsList = response.getEntity();
				String responseBody2 = EntityUtils.toString(entitySessionsList);
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "responseBody" + responseBody2);}
				obj = new JSONObject(responseBody2);
				// A body that is not JSON, or has no id key, throws and leaves theUserIdLoad
				// empty.
				theUserIdLoad = obj.getString("id");
			}
			catch (Exception e) {
				// Connection error.
				e.printStackTrace();}
			return theUserIdLoad;
		}

		/**
		 * Stores the user ID and closes this view.
		 */
		protected void saveUserId(String theUserId2) {
			String theUserIdLoad = theUserId2;

			// An empty id, from any failure in fetchUserId, is only logged; no preference is
			// written.
			if (theUserIdLoad!=null && theUserIdLoad.length()!=0) {
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "Got user ID correctly "+ theUserIdLoad);}
				editor.putString("TODAYSPLAN_USER_ID", theUserIdLoad);
				editor.commit();

				finish();												//close current activity
			} else {
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "Issue reading user ID");
				}			}

		}


		/**
		 * Called by the Android system.
		 */
        @Override
		protected Object doInBackground(Object[] params) {
			return fetchUserId(params);
		}

		/**
		 * After the GET task is called,
		 * the user ID needs to be saved in preferences.
		 */
        @Override
		protected void onPostExecute(Object theUserIdLoad2) {
			// Runs on the main thread with the string that fetchUserId returned.
			saveUserId((String) theUserIdLoad2);


		}
	}


}
