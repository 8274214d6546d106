// Stand-in for StravaZpot's activity.api.ActivityAPI (see StandInStravaAccount): lists the account's
// activities that start after the given time.
package com.sweetzpot.stravazpot.activity.api;

import com.sweetzpot.stravazpot.StandInStravaAccount;
import com.sweetzpot.stravazpot.activity.model.Activity;
import com.sweetzpot.stravazpot.common.api.StravaConfig;
import com.sweetzpot.stravazpot.common.model.Time;

import java.util.ArrayList;
import java.util.List;

public class ActivityAPI {
    private final StravaConfig config;

    public ActivityAPI(StravaConfig config) {
        this.config = config;
    }

    public ListMyActivitiesRequest listMyActivities() {
        return new ListMyActivitiesRequest();
    }

    public class ListMyActivitiesRequest {
        private Time after;

        public ListMyActivitiesRequest after(Time after) {
            this.after = after;
            return this;
        }

        /**
         * Returns every match in one list; Strava pages them, 30 by default.
         */
        public List<Activity> execute() {
            StandInStravaAccount.checkToken(config.accessToken());
            List<Activity> found = new ArrayList<>();
            synchronized (StandInStravaAccount.class) {
                for (Activity activity : StandInStravaAccount.activities) {
                    if (after == null || activity.getStartDate().getTime() / 1000 > after.getSeconds()) {
                        found.add(activity);
                    }
                }
            }
            return found;
        }
    }
}
