/*
 * Declares the HTTP endpoints of a JSON web API as a Retrofit 1 interface; Retrofit builds the
 * implementation and turns each method's annotated arguments into one request. GET methods put
 * their @Query arguments into the URL, and @FormUrlEncoded POST methods put their @Field arguments
 * into a form-encoded body. Each method returns void and hands the parsed model, or the failure,
 * to its trailing Callback, so the caller does not wait for the response. Nearly every method
 * repeats the same client parameters (apikey, tstoken, appdevice, appversion), and signed-in
 * variants add auth_token. Several methods share one path and differ only in which parameters they
 * send.
 */
package net.evlaro.android.services;

import java.util.Map;

import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.AppOpen;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Categories;
import net.evlaro.android.model.CouponSummary;
import net.evlaro.android.model.Coupons;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.DealAlerts;
import net.evlaro.android.model.Deals;
import net.evlaro.android.model.Favorites;
import net.evlaro.android.model.ForumAddPostResponse;
import net.evlaro.android.model.ForumSummary;
import net.evlaro.android.model.NewsletterTracking;
import net.evlaro.android.model.PostCommentResponse;
import net.evlaro.android.model.Search;
import net.evlaro.android.model.SearchStore;
import net.evlaro.android.model.Threads;
import net.evlaro.android.model.TrackInstall;
import net.evlaro.android.model.User;
import net.evlaro.android.model.UserExists;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.http.QueryMap;

/**
 * Retrofit 1 requires the Callback to be the last parameter of each void method. The annotation
 * strings, not the Java parameter names, become the wire keys, so renaming a Java parameter
 * changes nothing on the wire but editing an annotation string does.
 */
public interface SlickdealServices {

    /**
     * Creates a forum thread. categoryId and forumId are primitive ints, so they are always sent,
     * 0 included. Reference fields such as title or tstoken are dropped from the body when null,
     * because Retrofit 1 skips null field values.
     */
    @FormUrlEncoded
    @POST("/threadnew.json")
    void addThread(@Field("title") String title, @Field("message") String message,
                   @Field("categoryid") int categoryId, @Field("forumid") int forumId,
                   @Field("auth_token") String authtoken, @Field("apikey") String apikey,
                   @Field("tstoken") String tstoken, @Field("appdevice") String appdevice,
                   @Field("appversion") String appversion, Callback<ForumAddPostResponse> callback
    );

    /**
     * Sends the version twice under two keys: appversion carries one argument and app_version
     * carries appVersionName. Both are strings, so either one can be omitted by passing null,
     * while the other is still sent.
     */
    @GET("/appopen.json")
    void appOpen(@Query("apikey") String apikey, @Query("deviceid") String deviceid, @Query("tstoken") String tstoken,
                 @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                 @Query("app_version") String appVersionName,
                 @Query("jwt") String jwt,
                 Callback<AppOpen> callback);


    /**
     * Requests the category list with no id or slug. The result depends only on resolution and the
     * client parameters.
     */
    @GET("/categories.json")
    void categories(@Query("resolution") int resolution, @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                    @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                    Callback<Categories> callback);

    /**
     * Same path as categories, narrowed by the categoryId query key; an id of 0 is still sent
     * because the parameter is a primitive int.
     */
    @GET("/categories.json")
    void categoriesid(@Query("categoryId") int id, @Query("resolution") int resolution, @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                    @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                    Callback<Categories> callback);

    /**
     * Same path as categories, narrowed by categorySlug. A null slug is left out of the URL, which
     * makes the request identical to categories with the same remaining arguments.
     */
    @GET("/categories.json")
    void categoriesslug(@Query("categorySlug") String slug, @Query("resolution") int resolution, @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                    @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                    Callback<Categories> callback);

    /**
     * Pages through a store's coupons. The page number is supplied by the caller, and the Coupons
     * model is shared with couponDetail and couponFiltered, which call the same path.
     */
    @GET("/coupon.json")
    void coupon(@Query("storeid") int storeid, @Query("page") int page,
                @Query("resolution") int resolution,
                @Query("auth_token") String authtoken, @Query("apikey") String apikey,
                @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                @Query("appversion") String appversion,Callback<Coupons> callback
    );

