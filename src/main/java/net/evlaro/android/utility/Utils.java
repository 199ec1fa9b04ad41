package net.evlaro.android.utility;

import android.text.Html;

/** Helpers under a short name; the rest are EvlaroUtils'. */
public class Utils extends EvlaroUtils {
    /** The text of an HTML fragment without its tags. */
    public static String stripHtml(String html) {
        return html == null ? "" : Html.fromHtml(html).toString().trim();
    }
}
