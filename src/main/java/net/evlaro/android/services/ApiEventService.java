/*
 * Sends asynchronous Retrofit requests for search, private messages, web tokens, password changes,
 * categories, adscans and top deals, and turns each parsed reply into a typed event object posted
 * on the bus returned by BusProvider. Request methods write their query values into one static
 * parameter map and send it; updatePassword sends a copy instead. The constructor refreshes
 * auth_token and tstoken in that map, and keys left by one call are sent again on later calls
 * until they are overwritten or removed. Each request creates a service with RetrofitFactory and
 * enqueues the call. On a successful HTTP reply whose body reports status "error" with the
 * invalid-key message, it calls EvlaroUtils.showAuthError; otherwise it passes the body through
 * the matching @Produce method, which only wraps it in an event object.
 */
package net.evlaro.android.services;

import android.content.Context;
import android.util.Log;

import com.squareup.otto.Produce;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.model.Adscans;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.AutoSuggest;
import net.evlaro.android.model.AutoSuggestStores;
import net.evlaro.android.model.AutoSuggestUsers;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.CategoriesSuggestResponse;
import net.evlaro.android.model.CategoryList;
import net.evlaro.android.model.CategoryPreferences;
import net.evlaro.android.model.Messages;
import net.evlaro.android.model.OutclickInfoResponse;
import net.evlaro.android.model.Search;
import net.evlaro.android.model.SearchDiscovery;
import net.evlaro.android.model.Thread;
import net.evlaro.android.model.TopDeals;
import net.evlaro.android.model.WebToken;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * This class assists with handling the raw service calls, parsing the data types and producing bus events
 */
public class ApiEventService {

    private final static String TAG = ApiEventService.class.getName();
    /**
     * Static, so one map is shared by every instance and every request. A key written by any
     * method stays in it for all later requests from any instance until it is overwritten or
     * removed.
     */
    private static Map<String, String> baseParams = new HashMap<>();
    /**
     * Used only to show the auth error from inside the response callbacks.
     */
    private Context context;

    static {
        // The static block runs once, when the class loads, so apikey, appdevice and appversion
        // keep these values for the rest of the process. Instances never rewrite them.
        baseParams.put("apikey", ServiceHelper.getServiceUrl());
        baseParams.put("appdevice", "android");
        baseParams.put("appversion", ServiceHelper.getVersionCode());
    }

    /**
     * Each construction rewrites auth_token from AppPreferences.authKey and removes it when the
     * key is null, so a request built afterwards carries no token. It also replaces tstoken with a
     * fresh EvlaroUtils.getTimestampToken() value. Because the map is static, building a new
     * instance also changes what older instances send on their next request.
     */
    public ApiEventService(Context context) {
        if (AppPreferences.authKey!=null) {
            baseParams.put("auth_token", AppPreferences.authKey);
        } else baseParams.remove("auth_token");
        baseParams.put("tstoken", EvlaroUtils.getTimestampToken());

        this.context = context;
    }


    //#region Post Events
    @Produce
    public ThreadEvent produceThreadEvent(Thread thread) {
        // Wraps the thread without logging; nothing in this class posts a ThreadEvent.
        return new ThreadEvent(thread);
    }
    /**
     * Declared static like PostEvent, so it can be created without an ApiEventService. The other
     * event classes here are inner classes and need an enclosing instance, as their produce
     * methods supply.
     */
    public static class ThreadEvent {
        public Thread thread;
        public ThreadEvent(Thread thread) {
            this.thread = thread;
        }
    }

    /**
     * Both this method and produceUpdatePostEvent return the same PostEvent type, so a subscriber
     * cannot tell a new post from an updated one by the event type alone.
     */
    @Produce
    public PostEvent producePostNewEvent(ApiResponse response) {
        Log.v(TAG, "producePostNewEvent...");
        return new PostEvent(response);
    }

    @Produce
    public PostEvent produceUpdatePostEvent(ApiResponse response) {
        Log.v(TAG, "produceUpdatePostEvent...");
        return new PostEvent(response);
    }