    /**
     * Same coupon.json path, keyed by couponid instead of storeid and page, so the server returns
     * the coupon data for one id in the same Coupons shape.
     */
    @GET("/coupon.json")
    void couponDetail(@Query("couponid") int couponId,
                      @Query("resolution") int resolution,
                      @Query("auth_token") String auth_token, @Query("apikey") String apikey,
                      @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                      @Query("appversion") String appversion, Callback<Coupons> callback
    );

    /**
     * Same request as coupon plus a filter string; with filter null, Retrofit omits the key and
     * the URL matches coupon with the same arguments.
     */
    @GET("/coupon.json")
    void couponFiltered(@Query("storeid") int storeid, @Query("page") int page, @Query("resolution") int resolution, @Query("filter") String filter,
                        @Query("auth_token") String auth_token, @Query("apikey") String apikey,
                        @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                        @Query("appversion") String appversion,Callback<Coupons> callback
    );


    /**
     * Signed-in variant of the coupon summary; it differs from couponSummaryNonAuthenticated only
     * by the auth_token key.
     */
    @GET("/coupon_summary.json")
    void couponSummary(@Query("resolution") int resolution,
                       @Query("auth_token") String authtoken, @Query("apikey") String apikey,
                       @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                       @Query("appversion") String appversion, Callback<CouponSummary> callback
    );

    /**
     * Same path as couponSummary without auth_token, for callers that have no session token.
     */
    @GET("/coupon_summary.json")
    void couponSummaryNonAuthenticated(@Query("resolution") int resolution,
                                       @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                                       @Query("appdevice") String appdevice,
                                       @Query("appversion") String appversion, Callback<CouponSummary> callback
    );

    /**
     * Adds an alert tied to one thread. threadid and source go in the POST body, and the response
     * is parsed as a single DealAlert.
     */
    @FormUrlEncoded
    @POST("/adddealalert.json")
    void dealAlertAdd(@Field("threadid") int threadid, @Field("source") String source,
                      @Field("auth_token") String authtoken, @Field("apikey") String apikey,
                      @Field("tstoken") String tstoken, @Field("appdevice") String appdevice,
                      @Field("appversion") String appversion, Callback<DealAlert> callback
    );

    /**
     * One of two overloads named dealAlertCreate. This one posts to createdealalertcriteriaid.json
     * with an integer criteriaId, while the other posts keywords to createdealalert.json.
     */
    @FormUrlEncoded
    @POST("/createdealalertcriteriaid.json")
    void dealAlertCreate(@Field("criteriaId") int criteriaId, @Field("source") String source,
                         @Field("auth_token") String authtoken, @Field("apikey") String apikey,
                         @Field("tstoken") String tstoken, @Field("appdevice") String appdevice,
                         @Field("appversion") String appversion, Callback<DealAlert> callback
    );

    /**
     * Keyword-based overload. The two dealAlertCreate versions differ in the first parameter's
     * type and in parameter count, since only this one has abTest. The compiler therefore picks
     * the path from the call: dealAlertCreate(5, ...) reaches the criteria path and
     * dealAlertCreate("tv", ...) reaches this one.
     */
    @FormUrlEncoded
    @POST("/createdealalert.json")
    void dealAlertCreate(@Field("keywords") String keywords,
                         @Field("source") String source, @Field("auth_token") String authtoken,
                         @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                         @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                         @Field("abtest") String abTest,
                         Callback<DealAlert> callback
    );

    /**
     * Deletes an alert by alertid. Only the generic BaseModel is parsed from the response.
     */
    @FormUrlEncoded
    @POST("/dealalertdelete.json")
    void dealAlertDelete(@Field("alertid") int alertid, @Field("auth_token") String authtoken,
                         @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                         @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                         Callback<BaseModel> callback);

