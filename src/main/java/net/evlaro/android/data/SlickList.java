package net.evlaro.android.data;

/**
 *
 * Contains static constants for Slick Deals list data.
 *
 */
public class SlickList {

    /**
     * "Favorites" Reminder category description.
     */
    public static final int CATEGORY_FAVORITE = 1;

    /**
     * "Reminders" Reminder category description.
     */
    public static final int CATEGORY_REMINDER = 2;

    /**
     * A deal item is a regular Slick Deals deal.
     */
    public static final int TYPE_FPDEAL = 1;

    /**
     * A deal item is a regular Slick Deals local deal.
     */
    public static final int TYPE_LOCALDEAL = 2;

    /**
     * A deal item is a regular Slick Deals forum post.
     */
    public static final int TYPE_POST = 3;

    /**
     * A deal item is a regular Slick Deals coupon.
     */
    public static final int TYPE_COUPON = 4;

    /**
     * A deal item is a regular Slick Deals forum thread.
     */
    public static final int TYPE_THREAD = 0;

    /**
     * Deal type names, indexed by type constant.
     */
    public static final String[] TYPE_NAMES = {"thread", "fp", "localdeal", "post", "coupon"};

}
