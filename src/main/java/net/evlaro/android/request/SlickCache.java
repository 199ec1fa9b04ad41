/*
 * Byte codes passed as the type to CacheRunnable and combineCacheId, where they fill the top byte
 * of the cache key and keep rows for different content apart even when their ids match, so the
 * values must stay distinct.
 */
package net.evlaro.android.request;

public class SlickCache {

    public static final byte TYPE_DEAL_LIST = 10;
    public static final byte TYPE_DEAL = 11;
    public static final byte TYPE_THREAD_LIST = 12;
    public static final byte TYPE_THREAD = 13;
    public static final byte TYPE_COUPON_SUMMARY = 14;
    public static final byte TYPE_POST = 15;
    public static final byte TYPE_COUPON_LIST = 16;
    public static final byte TYPE_THREAD_SEARCH = 17;
    public static final byte TYPE_COUPON_SINGLE = 18;
    public static final byte TYPE_CATEGORY_DEAL_LIST = 19;
    public static final byte TYPE_CATEGORY_LIST = 20;
    public static final byte TYPE_FORUM_INDEX = 21;
    public static final byte TYPE_FAVREMINDER_LIST = 22;
    public static final byte TYPE_DEAL_ALERT_LIST = 23;
}
