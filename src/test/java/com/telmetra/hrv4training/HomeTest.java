/*
 * A single Robolectric test of the launcher path. StartApp's launcher class must be Home, and with
 * a stored user, Home built from StartApp's launcher intent must show a toolbar titled Home and a
 * drawer containing the settings item. Home must also not be finishing.
 */
package com.telmetra.hrv4training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;

import com.telmetra.hrv4training.data.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherIntentStartsHomeWithToolbarAndDrawer() throws Exception {
        assertEquals(Home.class, StartApp.launcherClass());
        UserDao users = new UserDao(RuntimeEnvironment.getApplication());
        users.open();
        // The user row exists before Home is built, and the last assertion checks that Home stays
        // open with that user present.
        users.createUser("runner@example.org");
        users.close();
        Activity home = Robolectric.buildActivity(StartApp.launcherClass(), StartApp.launcherIntent()).setup().get();
        assertEquals("Home", ((Toolbar) home.findViewById(R.id.toolbar_home)).getTitle());
        NavigationView nav = home.findViewById(R.id.nav_view_home);
        assertNotNull(nav.getMenu().findItem(R.id.nav_settings));
        assertFalse(home.isFinishing());
    }
}
