// Stand-in for StravaZpot's authenticaton.model.Token (see StandInStravaAccount); stored as JSON by Gson.
package com.sweetzpot.stravazpot.authenticaton.model;

public class Token {
    private final String value;

    public Token(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
