/*
 * Shows an EditTextPreference's edit dialog as a MaterialDialog in dark or light colors and stores
 * the entered text through the usual preference path. showDialog replaces the platform dialog with
 * a newly built one on each opening. Its input callback calls setText only if callChangeListener
 * accepts the value.
 */
package com.telmetra.hrv4training.utilities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.support.v4.content.ContextCompat;
import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telmetra.hrv4training.R;

public class MaterialEditTextPreference extends EditTextPreference {

    private Context context;

    /**
     * passwordMode does not mask the input; it only switches the field to signed decimal numbers.
     */
    private boolean darkTheme, passwordMode; // ____ Dark theme / Bright theme
    private int placeholder = 0;
    private MaterialDialog.Builder dialogBuilder;


    /**
     * Constructor
     * @param context // __ The calling context
     */
    public MaterialEditTextPreference(Context context, boolean darkTheme, boolean passwordMode) {
        super(context);
        this.darkTheme = darkTheme;
        this.passwordMode = passwordMode;
        this.context = context;
    }

    @Override
    public String getText(){
        return (super.getText());
    }

    /**
     * The preference framework calls this when the preference is clicked. The theme flags were
     * fixed in the constructor, so every dialog this instance shows uses the same palette.
     */
    @Override
    protected void showDialog(Bundle state) {
        dialogBuilder = new MaterialDialog.Builder(context);
        dialogBuilder.title(getTitle());
        dialogBuilder.icon(getDialogIcon());
        dialogBuilder.positiveText(null);
        dialogBuilder.negativeText(getNegativeButtonText());

        if (darkTheme) {
            dialogBuilder.backgroundColor(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.titleColor(Color.WHITE);
            dialogBuilder.neutralColor(ContextCompat.getColor(context, R.color.color_light_gray));
            dialogBuilder.contentColor(Color.WHITE);
        }
        else {
            dialogBuilder.backgroundColor(ContextCompat.getColor(context, R.color.color_bkg_light));
            dialogBuilder.titleColor(Color.BLACK);
            dialogBuilder.neutralColor(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.neutralColor(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.contentColor(ContextCompat.getColor(context, R.color.color_black));
        }
        dialogBuilder.widgetColor(ContextCompat.getColor(context, R.color.color_yellow));
        dialogBuilder.positiveColor(ContextCompat.getColor(context, R.color.color_yellow));
        dialogBuilder.negativeColor(ContextCompat.getColor(context, R.color.color_yellow));

        if (passwordMode) {
            // signed decimal number input
            dialogBuilder.inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        // The field opens empty with no hint, so the current stored value is not shown. Confirming
        // an empty field passes "" to the callback.
        dialogBuilder.input("", "", new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                // setText stores the value only after callChangeListener returns true, so a change
                // listener that returns false leaves the saved preference unchanged.
                if (callChangeListener(String.valueOf(charSequence))) {
                    setText(String.valueOf(charSequence));
                }
            }
        });


        dialogBuilder.content(getDialogMessage());
        dialogBuilder.show();
    }
}
