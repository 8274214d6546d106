/*
 * Works out the user's age in whole years and looks up the gender label. It then shows either a
 * no-measurement message or the age-adjusted log rMSSD of the newest day that has a measurement.
 * Only the first stored user is used.
 */
package com.telmetra.hrv4training;

import android.os.Bundle;
import android.widget.TextView;

import com.telmetra.hrv4training.analysis.TrainingStatistics;
import com.telmetra.hrv4training.data.DailySummary;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.telmetra.hrv4training.utilities.DateUtils;

/**
 * The user against age: the age-adjusted log rMSSD of the latest measurement
 * (TrainingStatistics.ageAdjustedLogRmssd) with the profile's age and gender.
 */
public class PopulationComparison extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpDrawer(R.layout.activity_population_comparison, R.id.toolbar_population, R.id.drawer_layout_population,
                R.id.nav_view_population, R.string.menu_population);
        UserDao userDao = new UserDao(this);
        userDao.open();
        // get(0) throws if no user is stored.
        UserProfile profile = userDao.getAllUsers().get(0);
        userDao.close();
        DailySummary latest = null;
        // storedDays is newest first, so the first day with rMSSD above 0 is the newest measured
        // one; days left at 0 are skipped.
        for (DailySummary day : History.storedDays(this)) {
            if (day.getRmssd() > 0) {
                latest = day;
                break;
            }
        }
        // The age counts whole 365-day years and ignores leap days. For example, 10,958 days since
        // birth gives 10,958 / 365 = 30 after integer division.
        long age = (DateUtils.now().getTime() - profile.getBirthdate().getTime()) / 1000L / 60L / 60L / 24L / 365L;
        // The stored gender is used directly as an index, so it has to lie within
        // background_string_array_gender.
        String gender = getResources().getStringArray(R.array.background_string_array_gender)[profile.getGender()];
        TextView text = (TextView) findViewById(R.id.text_population);
        // With no measured day in the window, only the age and gender are shown.
        if (latest == null) {
            text.setText(getString(R.string.population_no_measurement, age, gender));
        } else {
            text.setText(getString(R.string.population_comparison, age, gender,
                    TrainingStatistics.ageAdjustedLogRmssd(latest.getRmssd(), profile)));
        }
    }
}
