// Stand-in for StravaZpot's common.api.StravaConfig (see StandInStravaAccount): the access token the
// athlete and activity calls are made with.
package com.sweetzpot.stravazpot.common.api;

import com.sweetzpot.stravazpot.authenticaton.model.Token;

public class StravaConfig {
    private final Token token;

    private StravaConfig(Token token) {
        this.token = token;
    }

    public static StravaConfig withToken(Token token) {
        return new StravaConfig(token);
    }

    public StravaConfig build() {
        return this;
    }

    public String accessToken() {
        return token == null ? null : token.toString();
    }
}
