/*
 * Plain data holder for a rating list entry whose type is VOTE or DASH and which carries a title.
 */
package net.evlaro.android.list;

public class RateVoteItem {
    public static final int VOTE = 0;
    public static final int DASH = 1;

    public int type;
    public String title;

    public RateVoteItem(){

    }

    public RateVoteItem(int type, String title){
        this.type = type;
        this.title = title;
    }
}