    /**
     * Sends every editable alert setting in one request. Retrofit 1 writes each field with its
     * string form, so isdaily=true goes out as "true" and votelevel=3 as "3". forumid is a String
     * here although other ids in this interface are ints, and the active flag uses the camel-case
     * key isActive. All seven booleans and votelevel are primitives, so each is always sent.
     */
    @FormUrlEncoded
    @POST("/editdealalert.json")
    void dealAlertEdit(@Field("alertid") int alertid,
                       @Field("name") String name, @Field("keywords") String keywords,
                       @Field("forumid") String forumid, @Field("votelevel") int votelevel,
                       @Field("isemailnotification") boolean emailnotification,
                       @Field("ispmnotification") boolean ispmnotification,
                       @Field("ispromptnotification") boolean ispromptnotification,
                       @Field("ismobilenotification") boolean ismobilenotification,
                       @Field("isinstant") boolean isinstant,
                       @Field("isdaily") boolean isdaily,
                       @Field("isActive") boolean isactive,
                       @Field("auth_token") String authtoken, @Field("apikey") String apikey,
                       @Field("tstoken") String tstoken, @Field("appdevice") String appdevice,
                       @Field("appversion") String appversion,
                       Callback<BaseModel> callback);

    /**
     * Lists the signed-in user's alerts. bruceWayne, resolution and multiForumAlerts are primitive
     * ints, so all three appear in every URL even when 0.
     */
    @GET("/dealalertlist.json")
    void dealAlerts(@Query("auth_token") String authtoken, @Query("apikey") String apikey,
                    @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                    @Query("bruceWayne") int bruceWayne,
                    @Query("resolution") int resolution,
                    @Query("multiForumAlerts") int multiForumAlerts,
                    @Query("appversion") String appversion, Callback<DealAlerts> callback
    );

    /**
     * Reuses the frontpage.json path with a single id key. The response is the same Deals model
     * that frontpageDeals receives.
     */
    @GET("/frontpage.json")
    void dealDetail(@Query("id") int id, @Query("apikey") String apikey,
                    @Query("tstoken") String tstoken, @Query("auth_token") String authtoken,
                    @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                    Callback<Deals> callback
    );

    /**
     * Pages through the deals of one category by id and page. sortDealsForCategories calls the
     * same path with an extra sort key.
     */
    @GET("/categorydeals.json")
    void dealsForCategories(@Query("id") int id, @Query("page") int page, @Query("auth_token") String authtoken,
                            @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                            @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                            Callback<Deals> callback
    );

    /**
     * Posts to userexists.json with an email field; userNameExists calls the same path with a
     * username field instead. The server therefore sees only the key that was sent.
     */
    @FormUrlEncoded
    @POST("/userexists.json")
    void emailAddressExists(@Field("email") String email,
                            @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                            @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                            Callback<UserExists> callback
    );

    /**
     * Posts the confirmation without a session. It carries both appversion and app_version like
     * appOpen, plus jwt.
     */
    @FormUrlEncoded
    @POST("/euconfirmed.json")
    void euConfirmed(@Field("apikey") String apikey, @Field("tstoken") String tstoken,
                     @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                     @Field("app_version") String appVersionName,
                     @Field("jwt") String jwt,
                     Callback<ApiResponse> callback
    );

    /**
     * Same path and fields as euConfirmed with auth_token added to the body.
     */
    @FormUrlEncoded
    @POST("/euconfirmed.json")
    void euConfirmedAuthenticated(@Field("apikey") String apikey, @Field("auth_token") String auth_token,
                                  @Field("tstoken") String tstoken,
                                  @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                                  @Field("app_version") String appVersionName,
                                  @Field("jwt") String jwt,
                                  Callback<ApiResponse> callback
    );

    /**
     * facebookLogin and facebookLoginWithChosenUsername post to the same path; the second also
     * sends the username the user chose.
     */
    @FormUrlEncoded
    @POST("/facebooklogin.json")
    void facebookLogin(@Field("access_token") String access_token,
                       @Field("stopautocreate") int stopautocreate,
                       @Field("external_installid") String external_installid,
                       @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                       @Field("appdevice") String appdevice,
                       @Field("appversion") String appversion,
                       Callback<User> callback
    );

    /**
     * Carries the same fields as facebookLogin plus chosenusername. stopautocreate is a primitive
     * int and so is always present.
     */
    @FormUrlEncoded
    @POST("/facebooklogin.json")
    void facebookLoginWithChosenUsername(@Field("access_token") String access_token,
                                         @Field("chosenusername") String chosenusername,
                                         @Field("stopautocreate") int stopautocreate,
                                         @Field("external_installid") String external_installid,
                                         @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                                         @Field("appdevice") String appdevice,
                                         @Field("appversion") String appversion, Callback<User> callback
    );

