/*
 * Holds one batch of threads with paging and display flags read by Gson.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Threads extends BaseModel {

    @SerializedName("threads")
    private List<Thread> threads = new ArrayList<>();

    @SerializedName("size")
    private int size;

    @SerializedName("more")
    private boolean more;

    @SerializedName("showscore")
    private boolean showScore;

    @SerializedName("showimage")
    private boolean showImage;

    /**
     * Starts true, so ads stay on when the response has no showAds key; setShowAds can change it
     * afterwards.
     */
    @SerializedName("showAds")
    boolean showAds = true;

    public List<Thread> getThreads() {
        return threads;
    }

    public int getSize() {
        return size;
    }

    public boolean isMore() {
        return more;
    }

    public boolean isShowScore() {
        return showScore;
    }

    public boolean isShowImage() {
        return showImage;
    }

    public boolean isShowAds() {
        return showAds;
    }

    public void setShowAds(final boolean showAds) {
        this.showAds = showAds;
    }

    /**
     * True when either flag is set: showImage false with showScore true gives true, and only both
     * false gives false.
     */
    public boolean isDealForum() {
        return showImage || showScore;
    }


}
