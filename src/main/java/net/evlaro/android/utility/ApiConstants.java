package net.evlaro.android.utility;

/**
 * The app's hosts. One stored setting drives them all: AppConfig "base_url" (the API base, ending
 * in api/3/) and "main_site_url" (the site root), which the settings screen's environment switcher
 * writes. AppConfig.load() hands the stored values to load(), so every name below follows the
 * setting; the fields stay assignable because the switcher sets them directly as well.
 */
public class ApiConstants {
    public static final String PRODUCTION_API_URL = "https://api-android.shop.example/api/3/";
    public static final String PRODUCTION_SITE_URL = "https://shop.example/";
    public static final String cyberWeekKeyword = "cybermonday";

    // The API base: apiBaseUrl is what the switcher writes, baseUrl/BASE_URL what the clients read.
    public static String apiBaseUrl;
    public static String baseUrl;
    public static String BASE_URL;

    public static String mainSiteUrl;
    public static String siteUrl;
    public static String mobileSiteUrl;
    public static String cookieUrl;
    public static String promoLink;
    public static String emailManagementUrl;
    public static String forumFrontUrl;
    public static String forumDisplayUrl;
    public static String mobileChangeEmailUrl;
    public static String mobileChangePasswordUrl;
    public static String requestUsernameUrl;
    public static String blackFridayUrl;
    public static String blackFridayHomeUrl;
    public static String blackFridayStoresUrl;
    public static String blackFridayCategoryUrl;
    public static String blackFridayGuideUrl;
    public static String blackFridayShoppingListUrl;
    public static String blackFridayArticlesUrl;
    public static String cyberMondayUrl;
    public static String cyberMondayHomeUrl;
    public static String cyberMondayArticlesUrl;
    public static String homeUrl;
    public static String storesUrl;
    public static String categoriesUrl;
    public static String discussUrl;
    public static String moreUrl;
    public static String newsUrl;
    public static String shoppingListUrl;
    public static String CYBER_WEEK_URL;
    public static String CYBER_WEEK_DEALS_URL;
    public static String CYBER_WEEK_DISCUSS_URL;
    public static String CYBER_WEEK_NEWS_URL;
    public static String ARTICLES_URL;

    static {
        load(PRODUCTION_API_URL, PRODUCTION_SITE_URL);
    }

    /** Sets every host from the API base and the site root (both ending in "/"). */
    public static void load(String apiBase, String mainSite) {
        apiBaseUrl = apiBase;
        baseUrl = apiBase;
        BASE_URL = apiBase;
        mainSiteUrl = mainSite;
        siteUrl = mainSite;
        mobileSiteUrl = mainSite;
        cookieUrl = mainSite;
        promoLink = mainSite + "promo/";
        emailManagementUrl = mainSite + "profile/emailmanagement/";
        forumFrontUrl = mainSite + "forums/forumdisplay.php?f=41";
        forumDisplayUrl = mainSite + "forums/forumdisplay.php?f=41";
        mobileChangeEmailUrl = mainSite + "forums/mobile_change_email.php";
        mobileChangePasswordUrl = mainSite + "forums/mobile_change_password.php";
        requestUsernameUrl = mainSite + "forums/profile.php?do=requestusername";
        blackFridayUrl = mainSite + "blackfriday/";
        blackFridayHomeUrl = mainSite + "blackfriday/";
        blackFridayStoresUrl = mainSite + "blackfriday/stores/";
        blackFridayCategoryUrl = mainSite + "blackfriday/category/list/";
        blackFridayGuideUrl = mainSite + "blackfriday/editors-guide/";
        blackFridayShoppingListUrl = mainSite + "blackfriday/shopping_list.php";
        blackFridayArticlesUrl = mainSite + "blackfriday/articles/";
        cyberMondayUrl = mainSite + "cybermonday/";
        cyberMondayHomeUrl = mainSite + "cybermonday/";
        cyberMondayArticlesUrl = mainSite + "cybermonday/articles/";
        homeUrl = blackFridayHomeUrl;
        storesUrl = blackFridayStoresUrl;
        categoriesUrl = blackFridayCategoryUrl;
        discussUrl = forumDisplayUrl;
        moreUrl = blackFridayGuideUrl;
        newsUrl = blackFridayArticlesUrl;
        shoppingListUrl = blackFridayShoppingListUrl;
        CYBER_WEEK_URL = cyberMondayHomeUrl;
        CYBER_WEEK_DEALS_URL = cyberMondayUrl + "deals/";
        CYBER_WEEK_DISCUSS_URL = forumDisplayUrl;
        CYBER_WEEK_NEWS_URL = cyberMondayArticlesUrl;
        ARTICLES_URL = mainSite + "articles/";
        ApiConfig.load(apiBase, mainSite);
    }
}
