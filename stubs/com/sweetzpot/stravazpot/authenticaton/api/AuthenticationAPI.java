// Stand-in for StravaZpot's authenticaton.api.AuthenticationAPI (see StandInStravaAccount): exchanges
// a code the sign-in issued for an access token of the stand-in account.
package com.sweetzpot.stravazpot.authenticaton.api;

import com.sweetzpot.stravazpot.StandInStravaAccount;
import com.sweetzpot.stravazpot.authenticaton.model.AppCredentials;
import com.sweetzpot.stravazpot.authenticaton.model.LoginResult;
import com.sweetzpot.stravazpot.authenticaton.model.Token;
import com.sweetzpot.stravazpot.common.api.AuthenticationConfig;

public class AuthenticationAPI {

    public AuthenticationAPI(AuthenticationConfig config) {
    }

    /**
     * Ignores the credentials; Strava checks the client id and secret.
     */
    public TokenRequest getTokenForApp(AppCredentials credentials) {
        return new TokenRequest();
    }

    public static class TokenRequest {
        private String code;

        public TokenRequest withCode(String code) {
            this.code = code;
            return this;
        }

        public LoginResult execute() {
            return new LoginResult(new Token(StandInStravaAccount.exchange(code)));
        }
    }
}
