/*
 * Declares the HTTP API as a Retrofit interface and holds no request code of its own. Retrofit
 * builds the implementation when the interface is handed to create. Each method returns an
 * unexecuted Call that the caller must execute or enqueue. Paths without a scheme are resolved
 * against the Retrofit base URL, while the @Url methods take their address per call. GET methods
 * send their map as query parameters, @FormUrlEncoded POSTs send it as form fields, and @Body
 * JsonObject arguments go through the Gson converter. Client interceptors then add tracking data
 * and headers to each call.
 */
package net.evlaro.android.services;

import java.util.Map;
import java.util.Set;

import net.evlaro.android.model.ActivityFeed;
import net.evlaro.android.model.Adscans;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.AutoSuggest;
import net.evlaro.android.model.AutoSuggestStores;
import net.evlaro.android.model.AutoSuggestUsers;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Categories;
import net.evlaro.android.model.CategoriesSuggestResponse;
import net.evlaro.android.model.CategoryList;
import net.evlaro.android.model.CategoryPreferences;
import net.evlaro.android.model.CouponSummary;
import net.evlaro.android.model.Coupons;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.DealAlerts;
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.Favorites;
import net.evlaro.android.model.ForumAddPostResponse;
import net.evlaro.android.model.ForumSummary;
import net.evlaro.android.model.LoginResponse;
import net.evlaro.android.model.MagicLinkRresponse;
import net.evlaro.android.model.Messages;
import net.evlaro.android.model.Notifications;
import net.evlaro.android.model.OutclickInfoResponse;
import net.evlaro.android.model.PostCommentResponse;
import net.evlaro.android.model.ScreenType;
import net.evlaro.android.model.Search;
import net.evlaro.android.model.SearchDiscovery;
import net.evlaro.android.model.SearchStore;
import net.evlaro.android.model.StoreScreen;
import net.evlaro.android.model.TopDeals;
import net.evlaro.android.model.User;
import net.evlaro.android.model.UserExists;
import net.evlaro.android.model.WebToken;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Retrofit definitions of the API endpoints
 */
public interface EvlaroApiServices {

