// Stand-in for StravaZpot's sign-in screen (see StandInStravaAccount): when the account's user
// approves, it returns a newly issued code under RESULT_CODE; otherwise it ends cancelled.
package com.sweetzpot.stravazpot.authenticaton.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sweetzpot.stravazpot.StandInStravaAccount;

public class StravaLoginActivity extends Activity {
    public static final String RESULT_CODE = "StravaLoginActivity.RESULT_CODE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows no page; the library's screen loads Strava's sign-in.
        if (StandInStravaAccount.userApproves) {
            setResult(RESULT_OK, new Intent().putExtra(RESULT_CODE, StandInStravaAccount.issueCode()));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
