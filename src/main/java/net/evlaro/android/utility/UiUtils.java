package net.evlaro.android.utility;

import android.content.Context;
import android.view.View;

/** View helpers; the keyboard ones are EvlaroUtils'. */
public class UiUtils {
    public static void hideKeyboard(Context context, View view) {
        EvlaroUtils.hideKeyboard(context, view);
    }
}
