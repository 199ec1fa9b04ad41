package net.evlaro.android.model;

/**
 * The profile a Facebook or Google sign-in hands back (id, name, email, picture or profile link, token), before the
 * app's own login call. Callers set the picture on a User both as setAvatar(...) and as Kotlin "user.avatar = ...",
 * so the picture getters answer an Avatar.
 */
public class FacebookGoogleUser {

    private String id;
    private String name;
    private String emailAddress;
    private String imageUrl;
    private String authToken;
    private String error;

    public FacebookGoogleUser(String id, String name, String emailAddress, String imageUrl, String authToken) {
        this.id = id;
        this.name = name;
        this.emailAddress = emailAddress;
        this.imageUrl = imageUrl;
        this.authToken = authToken;
    }

    public FacebookGoogleUser(String authToken) {
        this.authToken = authToken;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getError() {
        return error;
    }

    public Avatar getAvatarUrl() {
        Avatar avatar = new Avatar();
        avatar.setUrl(imageUrl);
        return avatar;
    }

    public Avatar getFacebookAvatarUrl() {
        return getAvatarUrl();
    }
}
