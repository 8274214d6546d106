/*
 * Runs an OAuth2 authorization-code sign-in to the TrainingPeaks API inside a WebView, then uses
 * the stored tokens to push daily metrics and pull workouts. onCreate loads the authorize page.
 * When that page redirects to redirectUri, the code query parameter is copied into authCode and an
 * AuthorizationCodeTask exchanges it off the UI thread. The refresh token and the access token are
 * saved to the "DISPLAY_SETTINGS_PREFERENCES" file before the activity finishes. RefreshTokenTask
 * follows the same path for a token handed to refreshAccessToken. pushMetrics and importWorkouts
 * read the access token from those preferences and make synchronous HTTP calls, so prefs must be
 * set first (by onCreate or initPreferences); importWorkouts also needs context, which only
 * initPreferences sets.
 */
package com.telmetra.hrv4training.linkedApps;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.utilities.TrainingFormatter;
import com.telmetra.hrv4training.utilities.DateUtils;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WebViewTPActivity extends AppCompatActivity {

    private WebView webView;

    static{
        // Loads the "keys" native library once, when the class is initialised, so getNativeKeyTP
        // can be bound; calling that native method without the library would throw
        // UnsatisfiedLinkError.
        System.loadLibrary("keys");
    }

    //Client secret for the TrainingPeaks token endpoint, provided by the native library.
    public native String getNativeKeyTP();

    private String logTag = "TP";
    /**
     * Only initPreferences assigns this, and importWorkouts passes it on to WorkoutImporter.
     */
    private Context context;

    static String serviceName = "TrainingPeaks";
    static String siteUrl = "https://wwww.trainingpeaks.com/";
    static String tokenUrl = "https://oauth.trainingpeaks.com/oauth/token";
    static String authorizeUrl = "https://oauth.trainingpeaks.com/oauth/authorize";
    /**
     * The URL filter in onCreate, the authorize URL and the code-exchange request all use this
     * value, so they must keep matching.
     */
    static String redirectUri = "https://oauth-redirect.example";
	static String metricsUrl = "https://api.trainingpeaks.com/v1/metrics";
    static String workoutsUrl = "https://api.trainingpeaks.com/v1/workouts";
    static String fileUrl = "https://api.trainingpeaks.com/v1/file";

    static String clientId = "YOUR_CLIENT_ID";
    static String scope = "metrics workouts:read";

    /**
     * Holds the shared preferences file; the editor below is shared by the main-thread methods and
     * both background tasks.
     */
    SharedPreferences prefs = null;
    SharedPreferences.Editor prefsEditor;

    static String oauthPackageName = "com.example.appname.oauth.trainingpeaks";

    final int defaultFlag = 0;

    private String existingToken;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Preferences are opened before the WebView is set up, because the token tasks commit
        // through prefsEditor.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_auth);

        //get shared preference file
        prefs = getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES",MODE_PRIVATE);
        prefsEditor = prefs.edit();

        //Initializing webView
        webView = (WebView) findViewById(R.id.viewAuth);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // JavaScript, DOM storage and script-opened windows are enabled for every page this
        // WebView loads.
        webView.getSettings().setJavaScriptEnabled(true);

        // Because existingToken is set to empty just above, the check below is always true and the
        // redirect interceptor is always installed.
        existingToken = "";

        if ((existingToken == null) || (existingToken.length() == 0)){
            if(TrainingFormatter.debugLogging){Log.i(logTag, "get access token with oauth2");}
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Redirects to redirectUri are caught here instead of being loaded, so the
                    // authorization result never reaches the network.
                    if (url.startsWith(redirectUri)) {
                        if(TrainingFormatter.debugLogging){Log.i(logTag, "url " + url);}
                        Uri uri = Uri.parse(url);
                        // Stored in a field rather than passed as an argument;
                        // AuthorizationCodeTask reads authCode when it runs in the background.
                        authCode = uri.getQueryParameter("code");
                        // No code in the redirect (for example when the user declines) only logs;
                        // returning true stops the load and leaves the activity open.
                        if ((authCode == null) || (authCode.length() == 0)) {
                            if (TrainingFormatter.debugLogging) {
                                Log.i("Authorize", "The user doesn't allow authorization.");
                            }
                            return true;
                        } else {
                            if(TrainingFormatter.debugLogging){Log.i(logTag, "Got code, get access token");}
                            AuthorizationCodeTask acTask = new AuthorizationCodeTask();
                            // The token exchange runs on an AsyncTask worker thread, and its
                            // result comes back through onPostExecute on the UI thread.
                            acTask.execute();
                            return true;
                        }
                    }
                    // Any other URL, such as the login pages, gets the default WebView handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
        }

        // The authorize URL is loaded only after the client is installed, so even an immediate
        // redirect is intercepted.
        String authUrl = buildAuthorizationUrl();
        webView.loadUrl(authUrl);
    }

    /**
     * Values are appended as they stand, without URL encoding, so the result looks like
     * authorizeUrl + "?&client_id=…&response_type=code&scope=metrics
     * workouts:read&redirect_uri=…", with the space in scope kept literal.
     */
    private String buildAuthorizationUrl()
    {
        if(TrainingFormatter.debugLogging){Log.i(logTag, "sendAuthorizationRequest");}
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(authorizeUrl);
        urlBuilder.append("?");
        urlBuilder.append("&client_id=" + clientId);
        urlBuilder.append("&response_type=code");
        urlBuilder.append("&scope="+scope);
        urlBuilder.append("&redirect_uri="+redirectUri);

        if(TrainingFormatter.debugLogging){Log.i(logTag, urlBuilder.toString());}
        return urlBuilder.toString();
    }

    /**
     * Lets code that never ran onCreate set up context and prefs, which pushMetrics and
     * importWorkouts both read.
     */
    public void initPreferences(Context cnt) {
        context = cnt;
        prefs = cnt.getSharedPreferences("DISPLAY_SETTINGS_PREFERENCES", MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    /**
     * A raw AsyncTask: the code exchange runs in doInBackground and storing the token runs in
     * onPostExecute.
     */
    class AuthorizationCodeTask extends AsyncTask {

        /**
         * Posts a form-encoded authorization_code grant and reads access_token and refresh_token
         * from the JSON reply. Any failure (network error, a body that isn't JSON, or a missing
         * field) returns "". That includes a reply with access_token but no refresh_token, since
         * getString throws before the return. Only the refresh token is committed here; the access
         * token goes back to onPostExecute.
         */
        protected String exchangeCodeInBackground(Object... args)
        {
            String accessToken = "";

            try{

                // authCode was filled by the WebViewClient before execute() was called.
                String code = authCode;

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(tokenUrl);

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("code", code));
                nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
                // The client secret comes from the native library for each request.
                nameValuePairs.add(new BasicNameValuePair("client_secret", getNativeKeyTP()));
                nameValuePairs.add(new BasicNameValuePair("redirect_uri", redirectUri));
                nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code"));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                String responseBody = EntityUtils.toString(resEntity);

                JSONObject obj = new JSONObject(responseBody);
                accessToken = obj.getString("access_token");
                String refreshToken = obj.getString("refresh_token");

                prefsEditor.putString("REFRESH_TOKEN_TRAININGPEAKS", refreshToken);
                // commit writes synchronously; that is acceptable here because this code runs on
                // the worker thread.
                prefsEditor.commit();

            }catch (Exception e) {
                e.printStackTrace();
                return "";
            }

            return accessToken;
        }

        /**
         * An empty token only logs, so the WebView stays on screen. A real token is saved along
         * with the flag values, and then the activity closes.
         */
        protected void storeAccessToken(String accessToken)
        {
            if ((accessToken == null) || (accessToken.length() == 0)){
                if(TrainingFormatter.debugLogging){Log.i("Authorize", "No access token in this call");}
            }
            else {
                if(TrainingFormatter.debugLogging){Log.i(logTag, "Got access token, store it and close this view");}
                prefsEditor.putString("ACCESS_TOKEN_TRAININGPEAKS", accessToken);
                // Writes 2 to the authorized flag and 1 to the trying-to-authorize flags,
                // including the SPORTTRACKS and GENETRAINER keys, all in one commit.
                prefsEditor.putInt("USING_TRAININGPEAKS_USER_AUTHORIZED", 2);
                prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);

                prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
                prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);

                prefsEditor.commit();

                // Ends this activity once the token is saved, returning to whatever screen started
                // it.
                finish();
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {

            return exchangeCodeInBackground(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because exchangeCodeInBackground only returns String values, with ""
            // on failure.
            storeAccessToken((String)result);
        }
    }

    /**
     * Set by refreshAccessToken and read by RefreshTokenTask when it runs, not when it is created.
     */
    private String refreshToken;
    String authCode = "";

    /**
     * The token is stored in a field before the task starts. A second call made before the first
     * task reaches its request replaces the token that request will send.
     */
    public void refreshAccessToken(String token)
    {
        if(TrainingFormatter.debugLogging){Log.i(logTag, "refreshAccessToken");}
        this.refreshToken = token;
		RefreshTokenTask tsTask = new RefreshTokenTask();
		tsTask.execute();
    }
	
    /**
     * Works like AuthorizationCodeTask but uses the refresh_token grant; the reply's refresh token
     * is not read, so the stored REFRESH_TOKEN_TRAININGPEAKS value stays the same.
     */
    class RefreshTokenTask extends AsyncTask {

        /**
         * access_token is assigned last in the try block, so any exception leaves the result as ""
         * and nothing is stored.
         */
        protected String refreshInBackground(Object... args)
        {
            String accessToken = "";

            try{

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(tokenUrl);

                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("refresh_token", refreshToken));
                nameValuePairs.add(new BasicNameValuePair("client_id", clientId));
                nameValuePairs.add(new BasicNameValuePair("client_secret", getNativeKeyTP()));
                nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));

                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();

                String responseBody = EntityUtils.toString(resEntity);

                JSONObject obj = new JSONObject(responseBody);
                accessToken = obj.getString("access_token");

            }catch (Exception e) {
                e.printStackTrace();
            }

            return accessToken;
        }

        /**
         * Uses the same storage and flag values as storeAccessToken, and also calls finish() on
         * success.
         */
        protected void storeRefreshedToken(String accessToken)
        {
            if ((accessToken == null) || (accessToken.length() == 0)){
                if(TrainingFormatter.debugLogging){Log.i("Authorize", "No access token in this call");}
            }
            else {
                if(TrainingFormatter.debugLogging){Log.i(logTag, "Refreshed access token, store it and close this view");}
                prefsEditor.putString("ACCESS_TOKEN_TRAININGPEAKS", accessToken);
                prefsEditor.putInt("USING_TRAININGPEAKS_USER_AUTHORIZED", 2);
                prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_TRAININGPEAKS", 1);

                prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_SPORTTRACKS", 1);
                prefsEditor.putInt("IS_TRYING_TO_AUTHORIZE_GENETRAINER", 1);

                prefsEditor.commit();

                finish();
            }
        }

        @Override
        protected Object doInBackground(Object[] args) {

            return refreshInBackground(args);
        }

        @Override
        protected void onPostExecute(Object result) {
            storeRefreshedToken((String)result);
        }
    }

	/**
	 * Sends one JSON object to the metrics endpoint. Each optional field is added only when its
	 * TP_SETTINGS_ key holds 2; the default of 0 leaves it out. Every exception is caught and
	 * returns false.
	 */
	public boolean pushMetrics(DailySummary summary){
        if(TrainingFormatter.debugLogging){Log.i(logTag, "push metrics");}

        // A null summary, or a sleep quality of 9 or less, skips the upload and returns false.
        if ((summary != null) && (summary.getSleepQuality() > 9)){
            try{
				
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String TPDate = "" + formatter.format(summary.getTimestamp());

                // The formatter gives a value ending in "T06:30:00Z". Dropping the final character
                // and appending ".000Z" gives "T06:30:00.000Z", which adds milliseconds.
                TPDate = TPDate.substring(0, TPDate.length()-1) + ".000Z";

                if(TrainingFormatter.debugLogging){Log.i(logTag, TPDate);}

                java.net.URL url = new URL(metricsUrl);

                HttpClient client = new DefaultHttpClient();
                HttpPost post = new HttpPost(metricsUrl);

                post.addHeader("content-type", "application/json");
                // If no access token is stored, the header is just "Bearer ".
                post.addHeader("Authorization", "Bearer " + prefs.getString("ACCESS_TOKEN_TRAININGPEAKS", ""));

                // Holds the required fields, with numbers sent as quoted strings. Optional fields
                // are prepended below, so the last enabled check (Injury) ends up first in the
                // object.
                String postMsg = "\"UploadClient\":\"YOUR_CLIENT_ID\",\"DateTime\":\"" + TPDate + "\",\"TimeZoneId\":\"GMT\",\"hrv\":\"" + summary.getRecoveryPoints() + "\"";

                if(prefs.getInt("TP_SETTINGS_HR", 0) == 2){
                    postMsg = "\"Pulse\":\"" + Math.round(summary.getHeartrate()) + "\"," + postMsg;
                }

                if(prefs.getInt("TP_SETTINGS_MENSTRUATION", 0) == 2){
                    if(summary.getMenstrualCycle() == 1){
                        postMsg = "\"Menstruation\":\"Medium\"," + postMsg;
                    } else {
                        postMsg = "\"Menstruation\":\"None\"," + postMsg;
                    }
                }
                if(prefs.getInt("TP_SETTINGS_ENERGY", 0) == 2){
                    // Energy mapping: 5 gives Normal, 30 gives WorseThanNormal, 60 and 70 give
                    // Normal, and 80 gives BetterThanNormal.
                    if(summary.getEnergy() < 10){
                        postMsg = "\"Mood\":\"Normal\"," + postMsg;
                    } else if(summary.getEnergy() < 50){
                        postMsg = "\"Mood\":\"WorseThanNormal\"," + postMsg;
                    } else if(summary.getEnergy() > 70){
                        postMsg = "\"Mood\":\"BetterThanNormal\"," + postMsg;
                    } else {
                        postMsg = "\"Mood\":\"Normal\"," + postMsg;
                    }
                }
                if(prefs.getInt("TP_SETTINGS_MOTIVATION", 0) == 2){
                    if(TrainingFormatter.debugLogging){Log.i(logTag, "currSummary.getTraining_motivation() " + summary.getTrainingMotivation());}
                    // Motivation mapping: below 10 gives AboveAverage, 10 to 59 gives
                    // BelowAverage, and 60 or more gives AboveAverage.
                    if(summary.getTrainingMotivation() < 10){
                        postMsg = "\"Motivation\":\"AboveAverage\"," + postMsg;
                    } else if(summary.getTrainingMotivation() < 60){
                        postMsg = "\"Motivation\":\"BelowAverage\"," + postMsg;
                    } else{
                        postMsg = "\"Motivation\":\"AboveAverage\"," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_PHYSICAL_CONDITION", 0) == 2){
                    // Physical condition is split only at 60: 59 gives BelowAverage and 60 gives
                    // AboveAverage.
                    if(summary.getTrainingPhysicalCondition() < 60){
                        postMsg = "\"OverallFeeling\":\"BelowAverage\"," + postMsg;
                    } else{
                        postMsg = "\"OverallFeeling\":\"AboveAverage\"," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_SICKNESS", 0) == 2){
                    if(summary.getSickness() == 1){
                        postMsg = "\"Sickness\":\"Sick\"," + postMsg;
                    } else {
                        postMsg = "\"Sickness\":\"Healthy\"," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_SLEEP_QUALITY", 0) == 2){
                    if(TrainingFormatter.debugLogging){Log.i(logTag, "currSummary.getSleep_quality() " + summary.getSleepQuality());}
                    // Sleep quality uses the same bands as energy: 30 gives Poor, 60 gives
                    // Average, and 80 gives Good.
                    if(summary.getSleepQuality() < 10){
                        postMsg = "\"SleepQuality\":\"Average\"," + postMsg;
                    } else if (summary.getSleepQuality() < 50){
                        postMsg = "\"SleepQuality\":\"Poor\"," + postMsg;
                    } else if(summary.getSleepQuality() > 70){
                        postMsg = "\"SleepQuality\":\"Good\"," + postMsg;
                    } else {
                        postMsg = "\"SleepQuality\":\"Average\"," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_SLEEP_TIME", 0) == 2){
                    // Divides by 3600, so 27000 becomes 7.5 hours. That value is sent as "7.5"; 3
                    // hours or fewer, or 16 or more, is left out.
                    double hours = (summary.getSleepTime() / 60.0) / 60.0;
                    if((hours > 3) && (hours < 16)){
                        postMsg = "\"SleepHours\":\"" + hours + "\"," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_SORENESS", 0) == 2){
                    // Soreness mapping: 30 gives Low, 60 gives Moderate, and 80 gives High; values
                    // under 10 also give Moderate.
                    if(summary.getMuscles() < 10){
                        postMsg = "\"Soreness\":\"Moderate\"," + postMsg;
                    } else if (summary.getMuscles() < 50){
                        postMsg = "\"Soreness\":\"Low\"," + postMsg;
                    } else if(summary.getMuscles() > 70){
                        postMsg = "\"Soreness\":\"High\"," + postMsg;
                    } else {
                        postMsg = "\"Soreness\":\"Moderate\"," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_FATIGUE", 0) == 2){
                    // Fatigue uses the same bands as soreness: 30 gives Low, 80 gives High, and
                    // anything else gives Average.
                    if(summary.getFatigue() < 10){
                        postMsg = "\"Fatigue\":\"Average\"," + postMsg;
                    } else if (summary.getFatigue() < 50){
                        postMsg = "\"Fatigue\":\"Low\"," + postMsg;
                    } else if(summary.getFatigue() > 70){
                        postMsg = "\"Fatigue\":\"High\"," + postMsg;
                    } else {
                        postMsg = "\"Fatigue\":\"Average\"," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_NOTE", 0) == 2){
                    if(summary.getManualDescription().length() > 0){
                        // JSONObject.quote adds the surrounding quotes and escapes any quotes or
                        // backslashes in the note, so the note cannot break the JSON.
                        postMsg = "\"Notes\":" + JSONObject.quote(summary.getManualDescription()) + "," + postMsg;
                    }
                }

                if(prefs.getInt("TP_SETTINGS_INJURY", 0) == 2){
                    if(summary.getInjury().length() > 0){
                        // Any non-empty injury text sends Injured; the text itself is not
                        // uploaded.
                        postMsg = "\"Injury\":\"Injured\"," + postMsg;
                    } else {
                        postMsg = "\"Injury\":\"Healthy\"," + postMsg;
                    }
                }

                // With only heart rate enabled, the result is
                // {"Pulse":"52","UploadClient":…,"hrv":"…"}.
                postMsg = "{" + postMsg + "}";

                // StringEntity sets no JSON content type of its own, which is why the header is
                // added explicitly above.
                post.setEntity(new StringEntity(postMsg));

                if(TrainingFormatter.debugLogging){Log.i(logTag, "Sending JSON " + postMsg);}

                HttpResponse httpResponse = null;
                httpResponse = client.execute(post);

                HttpEntity resEntity = httpResponse.getEntity();

                String responseBody = EntityUtils.toString(resEntity);
                // Without a pulse, success is judged only by the status code: 201 returns true and
                // 401 returns false.
                if(prefs.getInt("TP_SETTINGS_HR", 0) != 2){
                    int status = httpResponse.getStatusLine().getStatusCode();
                    return (status >= 200) && (status < 300);
                }
                JSONObject jobj = new JSONObject(responseBody);
                // When a pulse was sent, success is judged by the "Pulse" field of the response. A literal "null" string
                // means failure, a non-empty value means success, and a missing field throws and
                // ends up returning false.
                String num =  jobj.getString("Pulse");
                if(TrainingFormatter.debugLogging){Log.i(logTag, "responseBody" + responseBody + " Pulse " + num);}

                if (num.equalsIgnoreCase("null"))
                {
                    return false;
                }

                // An empty Pulse value falls through to the final return false.
                if (num.length() > 0)
                {
                    return true;
                }

            } catch(Exception e) {
                e.printStackTrace();
            }
        } else {
            if(TrainingFormatter.debugLogging){Log.i(logTag, "SUMMARY NOT SET");}
        }
        return false;
    }

    /**
     * Fetches the workouts for the summary's day and hands them to WorkoutImporter. It returns
     * true once the reply parses as a JSON array, and false on a null summary or any exception.
     */
    public boolean importWorkouts(DailySummary summary) {
        if(TrainingFormatter.debugLogging){Log.i(logTag, "read workout");}

        if (summary != null){
            try{
                GregorianCalendar currentTime = new GregorianCalendar();
                TimeZone tz = currentTime.getTimeZone();

                int rawOffsetMs = tz.getRawOffset();

                // Uses the raw offset, which excludes daylight saving. For example, UTC+2 gives
                // 7200000 ms, which is 120 minutes, so the timestamp moves back by two hours.
                int rawOffsetMinutes = rawOffsetMs/1000/60;

                Date timezonedDate = DateUtils.addMinutes(summary.getTimestamp(), -rawOffsetMinutes);
                if(TrainingFormatter.debugLogging){Log.i(logTag, "timezonedDate " + timezonedDate);}

                // The end of the window is 23 hours after the shifted time. A shifted time of
                // 00:30 gives the same date for start and end, while 06:00 gives the next date as
                // the end.
                Date today = DateUtils.addMinutes(timezonedDate, 23 * 60);
                String startDate = "" + DateFormat.format("yyyy-MM-dd", timezonedDate);
                // DateFormat.format uses the device's default time zone, so the dates reflect
                // local calendar days.
                String endDate = "" + DateFormat.format("yyyy-MM-dd", today);

                if(TrainingFormatter.debugLogging){Log.i(logTag, "read workouts between " + startDate + " " + endDate);}

                // Becomes workoutsUrl/startDate/endDate, with the dates in yyyy-MM-dd form.
                String url = workoutsUrl + "/" + startDate + "/" + endDate;
                java.net.URL urlObj = new URL(url);

                DefaultHttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);

                get.addHeader("content-type", "application/json");
                get.addHeader("Authorization", "Bearer " + prefs.getString("ACCESS_TOKEN_TRAININGPEAKS", ""));

                HttpResponse httpResponse = client.execute(get);

                HttpEntity resEntity = httpResponse.getEntity();

                String responseBody = EntityUtils.toString(resEntity);

                if(TrainingFormatter.debugLogging){Log.i(logTag, "responseBody" + responseBody);}

                // A reply that is a JSON object, such as an error body, throws here and makes the
                // method return false.
                JSONArray trainingPeaksWorkoutArray = new JSONArray(responseBody);

                // context comes from initPreferences; if only onCreate ran, it is still unset at
                // this call.
                WorkoutImporter.importWorkouts(summary, context, trainingPeaksWorkoutArray);

                return true;

            } catch(Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            if(TrainingFormatter.debugLogging){Log.i(logTag, "SUMMARY NOT SET");}
        }
        return false;
    }

}
