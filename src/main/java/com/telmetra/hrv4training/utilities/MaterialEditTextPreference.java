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

    @Override
    protected void showDialog(Bundle state) {
        dialogBuilder = new MaterialDialog.Builder(context);
        dialogBuilder.a(getTitle());
        dialogBuilder.icon(getDialogIcon());
        dialogBuilder.c(null);
        dialogBuilder.d(getNegativeButtonText());

        if (darkTheme) {
            dialogBuilder.h(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.a(Color.WHITE);
            dialogBuilder.f(ContextCompat.getColor(context, R.color.color_light_gray));
            dialogBuilder.b(Color.WHITE);
        }
        else {
            dialogBuilder.h(ContextCompat.getColor(context, R.color.color_bkg_light));
            dialogBuilder.a(Color.BLACK);
            dialogBuilder.f(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.f(ContextCompat.getColor(context, R.color.color_bkg_dark));
            dialogBuilder.b(ContextCompat.getColor(context, R.color.color_black));
        }
        dialogBuilder.g(ContextCompat.getColor(context, R.color.color_yellow));
        dialogBuilder.d(ContextCompat.getColor(context, R.color.color_yellow));
        dialogBuilder.e(ContextCompat.getColor(context, R.color.color_yellow));

        if (passwordMode) {
            // signed decimal number input
            dialogBuilder.i(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }

        dialogBuilder.input("", "", new MaterialDialog.InputCallback() {
            @Override
            public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                callChangeListener(String.valueOf(charSequence));
            }
        });


        dialogBuilder.b(getDialogMessage());
        dialogBuilder.c();
    }
}
