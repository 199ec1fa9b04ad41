package net.evlaro.android.utility;

import android.text.TextUtils;

/** Text helpers. */
public class StringUtils {
    /** Joins at most limit parts, one a line. */
    public static CharSequence joinLimited(int limit, CharSequence... parts) {
        int count = Math.min(limit, parts.length);
        CharSequence[] kept = new CharSequence[count];
        System.arraycopy(parts, 0, kept, 0, count);
        return TextUtils.join("\n", kept);
    }
}
