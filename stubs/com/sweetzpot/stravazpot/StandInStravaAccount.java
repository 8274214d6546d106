// Stand-in for the Strava service that the StravaZpot library (com.sweetzpot.stravazpot) talks to:
// one athlete's account, held in process memory. A run or test puts the athlete's names and
// activities in it; the sign-in screen issues codes, the token exchange turns an issued code into an
// access token, and the athlete and activity calls answer only to a token it has given out.
package com.sweetzpot.stravazpot;

import com.sweetzpot.stravazpot.activity.model.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class StandInStravaAccount {

    public static String firstName;
    public static String lastName;
    public static final List<Activity> activities = new ArrayList<>();
    /** False: the user cancels the sign-in. */
    public static boolean userApproves = true;

    private static final Set<String> codes = new HashSet<>();
    private static final Set<String> tokens = new HashSet<>();

    public static synchronized void reset() {
        firstName = null;
        lastName = null;
        activities.clear();
        userApproves = true;
        codes.clear();
        tokens.clear();
    }

    public static synchronized String issueCode() {
        String code = UUID.randomUUID().toString();
        codes.add(code);
        return code;
    }

    /** A code is good for one exchange. */
    public static synchronized String exchange(String code) {
        if (code == null || !codes.remove(code)) {
            throw new IllegalStateException("Strava: invalid authorization code");
        }
        String token = UUID.randomUUID().toString();
        // Tokens here never expire, unlike Strava's, which lapse after six hours.
        tokens.add(token);
        return token;
    }

    public static synchronized void checkToken(String token) {
        if (!tokens.contains(token)) {
            throw new IllegalStateException("Strava: unauthorized");
        }
    }
}
