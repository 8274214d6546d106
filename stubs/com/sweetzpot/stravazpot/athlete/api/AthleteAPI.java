// Stand-in for StravaZpot's athlete.api.AthleteAPI (see StandInStravaAccount).
package com.sweetzpot.stravazpot.athlete.api;

import com.sweetzpot.stravazpot.StandInStravaAccount;
import com.sweetzpot.stravazpot.athlete.model.Athlete;
import com.sweetzpot.stravazpot.common.api.StravaConfig;

public class AthleteAPI {
    private final StravaConfig config;

    public AthleteAPI(StravaConfig config) {
        this.config = config;
    }

    public RetrieveCurrentAthleteRequest retrieveCurrentAthlete() {
        return new RetrieveCurrentAthleteRequest();
    }

    public class RetrieveCurrentAthleteRequest {
        public Athlete execute() {
            // Answers from the in-process account, not from Strava's web API as StravaZpot does.
            StandInStravaAccount.checkToken(config.accessToken());
            return new Athlete(StandInStravaAccount.firstName, StandInStravaAccount.lastName);
        }
    }
}
