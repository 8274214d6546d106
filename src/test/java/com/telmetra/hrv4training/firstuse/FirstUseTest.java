/*
 * Walks first-run flows on a fresh install. Home redirects to registration, the test fills the
 * form, and it waits for the next screen. The stored UserProfile is then read back through
 * UserDao. Profile data crosses the user service on a worker thread, so startedBy polls instead of
 * checking once. One test registers and enters background data, one logs in to an account made
 * beforehand, and one registers without an email and checks that nothing is stored.
 */
package com.telmetra.hrv4training.firstuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.telmetra.hrv4training.Home;
import com.telmetra.hrv4training.R;
import com.telmetra.hrv4training.data.UserDao;
import com.telmetra.hrv4training.data.UserProfile;
import com.backendless.Backendless;
import com.backendless.BackendlessUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstUseTest {

    @Test
    public void freshInstallRegistersEntersPersonalDataAndReachesHome() throws Exception {
        LoginRegistrationActivity login = registrationFromHome();
        register(login, "runner@example.com", "secret");
        // Only toggles the newsletter box; nothing below checks its effect.
        login.findViewById(R.id.checkBoxNewsletter).performClick();
        login.findViewById(R.id.buttonRegister).performClick();
        Intent next = startedBy(login);
        assertEquals(UserBackgroundData.class.getName(), next.getComponent().getClassName());

        UserBackgroundData data = Robolectric.buildActivity(UserBackgroundData.class, next).setup().get();
        // After the metric switch, one press each on height and weight must leave 171 cm and 71
        // kg, as asserted below.
        data.findViewById(R.id.checkBoxIsMetric).performClick();
        data.findViewById(R.id.buttonBkgHeightPlus).performClick();
        data.findViewById(R.id.buttonBkgWeightPlus).performClick();
        // Items are chosen by visible label. The assertions expect "Male" to be stored as 0 and
        // "3-4 times a week" as 2.
        choose(data, R.id.buttonGender, "Male");
        choose(data, R.id.buttonExerciseOften, "3-4 times a week");
        choose(data, R.id.buttonSport, "Running");
        data.findViewById(R.id.buttonBkgDone).performClick();

        Intent home = startedBy(data);
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // Now that a profile exists, Home stays open instead of redirecting again.
        Activity shown = Robolectric.buildActivity(Home.class, home).setup().get();
        assertFalse(shown.isFinishing());

        List<UserProfile> users = users(data);
        assertEquals(1, users.size());
        UserProfile user = users.get(0);
        assertEquals("runner@example.com", user.getEmail());
        assertEquals(1, user.getMetric());
        assertEquals(171d, user.getHeight(), 0);
        assertEquals(71d, user.getWeight(), 0);
        assertEquals(0, user.getGender());
        assertEquals(2, user.getTrainings());
        assertEquals("Running", user.getSport());
        // BMI is the weight over the height in metres squared: 71 / (1.71 × 1.71) = 71 / 2.9241 ≈
        // 24.28.
        assertEquals(71d / (1.71 * 1.71), user.getBmi(), 1e-9);
    }

    @Test
    public void loginOnAFreshInstallBringsTheSavedProfileAndOpensHome() throws Exception {
        // An account whose personal data was entered on an earlier install; the weight comes back as a Double.
        BackendlessUser account = new BackendlessUser();
        account.setEmail("rider@example.com");
        account.setPassword("secret");
        // Keeps the account that register returns, and the later update is applied to that one.
        // The properties stand in for data entered on an earlier install.
        account = Backendless.UserService.register(account);
        account.setProperty("weight", 67.5);
        account.setProperty("height", 182.0);
        account.setProperty("gender", 1);
        account.setProperty("sport", "Cycling");
        Backendless.UserService.update(account);

        LoginRegistrationActivity login = registrationFromHome();
        register(login, "rider@example.com", "secret");
        // Logging in to a complete profile goes straight to Home and skips the background-data
        // screen.
        login.findViewById(R.id.buttonLogin).performClick();
        assertEquals(Home.class.getName(), startedBy(login).getComponent().getClassName());
        UserProfile user = users(login).get(0);
        assertEquals(67.5, user.getWeight(), 0);
        assertEquals(182d, user.getHeight(), 0);
        assertEquals(1, user.getGender());
        assertEquals("Cycling", user.getSport());
    }

    @Test
    public void registeringWithoutEmailShowsTheFaultAndMakesNoUser() throws Exception {
        LoginRegistrationActivity login = registrationFromHome();
        register(login, "", "secret");
        login.findViewById(R.id.buttonRegister).performClick();
        // Runs the main looper so the toast that reports the service's error is posted before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Identity property 'email' is missing or empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed registration leaves both the started-activity queue and the local user table
        // empty.
        assertTrue(users(login).isEmpty());
    }

    private static LoginRegistrationActivity registrationFromHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginRegistrationActivity.class.getName(), next.getComponent().getClassName());
        // On a fresh install Home finishes itself after starting registration.
        assertTrue(home.isFinishing());
        return Robolectric.buildActivity(LoginRegistrationActivity.class, next).setup().get();
    }

    private static void register(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
    }

    private static void choose(Activity activity, int button, String item) {
        activity.findViewById(button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The item's index is found from its label, so the label must match the dialog's text
        // exactly.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
    }

    // The profile is sent to (or, at login, loaded from) the user service on a worker thread.
    private static Intent startedBy(Activity activity) throws InterruptedException {
        // Polls up to 250 times at 20 ms each, about 5 s. If nothing starts it returns null, and
        // callers then fail at getComponent.
        Intent started = null;
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(20);
            // Idling each turn runs callbacks that the worker thread posted to the main looper;
            // only those can start the next activity.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        return started;
    }

    private static List<UserProfile> users(Activity activity) {
        // Opens a separate DAO on the activity's context and closes it before returning the list.
        UserDao userDao = new UserDao(activity);
        userDao.open();
        List<UserProfile> users = userDao.getAllUsers();
        userDao.close();
        return users;
    }
}
