/* Stand-in for MoPub's ViewBinder (MoPub SDK, not served): the layout and view ids a native ad would be drawn into. */
package com.mopub.nativeads;

/**
 * Keeps only the layout, title, text, icon and call-to-action ids, whereas MoPub's ViewBinder also
 * binds a main image, a privacy icon and extra view ids.
 */
public class ViewBinder {
    final int layoutId;
    final int titleId;
    final int textId;
    final int iconImageId;
    final int callToActionId;

    private ViewBinder(Builder builder) {
        layoutId = builder.layoutId;
        titleId = builder.titleId;
        textId = builder.textId;
        iconImageId = builder.iconImageId;
        callToActionId = builder.callToActionId;
    }

    public static final class Builder {
        private final int layoutId;
        private int titleId;
        private int textId;
        private int iconImageId;
        private int callToActionId;

        public Builder(int layoutId) {
            this.layoutId = layoutId;
        }

        public Builder titleId(int id) {
            titleId = id;
            return this;
        }

        public Builder textId(int id) {
            textId = id;
            return this;
        }

        public Builder iconImageId(int id) {
            iconImageId = id;
            return this;
        }

        public Builder callToActionId(int id) {
            callToActionId = id;
            return this;
        }

        public ViewBinder build() {
            return new ViewBinder(this);
        }
    }
}
