package com.flurry.sdk.ads;

/**
 * Macro replacement table for video views.
 */
public final class AdMacros {

    /**
     * Video view parameter names.
     */
    public static final String[] VIEW_PARAM_NAMES = {
            "vm",
            "vsa",
            "va",
            "vpw",
            "vph",
            "ve",
            "vt",
            "vpi",
            "api",
            "atv",
    };

    /**
     * Macros for the video view parameters, in the same order as VIEW_PARAM_NAMES.
     */
    public static final String[] VIEW_PARAM_MACROS = {
            "$(V_MUTED)",
            "$(V_SKIP_AVAIL)",
            "$(V_AUTOPLAYED)",
            "$(V_PLAYER_WIDTH)",
            "$(V_PLAYER_HEIGHT)",
            "$(V_EXPANDED)",
            "$(V_VIEW_TYPE)",
            "$(V_VIEW_INFO)",
            "$(V_AUD_INFO)",
            "$(V_AUD_TIME_INVIEW_100)",
    };

}
