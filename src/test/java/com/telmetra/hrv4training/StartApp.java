/*
 * Resolves the app's launcher activity and drives it under Robolectric, then captures what the
 * first real screen shows. launcherIntent feeds launcherClass, and start builds that class with
 * the same intent. If the launcher finishes and hands over, start builds the next screen instead.
 * It then prints the title, walks the view tree through printTexts, and renders the window at a
 * fixed 1080 by 1920 pixels into a PNG.
 */
package com.telmetra.hrv4training;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start (README): resolves the manifest's MAIN/LAUNCHER activity, starts it under
 * Robolectric, prints the screen's title and texts and writes target/start.png.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() runs the create, start and resume steps, so the screen's layout exists before
        // the looper is idled.
        Activity activity = Robolectric.buildActivity(launcherClass(), launcherIntent()).setup().get();
        // Runs work that the activity queued on the main looper during setup, so a hand-off
        // started from there is recorded before it is checked.
        ShadowLooper.idleMainLooper();
        // A launcher that hands over at once (a fresh install goes to registration) shows the next screen.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            System.out.println("Started: " + activity.getClass().getSimpleName() + ", which opened the next screen");
            // Assumes the started intent names an explicit component. The intent is passed on so
            // its extras reach the next screen, and asSubclass fails if the class is not an
            // Activity.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // EXACTLY pins the decor view to the bitmap's size whatever its content asks for; without
        // measure and layout the views have no size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist or the stream throws FileNotFoundException.
        File out = new File("target/start.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getPath());
    }

    /**
     * Limiting the intent to the app's own package keeps other installed launchers out of the
     * query.
     */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> launcherClass() throws ClassNotFoundException {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcherIntent(), 0);
        // Takes the first match only; an empty result makes get(0) throw. The cast is unchecked
        // because Class.forName returns Class<?>.
        return (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
    }

    /**
     * Depth-first in child order. A view that is INVISIBLE or GONE is skipped with all its
     * children, and empty texts are left out. Buttons and edit fields are TextViews, so they print
     * too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
