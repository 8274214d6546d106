// Stand-in for StravaZpot's authenticaton.api.StravaLogin (see StandInStravaAccount): builds the
// intent of the sign-in screen.
package com.sweetzpot.stravazpot.authenticaton.api;

import android.content.Context;
import android.content.Intent;

import com.sweetzpot.stravazpot.authenticaton.ui.StravaLoginActivity;

public class StravaLogin {
    private final Context context;

    private StravaLogin(Context context) {
        this.context = context;
    }

    public static StravaLogin withContext(Context context) {
        return new StravaLogin(context);
    }

    /**
     * These four ignore their argument, whereas StravaZpot builds the sign-in URL from them.
     */
    public StravaLogin withClientID(int clientID) {
        return this;
    }

    public StravaLogin withRedirectURI(String redirectURI) {
        return this;
    }

    public StravaLogin withApprovalPrompt(ApprovalPrompt approvalPrompt) {
        return this;
    }

    public StravaLogin withAccessScope(AccessScope accessScope) {
        return this;
    }

    public Intent makeIntent() {
        return new Intent(context, StravaLoginActivity.class);
    }
}
