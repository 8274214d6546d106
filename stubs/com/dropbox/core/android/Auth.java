// Stand-in for the Dropbox Core SDK's com.dropbox.core.android.Auth: starts the stand-in sign-in
// (AuthActivity) and hands back the token it returned (see README, "Stand-ins").
package com.dropbox.core.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Auth {

    public static void startOAuth2Authentication(Context context, String appKey) {
        if (appKey == null) {
            throw new IllegalArgumentException("'appKey' can't be null");
        }
        Intent intent = AuthActivity.makeIntent(context, appKey);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The token of the last completed sign-in, or null if none has completed. */
    public static String getOAuth2Token() {
        Intent data = AuthActivity.result;
        if (data == null) {
            return null;
        }
        return data.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN);
    }
}
