/*
 * Resolves theme attributes into colours, colour state lists, drawables, pixel sizes, booleans,
 * strings and alignments, and builds derived colours from them. Each resolution reads a one-entry
 * TypedArray and recycles it in a finally block, so the array is returned even when a lookup
 * throws. The colour helpers compute perceived darkness and alpha-scaled colours, and the
 * disabled-state list built by g uses them. Two methods show or hide the soft keyboard for a
 * dialog's input field, and the remaining helpers set a view background across API levels and test
 * array membership.
 */
package com.afollestad.materialdialogs.a;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class a_2 {
  // True when the perceived brightness of the colour is below one half.
  public static boolean a(int color) {
    // Weights 0.299, 0.587 and 0.114 count green as brightest and blue as dimmest. Pure red gives
    // 1 - 76.2/255 ≈ 0.70, which is dark. Grey 128 gives 1 - 128/255 ≈ 0.498, which is just light.
    final double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    return darkness >= 0.5;
  }
  // Scales the alpha channel of the colour by the given factor.
  public static int a(int color, float factor) {
    // Math.round rounds halves up, so alpha 255 with factor 0.3 gives round(76.5) = 77, and with
    // factor 0.4 gives 102.
    int alpha = Math.round(Color.alpha(color) * factor);
    int red = Color.red(color);
    int green = Color.green(color);
    int blue = Color.blue(color);
    return Color.argb(alpha, red, green, blue);
  }
  // Translucent black or white, chosen against the theme's primary text colour.
  public static int a(Context context) {
    int baseColor;
    // An unresolved text colour falls back to 0, which counts as dark, so the result is then black
    // at 30% alpha.
    if (a(a_2.a(context, android.R.attr.textColorPrimary))) {
      baseColor = Color.BLACK;
    } else {
      baseColor = Color.WHITE;
    }
    return a(baseColor, 0.3f);
  }
  public static int a(Context context, int resId) {
    // A fallback of 0 means an unresolved attribute yields fully transparent black.
    return a(context, resId, 0);
  }
  public static int b(Context context, int resId) {
    return ContextCompat.getColor(context, resId);
  }
  public static int a(Context context, int attr, int fallbackColor) {
    // The single-element attribute array means the value always sits at index 0.
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      return a.getColor(0, fallbackColor);
    } finally {
      a.recycle();
    }
  }
  private static int b(Context context, int attr, int fallbackDimension) {
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      return a.getDimensionPixelSize(0, fallbackDimension);
    } finally {
      a.recycle();
    }
  }
  public static ColorStateList a(Context context, int attr, ColorStateList fallBack) {
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      TypedValue value = a.peekValue(0);
      if (value == null) return fallBack;
      // A plain colour value, as opposed to a selector resource, is wrapped by g so that it still
      // gets a faded disabled state.
      if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
        return g(context, value.data);
      }
      // Otherwise the value is loaded as a selector resource, and a null result falls back to the
      // caller's list.
      ColorStateList ret = a.getColorStateList(0);
      if (ret != null) {
        return ret;
      }
      return fallBack;
    } finally {
      a.recycle();
    }
  }
  private static Drawable a(Context context, int attr, Drawable fallback) {
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      Drawable result = a.getDrawable(0);
      // The fallback only replaces a null drawable, so with a null fallback the result can still
      // be null.
      if (result == null && fallback != null) {
        return fallback;
      }
      return result;
    } finally {
      a.recycle();
    }
  }
  // Maps the alignment to its attribute value: start 0, center 1, end 2.
  private static int a(GravityEnum alignment) {
    switch (alignment) {
    case CENTER:
      return 1;
    case END:
      return 2;
    case START:
    default:
      return 0;
    }
  }
  public static GravityEnum a(Context context, int attr, GravityEnum fallback) {
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      // The fallback is mapped to its int first, so an absent attribute maps back to the same
      // enum. Any unknown value, for example 5, becomes START.
      int index = a.getInt(0, a(fallback));
      switch (index) {
      case 1:
        return GravityEnum.CENTER;
      case 2:
        return GravityEnum.END;
      default:
        return GravityEnum.START;
      }
    } finally {
      a.recycle();
    }
  }
  // Focuses the dialog's input view and shows the soft keyboard for it.
  public static void a(DialogInterface dialogInterface, MaterialDialog.Builder contextProvider) {
    // The cast requires the interface to be a MaterialDialog; any other implementation throws
    // ClassCastException.
    MaterialDialog dialog = (MaterialDialog) dialogInterface;
    if (dialog.getInputEditText() == null) {
      return;
    }
    // Posting defers the focus request and the keyboard request until the input view's queued work
    // has run, rather than doing them during this call.
    dialog.getInputEditText().post(new Runnable() {
      @Override public void run() {
        dialog.getInputEditText().requestFocus();
        InputMethodManager imm = (InputMethodManager) contextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
          imm.showSoftInput(dialog.getInputEditText(), InputMethodManager.SHOW_IMPLICIT);
        }
      }
    });
  }
  // Hides the soft keyboard of the dialog.
  public static void b(DialogInterface dialogInterface, MaterialDialog.Builder contextProvider) {
    MaterialDialog dialog = (MaterialDialog) dialogInterface;
    if (dialog.getInputEditText() == null) {
      return;
    }
    InputMethodManager imm = (InputMethodManager) contextProvider.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      View currentFocus = dialog.getCurrentFocus();
      // The window token comes from the focused view when there is one, otherwise from the
      // dialog's root view. With no token, nothing is hidden.
      final IBinder windowToken = currentFocus != null ? currentFocus.getWindowToken() : dialog.getView().getWindowToken();
      if (windowToken != null) {
        imm.hideSoftInputFromWindow(windowToken, 0);
      }
    }
  }
  // Colour state list with a faded colour for the disabled state.
  public static ColorStateList g(Context context, int accent) {
    int fallBackButtonColor = a_2.a(context, android.R.attr.textColorPrimary);
    // An accent of 0 means none was given, so the theme's primary text colour is used instead.
    if (accent != 0) {
      fallBackButtonColor = accent;
    }
    // States are matched in order. The not-enabled set comes first because the empty set matches
    // every state and would otherwise win. The disabled colour keeps 40% of the alpha, so opaque
    // becomes 102.
    return new ColorStateList(new int[][] {
        new int[]{-android.R.attr.state_enabled},
        new int[]{}
    },
        new int[]{
            a_2.a(fallBackButtonColor, 0.4f),
            fallBackButtonColor
        });
  }
  public static void a(View view, Drawable backgroundDrawable) {
    // setBackground exists only from Jelly Bean on, so older releases take the deprecated call.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
      view.setBackgroundDrawable(backgroundDrawable);
    } else {
      view.setBackground(backgroundDrawable);
    }
  }
  public static String c(Context context, int attr) {
    final TypedValue typedvalueattr = new TypedValue();
    context.getTheme().resolveAttribute(attr, typedvalueattr, true);
    // The result is null when the resolved value carries no string.
    return (String) typedvalueattr.string;
  }
  public static boolean f(Context context, int attr) {
    return a(context, attr, false);
  }
  public static boolean a(Context context, int attr, boolean fallback) {
    TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
    try {
      return a.getBoolean(0, fallback);
    } finally {
      a.recycle();
    }
  }
  public static Drawable d(Context context, int attr) {
    return a(context, attr, (Drawable) null);
  }
  public static int e(Context context, int attr) {
    // A result of -1 signals that no dimension was resolved.
    return b(context, attr, -1);
  }
  // True when an element of the array equals the object.
  public static <T> boolean a(T obj, T[] arr) {
    // A null or empty array gives false. equals is called on each element, so a null element
    // throws NullPointerException, while a null obj simply never matches.
    if (arr == null || arr.length == 0) return false;
    boolean isIn = false;
    for (Object anArr : arr) {
      if (anArr.equals(obj)) {
        isIn = true;
        break;
      }
    }
    return isIn;
  }
}
