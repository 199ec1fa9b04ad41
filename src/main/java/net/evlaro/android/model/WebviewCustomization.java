/*
 * Gson reads the checkout page's customization JSON into four nested holders, one per slot,
 * through the keys in the SerializedName annotations. A slot whose key is missing comes back null
 * from its getter, so callers check it before reading. The holders differ only in which strings
 * they carry, and Left alone has all four: type, action, value and destination.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the navigation bar customization a checkout page hands to the app (JSInterface.webViewCustomizations):
 * an array of four entries read by position, 0 left, 1 right, 2 center, 3 android back.
 */
public class WebviewCustomization {

    @SerializedName("left")
    private Left left;
    @SerializedName("right")
    private Right right;
    @SerializedName("center")
    private Center center;
    @SerializedName("androidBack")
    private AndroidBack androidBack;

    public Left getLeft() {
        return left;
    }

    public Right getRight() {
        return right;
    }

    public Center getCenter() {
        return center;
    }

    public AndroidBack getAndroidBack() {
        return androidBack;
    }

    /** type icon|text|none, value = icon name or label, action = what a tap does, destination = URL it loads. */
    public static class Left {
        @SerializedName("type")
        private String type;
        @SerializedName("action")
        private String action;
        @SerializedName("value")
        private String value;
        @SerializedName("destination")
        private String destination;

        public String getType() {
            return type;
        }

        public String getAction() {
            return action;
        }

        public String getValue() {
            return value;
        }

        public String getDestination() {
            return destination;
        }
    }

    /**
     * Type, action and value as in Left, but no destination, so a tap here cannot name a URL to
     * load.
     */
    public static class Right {
        @SerializedName("type")
        private String type;
        @SerializedName("action")
        private String action;
        @SerializedName("value")
        private String value;

        public String getType() {
            return type;
        }

        public String getAction() {
            return action;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Only type and value: the center slot has no action, so a tap on it carries nothing to act
     * on.
     */
    public static class Center {
        @SerializedName("type")
        private String type;
        @SerializedName("value")
        private String value;

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * No type or value, since the back key draws nothing; it carries only the action a back press
     * takes and the URL it may load.
     */
    public static class AndroidBack {
        @SerializedName("action")
        private String action;
        @SerializedName("destination")
        private String destination;

        public String getAction() {
            return action;
        }

        public String getDestination() {
            return destination;
        }
    }
}
