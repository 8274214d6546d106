// Stand-in for StravaZpot's authenticaton.model.AppCredentials (see StandInStravaAccount).
package com.sweetzpot.stravazpot.authenticaton.model;

public class AppCredentials {
    final int clientID;
    final String clientSecret;

    private AppCredentials(int clientID, String clientSecret) {
        this.clientID = clientID;
        this.clientSecret = clientSecret;
    }

    public static AppCredentials with(int clientID, String clientSecret) {
        return new AppCredentials(clientID, clientSecret);
    }
}