    /**
     * Pages favorites by the last item id the caller already holds rather than by page number. The
     * caller supplies lastitemid from the items it has received.
     */
    @GET("/favoritelist.json")
    void favoriteList(@Query("lastitemid") int lastitemid, @Query("auth_token") String authtoken,
                      @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                      @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                      Callback<Favorites> callback);

    /**
     * One endpoint for favorites: kind names what id refers to, and the int favorite is sent as
     * given. A value of 0 still appears in the body because it is a primitive.
     */
    @FormUrlEncoded
    @POST("/favorite.json")
    void favorites(@Field("id") int id, @Field("kind") String kind, @Field("favorite") int favorite, @Field("auth_token") String authtoken, @Field("apikey") String apikey,
                   @Field("tstoken") String tstoken, @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                   Callback<BaseModel> callback);

    /**
     * pagenumber and ido are boxed Integers, unlike most numeric parameters here. Passing null
     * leaves either key out of the URL entirely, while passing 0 sends it as 0.
     */
    @GET("/featureddeals.json")
    void featuredDeals(@Query("apikey") String apikey, @Query("auth_token") String auth_token,
                       @Query("tstoken") String tstoken, @Query("pagenumber") Integer pagenumber,
                       @Query("ido") Integer ido, @Query("appdevice") String appdevice,
                       @Query("appversion") String appversion, Callback<Deals> callback);

    @FormUrlEncoded
    @POST("/feedback.json")
    void feedback(@Field("email") String email, @Field("message") String message,
                  @Query("auth_token") String auth_token, @Field("apikey") String apikey,
                  @Field("tstoken") String tstoken, @Field("appdevice") String appdevice,
                  @Field("appversion") String appversion,
                  Callback<BaseModel> callback
    );

    /**
     * Sends only the email and client parameters; there is no auth_token, so no session is needed.
     */
    @FormUrlEncoded
    @POST("/forgotpassword.json")
    void forgotPassword(@Field("email") String email,
                        @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                        @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                        Callback<BaseModel> callback
    );

    /**
     * Signed-in forum summary; it differs from forumsNonAuthenticated only by the auth_token key.
     */
    @GET("/forums.json")
    void forums(@Query("auth_token") String authtoken, @Query("apikey") String apikey,
                @Query("tstoken") String tstoken,
                @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                Callback<ForumSummary> callback
    );

    /**
     * Same forums.json path without auth_token.
     */
    @GET("/forums.json")
    void forumsNonAuthenticated(@Query("apikey") String apikey, @Query("tstoken") String tstoken,
                                @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                                Callback<ForumSummary> callback
    );

    @GET("/frontpage.json")
    void frontpageDeals(@Query("apikey") String apikey, @Query("auth_token") String auth_token,
                        @Query("tstoken") String tstoken, @Query("ido") Integer ido,
                        @Query("showexpired") int showexpired, @Query("appdevice") String appdevice,
                        @Query("lastrequest") long lastrequest, @Query("isfirstvisit") int isfirstvisit,
                        @Query("showsticky") int showsticky,
                        @Query("spaceoutstickydeals") int spaceOutStickyDeals,
                        @Query("appversion") String appversion, @QueryMap Map Map,
                        @Query("honorpreferences") int honorPreferences,
                        Callback<Deals> callback);

    /**
     * The callback type is written fully qualified because an unqualified Thread would resolve to
     * java.lang.Thread, which is always in scope and not imported here. getThread adds a page key
     * that threadDetail lacks.
     */
    @GET("/thread.json")
   void getThread(@Query("id") int id, @Query("page") int page,
                  @Query("appdevice") String appdevice,
                  @Query("apikey") String apikey, @Query("auth_token") String auth_token,
                  @Query("tstoken") String tstoken, @Query("appversion") String appversion,
                  Callback<net.evlaro.android.model.Thread> callback);