    // region Core Endpoints
    @GET("activitystream.json")
    Call<ActivityFeed> actvityFeed(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("threadnew.json")
    Call<ForumAddPostResponse> addThread(@FieldMap Map<String, String> value);

    @GET("autosuggestdefault.json")
    Call<AutoSuggest> autoSearchSuggest(@QueryMap Map<String, String> value);

    @GET("autosuggeststores.json")
    Call<AutoSuggestStores> autoSuggestStores(@QueryMap Map<String, String> value);

    @GET("autosuggestusers.json")
    Call<AutoSuggestUsers> autoSuggestUsers(@QueryMap Map<String, String> value);

    @GET("categories.json")
    Call<Categories> categories(@QueryMap Map<String, String> value);

    /**
     * coupon and couponDetail use the same method on the same coupon.json path, so they differ
     * only in the parameters their callers place in the map.
     */
    @GET("coupon.json")
    Call<Coupons> coupon(@QueryMap Map<String, String> value);

    @GET("coupon.json")
    Call<Coupons> couponDetail(@QueryMap Map<String, String> value);

    @GET("coupon_summary.json")
    Call<CouponSummary> couponSummary(@QueryMap Map<String, String> value);

    /**
     * Same path and shape as couponSummary; nothing in the declaration strips credentials, and in
     * clients from RetrofitFactory.createService a stored token is still added as a bearer header.
     */
    @GET("coupon_summary.json")
    Call<CouponSummary> couponSummaryNonAuthenticated(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("adddealalert.json")
    Call<DealAlert> dealAlertAdd(@FieldMap Map<String, String> value);

    /**
     * Values go in the form body; each Object value is written with its string form.
     */
    @FormUrlEncoded
    @POST("createdealalert.json")
    Call<DealAlert> dealAlertCreate(@FieldMap Map<String, Object> values);

    @FormUrlEncoded
    @POST("dealalertdelete.json")
    Call<BaseModel> dealAlertDelete(@FieldMap Map<String, Object> value);

    @FormUrlEncoded
    @POST("editdealalert.json")
    Call<BaseModel> dealAlertEdit(@FieldMap Map<String, Object> value);

    @GET("dealalertlist.json")
    Call<DealAlerts> dealAlerts(@QueryMap Map<String, String> value);

    /**
     * Shares frontpage.json and the Deals result with frontpageDeals, so what comes back depends
     * only on the query map the caller supplies.
     */
    @GET("frontpage.json")
    Call<Deals> dealDetail(@QueryMap Map<String, String> value);

    @GET("categorydeals.json")
    Call<Deals> dealsForCategories(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("deletepms.json")
    Call<ApiResponse> deleteMessages(@FieldMap Map<String, String> value);

    @FormUrlEncoded
    @POST("userexists.json")
    Call<UserExists> emailAddressExists(@FieldMap Map<String, Object> value);

    @FormUrlEncoded
    @POST("eventtracking.json")
    Call<ApiResponse> eventTrack(@FieldMap Map<String, String> value);

    @FormUrlEncoded
    @POST("facebooklogin.json")
    Call<User> facebookLogin(@FieldMap Map<String, String> value);

    /**
     * Same endpoint and request shape as facebookLogin; any difference lies in the fields the
     * caller adds to the map.
     */
    @FormUrlEncoded
    @POST("facebooklogin.json")
    Call<User> facebookLoginWithChosenUsername(@FieldMap Map<String, String> value);

    @GET("favoritelist.json")
    Call<Favorites> favoriteList(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("favorite.json")
    Call<BaseModel> favorites(@FieldMap Map<String, String> value);

    @GET("featureddeals.json")
    Call<Deals> featuredDeals(@QueryMap Map<String, String> value);

    @GET("frontpage.json")
    Call<Deals> frontpageDeals(@QueryMap Map<String, String> value);

    @GET("blackfriday-adscans.json")
    Call<Adscans> getAdscans(@QueryMap Map<String, String> value);

    @GET("categorysuggest.json")
    Call<CategoriesSuggestResponse> getCategoriesSuggest(@QueryMap Map<String, String> value);

    @GET("categorylist.json")
    Call<CategoryList> getCategoryList(@QueryMap Map<String, String> value);

    @GET("readcategorypreferences.json")
    Call<CategoryPreferences> getCategoryPreferences(@QueryMap Map<String, String> value);

    /**
     * A GET on pm.json reads, while postMessage sends a POST to the same path.
     */
    @GET("pm.json")
    Call<Messages> getMessage(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("outclickinfo.json")
    Call<OutclickInfoResponse> getOutclickInfo(@FieldMap Map<String, String> value);

    @GET("searchdiscovery.json")
    Call<SearchDiscovery> getSearchDiscovery(@QueryMap Map<String, String> value);

    /**
     * The return type is fully qualified because a bare Thread would resolve to java.lang.Thread;
     * Retrofit turns each Object value into text before adding it to the URL.
     */
    @GET("thread.json")
    Call<net.evlaro.android.model.Thread> getThread(@QueryMap Map<String, Object> value);

    @GET("topdeals.json")
    Call<TopDeals> getTopDeals(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("webview_authentication_token.json")
    Call<WebToken> getWebviewAuthToken(@FieldMap Map<String, String> value);

    @FormUrlEncoded
    @POST("googleplayinstallreferrer.json")
    Call<ApiResponse> googlePlayInstallReferrer(@FieldMap Map<String, String> value);

    @FormUrlEncoded
    @POST("helpfulcomment.json")
    Call<ApiResponse> helpfulComment(@FieldMap Map<String, String> value);

    @GET("listpms.json")
    Call<Messages> messages(@QueryMap Map<String, String> value);

    @GET("notifications.json")
    Call<Notifications> notifications(@QueryMap Map<String, String> value);

    @GET("populardeals.json")
    Call<Deals> popularDeals(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("pm.json")
    Call<ApiResponse> postMessage(@FieldMap Map<String, String> value);

    @FormUrlEncoded
    @POST("postnew.json")
    Call<PostCommentResponse> postNew(@FieldMap Map<String, Object> value);

    @FormUrlEncoded
    @POST("attribution.json")
    Call<ApiResponse> recordAttribution(@FieldMap Map<String, String> value);

    @FormUrlEncoded
    @POST("reputation.json")
    Call<ApiResponse> reputation(@FieldMap Map<String, Object> value);

    /**
     * Each Set element becomes its own repeated field, so likes {3, 7} is sent as
     * likes[]=3&likes[]=7. An empty set adds nothing, and Retrofit skips a null set. The map
     * carries the remaining fields.
     */
    @FormUrlEncoded
    @POST("savecategorypreferences.json")
    Call<ApiResponse> saveCategoryPreferences(@FieldMap Map<String, String> values, @Field("likes[]") Set<Integer> likes,@Field("neutral[]") Set<Integer> neutral,@Field("dislikes[]") Set<Integer> dislikes);

    @GET("search.json")
    Call<Search> search(@QueryMap Map<String, String> value);

    @GET("searchstore.json")
    Call<SearchStore> searchStore(@QueryMap Map<String, String> value);

    @FormUrlEncoded
    @POST("updatepassword.json")
    Call<ApiResponse> updatePassword(@FieldMap Map<String, String> value);

    @FormUrlEncoded
    @POST("updatepost.json")
    Call<ApiResponse> updatePost(@FieldMap Map<String, String> value);

    @GET("viewpost.json")
    Call<ApiResponse> viewPost(@QueryMap Map<String, String> value);

    @GET("vote.json")
    Call<ApiResponse> vote(@QueryMap Map<String, String> value);

    /**
     * No parameters are declared, but the tracking interceptors still append their query
     * parameters to this GET.
     */
    @GET("forums.json")
    Call<ForumSummary> forums();

    @POST("resend_activation_email.json")
    Call<ApiResponse> resendActivation();

    @GET("storescreen.json")
    Call<StoreScreen> getStoreScreen(@QueryMap Map<String, String> value);
    // end region

    // region Screens, deals and authorization (full URLs are built from ApiConfig.baseUrl by the callers)
    @GET
    Call<ScreenType> getScreenType(@Url String url, @QueryMap Map<String, Object> params);

    @GET
    Call<ScreenType> getStickyScreenType(@Url String url, @QueryMap Map<String, Object> params, @Query("stickyvalue") String stickyValue,
                                         @Query("forceload") String forceLoad, @Query("sticky") String sticky,
                                         @Query("stickystate") String stickyState);

    /**
     * The deal calls answer JSON that the callers parse themselves, so they are read as String.
     */
    @POST
    Call<String> postADeal(@Url String url, @Body JsonObject body);

    /**
     * In clients from RetrofitFactory.createService this PUT gets no tracking parameters, because
     * that interceptor only rewrites GET and POST requests.
     */
    @PUT
    Call<String> editADeal(@Url String url, @Body JsonObject body);

    /**
     * The map's headers are set on this request; if they include Authorization, the
     * RetrofitFactory header interceptor keeps it and adds no token of its own.
     */
    @GET
    Call<String> getADeal(@Url String url, @HeaderMap Map<String, String> headers);

    /**
     * Gson writes the JsonObject as the JSON request body; the scalars converter that
     * createService registers first accepts only strings and primitives, so it passes this type on
     * to Gson.
     */
    @POST("sdapi/authorization/2/login")
    Call<LoginResponse> login(@Body JsonObject body);

    @POST("sdapi/authorization/2/register")
    Call<LoginResponse> register(@Body JsonObject body);

    @POST("sdapi/authorization/2/magic-link")
    Call<MagicLinkRresponse> generateMagicLink(@Body JsonObject body);

    @POST("sdapi/authorization/2/code")
    Call<LoginResponse> processCode(@Body JsonObject body);

    @POST("sdapi/authorization/2/link")
    Call<LoginResponse> processLink(@Body JsonObject body);

    /**
     * Unlike the other authorization calls, this one sends its parameters as form fields rather
     * than a JSON body.
     */
    @FormUrlEncoded
    @POST("sdapi/authorization/2/token")
    Call<LoginResponse> getAuthToken(@FieldMap Map<String, String> params);

    /**
     * The Google and Facebook variants mirror login and register on provider-specific paths, and
     * all of them return LoginResponse.
     */
    @POST("sdapi/authorization/2/google/login")
    Call<LoginResponse> loginGoogle(@Body JsonObject body);

    @POST("sdapi/authorization/2/google/register")
    Call<LoginResponse> registerGoogle(@Body JsonObject body);

    @POST("sdapi/authorization/2/facebook/login")
    Call<LoginResponse> loginFacebook(@Body JsonObject body);

    @POST("sdapi/authorization/2/facebook/register")
    Call<LoginResponse> registerFacebook(@Body JsonObject body);
    // end region
}
