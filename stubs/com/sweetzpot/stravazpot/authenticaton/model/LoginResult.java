// Stand-in for StravaZpot's authenticaton.model.LoginResult (see StandInStravaAccount).
package com.sweetzpot.stravazpot.authenticaton.model;

public class LoginResult {
    private final Token token;

    public LoginResult(Token token) {
        this.token = token;
    }

    public Token getToken() {
        return token;
    }
}