    /**
     * googleLogin and googleLoginWithChosenUsername post to the same path; the second also sends
     * the username the user chose.
     */
    @FormUrlEncoded
    @POST("/googlelogin.json")
    void googleLogin(@Field("id_token") String id_token,
                     @Field("loginType") String loginType,
                     @Field("stopautocreate") int stopautocreate,
                     @Field("external_installid") String external_installid,
                     @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                     @Field("appdevice") String appdevice,
                     @Field("appversion") String appversion,
                     Callback<User> callback
    );

    /**
     * Adds chosenusername to the fields googleLogin sends; otherwise the body is the same.
     */
    @FormUrlEncoded
    @POST("/googlelogin.json")
    void googleLoginWithChosenUsername(@Field("id_token") String id_token,
                                       @Field("chosenusername") String chosenusername,
                                       @Field("loginType") String loginType,
                                       @Field("stopautocreate") int stopautocreate,
                                       @Field("external_installid") String external_installid,
                                       @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                                       @Field("appdevice") String appdevice,
                                       @Field("appversion") String appversion,
                                       Callback<User> callback
    );

    /**
     * Marks a post helpful or not through the int ishelpful, which is always sent. The server
     * replies with the generic ApiResponse.
     */
    @FormUrlEncoded
    @POST("/helpfulcomment.json")
    void helpfulComment(@Field("apikey") String apikey, @Field("tstoken") String tstoken,
                        @Field("auth_token") String authtoken,
                        @Field("appdevice") String appdevice, @Field("postid") int postid,
                        @Field("ishelpful") int ishelpful,
                        @Field("appversion") String appversion,
                        Callback<ApiResponse> callback
    );

    /**
     * Uses the facebooklogin.json path of facebookLogin but also sends loginType and an int
     * userid. The server can therefore tell a link to an existing user from a plain sign-in by the
     * extra keys.
     */
    @FormUrlEncoded
    @POST("/facebooklogin.json")
    void linkFacebookLogin(@Field("access_token") String access_token, @Field("loginType") String loginType,
                           @Field("userid") int userid,
                           @Field("stopautocreate") int stopautocreate,
                           @Field("external_installid") String external_installid,
                           @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                           @Field("appdevice") String appdevice,
                           @Field("appversion") String appversion,
                           Callback<User> callback
    );

    /**
     * Same path as googleLogin with an added int userid. It mirrors linkFacebookLogin for Google
     * id tokens.
     */
    @FormUrlEncoded
    @POST("/googlelogin.json")
    void linkGoogleLogin(@Field("id_token") String id_token, @Field("loginType") String loginType, @Field("userid") int userid,
                         @Field("stopautocreate") int stopautocreate,
                         @Field("external_installid") String external_installid,
                         @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                         @Field("appdevice") String appdevice,
                         @Field("appversion") String appversion,
                         Callback<User> callback
    );

    /**
     * One of two localDeals overloads. This one sends an int id, and the compiler picks it when
     * the first argument is an int.
     */
    @GET("/localdeals.json")
    void localDeals(@Query("id") int id, @Query("apikey") String apikey,
                    @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                    @Query("appversion") String appversion, Callback<Deals> callback
    );

    /**
     * Overload with no id; the query holds only the client parameters.
     */
    @GET("/localdeals.json")
    void localDeals(@Query("apikey") String apikey, @Query("tstoken") String tstoken,
                    @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                    Callback<Deals> callback
    );

    /**
     * Sends coordinates as doubles in their Java string form, so latitude 40.5 goes out as
     * lat=40.5. Both values are primitives and always present.
     */
    @GET("/localdeals.json")
    void localDealsWithLocation(@Query("lat") double latitude, @Query("lng") double longitude,
                                @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                                @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                                Callback<Deals> callback
    );

    /**
     * Credentials and loginType go in the form-encoded body rather than in the URL. The User model
     * is parsed from the response.
     */
    @FormUrlEncoded
    @POST("/login.json")
    void login(@Field("user") String user, @Field("pass") String pass, @Field("loginType") String loginType,
               @Field("apikey") String apikey, @Field("tstoken") String tstoken,
               @Field("appdevice") String appdevice, @Field("appversion") String appversion,
               Callback<User> callback
    );

