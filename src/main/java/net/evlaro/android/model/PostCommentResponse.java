/*
 * Holds three values Gson reads from a response: a post id, a visibility flag and a page number,
 * which stay 0 or false when their key is absent.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

public class PostCommentResponse extends BaseModel {

    @SerializedName("postid")
    private int postId;

    @SerializedName("isvisible")
    private boolean isVisible;

    @SerializedName("page")
    private int page;

    public int getPostId() {
        return postId;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public int getPage() {
        return page;
    }

}
