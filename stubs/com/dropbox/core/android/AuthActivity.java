// Stand-in for the Dropbox Core SDK's sign-in screen, com.dropbox.core.android.AuthActivity (which sends
// the user to Dropbox in a browser). The stand-in account signs in with the token that a run or test
// has set through setAccountToken; with none set, the sign-in ends as if the user cancelled. No token
// is made up here (see README, "Stand-ins").
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class AuthActivity extends Activity {

    public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";
    public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";

    /** What the last sign-in returned; Auth.getOAuth2Token reads it. */
    static Intent result;

    private static String accountToken;

    /** Sets the token that the stand-in account grants at its next sign-in (null: the user cancels). */
    public static void setAccountToken(String token) {
        accountToken = token;
    }

    static Intent makeIntent(Context context, String appKey) {
        Intent intent = new Intent(context, AuthActivity.class);
        intent.putExtra(EXTRA_CONSUMER_KEY, appKey);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent newResult = new Intent();
        if (accountToken != null) {
            newResult.putExtra(EXTRA_ACCESS_TOKEN, accountToken);
        }
        result = newResult;
        finish();
    }
}
