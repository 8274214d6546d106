/*
 * Static helpers that apply the app's dark or light palette to widgets. They resolve the two
 * background colours from resources, style a NavigationView's menu titles, text colours and
 * background for the chosen theme, and walk a view tree to recolour text. None of them keep state;
 * each call reads colours afresh from the given Context.
 */
package com.telmetra.hrv4training.utilities;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmetra.hrv4training.R;

public class ThemeHelper {

    public static int getDarkColor(Context context) {
        return ContextCompat.getColor(context, R.color.color_bkg_dark);
    }

    public static int getLightColor(Context context) {
        return ContextCompat.getColor(context, R.color.color_bkg_light);
    }

    /**
     * Sets both the title text appearance and the item text colour list, so the menu follows the
     * theme whatever the styles define. Each of the five menu ids must exist in the menu: findItem
     * returns null for a missing id, and getTitle then throws.
     */
    public static void styleNavigationView(NavigationView nav, Context context, boolean darkTheme) {
        // Initialize states.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}, // unchecked
                new int[] {android.R.attr.state_pressed}  // pressed
        };

        // Initialize colors.
        int[] colorDark = new int[]{
                ContextCompat.getColor(context, R.color.color_bkg_dark),
                ContextCompat.getColor(context, R.color.color_bkg_dark),
                ContextCompat.getColor(context, R.color.color_bkg_dark),
                Color.BLACK
        };
        // Row i of each colour array pairs with row i of states. A ColorStateList picks the first
        // row whose states match, so the enabled row is tested before the others.
        int[] colorLight = new int[]{
                ContextCompat.getColor(context, R.color.color_bkg_light),
                ContextCompat.getColor(context, R.color.color_bkg_light),
                ContextCompat.getColor(context, R.color.color_bkg_light),
                Color.WHITE
        };

        // Remove the default icon tint.
        nav.setItemIconTintList(null);

        // Style menu items.
        Menu menu = nav.getMenu();
        // The span covers the whole title (0 to length) and replaces its text appearance. The same
        // step repeats below for each navigation entry.
        MenuItem menuItem = menu.findItem(R.id.nav_home);
        SpannableString spanString = new SpannableString(menuItem.getTitle());
        if(darkTheme)
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationDark), 0, spanString.length(), 0);
        else
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationLight), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);

        // Same styling for the next entry.
        menuItem = menu.findItem(R.id.nav_explore);
        spanString = new SpannableString(menuItem.getTitle());
        if(darkTheme)
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationDark), 0, spanString.length(), 0);
        else
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationLight), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);

        // Same styling for the next entry.
        menuItem = menu.findItem(R.id.nav_configure);
        spanString = new SpannableString(menuItem.getTitle());
        if(darkTheme)
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationDark), 0, spanString.length(), 0);
        else
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationLight), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);

        // Same styling for the next entry.
        menuItem = menu.findItem(R.id.nav_help);
        spanString = new SpannableString(menuItem.getTitle());
        if(darkTheme)
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationDark), 0, spanString.length(), 0);
        else
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationLight), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);

        // Same styling for the last styled entry.
        menuItem = menu.findItem(R.id.nav_learn_more);
        spanString = new SpannableString(menuItem.getTitle());
        if(darkTheme)
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationDark), 0, spanString.length(), 0);
        else
            spanString.setSpan(new TextAppearanceSpan(context, R.style.TextNavigationLight), 0, spanString.length(), 0);
        menuItem.setTitle(spanString);

        int color;
        ColorStateList Green;

        // The colours are inverted on purpose: the dark theme gets light text on a black
        // background, and the light theme gets dark text on the light background.
        if(darkTheme) {
            Green = new ColorStateList(states, colorLight);
            color = ContextCompat.getColor(context, R.color.color_black);
        }
        else {
            Green = new ColorStateList(states, colorDark);
            color = ContextCompat.getColor(context, R.color.color_bkg_light);
        }

        nav.setBackgroundColor(color);
        nav.setItemTextColor(Green);
    }

    /**
     * Resolves the same resource as getDarkColor.
     */
    public static int getDarkColorAlt(Context context) {
        return ContextCompat.getColor(context, R.color.color_bkg_dark);
    }

    /**
     * Resolves the same resource as getLightColor.
     */
    public static int getLightColorAlt(Context context) {
        return ContextCompat.getColor(context, R.color.color_bkg_light);
    }

    /**
     * Recolours the text of the direct children and recurses only into children whose runtime
     * class name exactly matches one of the six container names checked below. Matching is by
     * name, not instanceof, so subclasses of those containers and any other ViewGroup are not
     * descended.
     */
    public static void setTextColorRecursive(ViewGroup viewGroup, int color1, int color2) {
        int count = viewGroup.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = viewGroup.getChildAt(i);
            // Logs each child's runtime class name, which is the exact string the checks below
            // compare against.
            if(TrainingFormatter.debugLogging)
                Log.i("UI", "v.getClass().getName() " + v.getClass().getName());
            if (v.getClass().getName().equalsIgnoreCase("android.support.design.widget.AppBarLayout")) {
                setTextColorRecursive((ViewGroup) v, color1, color2);
            }
            if (v.getClass().getName().equalsIgnoreCase("android.support.v4.widget.DrawerLayout")) {
                setTextColorRecursive((ViewGroup) v, color1, color2);
            }
            if (v.getClass().getName().equalsIgnoreCase("android.support.design.widget.CoordinatorLayout")) {
                setTextColorRecursive((ViewGroup) v, color1, color2);
            }
            if (v.getClass().getName().equalsIgnoreCase("android.widget.RelativeLayout")) {
                setTextColorRecursive((ViewGroup) v, color1, color2);
            }
            if (v.getClass().getName().equalsIgnoreCase("android.widget.LinearLayout")) {
                setTextColorRecursive((ViewGroup) v, color1, color2);
            }
            if (v.getClass().getName().equalsIgnoreCase("android.widget.ScrollView")) {
                setTextColorRecursive((ViewGroup) v, color1, color2);
            }

            // The checks are independent ifs, but a name can equal only one of these strings. Each
            // match is cast to TextView and given color1, which Button and the AppCompat text
            // widgets all extend.
            if (v.getClass().getName().equalsIgnoreCase("android.widget.TextView")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.widget.Button")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.AppCompatTextView")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.AppCompatButton")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.AppCompatCheckBox")) {
                ((TextView) v).setTextColor(color1);
            }
            // The remaining checks compare against further exact class names as they stand, each
            // handled the same way.
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.y")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.h")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.x")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.bm")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.ak")) {
                ((TextView) v).setTextColor(color1);
            }
            if(v.getClass().getName().equalsIgnoreCase("android.support.v7.widget.z")) {
                ((TextView) v).setTextColor(color1);
            }
        }
    }

}