    /**
     * Logs out with a GET that carries auth_token in the query string. Only the generic BaseModel
     * comes back.
     */
    @GET("/logout.json")
    void logout(@Query("auth_token") String authtoken, @Query("apikey") String apikey,
                @Query("tstoken") String tstoken,
                @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                Callback<BaseModel> callback
    );

    /**
     * Posts a URL as a form field, so Retrofit form-encodes its characters such as ? and & instead
     * of treating them as part of the request URL.
     */
    @FormUrlEncoded
    @POST("/newslettertracking.json")
    void newsLetterTracking(@Field("url") String url, @Field("apikey") String apikey,
                            @Field("tstoken") String tstoken,
                            @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                            Callback<NewsletterTracking> callback
    );

    /**
     * The parameter named pagination fills the ido key, which other deal lists take as a nullable
     * Integer. Here it is a primitive int and is always sent. lastrequest is a long.
     */
    @GET("/populardeals.json")
    void popularDeals(@Query("apikey") String apikey, @Query("auth_token") String auth_token,
                      @Query("tstoken") String tstoken, @Query("ido") int pagination
            , @Query("appdevice") String appdevice, @Query("lastrequest") long lastrequest,
                      @Query("appversion") String appversion,
                      Callback<Deals> callback
    );

    /**
     * Posts a comment into a thread. postid is a primitive int, so it is always sent, including 0.
     */
    @FormUrlEncoded
    @POST("/postnew.json")
    void postNew(@Field("apikey") String apikey, @Field("tstoken") String tstoken, @Field("auth_token") String authtoken,
                 @Field("appdevice") String appdevice, @Field("threadid") int threadid,
                 @Field("postid") int postid, @Field("message") String comment,
                 @Field("appversion") String appversion, Callback<PostCommentResponse> callback
    );


    /**
     * Saves push settings for a device. fp, dealalerts and quote are primitive ints, so every save
     * sends all three.
     */
    @FormUrlEncoded
    @POST("/pushnotificationsave.json")
    void pushNotificationAuthenticated(@Field("deviceid") String deviceid,
                                       @Field("devicetoken") String devicetoken,
                                       @Field("fp") int fp, @Field("dealalerts") int alerts,
                                       @Field("quote") int quote, @Field("auth_token") String authtoken,
                                       @Field("apikey") String apikey, @Field("tstoken") String tstoken, @Field("appdevice") String appdevice,
                                       @Field("appversion") String appversion, Callback<BaseModel> callback
    );

    /**
     * Mirrors pushNotificationAuthenticated's device fields but sends none of the preference ints.
     */
    @FormUrlEncoded
    @POST("/pushnotificationunregister.json")
    void pushNotificationUnregister(@Field("deviceid") String deviceid, @Field("devicetoken") String devicetoken,
                                    @Field("auth_token") String authtoken, @Field("apikey") String apikey,
                                    @Field("tstoken") String tstoken, @Field("appdevice") String appdevice,
                                    @Field("appversion") String appversion,
                                    Callback<BaseModel> callback
    );

    /**
     * Posts install details once per call. installed_dateline is an int, so firstInstallTime must
     * fit in 32 bits. sig is forwarded exactly as the caller computed it; nothing here derives it.
     */
    @FormUrlEncoded
    @POST("/trackinstall.json")
    void registerDevice(@Field("apikey") String apikey, @Field("deviceid") String deviceid, @Field("tstoken") String tstoken,
                        @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                        @Field("app_version") String appVersionName,
                        @Field("build_number") String buildNumnber,
                        @Field("appsflyer_version") String appsFlyerVersionName,
                        @Field("external_installid") String adId,
                        @Field("installed_dateline") int firstInstallTime,
                        @Field("sig") String signature,
                        Callback<TrackInstall> callback
    );

    /**
     * Reports a thread by threadid, which is always sent as a primitive int.
     */
    @FormUrlEncoded
    @POST("/reportexpired.json")
    void reportExpiredDeal(@Field("apikey") String apikey, @Field("tstoken") String tstoken,
                           @Field("auth_token") String authtoken, @Field("appdevice") String appdevice,
                           @Field("threadid") int threadid, @Field("appversion") String appversion,
                           Callback<ApiResponse> callback
    );

