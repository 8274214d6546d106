/*
 * Runs an OAuth2 authorization-code sign-in inside a WebView and uploads daily heart-rate readings
 * with the resulting token. onCreate loads the page built by buildAuthorizationUrl. When that page
 * redirects to redirectUri, the client copies the code into authCode and starts TokenFetchTask,
 * which exchanges it for an access token off the main thread. On success the task saves the token
 * and status flags to the "DISPLAY_SETTINGS_PREFERENCES" store and closes the activity.
 * pushMetrics later reads that stored token to send one summary as JSON, and it needs prefs set,
 * by onCreate or initPreferences, before it is called.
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
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class WebViewFinalSurgeActivity extends Activity {

	private String storedToken;
	private WebView webView;
	static {
		// This runs once, when the class is initialized. If the library cannot be found, loading
		// throws UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("keys"); //JNI implementation of the correct key
	}
	/**
	 * Implemented in the native library loaded above. Its result is sent as the client_secret in
	 * the token request.
	 */
	public native String getNativeKeyFinalSurge();

	SharedPreferences prefs = null;
	SharedPreferences.Editor editor;

	//App specific variables
	final int flags = 0;
	private String logTag = "FS";
	/**
	 * The WebView client writes this on the main thread and TokenFetchTask reads it in the
	 * background. The task is started only after the field is set.
	 */
	String authCode = "";
	static String tokenUrl = "https://log.finalsurge.com/oauth/token";
	static String authorizeUrl = "https://log.finalsurge.com/oauth/authorize";
	static String redirectUri = "finalsurge-app://com.hrv4training";
	static String uploadUrl = "https://log.finalsurge.com/api/v1/HRVUpdate";
	static String clientId = "YOUR_FINALSURGE_CLIENT_ID";

	/**
	 * Returns the same milliseconds as date.getTime(), because a Timestamp built from a
	 * millisecond count reports that count back. For example, a Date at 1000 ms gives 1000. A null
	 * date throws NullPointerException.
	 */
	public static long toEpochMillis(Date date) {
	     return new Timestamp(date.getTime()).getTime();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_auth);

		//need access to shared preferences to store access token
		prefs = this.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
		editor = prefs.edit();

		webView = (WebView) findViewById(R.id.viewAuth);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	 	webView.setVerticalScrollBarEnabled(true);
	    webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		
		storedToken="";	
		
		// storedToken was set to empty just above, so this branch runs and the redirect-catching
		// client is installed on each creation.
		if(storedToken == null ||storedToken.length()==0){		
			if(TrainingFormatter.debugLogging)Log.i(logTag,"get access token with oauth2");
			
			// Set WebView client to enable 
			// "* User Authorization" screen callback
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the redirect target is intercepted. Every other URL falls through to the
				// default handling, so the sign-in pages load normally.
				if (url.startsWith(redirectUri)) {
					if(TrainingFormatter.debugLogging)Log.i(logTag,"url "+url);

						// Parse the URL 
						Uri uri = Uri.parse(url);

						// Try to get authorization code
						authCode = uri.getQueryParameter("code");

					// A redirect with a missing or empty code parameter ends the flow here.
					// Returning true keeps the WebView from loading the redirect, and the activity
					// stays open.
					if (authCode == null || authCode.length()==0) {
						if(TrainingFormatter.debugLogging)Log.i("Authorize","The user doesn't allow authorization.");
						return true;
					}
					if(TrainingFormatter.debugLogging)Log.i(logTag,"Got code, get access token");
					// Try to get access token
					TokenFetchTask mFetchTokenTask = new TokenFetchTask();
					// A new task is created for each redirect, because an AsyncTask instance can
					// run only once.
					mFetchTokenTask.execute();
					return true;

				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		} 

		
		 String url = buildAuthorizationUrl();
			webView.loadUrl(url);
	}

	private String buildAuthorizationUrl() {
		
		if(TrainingFormatter.debugLogging)Log.i(logTag,"sendAuthorizationRequest");

		StringBuilder builder = new StringBuilder();
		builder.append(authorizeUrl);

		// Add query
		builder.append("?");

		// Add client Id
		builder.append("client_id=" + clientId );

		// Add response type
		builder.append("&response_type=code");

		// Add redirect uri
		try {

			builder.append("&redirect_uri="
					+ URLEncoder.encode(redirectUri, "UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();

		}


		if(TrainingFormatter.debugLogging)Log.i(logTag,builder.toString());
		return builder.toString();
	}

	/**
	 * Lets pushMetrics run on an instance that did not go through onCreate. Without this or
	 * onCreate, prefs is null, and pushMetrics catches the resulting exception and returns false.
	 */
	public void initPreferences(Context context) {
		prefs = context.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", 0);
		editor = prefs.edit();
	}

	/**
	 * This is a raw AsyncTask: doInBackground returns the token as an Object, and onPostExecute
	 * casts it back to String.
	 */
	class TokenFetchTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {	
			
			try{
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(tokenUrl);
			// List of parameters
			List<NameValuePair> args = new ArrayList<NameValuePair>();
			args.add(new BasicNameValuePair("code", authCode));
			args.add(new BasicNameValuePair("client_id", clientId));
			args.add(new BasicNameValuePair("client_secret", getNativeKeyFinalSurge()));
			args.add(new BasicNameValuePair("redirect_uri", redirectUri ) );
			args.add(new BasicNameValuePair("grant_type", "authorization_code" ));

			// We will send a POST request
			post.setEntity(new UrlEncodedFormEntity(args));
			HttpResponse response = client.execute(post);

			// A reply that is not JSON or has no access_token throws here and ends in the catch,
			// which returns an empty string.
			JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
			String access_token = json.getString("access_token");	
			if(TrainingFormatter.debugLogging)Log.i(logTag,"accesstoken received");
			if(TrainingFormatter.debugLogging)Log.i(logTag,"token response received");
			
			return access_token;
			} catch (Exception e) {
				e.printStackTrace();
				return "";}	
		}

		protected void storeAccessToken(String accessToken) {
			// An empty token, which any failure above produces, stores nothing and leaves the
			// sign-in page open.
			if(accessToken == null || accessToken.length() == 0){
				if(TrainingFormatter.debugLogging)Log.i("Authorize","No access token in this call");
				
			} else {
				if(TrainingFormatter.debugLogging)Log.i(logTag,"Got access token, store it and close this view");
				// Saves the token, marks this link as authorized with 2, and resets the four
				// in-progress flags to 1, all in one commit before the activity closes.
				editor.putString("ACCESS_TOKEN_FINALSURGE", accessToken);
				editor.putInt("USING_FINALSURGE_USER_AUTHORIZED", 2);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);
				editor.putInt("IS_TRYING_TO_AUTHORIZE_FINALSURGE", 1);
				editor.commit();

				WebViewFinalSurgeActivity.this.finish();
			}
		}
		
		/**
		 * Runs on the main thread after doInBackground, so the preference writes and finish happen
		 * there.
		 */
		protected void onPostExecute(Object a) {
			storeAccessToken((String)a);
		}

	}
	
	/**
	 * Performs the network call on the calling thread, so it must be called off the main thread.
	 * It returns true only when the reply parses and its Success value is anything other than
	 * "false" in any letter case. A null summary, a network error, a non-JSON reply or a missing
	 * Success key all give false.
	 */
	public boolean pushMetrics(DailySummary curr){
		if(TrainingFormatter.debugLogging)Log.i(logTag,"push final surge metrics");

		if(curr!=null){
			//send data to Final Surge
			try{
				String requestURL = uploadUrl;
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(requestURL);

				post.addHeader("content-type", "application/json");
				// With no stored token, the getString default is empty, so the header is just
				// "Bearer ".
				post.addHeader("Authorization", "Bearer "+prefs.getString("ACCESS_TOKEN_FINALSURGE",""));
				post.addHeader("client-id", clientId);
				
				if(TrainingFormatter.debugLogging)Log.i(logTag,"access token present "+(prefs.getString("ACCESS_TOKEN_FINALSURGE","").length()!=0));
				
				String result = toEpochMillis(curr.getTimestamp()) + "";
				if(TrainingFormatter.debugLogging)Log.i(logTag,result);
				
				// The JSON is built by joining strings, not with a JSON library. For example, a
				// timestamp of 1000 ms and a heart rate of 52.7 give
				// {"vital_date":1000,"heart_rate_resting":52,...}, because the int cast truncates.
				// The last field takes the string form of getRecoveryPoints().
				String Content = "\"vital_date\":"+result+","
						+ "\"heart_rate_resting\":"+(int)curr.getHeartrate()+","
								+ "\"heart_rate_variability\":"+curr.getRecoveryPoints();

				Content = "{"+Content+"}";

				StringEntity se = new StringEntity(Content);
				post.setEntity(se);

				if(TrainingFormatter.debugLogging)Log.i(logTag,"post "+post.toString());
				if(TrainingFormatter.debugLogging)Log.i(logTag,"post headers "+post.getAllHeaders().toString());

				if(TrainingFormatter.debugLogging)Log.i(logTag,"Sending JSON "+Content);

				HttpResponse response = client.execute(post);
				String responseBody = EntityUtils.toString(response.getEntity());
				if(TrainingFormatter.debugLogging)Log.i(logTag,"responseBody"+responseBody);
				JSONObject temp1 = new JSONObject(responseBody);
				// getString also returns a JSON boolean as its text, so both false and "false"
				// reach the check below.
				String succ = temp1.getString("Success");
				if(TrainingFormatter.debugLogging)Log.i(logTag,"success"+succ);

				if(succ.equalsIgnoreCase("false")) return false;

				return true;
			} catch (Exception e) {
				e.printStackTrace();

			}
		} else {
			if(TrainingFormatter.debugLogging)Log.i(logTag,"Curr summary is null");
		}


		return false;
	}
	

}
