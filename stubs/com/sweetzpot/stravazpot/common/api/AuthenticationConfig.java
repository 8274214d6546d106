// Stand-in for StravaZpot's common.api.AuthenticationConfig (see StandInStravaAccount).
package com.sweetzpot.stravazpot.common.api;

public class AuthenticationConfig {

    public static AuthenticationConfig create() {
        return new AuthenticationConfig();
    }

    public AuthenticationConfig build() {
        return this;
    }
}