    public static class PostEvent {
        public ApiResponse response;
        public PostEvent(ApiResponse response) { this.response = response; }
    }

    // Get Post Event
    @Produce
    public ViewPostEvent produceViewPostEvent(ApiResponse response) {
        // Only wraps the response; no request method in this class posts a ViewPostEvent.
        Log.v(TAG, "produceViewPostEvent...");
        return new ViewPostEvent(response);
    }

    /**
     * An inner class, so each instance keeps a reference to the ApiEventService that created it.
     */
    public class ViewPostEvent {
        public ApiResponse response;
        public ViewPostEvent(ApiResponse response) { this.response = response; }
    }

    // Set Reputation Event
    @Produce
    public ReputationEvent produceReputationEvent(ApiResponse response) {
        // Wraps the raw ApiResponse; the subscriber must read its status and message itself.
        Log.v(TAG, "produceReputationEvent...");
        return new ReputationEvent(response);
    }

    public class ReputationEvent {
        public ApiResponse response;
        public ReputationEvent(ApiResponse response) { this.response = response; }
    }

    // Set HelpfulComment Event
    @Produce
    public HelpfulCommentEvent produceHelpfulCommentEvent(ApiResponse response) {
        Log.v(TAG, "produceHelpfulCommentEvent...");
        return new HelpfulCommentEvent(response);
    }

    /**
     * Carries the reply for a helpful-comment action; like the vote and reputation events, it is
     * not posted from this class.
     */
    public class HelpfulCommentEvent {
        public ApiResponse response;
        public HelpfulCommentEvent(ApiResponse response) { this.response = response; }
    }

    // Set Vote Event
    @Produce
    public VoteEvent produceVoteEvent(ApiResponse response) {
        Log.v(TAG, "produceVoteEvent...");
        return new VoteEvent(response);
    }

    public class VoteEvent {
        public ApiResponse response;
        public VoteEvent(ApiResponse response) { this.response = response; }
    }

    // Set Favorite Event
    @Produce
    public FavoriteEvent produceFavoriteEvent(BaseModel model) {
        // Unlike the other action events, this one carries a BaseModel rather than an ApiResponse.
        Log.v(TAG, "produceFavoriteEvent...");
        return new FavoriteEvent(model);
    }

    public class FavoriteEvent {
        public BaseModel model;
        public FavoriteEvent(BaseModel model) { this.model = model; }
    }

    // Failure Event
    @Produce
    public FailureEvent produceFailureEvent(String message) {
        // The search failure callback calls this with t.getLocalizedMessage(), which can be null
        // for a throwable that has no message. Subscribers should allow for a null message field.
        Log.v(TAG, "produceFailureEvent...");
        return new FailureEvent(message);
    }

    public class FailureEvent {
        public String message;
        public FailureEvent(String message) { this.message = message; }
    }
    //#endregion

    //#region Search Events
    @Produce
    public SearchEvent produceSearchEvent(Search search) {
        // Called from the search success path once the auth-error check has passed.
        Log.v(TAG, "produceSearchEvent...");
        return new SearchEvent(search);
    }

    public class SearchEvent {
        public Search search;
        public SearchEvent(Search search) { this.search = search; }
    }

    /**
     * Writes q, sortby, page and omn.search.method on every call, and then the landing flag,
     * filters and refinement flag. Example: search("tv", "date", {searchin: "all"}, 1, false,
     * true, false) sets q=tv, sortby=date, page=1 and omn.search.method=Voice. It also removes
     * issearchlanding, searchin and refinement, and tracks "Result:Deals" before the request goes
     * out. Landing-page analytics are tracked only in the response callback.
     */
    public void search(String query, String sort, Map<String,String> filters, final int page, boolean omniGrouping, boolean isVoice, boolean isLanding) {

        // A new service object is made on every call; no service is cached between requests.
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);
        baseParams.put("q", query);
        baseParams.put("sortby", sort);
        baseParams.put("page", String.valueOf(page));

