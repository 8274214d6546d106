/*
 * Runs an OAuth2 authorization-code sign-in with a METRICS scope inside a WebView, then later
 * posts one day's heart metrics using the stored token. onCreate loads the authorize page. When
 * the WebView is about to open the redirect URI, the code parameter goes into authCode, and
 * TokenTask exchanges it on a worker thread for an access token. onPostExecute commits that token
 * to shared preferences along with fixed flag values, then finishes the activity. pushMetrics
 * shares prefs with this flow, needs onCreate or loadPreferences to have bound it, and reads the
 * stored token for its bearer header.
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

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WebViewTrainAsOneActivity extends Activity {
	SharedPreferences prefs = null;
	SharedPreferences.Editor editor;
	// Package name and service name.
	static String packageName = "com.yourdomain.appname.oauth.trainasone";
	static String serviceName = "TrainAsOne";

	static String baseUrl = "https://beta.trainasone.com/";

	static String tokenUrl = "https://beta.trainasone.com/oauth/token";
	static String authoriseUrl = "https://beta.trainasone.com/oauth/authorise";
	/**
	 * redirectUri must match in three places: URL-encoded in the authorize URL, as the prefix
	 * tested in shouldOverrideUrlLoading, and raw in the token form.
	 */
	static String redirectUri = "trainasone-app://com.hrv4training";
	static String syncMetricsUrl = "https://beta.trainasone.com/api/sync/metrics";
	static String clientId = "HRV4Training";
	static String scope = "METRICS";
	final int state = 0;

	// User's access token.
	private String accessToken;
	private WebView webView;

	private String logTag = "TAO";

	// Authorization code.
	String authCode = "";

	/**
	 * Implemented by the native library loaded below; requestAccessToken calls it for the
	 * client_secret field, so that library must load when the class initializes.
	 */
	public native String getNativeKeyTrainAsOne();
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
		// The result reads
		// authoriseUrl?client_id=...&response_type=code&scope=METRICS&redirect_uri=<encoded
		// redirectUri>; if encoding throws, only the redirect_uri part is dropped.
		authUrlBuilder.append(authoriseUrl);
		authUrlBuilder.append("?");
		authUrlBuilder.append("client_id=" + clientId);
		authUrlBuilder.append("&response_type=code");
		authUrlBuilder.append("&scope="+scope);
		try {
			authUrlBuilder.append("&redirect_uri=" +
					URLEncoder.encode(redirectUri,"UTF-8"));
		} catch (Exception e) {e.printStackTrace();}
		if (TrainingFormatter.debugLogging) {
			Log.i(logTag, authUrlBuilder.toString());
		}		return authUrlBuilder.toString();
	}

	/**
	 * Points prefs and editor at the same preferences file onCreate uses; pushMetrics needs this
	 * when the activity was never created.
	 */
	public void loadPreferences(Context extContext) {
		prefs = extContext.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
		editor = prefs.edit();
	}

	/**
	 * Posts synchronously on the calling thread and returns true unless the response's result
	 * field equals false, ignoring case. Null input returns false; any exception, including a null
	 * prefs or network use on the main thread, is printed and returns false.
	 */
	public boolean pushMetrics (DailySummary theSumm)   {
		if (TrainingFormatter.debugLogging) {
			Log.i(logTag, "push TrainAsOne metrics");}
		if (theSumm == null) return false;
		try{
			// The pattern labels the result "Z" for UTC and the time is formatted in UTC.
			// "timeZoneKey" below is always "UTC".
			SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// For example, a timestamp of 14:05:09 in a UTC+2 zone is written as ...T12:05:09Z.
			String timeStamp = ""+utcFormat.format(theSumm.getTimestamp());
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, timeStamp);}
			// Every value is sent as a quoted JSON string: a heart rate of 52.7 becomes "52"
			// through the int cast, and rmssd is narrowed to float before printing, so 41.25
			// appears as "41.25".
			String path = syncMetricsUrl;
			JSONObject obj ;
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(path);
			String jsonText ="\"measuredAt\":\""+timeStamp+"\""+
					",\"timeZoneKey\":\""+"UTC"+"\""+
					",\"restingHeartRate\":\""+(int)theSumm.getHeartrate()+"\""+
					",\"rmssd\":\""+(float)theSumm.getRmssd()+"\""+
					",\"hrv\":\""+theSumm.getRecoveryPoints()+"\"";


			httppost.addHeader("content-type", "application/json");
			// Uses the token that TokenTask.onPostExecute committed; an empty string is sent if
			// none was stored.
			httppost.addHeader("Authorization", "Bearer "+prefs.getString("ACCESS_TOKEN_TRAINASONE",""));
			jsonText = "{"+jsonText+"}";
			httppost.setEntity(new StringEntity(jsonText));
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "Sending JSON "+jsonText);
			}
			HttpResponse response1 = httpclient.execute(httppost);
			HttpEntity entity1 = response1.getEntity();
			String responseBody = EntityUtils.toString(entity1);
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "responseBody" + responseBody);}
			// A body that is not a JSON object, or lacks a result key, throws here and makes the
			// method return false.
			obj = new JSONObject(responseBody);
			String jObj = obj.getString("result");
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "SUCCESS"+jObj);}
			// Any result other than false, such as true or an unexpected word, counts as success.
			return !jObj.equalsIgnoreCase("false");
		} catch (Exception ex) {ex.printStackTrace();}
		return false;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_auth);

		//Web view
		prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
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

		accessToken = "";
		// accessToken was just reset, so this branch always runs and the client is always
		// installed.
		if (accessToken ==null || accessToken.length()==0) {
			if (TrainingFormatter.debugLogging) {
				Log.i(logTag, "get access token with oauth2");}

			webView.setWebViewClient(
					new WebViewClient() {
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
							// Only URLs starting with the redirect URI are intercepted; returning
							// true stops the WebView from loading the custom scheme.
							if (url.startsWith(redirectUri)) {
								// This is the authorize callback
								if (TrainingFormatter.debugLogging) {
									Log.i(logTag, "url " + url);}
								Uri uri = Uri.parse(url);
								authCode = uri.getQueryParameter("code");


								// With no code parameter, authCode is null or empty, no task
								// starts, and the activity stays open.
								if (authCode == null || authCode.length()==0) {
									if (TrainingFormatter.debugLogging) {
										Log.i("Authorize", "The user doesn't allow authorization.");}
								} else {
									if (TrainingFormatter.debugLogging) {
										Log.i(logTag, "Got code, get access token");}
									// authCode is read by TokenTask on its worker thread, so it is
									// set before execute.
									new TokenTask().execute();
								}
								return true;
							}
							else return super.shouldOverrideUrlLoading(view, url);
						}

					});
		}

		//Prepare to authorize and run in web view
		String authorizationUrl = buildAuthorizationUrl();
		// The client is installed before loading, so the first redirect is caught.
		webView.loadUrl(authorizationUrl);
	}



	/**
	 * Handles the OAuth2 token response.
	 * Exchanges the authorization code received from TrainAsOne
	 * for an access token.
	 * After the access token is obtained, the token is stored.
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
				// Sends a form-encoded authorization_code grant; UrlEncodedFormEntity encodes the
				// raw redirect_uri itself.
				HttpPost httppost = new HttpPost(tokenUrl);
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("code", authCode));
				nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
				nameValuePairs.add(new BasicNameValuePair("client_secret", getNativeKeyTrainAsOne()));
				nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
				nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				JSONObject responseJSON = new JSONObject(EntityUtils.toString(response.getEntity()));

				// Read response and obtain access token.
				String accessToken = responseJSON.getString("access_token");

				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, String.valueOf(responseJSON.names()));}
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "accesstoken received");}

				// Reached only when access_token was present; a missing key or a network failure
				// throws earlier and the empty string is returned.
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
			// Runs on a worker thread; its string result goes to onPostExecute on the main thread.
			return requestAccessToken(params);
		}

		/**
		 * After the POST task is called,
		 * the token code needs to be saved in preferences.
		 */
        @Override
		protected void onPostExecute(Object result) {
        	String theToken = (String)result;
			// An empty token means the exchange failed; nothing is written and the activity stays
			// open.
			if (theToken!=null && theToken.length()!=0) {
				if (TrainingFormatter.debugLogging) {
					Log.i(logTag, "Got access token, store it and close this view");}
				editor.putString("ACCESS_TOKEN_TRAINASONE",theToken);

				// The token and the fixed flag values are committed in one batch before finish, so
				// any reader of prefs sees them together.
				editor.putInt("USING_TRAINASONE_USER_AUTHORIZED",2);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS",1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS",1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER",1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAINASONE",1);

				editor.commit();
				finish();
			} else {
				if (TrainingFormatter.debugLogging) {
					Log.i("Authorize", "No access token in this call");}
			}

		}
	}


}