    /**
     * Reports a post with a free-text message and a reporttype string. Either string is dropped
     * from the body when null.
     */
    @FormUrlEncoded
    @POST("/reportpost.json")
    void reportPost(@Field("apikey") String apikey, @Field("tstoken") String tstoken,
                    @Field("auth_token") String authtoken,
                    @Field("appdevice") String appdevice, @Field("postid") int postid,
                    @Field("message") String message, @Field("reporttype") String reporttype,
                    @Field("appversion") String appversion, Callback<ApiResponse> callback
    );

    /**
     * Sends device and key details without a session. Both uncached_apikey and cached_apikey are
     * fields separate from apikey.
     */
    @FormUrlEncoded
    @POST("/reportinginfo.json")
    void reportingInfo(@Field("apikey") String apikey, @Field("tstoken") String tstoken,
                       @Field("appdevice") String appdevice,
                       @Field("uncached_apikey") String uncached_apikey,
                       @Field("cached_apikey") String cached_apikey, @Field("device_id") String deviceId,
                       @Field("advertising_id") String advertisingId,
                       @Field("device_token") String devicetoken,
                       @Field("appversion") String appversion, Callback<ApiResponse> callback
    );

    /**
     * Same path and fields as reportingInfo plus auth_token and userid. userid is a String here,
     * while the link methods send it as an int.
     */
    @FormUrlEncoded
    @POST("/reportinginfo.json")
    void reportingInfoLoggedIn(@Field("apikey") String apikey, @Field("auth_token") String auth_token, @Field("tstoken") String tstoken,
                               @Field("appdevice") String appdevice,
                               @Field("uncached_apikey") String uncached_apikey,
                               @Field("cached_apikey") String cached_apikey, @Field("device_id") String deviceId,
                               @Field("advertising_id") String advertisingId,
                               @Field("device_token") String devicetoken,
                               @Field("userid") String userid,
                               @Field("appversion") String appversion, Callback<ApiResponse> callback
    );

    /**
     * Posts a reputation action for one post with an optional reason string.
     */
    @FormUrlEncoded
    @POST("/reputation.json")
    void reputation(@Field("apikey") String apikey, @Field("tstoken") String tstoken,
                    @Field("auth_token") String authtoken,
                    @Field("appdevice") String appdevice, @Field("postid") int postid,
                    @Field("reason") String reason,
                    @Field("appversion") String appversion, Callback<ApiResponse> callback
    );

    /**
     * Needs only auth_token and the client parameters; no email is sent.
     */
    @FormUrlEncoded
    @POST("/resend_activation_email.json")
    void resendActivation(@Field("auth_token") String authtoken, @Field("apikey") String apikey,
                          @Field("tstoken") String tstoken,
                          @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                          Callback<ApiResponse> callback
    );

    /**
     * Full-text search, paged by the int page.
     */
    @GET("/search.json")
    void search(@Query("q") String query, @Query("page") int page, @Query("auth_token") String auth_token,
                @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                @Query("appdevice") String appdevice,
                @Query("appversion") String appversion, Callback<Search> callback
    );

    /**
     * Store search; it takes resolution where search takes page, and returns SearchStore.
     */
    @GET("/searchstore.json")
    void searchStores(@Query("q") String query, @Query("resolution") int resolution,
                      @Query("auth_token") String auth_token, @Query("apikey") String apikey,
                      @Query("tstoken") String tstoken,
                      @Query("appdevice") String appdevice,
                      @Query("appversion") String appversion, Callback<SearchStore> callback
    );

    /**
     * Same categorydeals.json request as dealsForCategories with a sort string added. A null sort
     * drops the key and leaves the two requests identical.
     */
    @GET("/categorydeals.json")
    void sortDealsForCategories(@Query("id") int id, @Query("page") int page, @Query("sort") String sort,
                                @Query("auth_token") String authtoken,
                                @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                                @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                                Callback<Deals> callback
    );

    /**
     * Fetches a thread by id without a page key; getThread adds page, and threadDetailForPost uses
     * postid instead of id.
     */
    @GET("/thread.json")
    void threadDetail(@Query("id") int id, @Query("apikey") String apikey,
                      @Query("tstoken") String tstoken, @Query("auth_token") String auth_token,
                      @Query("appdevice") String appdevice, @Query("appversion") String appversion,
                      Callback<net.evlaro.android.model.Thread> callback
    );