        // Always overwritten with either "Voice" or "Text", so this key never carries over from an
        // earlier search.
        if (isVoice)
            baseParams.put("omn.search.method", "Voice");
        else baseParams.put("omn.search.method", "Text");

        // This key and "refinement" are removed when their flags are off; the filter keys set by
        // an earlier search are kept when a later search omits them.
        if (isLanding)
            baseParams.put("issearchlanding", "true");
        else if (baseParams.containsKey("issearchlanding"))
            baseParams.remove("issearchlanding");

        // When filters is null the whole block is skipped, so days, thumbs, forums and searchin
        // all keep their earlier values.
        if (filters != null) {
            String key = null;
            if (filters.containsKey("days")) {
                key = "days";
                String value = filters.get(key);
                // String.valueOf on a null String resolves to the Object overload and yields the
                // text "null". A filter map holding days=null therefore sends days="null" rather
                // than dropping the key.
                baseParams.put(key, String.valueOf(value));
            }

            if (filters.containsKey("thumbs")) {
                key = "thumbs";
                String value = filters.get(key);
                baseParams.put(key, String.valueOf(value));
            }

            if (filters.containsKey("forums")) {
                key = "forums";
                String value = filters.get(key);
                baseParams.put(key, String.valueOf(value));
            }

            // When searchin is "all", any searchin value left in the shared map by an earlier
            // search is removed.
            if (filters.containsKey("searchin")) {
                // Don't include "all" in query
                if (!filters.get("searchin").equals("all")) {
                    // The equals check above dereferences the value directly, so a searchin key
                    // that is present must map to a non-null string.
                    key = "searchin";
                    String value = filters.get(key);
                    baseParams.put(key, String.valueOf(value));
                } else baseParams.remove("searchin");
            }
        }

        // Mark the request as a refinement
        if (omniGrouping) baseParams.put("refinement", "1");
        else baseParams.remove("refinement");


        // Track analytics for the first results page
        if (page == 1 && !isLanding) AnalyticsTracker.trackSectionPage("Result:Deals", "Search");

