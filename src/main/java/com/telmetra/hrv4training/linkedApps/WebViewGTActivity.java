/*
 * Runs an OAuth2 authorization-code login inside a WebView, keeps the resulting tokens in shared
 * preferences, and can post one day's heart-rate summary to a metrics endpoint. onCreate loads the
 * authorize page. A WebViewClient watches for the redirect URI, takes the code from it and starts
 * AuthCodeTokenTask, which trades the code, client id and native-supplied secret for tokens off
 * the main thread. On success the access token and several status ints are committed and the
 * activity finishes; a failed exchange leaves the page open. refreshAccessToken and pushMetrics
 * use the same prefs and editor, so onCreate or initPreferences must run first.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.text.SimpleDateFormat;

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

public class WebViewGTActivity extends Activity {

	private String storedToken;
	/**
	 * Read by RefreshTokenTask on its background thread; only refreshAccessToken sets it.
	 */
	private String refreshToken;
	private WebView webView;
	/**
	 * Null until onCreate or initPreferences runs; pushMetrics reads the access token from it.
	 */
	SharedPreferences prefs = null; // to store preferences and data
	/**
	 * One editor holds the puts from both token tasks; nothing reaches disk until one of them
	 * calls commit.
	 */
	SharedPreferences.Editor editor;
	/**
	 * 0 is Context.MODE_PRIVATE, so the preferences file belongs to this app alone.
	 */
	final int mode = 0;

	// the client secret is provided by the native library
	static {
		// Runs once when the class is first loaded; if the keys library cannot be found, the class
		// fails to load with an UnsatisfiedLinkError before any method can run.
		System.loadLibrary("keys");
	}

	// genetrainer -- set credentials
	static String tokenUrl = "https://genetrainer.eu.auth0.com/oauth/token";

	static String authorizeUrl = "https://genetrainer.eu.auth0.com/authorize";
	/**
	 * Used three ways: as redirect_uri in the authorize URL, as the prefix that marks the callback
	 * in shouldOverrideUrlLoading, and again in both token requests.
	 */
	static String redirectUri = "genetrainer-app://com.hrv4training";
	static String metricsUrl = "https://science-api-staging.genetrainer.com/v1/athletes/measurements/hrv";
	static String clientId = "YOUR_GENETRAINER_CLIENT_ID";
	/**
	 * Space-separated scopes; offline_access asks the server for the refresh_token that
	 * requestAuthToken reads.
	 */
	static String scope = "write profile openid email offline_access";

	/**
	 * Implemented in the keys library; its value goes out as client_secret in both token requests.
	 */
	public native String getNativeKeyGT();

	private String logTag = "G";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_auth);

		// initialize the prefs
		prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", mode);
		editor = prefs.edit();

		// enable the web view
		webView = (WebView) findViewById(R.id.viewAuth);
		// Fit the page to the screen width and start zoomed out, so the whole login form shows at
		// once.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		// Both settings are off by default in a WebView; the hosted login page is given DOM
		// storage and JavaScript here.
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);

		// check if we already have the data
		storedToken = "";
		if ((storedToken != null) && (storedToken.length() != 0)) {

		} else {

			if (TrainingFormatter.debugLogging)
				Log.i(logTag, "get access token with oauth2");

			// Only navigations whose URL starts with redirectUri are intercepted; every other URL
			// falls through to default handling, so the login pages load normally.
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Example: a callback of redirectUri?code=abc gives authCode "abc" and starts
					// the exchange; a callback with no code query gives null and is still answered
					// with true, so the custom-scheme URL is never loaded.
					if (url.startsWith(redirectUri)) {

						if (TrainingFormatter.debugLogging)
							Log.i(logTag, "url " + url);
						Uri uri = Uri.parse(url);
						// Written here on the UI thread; AuthCodeTokenTask reads this field later
						// on its worker thread.
						authCode = uri.getQueryParameter("code"); // get the authorization code
						if ((authCode != null) && (authCode.length() != 0)) {
							if (TrainingFormatter.debugLogging)
								Log.i(logTag, "Got code, get access token");

							// Returning true stops the WebView from loading the callback URL; the
							// exchange itself runs in the background.
							new AuthCodeTokenTask().execute(); // get token request from authorization code
							return true;
						} else {
							// no authorization code
							if (TrainingFormatter.debugLogging)
								Log.i("Authorize", "The user doesn't allow authorization.");
							return true;
						}

					}

					return super.shouldOverrideUrlLoading(view, url);
				}
			});
		}

		// Built and loaded after the client is installed, so the first redirect is already
		// watched.
		String myURL = buildAuthorizeUrl();
		// open the web page
		webView.loadUrl(myURL);

	}

	String authCode = "";

	/**
	 * Only redirect_uri is percent-encoded; client_id, scope and audience are appended as they
	 * stand.
	 */
	private String buildAuthorizeUrl() {

		if (TrainingFormatter.debugLogging)
			Log.i(logTag, "sendAuthorizationRequest");
		StringBuilder builder = new StringBuilder(authorizeUrl);
		builder.append("?").append("client_id=" + clientId);
		builder.append("&response_type=code");
		builder.append("&scope=" + scope);
		builder.append("&audience=https://science-api.genetrainer.com");
		try {
			// UTF-8 is always available on Java, so the catch should not fire; if it did,
			// redirect_uri would be left out of the URL.
			builder.append("&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8"));
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		if (TrainingFormatter.debugLogging)
			Log.i(logTag, builder.toString());
		return builder.toString();
	}

	// Initialize shared preferences if not already done
	public void initPreferences(Context context) {
		// Lets a caller that holds a Context but never ran onCreate set prefs and editor, which
		// pushMetrics and storeToken dereference.
		prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", mode);
		editor = prefs.edit();
	}

	/**
	 * Returns at once; the new access token is stored later on the UI thread by storeToken, which
	 * also finishes this activity.
	 */
	public void refreshAccessToken(String refreshToken) {

		if (TrainingFormatter.debugLogging)
			Log.i(logTag, "refreshAccessToken");
		this.refreshToken = refreshToken;
		new RefreshTokenTask().execute(); // refresh token task
	}

	/**
	 * Posts one summary and reports acceptance; the network call blocks the calling thread, so
	 * this must run off the main thread, where Android rejects network I/O. A null ds returns
	 * false with no request.
	 */
	public boolean pushMetrics(DailySummary ds) {

		if (TrainingFormatter.debugLogging)
			Log.i(logTag, "push GT metrics");

		boolean mesApresEtAu = false;
		if (ds != null) {
			try {
				// UTC timestamp with a literal Z suffix; Locale.US keeps the digits ASCII whatever
				// the device locale.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
				df.setTimeZone(TimeZone.getTimeZone("UTC"));
				String dt_string = "" + df.format(ds.getTimestamp());

				if (TrainingFormatter.debugLogging)
					Log.i(logTag, dt_string);

				String URL = metricsUrl;

				HttpClient httpclient = new DefaultHttpClient();

				HttpPost httppost = new HttpPost(URL);

				httppost.addHeader("content-type", "application/json");
				// Sends "Bearer " with an empty token if none was stored; a null prefs throws here
				// and the catch turns it into false.
				httppost.addHeader("Authorization", "Bearer " + prefs.getString("ACCESS_TOKEN_GENETRAINER", ""));

				// The JSON is built by hand and every value is quoted, so numbers go out as
				// strings. Example: a heartrate of 61.8 is cast to int and sent as "61".
				String param2 = "\"DateTime\":\"" + dt_string + "\",";
				String param3 = "\"TimeZoneId\":\"GMT\",";
				String param4 = "\"Pulse\":\"" + ((int) ds.getHeartrate()) + "\",";
				String param5 = "\"HRV\":\"" + ds.getRecoveryPoints() + "\"";
				String strg = "{" + param2 + param3 + param4 + param5 + "}";

				if (TrainingFormatter.debugLogging)
					Log.i(logTag, "Sending JSON " + strg);
				httppost.setEntity(new StringEntity(strg));

				HttpResponse httpRes = httpclient.execute(httppost);
				HttpEntity resEntity = httpRes.getEntity();

				String responseBody = EntityUtils.toString(resEntity);
				if (TrainingFormatter.debugLogging)
					Log.i(logTag, "responseBody" + responseBody + " length " + responseBody.length());

				// Any other length, a longer error body included, yields false; the HTTP status
				// code is not checked.
				if (responseBody.length() == 2) // a two-character body signals success
					mesApresEtAu = true;

			} catch (Exception e) {
				// Network errors, a null prefs or a failed request all end here as false.
				e.printStackTrace();
				mesApresEtAu = false;
			}
		}
		return mesApresEtAu;

	}

	/**
	 * Raw AsyncTask: doInBackground trades refreshToken for a new access token, and onPostExecute
	 * passes the result to storeToken on the UI thread.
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

				HttpPost httpPost = new HttpPost(tokenUrl);

				// specify what to ask for
				List<NameValuePair> postParam = new ArrayList<NameValuePair>();
				postParam.add(new BasicNameValuePair("refresh_token", refreshToken));
				postParam.add(new BasicNameValuePair("client_id", clientId));
				postParam.add(new BasicNameValuePair("client_secret", getNativeKeyGT()));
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
		 * Empty output means the exchange failed: nothing is written and the activity stays open.
		 * On success, commit runs before finish, so the token is on disk before the activity
		 * closes.
		 */
		protected void storeToken(String output) {
			if ((output != null) && (output.length() != 0)) {

				if (TrainingFormatter.debugLogging)
					Log.i(logTag, "Got access token, store it and close this view");
				// store token and mark the account as linked, clearing all pending authorization flags
				editor.putString("ACCESS_TOKEN_GENETRAINER", output);
				editor.putInt("USING_GENETRAINER_USER_AUTHORIZED", 2);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);

				editor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);

				editor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);

				editor.commit();
				finish();
			} else {
				if (TrainingFormatter.debugLogging)
					Log.i("Authorize", "No access token in this call");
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
		 * Sends the code from the redirect as an authorization_code grant. Both tokens are read
		 * with getString, so a response missing either one throws and the method returns empty
		 * with nothing stored.
		 */
		protected String requestAuthToken(Object... urls) {

			String responseString = "";
			try {

				HttpClient httpClient = new DefaultHttpClient();

				HttpPost httpPost = new HttpPost(tokenUrl);

				// specify what to ask for
				List<NameValuePair> postParam = new ArrayList<NameValuePair>();

				postParam.add(new BasicNameValuePair("code", authCode));
				postParam.add(new BasicNameValuePair("client_id", clientId));
				postParam.add(new BasicNameValuePair("client_secret", getNativeKeyGT()));
				postParam.add(new BasicNameValuePair("redirect_uri", redirectUri));
				postParam.add(new BasicNameValuePair("grant_type", "authorization_code"));

				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postParam);
				httpPost.setEntity(entity);

				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity resEntity = response.getEntity();
				String responseBody = EntityUtils.toString(resEntity);

				JSONObject json = new JSONObject(responseBody);

				String accesstoken = json.getString("access_token");
				String refreshtoken = json.getString("refresh_token"); // also get refresh token
				// The refresh token is committed here, on the worker thread, before storeToken
				// checks the access token.
				editor.putString("REFRESH_TOKEN_GENETRAINER", refreshtoken);
				editor.commit();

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
			if ((output != null) && (output.length() != 0)) {

				if (TrainingFormatter.debugLogging)
					Log.i(logTag, "Got access token, store it and close this view");
				// store token and mark the account as linked, clearing all pending authorization flags
				editor.putString("ACCESS_TOKEN_GENETRAINER", output);
				editor.putInt("USING_GENETRAINER_USER_AUTHORIZED", 2);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);

				editor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);

				editor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);

				editor.commit();
				finish();
			} else {
				if (TrainingFormatter.debugLogging)
					Log.i("Authorize", "No access token in this call");
			}

		}

		@Override
		protected Object doInBackground(Object... urlType) {
			return requestAuthToken(urlType);
		}

		@Override
		protected void onPostExecute(Object message) {
			storeToken((String) message);
		}
	}

}
