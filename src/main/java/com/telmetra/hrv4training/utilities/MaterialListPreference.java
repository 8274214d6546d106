/*
 * Shows a ListPreference's choices in a MaterialDialog instead of the platform dialog, coloured
 * for the dark or light theme chosen at construction. A tap on an item closes the dialog and
 * stores the matching entry value, but only when the change listener accepts it.
 */
package com.telmetra.hrv4training.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telmetra.hrv4training.R;

public class MaterialListPreference extends ListPreference {
    private MaterialDialog.Builder dialogBuilder;
    private Context context;
    private boolean darkTheme;

    public MaterialListPreference(Context context, boolean darkTheme) {
        super(context);
        this.darkTheme = darkTheme;
        this.context = context;
    }

    @Override
    protected void showDialog(Bundle state) {
        // A new builder is made on every show, so the title, entries and message always reflect
        // the preference's current state; the state Bundle is not used.
        dialogBuilder = new MaterialDialog.Builder(context);
        dialogBuilder.title(getTitle());
        dialogBuilder.icon(getDialogIcon());

        // There is no positive button, because a tap on an item is itself the confirmation.
        dialogBuilder.positiveText(null);
        dialogBuilder.negativeText(getNegativeButtonText());
        // Item positions line up with getEntryValues(), so the tapped index picks the value stored
        // below.
        dialogBuilder.items(getEntries());
        // The palette swaps per theme: a dark background with light items and a white title, or a
        // light background with dark items and a black title.
        if (darkTheme) {
            dialogBuilder.backgroundColor(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.itemsColor(ContextCompat.getColor(context, R.color.color_bkg_light));
            dialogBuilder.titleColor(Color.WHITE);
        }else{
            dialogBuilder.backgroundColor(ContextCompat.getColor(context, R.color.color_bkg_light));
            dialogBuilder.itemsColor(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.titleColor(Color.BLACK);
        }
        dialogBuilder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                // Passes a positive-button result to the inherited click handler with no dialog
                // object, as the platform dialog does on confirm.
                onClick(null, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
                // A negative index or a missing entry-values array stores nothing; for example,
                // tapping the third item (which = 2) stores getEntryValues()[2].
                if (which >= 0 && getEntryValues() != null) {
                    String value = getEntryValues()[which].toString();
                    // If the listener returns false, the stored value stays unchanged.
                    if (callChangeListener(value)) {
                        setValue(value);
                    }
                }
            }
        });

        // A custom dialog layout, if the preference has one, is bound and embedded with scroll
        // wrapping; otherwise only the dialog message text is shown.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            dialogBuilder.customView(contentView,true);
        } else {
            dialogBuilder.content(getDialogMessage());
        }

        dialogBuilder.show();
    }
}
