package net.evlaro.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * App fonts loaded from assets into numbered slots: 0 regular, 1 bold, 2 black, 3 for one-off
 * faces. A font missing from the assets leaves its slot empty and views keep the system face.
 */
public class SlickFonts {
    private static final String[] FONT_FILES = {"Roboto/Roboto-Regular.ttf", "Roboto/Roboto-Bold.ttf", "Roboto/Roboto-Black.ttf"};
    private static final Typeface[] fonts = new Typeface[4];

    public static void loadFonts(Context context) {
        for (int i = 0; i < FONT_FILES.length; i++) loadFont(context, FONT_FILES[i], i);
    }

    public static Typeface loadFont(Context context, String asset, int slot) {
        try {
            fonts[slot] = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (RuntimeException e) {
            Log.w("SlickFonts", "Font not found: " + asset);
            fonts[slot] = null;
        }
        return fonts[slot];
    }

    /**
     * Sets the app fonts on every TextView under view: bold text gets the bold face (the black
     * face when black is true), other text the face in slot fontRegular, or slot 0 for -1.
     */
    public static void setFont(View view, int fontRegular, boolean black) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) setFont(group.getChildAt(i), fontRegular, black);
        } else if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean bold = text.getTypeface() != null && text.getTypeface().isBold();
            Typeface face = bold ? fonts[black ? 2 : 1] : fonts[fontRegular >= 0 ? fontRegular : 0];
            if (face != null) text.setTypeface(face);
        }
    }
}
