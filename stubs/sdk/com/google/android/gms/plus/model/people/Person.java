/* Stand-in for the Google+ Person model (play-services-plus, no longer published): a signed-in user's profile. */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getDisplayName();

    boolean hasImage();

    Image getImage();

    interface Image {
        String getUrl();
    }
}