    /**
     * Same thread.json path keyed by postid rather than id, so the server finds the thread from
     * one of its posts.
     */
    @GET("/thread.json")
    void threadDetailForPost(@Query("postid") int postid,
                             @Query("apikey") String apikey, @Query("tstoken") String tstoken,
                             @Query("auth_token") String auth_token,
                             @Query("appdevice") String appdevice,
                             @Query("appversion") String appversion,
                             Callback<net.evlaro.android.model.Thread> callback
    );

    /**
     * lastthreadid is a boxed Integer. Passing null leaves it out, so a caller can request the
     * list without a lastthreadid value.
     */
    @GET("/threadslist.json")
    void threads(@Query("id") int id, @Query("lastthreadid") Integer lastthreadid,
                 @Query("sort") String sort, @Query("auth_token") String auth_token,
                 @Query("apikey") String apikey,
                 @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                 @Query("appversion") String appversion,
                 Callback<Threads> callback
    );

    /**
     * Replaces the text of a post by postid with the given message.
     */
    @FormUrlEncoded
    @POST("/updatepost.json")
    void updatePost(@Field("apikey") String apikey, @Field("tstoken") String tstoken,
                    @Field("auth_token") String authtoken,
                    @Field("appdevice") String appdevice, @Field("postid") int postid,
                    @Field("message") String message,
                    @Field("appversion") String appversion, Callback<ApiResponse> callback
    );

    /**
     * Same userexists.json path as emailAddressExists, sending username instead of email.
     */
    @FormUrlEncoded
    @POST("/userexists.json")
    void userNameExists(@Field("username") String username,
                        @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                        @Field("appdevice") String appdevice, @Field("appversion") String appversion,
                        Callback<UserExists> callback
    );

    /**
     * newsletter is an int and always sent, so a 0 still appears in the body. The User model is
     * parsed from the response.
     */
    @FormUrlEncoded
    @POST("/userregister.json")
    void userRegister(@Field("password") String password, @Field("email") String email,
                      @Field("newsletter") int newsletter,
                      @Field("external_installid") String external_installid,
                      @Field("apikey") String apikey, @Field("tstoken") String tstoken,
                      @Field("appdevice") String appdevice,
                      @Field("appversion") String appversion, Callback<User> callback
    );

    /**
     * Fetches the signed-in user's details as a GET, with auth_token in the query string.
     */
    @GET("/userinfo.json")
    void userinfo(@Query("apikey") String apikey, @Query("auth_token") String auth_token,
                  @Query("tstoken") String tstoken, @Query("appdevice") String appdevice,
                  @Query("appversion") String appversion,
                  Callback<User> callback
    );

    /**
     * Registers a view of one post through a GET keyed by postid, returning the generic
     * ApiResponse.
     */
    @GET("/viewpost.json")
    void viewPost(@Query("apikey") String apikey, @Query("tstoken") String tstoken,
                  @Query("auth_token") String authtoken,
                  @Query("appdevice") String appdevice, @Query("postid") int postid,
                  @Query("appversion") String appversion,
                  Callback<ApiResponse> callback
    );

    /**
     * Casts a vote on an id; vote is a string sent as given.
     */
    @FormUrlEncoded
    @POST("/vote.json")
    void vote(@Field("apikey") String apikey, @Field( "tstoken" ) String tstoken, @Field( "auth_token" ) String authtoken,
           @Field("appdevice") String appdevice, @Field("id") int id, @Field("vote") String vote,
           @Field("appversion") String appversion, Callback<ApiResponse> callback
    );

    /**
     * Same vote.json fields as vote plus voteTypeId, which is always sent because it is a
     * primitive int.
     */
    @FormUrlEncoded
    @POST("/vote.json")
    void voteWithReason(@Field( "apikey" ) String apikey, @Field( "tstoken" ) String tstoken, @Field( "auth_token" ) String authtoken,
            @Field( "appdevice" ) String appdevice, @Field( "id" ) int id, @Field( "vote" ) String vote,
                        @Field("voteTypeId") int voteTypeId,
            @Field( "appversion" ) String appversion, Callback<ApiResponse> callback
    );


}