        // The request runs asynchronously; this method returns at once, and results arrive only as
        // bus events or the auth-error dialog.
        service.search(baseParams).enqueue(new Callback<Search>() {

            @Override
            public void onFailure(Call<Search> call, Throwable t) {
                // This is the only request method in the class that posts a FailureEvent on a
                // transport failure; the others only log.
                BusProvider.getBus().post(produceFailureEvent(t.getLocalizedMessage()));
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<Search> call, Response<Search> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                // Non-2xx replies are only logged here, so subscribers receive no event for them.
                if (response.isSuccessful()) {

                    Search search = response.body();
                    final String authErrorMessage = "Invalid auth_token and apikey";

                    // Both conditions must match, and the literals come first so a null status or
                    // message compares false. Any other "error" body is still posted as a
                    // SearchEvent for the subscriber to inspect.
                    if ("error".equals(search.getStatus()) && authErrorMessage.equals(search.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {

                        // When ranker info is present, its title is saved under
                        // "ranker_slug_title" and, on page 1, the landing section is tracked. The
                        // SearchEvent is posted whether or not ranker info is present.
                        if (search.getRankerInfo()!=null) {
                            AppConfig.setString("ranker_slug_title",search.getRankerInfo().getTitle());

                            // Track analytics for the landing page
                            if (page == 1) AnalyticsTracker.trackSectionPage(AppConfig.searchLandingSection,"SearchLandingPage");
                        }

                        BusProvider.getBus().post(produceSearchEvent(search));
                    }
                }
            }
        });

    }//search()

    //#endregion

    //#region Auto-Suggest Events
    @Produce
    public SearchStoreEvent produceSearchStoreEvent(BaseModel model) {
        Log.v(TAG, "produceSearchEvent...");
        return new SearchStoreEvent(model);
    }

    /**
     * Carries a BaseModel for a store search; no method in this class posts it.
     */
    public class SearchStoreEvent {
        public BaseModel model;
        public SearchStoreEvent(BaseModel model) { this.model = model; }
    }

    @Produce
    public SearchSuggestEvent produceSearchSuggestEvent(AutoSuggest suggest) {
        Log.v(TAG, "produceSearchSuggestEvent...");
        return new SearchSuggestEvent(suggest);
    }

    /**
     * Wraps the general auto-suggest reply; the store and user suggestion events below follow the
     * same pattern.
     */
    public class SearchSuggestEvent {
        public AutoSuggest suggest;
        public SearchSuggestEvent(AutoSuggest suggest) { this.suggest = suggest; }
    }

    @Produce
    public StoresSuggestEvent produceStoresSearchSuggestEvent(AutoSuggestStores stores) {
        Log.v(TAG, "produceStoresSearchSuggestEvent...");
        return new StoresSuggestEvent(stores);
    }

    /**
     * Holds the store suggestions separately from the general AutoSuggest payload.
     */
    public class StoresSuggestEvent {
        public AutoSuggestStores stores;
        public StoresSuggestEvent(AutoSuggestStores stores) { this.stores = stores; }
    }


    @Produce
    public UsersSuggestEvent produceUsersSuggestEvent(AutoSuggestUsers users) {
        Log.v(TAG, "produceUsersSuggestEvent...");
        return new UsersSuggestEvent(users);
    }

    /**
     * Holds the user suggestions; none of the three suggestion events is posted in this class.
     */
    public class UsersSuggestEvent {
        public AutoSuggestUsers users;
        public UsersSuggestEvent(AutoSuggestUsers users) { this.users = users; }
    }
    //#endregion

    //#region Private Messages
    @Produce
    public PrivateMessagesEvent produceGetPrivateMessageEvent(Messages messages) {
        Log.v(TAG, "produceGetPrivateMessageEvent...");
        return new PrivateMessagesEvent(messages);
    }

    /**
     * Extends FrontpageHelper.GetPrivateMessageEvent and hands the same messages to its
     * constructor. Otto matches handlers over an event's supertypes, so handlers registered for
     * either type can receive it.
     */
    public class PrivateMessagesEvent extends FrontpageHelper.GetPrivateMessageEvent {
        public Messages messages;
        public PrivateMessagesEvent(Messages messages) { super(messages); this.messages = messages; }
    }

    /**
     * Sends a single id as pmids[] and markasread="1"; for example, messageID 42 sends
     * pmids[]="42". Both keys stay in the shared map and are sent again by later requests, such as
     * search or fetchSearchDiscovery. A transport failure is only logged.
     */
    public void loadPrivateMessage(long messageID) {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);
        baseParams.put("pmids[]", String.valueOf(messageID));
        baseParams.put("markasread", String.valueOf(1));

        // Logs only the parameter names, not their values.
        Log.v(TAG, "doGetPrivateMessage: " + baseParams.keySet());

        service.getMessage(baseParams).enqueue(new Callback<Messages>() {
            @Override
            public void onFailure(Call<Messages> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<Messages> call, Response<Messages> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    Messages messages = response.body();
                    final String errorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(messages.getStatus()) && errorMessage.equals(messages.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        BusProvider.getBus().post(produceGetPrivateMessageEvent(messages));
                    }
                }
            }
        });
    }

    // Post Private Message Event
    @Produce
    public PostPrivateMessageEvent producePostPrivateMessageEvent(ApiResponse response) {
        Log.v(TAG, "producePostPrivateMessageEvent...");
        // Only wraps the response; this class sends no request that produces it.
        return new PostPrivateMessageEvent(response);
    }

    public class PostPrivateMessageEvent {
        public ApiResponse response;
        public PostPrivateMessageEvent(ApiResponse response) { this.response = response; }
    }


    // Delete Private Message Event
    @Produce
    public DeletePrivateMessageEvent produceDeletePrivateMessageEvent(ApiResponse response) {
        Log.v(TAG, "produceDeletePrivateMessageEvent...");
        return new DeletePrivateMessageEvent(response);
    }

    /**
     * Carries the reply to a message deletion; like PostPrivateMessageEvent, it is not posted from
     * this class.
     */
    public class DeletePrivateMessageEvent {
        public ApiResponse response;
        public DeletePrivateMessageEvent(ApiResponse response) { this.response = response; }
    }
    //#endregion

    //#region User Profile
    @Produce
    public WebTokenEvent produceWebTokenEvent(WebToken webToken) {
        // Called from fetchWebToken's success path, without logging.
        return new WebTokenEvent(webToken);
    }

    public class WebTokenEvent {
        public WebToken token;
        public WebTokenEvent(WebToken token) { this.token = token; }
    }

    /**
     * Requests a web token for the current user
     */
    public void fetchWebToken() {
        // AppPreferences.user must be non-null here, because its id is read straight away to fill
        // userid.
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        baseParams.put("userid", Integer.toString(AppPreferences.user.getId()));

        // Reset the auth token to the current one
        baseParams.remove("auth_token");
        // Reads the auth key at call time instead of relying on the value the constructor stored.
        // Unlike the constructor, a null authKey leaves auth_token present with a null value
        // rather than removing it.
        baseParams.put("auth_token", AppPreferences.authKey);

        service.getWebviewAuthToken(baseParams).enqueue(new Callback<WebToken>() {

            @Override
            public void onFailure(Call<WebToken> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<WebToken> call, Response<WebToken> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    WebToken webToken = response.body();
                    final String errorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(webToken.getStatus()) && errorMessage.equals(webToken.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        BusProvider.getBus().post(produceWebTokenEvent(webToken));
                    }
                }
            }
        });
    }

    @Produce
    public OutclickInfoEvent produceOutclickInfoEvent(OutclickInfoResponse outclickResponse) {
        // Only wraps the reply; no request in this class produces outclick info.
        Log.v(TAG, "produceGetOutclickInfoEvent...");
        return new OutclickInfoEvent(outclickResponse);
    }

    public class OutclickInfoEvent {
        public OutclickInfoResponse response;
        public OutclickInfoEvent(OutclickInfoResponse response) { this.response = response; }
    }

    // Update Password Event
    public void updatePassword(String _currentPassword, String _newPassword) {
        // Writes userid and auth_token into the shared map, so AppPreferences.user must be
        // non-null. Those two keys remain for later requests.
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        // This is specific to updating user password
        baseParams.put("userid", Integer.toString(AppPreferences.user.getId()));
        baseParams.put("auth_token", AppPreferences.authKey);

        // The passwords go only into this copy, so currentPassword and newPassword never enter the
        // shared map and are not sent by any later request.
        Map<String, String> params = new HashMap<>(baseParams);
        params.put("currentPassword", _currentPassword);
        params.put("newPassword", _newPassword);

        service.updatePassword(params).enqueue(new Callback<ApiResponse>() {

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {
                    ApiResponse apiResponse = response.body();
                    final String errorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(apiResponse.getStatus()) && errorMessage.equals(apiResponse.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        // Any reply except the invalid-key error is posted, including other
                        // "error" statuses. A subscriber has to check the response's status to
                        // learn whether the change succeeded.
                        BusProvider.getBus().post(produceUpdatePasswordEvent(apiResponse));
                    }
                }
            }
        });
    }

    @Produce
    public UpdatePasswordEvent produceUpdatePasswordEvent(ApiResponse response) {
        // Called only from updatePassword's success path.
        return new UpdatePasswordEvent(response);
    }

    public class UpdatePasswordEvent {
        public ApiResponse response;
        public UpdatePasswordEvent(ApiResponse response) { this.response = response; }
    }
    //#endregion


    //#region Search Discovery

    @Produce
    public SearchDiscoveryEvent produceGetSearchDiscoveryEvent(SearchDiscovery discovery) {
        Log.v(TAG, "produceSearchDiscoveryEvent...");
        return new SearchDiscoveryEvent(discovery);
    }

    public class SearchDiscoveryEvent {
        public SearchDiscovery discovery;
        public SearchDiscoveryEvent(SearchDiscovery discovery) { this.discovery = discovery; }
    }

    /**
     * Writes no keys of its own and sends the shared map as it stands. It therefore also carries
     * whatever q, page, filters, limit or userid earlier calls left behind.
     */
    public void fetchSearchDiscovery() {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        Log.v(TAG, "doGetSearchDiscovery: " + baseParams.keySet());

        service.getSearchDiscovery(baseParams).enqueue(new Callback<SearchDiscovery>() {
            @Override
            public void onFailure(Call<SearchDiscovery> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<SearchDiscovery> call, Response<SearchDiscovery> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {

                    SearchDiscovery discoveryResponse = response.body();
                    final String authErrorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(discoveryResponse.getStatus()) && authErrorMessage.equals(discoveryResponse.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        BusProvider.getBus().post(produceGetSearchDiscoveryEvent(discoveryResponse));
                    }
                }
            }
        });
    }

    //#endregion


    //#region Category Preferences

    @Produce
    public CategoryPreferencesEvent produceGetCategoryPreferencesEvent(CategoryPreferences categoryPreferences) {
        // Wraps the preferences reply from fetchCategoryPreferences.
        Log.v(TAG, "produceCategoryPreferencesEvent...");
        return new CategoryPreferencesEvent(categoryPreferences);
    }

    public class CategoryPreferencesEvent {
        public CategoryPreferences preferences;
        public CategoryPreferencesEvent(CategoryPreferences preferences) { this.preferences = preferences; }
    }

    /**
     * Sends the shared map unchanged and follows the same pattern: log on failure, auth-error
     * check, then post a CategoryPreferencesEvent.
     */
    public void fetchCategoryPreferences() {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        service.getCategoryPreferences(baseParams).enqueue(new Callback<CategoryPreferences>() {
            @Override
            public void onFailure(Call<CategoryPreferences> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<CategoryPreferences> call, Response<CategoryPreferences> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {

                    CategoryPreferences preferences = response.body();
                    final String authErrorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(preferences.getStatus()) && authErrorMessage.equals(preferences.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        BusProvider.getBus().post(produceGetCategoryPreferencesEvent(preferences));
                    }
                }
            }
        });
    }

    //#endregion


    //#region Category List Preferences

    @Produce
    public CategoryListEvent produceGetCategoryListEvent(CategoryList categoryList) {
        Log.v(TAG, "produceCategoryListEvent...");
        return new CategoryListEvent(categoryList);
    }

    public class CategoryListEvent {
        public CategoryList list;
        public CategoryListEvent(CategoryList list) { this.list = list; }
    }

    /**
     * Like fetchCategoryPreferences, this sends the shared map unchanged, including keys left
     * behind by other requests.
     */
    public void fetchCategoryList() {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        service.getCategoryList(baseParams).enqueue(new Callback<CategoryList>() {
            @Override
            public void onFailure(Call<CategoryList> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<CategoryList> call, Response<CategoryList> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {

                    CategoryList list = response.body();
                    // Logs the body's string form under the same "onResponse code" label as the
                    // status line above.
                    Log.v(TAG, "onResponse code: " + String.valueOf(response.body()));
                    final String authErrorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(list.getStatus()) && authErrorMessage.equals(list.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        BusProvider.getBus().post(produceGetCategoryListEvent(list));
                    }
                }
            }
        });
    }

    //#endregion

    //#region Categories Suggest Response

    @Produce
    public CategoriesSuggestEvent produceGetCategoriesSuggestResponseEvent(CategoriesSuggestResponse response) {
        Log.v(TAG, "produceCategoriesSuggestResponseEvent...");
        return new CategoriesSuggestEvent(response);
    }

    public class CategoriesSuggestEvent {
        public CategoriesSuggestResponse response;
        public CategoriesSuggestEvent(CategoriesSuggestResponse response) { this.response = response; }
    }

    /**
     * Sends the shared map unchanged; a successful, non-auth-error reply is posted as a
     * CategoriesSuggestEvent.
     */
    public void fetchCategoriesSuggest() {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        service.getCategoriesSuggest(baseParams).enqueue(new Callback<CategoriesSuggestResponse>() {
            @Override
            public void onFailure(Call<CategoriesSuggestResponse> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<CategoriesSuggestResponse> call, Response<CategoriesSuggestResponse> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {

                    CategoriesSuggestResponse suggestResponse = response.body();
                    final String authErrorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(suggestResponse.getStatus()) && authErrorMessage.equals(suggestResponse.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        BusProvider.getBus().post(produceGetCategoriesSuggestResponseEvent(suggestResponse));
                    }
                }
            }
        });
    }

    //#endregion

    //#region Adscans Response

    @Produce
    public AdscansEvent produceGetAdscansEvent(Adscans adscans) {
        Log.v(TAG, "produceAdscansEvent...");
        return new AdscansEvent(adscans);
    }

    public class AdscansEvent {
        public Adscans adscans;
        public AdscansEvent(Adscans adscans) { this.adscans = adscans; }
    }

    /**
     * Uses the key "sort", separate from search's "sortby", so both can sit in the map at once.
     * The limit key is shared with fetchTopDeals. For example, fetchAdscans("x", "new", 10)
     * followed by fetchTopDeals(5, 0, 7) sends limit="5" on the second request.
     */
    public void fetchAdscans(String adscanType, String sort, int limit) {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        baseParams.put("adscanType", adscanType);
        baseParams.put("sort", sort);
        baseParams.put("limit", String.valueOf(limit));

        service.getAdscans(baseParams).enqueue(new Callback<Adscans>() {
            @Override
            public void onFailure(Call<Adscans> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<Adscans> call, Response<Adscans> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {

                    Adscans adscans = response.body();

                    Log.v(TAG, "onResponse code: " + String.valueOf(response.body()));
                    final String authErrorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(adscans.getStatus()) && authErrorMessage.equals(adscans.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        BusProvider.getBus().post(produceGetAdscansEvent(adscans));
                    }
                }
            }
        });
    }

    //#endregion

    //#region Top Deals Response

    @Produce
    public TopDealsEvent produceGetTopDealsEvent(TopDeals deals) {
        // Called from fetchTopDeals once the auth-error check has passed.
        Log.v(TAG, "produceTopDealsEvent...");
        return new TopDealsEvent(deals);
    }

    public class TopDealsEvent {
        public TopDeals deals;
        public TopDealsEvent(TopDeals deals) { this.deals = deals; }
    }

    /**
     * minprice is only added when nonzero and removed otherwise; limit and since are always
     * overwritten.
     */
    public void fetchTopDeals(int limit, int minPrice, int since) {
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        // Overwrites any limit left by fetchAdscans.
        baseParams.put("limit", String.valueOf(limit));

        // With minPrice = 50 and then minPrice = 0, the second request carries no minprice.
        if (minPrice!=0) baseParams.put("minprice", String.valueOf(minPrice));
        else baseParams.remove("minprice");

        // since is written as its decimal string; a value of 0 is still sent, unlike minprice.
        baseParams.put("since", String.valueOf(since));

        service.getTopDeals(baseParams).enqueue(new Callback<TopDeals>() {
            @Override
            public void onFailure(Call<TopDeals> call, Throwable t) {
                Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call<TopDeals> call, Response<TopDeals> response) {
                Log.v(TAG, "onResponse code: " + response.code());
                if (response.isSuccessful()) {

                    TopDeals deals = response.body();
                    Log.v(TAG, "onResponse code: " + String.valueOf(response.body()));
                    final String authErrorMessage = "Invalid auth_token and apikey";

                    if ("error".equals(deals.getStatus()) && authErrorMessage.equals(deals.getMessage())) {
                        EvlaroUtils.showAuthError(context);
                    } else {
                        // Posted for every successful reply except the invalid-key error, so other
                        // error statuses reach the subscriber inside TopDeals.
                        BusProvider.getBus().post(produceGetTopDealsEvent(deals));
                    }
                }
            }
        });
    }

    //#endregion

}
