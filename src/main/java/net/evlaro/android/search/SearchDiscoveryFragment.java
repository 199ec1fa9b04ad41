/*
 * Builds the search screen's content inside a fragment hosted by either a NavigationPage or a
 * SearchActivity, in one of two modes chosen in onResume. In discovery mode it asks
 * ApiEventService for discovery data. When a SearchDiscoveryEvent reaches its bus subscriber, it
 * fills one LinearLayout with sections: an optional deal alert prompt, recent searches,
 * recommended rankers, top categories, top stores and articles. In auto-suggest mode it debounces
 * a Retrofit suggestion request for the current query, then lists matching history, keywords and
 * categories. Rows other than articles are first turned into the SearchItem view model by
 * toSearchItems and sized from the shared screen width. The showingSearchDiscovery flag stops the
 * discovery view from being rebuilt until a click, event, back press or configuration change
 * clears it.
 */
package net.evlaro.android.search;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.model.AutoSuggest;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.SearchCategory;
import net.evlaro.android.model.SearchDiscovery;
import net.evlaro.android.model.SearchHistory;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.ApiConstants;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import retrofit2.Call;

public class SearchDiscoveryFragment extends DealOutclickFragment {
    /**
     * Tag used by every Log call in this class.
     */
    private static String logTag = "SearchDiscoveryFragment";

    /**
     * Static, so every instance of this fragment shares it. It stays 0 until updateScreenWidth
     * succeeds, and each row and cell width is derived from it.
     */
    private static int screenWidth = 0;
    private LinearLayout resultsContainer;
    private SearchDiscovery searchDiscovery;
    /**
     * True while resultsContainer holds a fully built discovery view. displaySearchDiscovery
     * returns early while it is set, so any path that must redraw clears it first.
     */
    private boolean showingSearchDiscovery = false;
    private int itemHeight = 120;
    private Activity activity;
    private LayoutInflater inflater;
    private Gson gson = new Gson();
    /**
     * Read in onResume: true loads suggestions for query, false fetches discovery data. Callers
     * set it before the fragment resumes.
     */
    private boolean autoSuggestMode = false;
    /**
     * The last query whose suggestion response had an empty keyword list, or null. loadAutoSuggest
     * skips any query that starts with it.
     */
    private String lastAutoSuggestQuery = null;
    private String query;
    /**
     * When true, displaySearchDiscovery puts the deal alert prompt above the other sections.
     */
    private boolean showDealAlert = false;
    /**
     * The most recent suggestion response; buildAutoSuggestView reads its keywords and categories.
     */
    private AutoSuggest autoSuggest;
    private ScrollView scrollView;
    /**
     * The web view created by showWebPage, kept so onBackPressed and resetScroll can reach it
     * after it is shown.
     */
    private SDWebView webView;
    /**
     * Created in onResume, only in auto-suggest mode and on the main looper. loadAutoSuggest uses
     * it to delay and cancel requests.
     */
    private Handler handler;

    public SearchDiscoveryFragment() {
        super();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Reads the current display width in pixels into the static field. Any exception, such as
     * getActivity() returning null after detach, is swallowed and the previous width stays in use.
     */
    private void updateScreenWidth() {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        } catch (Exception ex) {

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search_discovery, container, false);
        // Every section and the web view are added to and removed from this container.
        resultsContainer = (LinearLayout) rootView.findViewById(R.id.parent);
        scrollView = (ScrollView) rootView.findViewById(R.id.fragment_scrollview);
        // Cached so later row builders can convert dp to pixels and check the host type without
        // calling getActivity() again.
        activity = getActivity();
        this.inflater = inflater;

        // In the navigation page the front page is hidden so this fragment shows; in
        // SearchActivity the toolbar is shown.
        if (activity instanceof NavigationPage) {
            NavigationPage navPage = (NavigationPage) activity;
            navPage.hideFrontPage();
        }

        if (activity instanceof SearchActivity) {
            SearchActivity searchActivity = (SearchActivity) activity;
            searchActivity.setToolbarShown(true);
        }


        // Touching the background hides the soft keyboard. Returning false leaves the touch
        // unconsumed, so other handling still runs.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EvlaroUtils.hideKeyboard(v.getContext(), v);
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means the subscriber below only
        // receives events while the fragment is started.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    public boolean getAutoSuggestMode() {
        return autoSuggestMode;
    }

    public void setAutoSuggestMode(boolean autoSuggestMode) {
        this.autoSuggestMode = autoSuggestMode;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public boolean getShowDealAlert() {
        return showDealAlert;
    }

    public void setShowDealAlert(boolean showDealAlert) {
        this.showDealAlert = showDealAlert;
    }

    /**
     * The event can arrive after the fragment has left its activity, so isAdded guards the view
     * work. Clearing the flag forces a full rebuild even if discovery was already shown.
     */
    @Subscribe
    public void onGetSearchDiscoveryEvent(ApiEventService.SearchDiscoveryEvent event) {
        if (isAdded()) {
            searchDiscovery = event.discovery;
            showingSearchDiscovery = false;
            displaySearchDiscovery();
        }
    }

    /**
     * Replaces the container content with one auto-suggest list. The width is refreshed first
     * because each row's width is computed from it.
     */
    private void displayAutoSuggest() {
        Log.i(logTag, "displayAutoSuggest() ");
        updateScreenWidth();
        resultsContainer.removeAllViews();
        resultsContainer.addView(buildAutoSuggestView());
    }

    /**
     * Builds an untitled list of suggestion rows in three passes: history entries whose title
     * contains the query ignoring case, then keywords from autoSuggest, then its categories. Each
     * source is checked for null and emptiness because toSearchItems reads the first element.
     * getQuery() must be non-null whenever history exists, since it is lowercased for matching.
     */
    public View buildAutoSuggestView() {
        LinearLayout itemSection = (LinearLayout) inflater.inflate(R.layout.search_discovery_list_item, null);
        GridLayout grid = (GridLayout) itemSection.findViewById(R.id.search_discovery_item_grid);
        RelativeLayout titleLayout = (RelativeLayout) itemSection.findViewById(R.id.title_layout);
        titleLayout.setVisibility(View.GONE);
        if (EvlaroUtils.getSearchHistory() != null && EvlaroUtils.getSearchHistory().size() > 0) {
            for (SearchItem listItem : toSearchItems(EvlaroUtils.getSearchHistory())) {
                if (listItem.getTitle().toLowerCase().startsWith(getQuery().toLowerCase()) || listItem.getTitle().toLowerCase().contains(getQuery().toLowerCase())) {
                    // History rows get neither icon flag; keyword rows get the search icon and
                    // category rows a category icon.
                    addAutoSuggestItem(listItem, grid, false, false);
                }

            }
        }


        if (autoSuggest != null && autoSuggest.getKeywords() != null && autoSuggest.getKeywords().size() > 0) {
            for (SearchItem listItem : toSearchItems(autoSuggest.getKeywords())) {
                addAutoSuggestItem(listItem, grid, false, true);

            }
        }


        if (autoSuggest != null && autoSuggest.getCategories() != null && autoSuggest.getCategories().size() > 0) {
            for (SearchItem listItem : toSearchItems(autoSuggest.getCategories())) {
                addAutoSuggestItem(listItem, grid, true, false);

            }

        }


        return itemSection;
    }


    /**
     * Builds the prompt offered when a search has no results. The label shows the fragment's
     * query, while the alert request sends AppPreferences.searchString. With added true, the
     * button starts in its added look and is unclickable; otherwise a tap creates the alert and
     * switches to that look on success.
     */
    private View buildNoResultsView(boolean added) {
        View view = inflater.inflate(R.layout.no_search_results, null);
        TextView noDataTextView = (TextView) view.findViewById(R.id.no_data_message);
        final LinearLayout addAlertButton = (LinearLayout) view.findViewById(R.id.add_alert_button);
        final TextView addAlertButtonText = (TextView) view.findViewById(R.id.add_alert_button_text);
        final ImageView addAlertButtonImage = (ImageView) view.findViewById(R.id.add_alert_button_image);

        noDataTextView.setText("Add Deal Alert for \"" + getQuery() + "\"");
        if (getActivity() instanceof SearchActivity) {
            SearchActivity searchActivity = (SearchActivity) getActivity();
            searchActivity.hideSearchToolbar(true);

        }
        if (added) {
            addAlertButton.setBackgroundResource(R.drawable.btn_added);
            addAlertButtonImage.setVisibility(View.VISIBLE);
            addAlertButtonText.setText("Deal Alert Added");
            addAlertButtonText.setClickable(false);
        }

        addAlertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Disabled at once so repeated taps send no further requests while one is pending.
                // The failure branch and the generic error branch enable it again.
                addAlertButton.setClickable(false);
                String activeTests = AnalyticsTracker.getActiveTests();

                ServiceHelper.getService().dealAlertCreate(AppPreferences.searchString, "search_results_page",
                        AppPreferences.authKey, ServiceHelper.getServiceUrl(),
                        EvlaroUtils.getTimestampToken(), "android", ServiceHelper.getVersionCode(), activeTests, new Callback<DealAlert>() {
                            @Override
                            public void success(DealAlert dealAlert, Response response) {
                                // The response can arrive after the fragment has left its
                                // activity, so views and context are touched only while it is
                                // still added.
                                if (isAdded()) {
                                    if (dealAlert == null) return;
                                    if ("success".equals(dealAlert.getStatus())) {
                                        // Saved alerts live in a map keyed by insertion count;
                                        // when none are stored, an empty map is used.
                                        Map<Integer, String> dealAlertMap = EvlaroUtils.loadDealAlerts(getContext());
                                        if (dealAlertMap == null) {
                                            dealAlertMap = new HashMap<Integer, String>();
                                        }
                                        // The next key is the current size, so a map holding keys
                                        // 0, 1 and 2 stores the lower-cased search string under
                                        // key 3.
                                        dealAlertMap.put(dealAlertMap.size(), AppPreferences.searchString.toLowerCase());
                                        EvlaroUtils.saveDealAlerts(getContext(), dealAlertMap);
                                        // Raises the reload_deal_alerts flag in AppConfig once the
                                        // new alert is saved.
                                        AppConfig.setBoolean("reload_deal_alerts", true);
                                        addAlertButton.setBackgroundResource(R.drawable.btn_added);
                                        addAlertButtonImage.setVisibility(View.VISIBLE);
                                        addAlertButtonText.setText("Deal Alert Added");
                                        addAlertButtonText.setClickable(false);

                                    } else if ("error".equals(dealAlert.getStatus()) && "Invalid auth_token and apikey".equals(dealAlert.getMessage())) {
                                        if (getActivity() != null) {
                                            EvlaroUtils.showAuthError(getActivity());
                                        }
                                    } else {
                                        if (isAdded()) {
                                            addAlertButton.setClickable(true);
                                            Toast.makeText(getContext(), dealAlert.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }


                            @Override
                            public void failure(RetrofitError error) {
                                if (isAdded()) {
                                    addAlertButton.setClickable(true);
                                    Toast.makeText(getContext(), R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
                                }


                            }
                        });
            }
        });

        // Applied after the listener is set, so an alert that is already added cannot be tapped.
        if (added) {
            addAlertButton.setClickable(false);
        }

        return view;
    }


    /**
     * Returns true when the map holds the given alert text, ignoring case.
     */
    private boolean containsAlertIgnoreCase(Map<Integer, String> dealAlertMap, String text) {
        for (String value : dealAlertMap.values()) {
            if (value != null && value.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the current position of the history entry matching the item's title and type, or -1.
     */
    private int findHistoryIndex(List<SearchHistory> hs, SearchItem item) {
        for (int i = 0; i < hs.size(); i++) {
            SearchHistory h = hs.get(i);
            // History titles are formed the same way toSearchItems forms them: the category name
            // for "Category" entries, the keyword otherwise. So a row's title and type lead back
            // to its entry.
            String title = "Category".equals(h.getType()) ? h.getSearchCategory().getName() : h.getKeyword();
            if (TextUtils.equals(item.getTitle(), title) && TextUtils.equals(item.getType(), h.getType())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Rebuilds the whole discovery view from searchDiscovery. It does nothing when no data has
     * arrived or the view is already shown, so callers clear showingSearchDiscovery to force a
     * redraw. Each section is added only when its list is non-null and non-empty, in the fixed
     * order below. Recent searches come from EvlaroUtils rather than from the discovery response.
     */
    private void displaySearchDiscovery() {
        Log.i(logTag, "searchDiscovery = " + searchDiscovery + ", showingSearchDiscovery=" + showingSearchDiscovery);
        if (searchDiscovery == null || showingSearchDiscovery) return;
        updateScreenWidth();
        resultsContainer.removeAllViews();

        if (getShowDealAlert()) {
            Map<Integer, String> dealAlertMap = EvlaroUtils.loadDealAlerts(getContext());
            if (dealAlertMap == null) {
                dealAlertMap = new HashMap<>();
            }
            // Treats the alert as already added when there is no search string, or when the
            // search string, ignoring case, is already a saved alert value.
            if (TextUtils.isEmpty(AppPreferences.searchString) || containsAlertIgnoreCase(dealAlertMap, AppPreferences.searchString)) {
                resultsContainer.addView(buildNoResultsView(true));
            } else {
                resultsContainer.addView(buildNoResultsView(false));
            }
        }

        // Recent searches list at most three rows and offer clear all; Recommended shows every
        // ranker, with images.
        if (EvlaroUtils.getSearchHistory() != null && EvlaroUtils.getSearchHistory().size() > 0)
            resultsContainer.addView(buildListSection("Recent Searches", toSearchItems(EvlaroUtils.getSearchHistory()), false));

        if (searchDiscovery.getRankers() != null && searchDiscovery.getRankers().size() > 0)
            resultsContainer.addView(buildListSection("Recommended", toSearchItems(searchDiscovery.getRankers()), true));

        // isCategory true makes the cells show emoji and lead to categories. Both grids end with a
        // see more cell.
        if (searchDiscovery.getCategories() != null && searchDiscovery.getCategories().size() > 0)
            resultsContainer.addView(buildGridSection("Top Categories", toSearchItems(searchDiscovery.getCategories()), true, true));

        if (searchDiscovery.getStores() != null && searchDiscovery.getStores().size() > 0)
            resultsContainer.addView(buildGridSection("Top Stores", toSearchItems(searchDiscovery.getStores()), false, true));


        if (searchDiscovery.getArticles() != null && searchDiscovery.getArticles().size() > 0)
            resultsContainer.addView(buildArticlesSection(searchDiscovery.getArticles()));


        // Set only after every section has been added.
        showingSearchDiscovery = true;


    }

    /**
     * A rotation changes the display width, so the flag is cleared and the view rebuilt.
     * displaySearchDiscovery re-reads the width before sizing rows.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        showingSearchDiscovery = false;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            itemHeight = 120;
        } else {
            itemHeight = 180;
        }
        displaySearchDiscovery();

    }

    /**
     * Builds a titled list section. A non-recommended section stops after three items, so a
     * history of five shows only the first three, and it offers a clear all link. The recommended
     * section shows every item and hides that link.
     */
    public View buildListSection(String title, ArrayList<SearchItem> items, boolean isRecommended) {
        LinearLayout itemSection = (LinearLayout) inflater.inflate(R.layout.search_discovery_list_item, null);
        GridLayout grid = (GridLayout) itemSection.findViewById(R.id.search_discovery_item_grid);
        TextView itemTitle = (TextView) itemSection.findViewById(R.id.search_discovery_item_title);
        TextView clearAll = (TextView) itemSection.findViewById(R.id.clear_all);
        if (AppPreferences.midnightTheme) {
            itemTitle.setTextColor(Color.WHITE);
            clearAll.setTextColor(Color.WHITE);
        }
        itemTitle.setText(title);

        int i = 0;
        for (SearchItem listItem : items) {
            if (!isRecommended && i >= 3) {
                break;
            }
            addSearchItem(listItem, grid, isRecommended, i, itemSection);
            i++;
        }
        if (isRecommended)
            clearAll.setVisibility(View.GONE);
        else {
            // Clears the list returned by getSearchHistory, stores it empty as JSON under
            // search_history_json and removes this section from the container. Any exception, such
            // as a null history, is swallowed and leaves the view as it was.
            clearAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        List<SearchHistory> hs = EvlaroUtils.getSearchHistory();
                        hs.clear();
                        AppConfig.setString("search_history_json", gson.toJson(hs));
                        resultsContainer.removeView(itemSection);


                    } catch (Exception ex) {

                    }
                }
            });
        }

        return itemSection;

    }


    /**
     * Adds one full-width suggestion row with its delete icon hidden. With both flags false the
     * layout's default image stays; the type label shows the item's type.
     */
    public void addAutoSuggestItem(SearchItem searchItem, GridLayout grid, boolean isCategory, boolean isKeyword) {
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.search_dicovery_list_item_child, null);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.grid_image);
        TextView textView = (TextView) itemView.findViewById(R.id.grid_text);
        TextView typeView = (TextView) itemView.findViewById(R.id.sticky);
        ImageView deleteView = (ImageView) itemView.findViewById(R.id.delete_keyword);
        deleteView.setVisibility(View.GONE);

        if (isCategory) {
            Drawable icon = SearchSuggestAdapter.getCategoryIcon(getActivity(), searchItem.getTitle());
            imageView.setImageDrawable(icon);
        }
        if (isKeyword) {
            imageView.setImageResource(R.drawable.ic_autosuggest_search);
        }
        if (AppPreferences.midnightTheme) {
            textView.setTextColor(Color.WHITE);
        }
        typeView.setText(searchItem.getType());

        // A tap runs the title as a new search in whichever host is present, then records it as a
        // search entry with the item's type.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof NavigationPage) {
                    ((NavigationPage) getActivity()).getSearchPanel().sendSearchQuery(searchItem.getTitle(), false, false);
                }

                if (getActivity() instanceof SearchActivity) {
                    ((SearchActivity) getActivity()).getSearchToolbar().sendSearchQuery(searchItem.getTitle(), false, false);
                }
                EvlaroUtils.addSearchEntry(searchItem.getTitle(), searchItem.getType(), 0, "");
            }
        });

        textView.setText(searchItem.getTitle());

        // Row width is the screen width less 10 dp. At 1080 pixels, with dpToPx returning 30, that
        // is 1050 pixels; height wraps the content.
        grid.addView(itemView, screenWidth - EvlaroUtils.dpToPx(activity, 10), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Adds one full-width row to a list section. Recommended rows load an image and open the
     * item's URL as a deep link. Recent-search rows show their type, allow deletion and rerun the
     * search; they find their history entry by title and type when tapped, since the history can
     * change after the section was built.
     */
    public void addSearchItem(SearchItem searchItem, GridLayout grid, boolean isRecommended, int position, LinearLayout listSection) {

        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.search_dicovery_list_item_child, null);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.grid_image);
        TextView textView = (TextView) itemView.findViewById(R.id.grid_text);
        TextView typeView = (TextView) itemView.findViewById(R.id.sticky);
        ImageView deleteView = (ImageView) itemView.findViewById(R.id.delete_keyword);
        if (AppPreferences.midnightTheme) {
            textView.setTextColor(Color.WHITE);
        }

        LinearLayout recentSearches = (LinearLayout) itemView.findViewById(R.id.recent_searches_layout);
        if (isRecommended) {
            // In the midnight theme the image is drawn bordered and round; otherwise the no-op
            // transformation leaves it as loaded.
            Transformation cropTransformation = AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation;


            // The same drawable is the placeholder while loading and the fallback when loading
            // fails.
            Picasso.with(getActivity()).load(searchItem.getImageUrl()).placeholder(R.drawable.release_notes_sd).transform(cropTransformation).error(R.drawable.release_notes_sd).into(imageView);

            recentSearches.setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tracked under the ranker's tracking key. Clearing both flags means the next
                    // onResume fetches discovery and its display is not skipped. The URL goes to
                    // the host's deep link handler.
                    trackDiscoveryClick(searchItem.getTrackingKey(), "Recommended");
                    showingSearchDiscovery = false;
                    setAutoSuggestMode(false);
                    if (getActivity() instanceof NavigationPage) {
                        ((NavigationPage) getActivity()).handleDeepLink(searchItem.getUrl());
                    }
                    if (getActivity() instanceof SearchActivity) {
                        ((SearchActivity) getActivity()).handleDeepLink(searchItem.getUrl());
                    }
                }
            });
        } else {
            typeView.setText(searchItem.getType());
            // Only category entries get an icon, looked up by title; keyword entries keep the
            // layout's default image.
            if (searchItem.getType().equals("Category")) {
                Drawable icon = SearchSuggestAdapter.getCategoryIcon(getActivity(), searchItem.getTitle());
                imageView.setImageDrawable(icon);
            }


            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        List<SearchHistory> hs = EvlaroUtils.getSearchHistory();
                        // Removes the entry at its current position, then persists the list.
                        // Exceptions are swallowed, so a missing entry leaves the views untouched.
                        hs.remove(findHistoryIndex(hs, searchItem));
                        AppConfig.setString("search_history_json", gson.toJson(hs));
                        // When the last entry goes, the whole section, title included, is emptied
                        // rather than left as a header with no rows.
                        if (hs.size() == 0) {
                            listSection.removeAllViews();
                        } else {
                            grid.removeView(itemView);
                        }

                    } catch (Exception ex) {

                    }
                }
            });


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The search is sent before the history is touched, so it runs even when the
                    // entry cannot be found and the reorder below throws.
                    showingSearchDiscovery = false;
                    trackDiscoveryClick(searchItem.getTitle(), "Recent Searches");
                    if (getActivity() instanceof NavigationPage) {
                        ((NavigationPage) getActivity()).getSearchPanel().sendSearchQuery(searchItem.getTitle(), false, false);
                    }

                    if (getActivity() instanceof SearchActivity) {
                        ((SearchActivity) getActivity()).getSearchToolbar().sendSearchQuery(searchItem.getTitle(), false, false);
                    }
                    try {
                        // Move the tapped entry to the top of the history
                        List<SearchHistory> hs = EvlaroUtils.getSearchHistory();
                        // With history [a, b, c] and c tapped, the list becomes [c, a, b] before
                        // being saved. An index of -1 throws, is swallowed and leaves the order
                        // unchanged.
                        SearchHistory top = hs.remove(findHistoryIndex(hs, searchItem));
                        hs.add(0, top);
                        AppConfig.setString("search_history_json", gson.toJson(hs));
                    } catch (Exception ex) {

                    }
                }
            });

        }

        textView.setText(searchItem.getTitle());

        grid.addView(itemView, screenWidth - EvlaroUtils.dpToPx(activity, 10), ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Builds a titled grid with one cell per item and, when showMore is set, one see more cell
     * after them. Both calls in this class pass true.
     */
    public View buildGridSection(String title, ArrayList<SearchItem> items, boolean isCategory, boolean showMore) {
        LinearLayout itemSection = (LinearLayout) inflater.inflate(R.layout.search_discovery_grid_item, null);
        GridLayout grid = (GridLayout) itemSection.findViewById(R.id.search_discovery_item_grid);
        TextView itemTitle = (TextView) itemSection.findViewById(R.id.search_discovery_item_title);
        itemTitle.setText(title);
        if (AppPreferences.midnightTheme) {
            itemTitle.setTextColor(Color.WHITE);
        }
        for (SearchItem item : items) {
            addGridItem(item, grid, false, isCategory);
        }
        if (showMore) {
            addGridItem(null, grid, true, isCategory);
        }

        return itemSection;

    }


    /**
     * Adds one half-width grid cell. A null searchItem is only valid together with showMore.
     * isCategory means the cell belongs to categories: the image field holds a code point instead of
     * a URL, and "see more" leads to the categories screen instead of the coupons screen.
     */
    public void addGridItem(SearchItem searchItem, GridLayout grid, boolean showMore, boolean isCategory) {
        LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.search_dicovery_grid_item_child, null);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.grid_image);
        TextView textView = (TextView) itemView.findViewById(R.id.grid_text);
        TextView emojiView = (TextView) itemView.findViewById(R.id.grid_emoji);
        LinearLayout seeMore = (LinearLayout) itemView.findViewById(R.id.see_more);
        TextView seeMoreText = (TextView) itemView.findViewById(R.id.see_more_text);
        ImageView arrow = (ImageView) itemView.findViewById(R.id.see_more_arrow);
        if (AppPreferences.midnightTheme) {
            textView.setTextColor(Color.WHITE);
            seeMoreText.setTextColor(Color.WHITE);
            arrow.setImageResource(R.drawable.icn_arrow_searchdiscovery_midnight);
            emojiView.setTextColor(Color.WHITE);
        }
        if (searchItem != null) {
            Log.i(logTag, "commonObjURL " + searchItem.getUrl());
        }

        // A see more cell hides the image and text and shows the see more layout instead.
        if (showMore) {
            imageView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            seeMore.setVisibility(View.VISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showingSearchDiscovery = false;
                    // Tracked under its section. The host then picks the destination:
                    // NavigationPage swaps by index, while SearchActivity swaps by fragment class
                    // name and then clears its toolbar search.
                    if (isCategory) {
                        trackDiscoveryClick("See More", "Top Categories");
                    } else {
                        trackDiscoveryClick("See More", "Top Stores");
                    }

                    if (getActivity() instanceof NavigationPage) {
                        NavigationPage navPage = (NavigationPage) getActivity();
                        if (isCategory) {
                            navPage.swapFragment(12);
                        } else {
                            navPage.swapFragment(0);
                        }


                    }

                    if (getActivity() instanceof SearchActivity) {
                        SearchActivity searchActivity = (SearchActivity) getActivity();

                        if (isCategory) {
                            searchActivity.swapFragment("net.evlaro.android.categories.CategoriesFragment");
                        } else {
                            searchActivity.swapFragment("net.evlaro.android.coupons.CouponsFragment");
                        }
                        searchActivity.getSearchToolbar().clearSearch();

                    }
                }
            });
        } else {
            // A tap tracks the item under its section and sends its URL to the host's deep link
            // handler.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showingSearchDiscovery = false;
                    if (isCategory) {
                        trackDiscoveryClick(searchItem.getTrackingKey(), "Top Categories");
                    } else {
                        trackDiscoveryClick(searchItem.getTrackingKey(), "Top Stores");
                    }


                    if (getActivity() instanceof NavigationPage) {
                        ((NavigationPage) getActivity()).handleDeepLink(searchItem.getUrl());
                    }

                    if (getActivity() instanceof SearchActivity) {
                        ((SearchActivity) getActivity()).handleDeepLink(searchItem.getUrl());
                    }
                }
            });

            // Category cells show emoji text instead of a remote image. A null code leaves the
            // emoji view empty.
            if (isCategory) {
                imageView.setVisibility(View.GONE);
                emojiView.setVisibility(View.VISIBLE);
                Log.i(logTag, "commonObj.getImageurl() = " + searchItem.getTitle());
                Log.i(logTag, "commonObj.getImageurl() = " + searchItem.getImageUrl());

                if (searchItem.getImageUrl() != null) {
                    // Emoji arrives as a "U+XXXX" code point
                    int emojiPoint = Integer.parseInt(searchItem.getImageUrl().replace("U+", ""), 16);
                    // For "U+2764", the replace leaves "2764", which parses in base 16 to 10084
                    // before codePointToString turns it into text. A code that is not hexadecimal
                    // throws NumberFormatException, which nothing here catches.
                    String emojiString = EvlaroUtils.codePointToString(emojiPoint);
                    emojiView.setText(emojiString);

                }
            } else {
                Log.i(logTag, "searchDiscovery " + searchItem.getImageUrl());


                Picasso.with(getActivity()).load(searchItem.getImageUrl()).placeholder(R.drawable.release_notes_sd).transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation).error(R.drawable.release_notes_sd).into(imageView);

            }


            textView.setText(searchItem.getTitle());
        }
        // Half-width cell: at 1080 pixels, with dpToPx returning 30, it is 540 - 30 = 510 pixels
        // wide.
        grid.addView(itemView, (screenWidth / 2) - EvlaroUtils.dpToPx(activity, 10), ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Builds the articles grid: one cell per article, then a see more cell that is added in every
     * case.
     */
    public View buildArticlesSection(List<SearchDiscovery.Article> articles) {
        LinearLayout itemSection = (LinearLayout) inflater.inflate(R.layout.search_discovery_grid_item, null);
        GridLayout grid = (GridLayout) itemSection.findViewById(R.id.search_discovery_item_grid);
        TextView itemTitle = (TextView) itemSection.findViewById(R.id.search_discovery_item_title);
        itemTitle.setText("Articles");

        if (AppPreferences.midnightTheme) {
            itemTitle.setTextColor(Color.WHITE);
        }

        for (SearchDiscovery.Article article : articles) {
            addArticleItem(article, grid, false);
        }

        addArticleItem(null, grid, true);


        return itemSection;

    }


    /**
     * Builds one article cell, or the see more cell when showMore is set. In that case article is
     * null and only the see more views are used.
     */
    public void addArticleItem(final SearchDiscovery.Article article, GridLayout grid, boolean showMore) {
        final LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.articles_item, null);
        ImageView article_image = (ImageView) itemView.findViewById(R.id.article_image);
        TextView article_title = (TextView) itemView.findViewById(R.id.article_title);
        TextView article_date = (TextView) itemView.findViewById(R.id.article_date);
        TextView seeMore = (TextView) itemView.findViewById(R.id.see_more_text);
        ImageView arrow = (ImageView) itemView.findViewById(R.id.see_more_arrow);

        if (AppPreferences.midnightTheme) {
            article_title.setTextColor(Color.WHITE);
            article_date.setTextColor(Color.WHITE);
            seeMore.setTextColor(Color.WHITE);
            arrow.setImageResource(R.drawable.icn_arrow_searchdiscovery_midnight);
        }

        if (showMore) {
            // INVISIBLE rather than GONE keeps the hidden views' space, so the see more cell keeps
            // the size of an article cell.
            itemView.findViewById(R.id.article_image).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.article_title_layout).setVisibility(View.INVISIBLE);
            itemView.findViewById(R.id.see_more_articles).setVisibility(View.VISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackDiscoveryClick("See More", "Articles");
                    showingSearchDiscovery = false;
                    // Opens the articles page in the embedded web view, in place of the discovery
                    // content.
                    showWebPage(ApiConstants.ARTICLES_URL);

                }
            });
        } else {
            // The transparent placeholder and error colour leave the image area empty until, or
            // unless, the image loads.
            Picasso.with(getActivity()).load(article.getImageurl()).placeholder(R.color.Transparent).transform(EvlaroUtils.noOpTransformation).error(R.color.Transparent).into(article_image);

            article_title.setText(article.getTitle());
            article_date.setText(EvlaroUtils.formatTimestamp(article.getDateline()));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackDiscoveryClick(article.getTrackingkey(), "Articles");
                    showingSearchDiscovery = false;
                    showWebPage(article.getUrl());

                }
            });

        }

        // Image height is three quarters of the cell width, less 6 dp. For a 510-pixel cell, 510 *
        // 3 / 4 is 382 in integer division; with dpToPx returning 18 the image is 364 pixels tall.
        int width = ((screenWidth / 2) - EvlaroUtils.dpToPx(activity, 10));
        int height = width * 3 / 4;
        article_image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height - EvlaroUtils.dpToPx(activity, 6)));


        grid.addView(itemView, width, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    /**
     * Turns a supported model list into SearchItems. The branch is chosen from the class of the
     * first element and the whole list is cast to that class, so the list must be non-empty and
     * hold a single type. Category, keyword and history items get a type; rankers, discovery
     * categories and stores carry a URL, image and tracking key instead. An element of any other
     * class yields an empty list.
     */
    private ArrayList<SearchItem> toSearchItems(List rawItems) {
        ArrayList<SearchItem> items = new ArrayList<>();

        if (rawItems.get(0) instanceof SearchCategory) {
            for (SearchCategory rawItem : (List<SearchCategory>) rawItems) {
                SearchItem item = new SearchItem();
                item.setTitle(rawItem.getName());
                item.setType("Category");
                items.add(item);
            }
        }

        if (rawItems.get(0) instanceof AutoSuggest.Keyword) {
            for (AutoSuggest.Keyword rawItem : (List<AutoSuggest.Keyword>) rawItems) {
                SearchItem item = new SearchItem();
                item.setTitle(rawItem.getName());
                item.setType("Keyword");
                items.add(item);
            }
        }

        if (rawItems.get(0) instanceof SearchHistory) {
            for (SearchHistory rawItem : (List<SearchHistory>) rawItems) {
                SearchItem item = new SearchItem();

                // For "Category" entries the title and tracking key both come from the category
                // name; otherwise both come from the keyword.
                if (rawItem.getType().equals("Category")) {
                    item.setTitle(rawItem.getSearchCategory().getName());
                    item.setTrackingKey(rawItem.getSearchCategory().getName());
                } else {
                    item.setTitle(rawItem.getKeyword());
                    item.setTrackingKey(rawItem.getKeyword());
                }

                item.setType(rawItem.getType());

                items.add(item);
            }
        }

        if (rawItems.get(0) instanceof SearchDiscovery.Ranker) {
            for (SearchDiscovery.Ranker rawItem : (List<SearchDiscovery.Ranker>) rawItems) {
                SearchItem item = new SearchItem();
                item.setTitle(rawItem.getTitle());
                item.setUrl(rawItem.getUrl());
                item.setImageUrl(rawItem.getImageurl());
                item.setTrackingKey(rawItem.getTrackingkey());
                items.add(item);
            }
        }

        if (rawItems.get(0) instanceof SearchDiscovery.Category) {
            for (SearchDiscovery.Category rawItem : (List<SearchDiscovery.Category>) rawItems) {
                SearchItem item = new SearchItem();
                item.setTitle(rawItem.getTitle());
                item.setUrl(rawItem.getUrl());
                // The emoji code goes into imageUrl; addGridItem parses it when isCategory is
                // true.
                item.setImageUrl(rawItem.getEmojii());
                item.setTrackingKey(rawItem.getTrackingkey());
                items.add(item);
            }
        }

        if (rawItems.get(0) instanceof SearchDiscovery.Store) {
            for (SearchDiscovery.Store rawItem : (List<SearchDiscovery.Store>) rawItems) {
                SearchItem item = new SearchItem();
                item.setTitle(rawItem.getTitle());
                item.setUrl(rawItem.getUrl());
                item.setImageUrl(rawItem.getImageurl());
                item.setTrackingKey(rawItem.getTrackingkey());
                items.add(item);
            }
        }

        return items;

    }

    /**
     * Replaces the container content with a new web view for the URL. The field keeps it for back
     * navigation, and each finished page load scrolls both views back to the top.
     */
    private void showWebPage(String url) {
        webView = new SDWebView(getActivity());
        webView.setActivity(getActivity());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                resetScroll();
            }
        });
        webView.setLoadUrl(url);
        webView.loadPage();
        resultsContainer.removeAllViews();

        resultsContainer.addView(webView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mode flag, set before resume, picks the content. In auto-suggest mode the handler is
        // created first because loadAutoSuggest posts to it. Otherwise discovery data is requested
        // and drawn when a SearchDiscoveryEvent reaches onGetSearchDiscoveryEvent.
        if (getAutoSuggestMode()) {
            handler = new Handler(getActivity().getMainLooper());
            loadAutoSuggest(getQuery());
        } else {
            new ApiEventService(getActivity()).fetchSearchDiscovery();
        }
    }

    @Override
    public void onBackPressed() {
        // When the web view is not the first child, back leaves the screen: the navigation page
        // returns to the deals tab and front page, and SearchActivity finishes. In both cases the
        // code then goes on to the step below.
        if (resultsContainer.getChildAt(0) instanceof SDWebView) {
            //overriding default web view behavior
        } else {
            showingSearchDiscovery = false;
            if (getActivity() instanceof NavigationPage) {
                NavigationPage navPage = (NavigationPage) getActivity();
                navPage.dealsTabTap();
                navPage.showFrontPage();
            }
            if (getActivity() instanceof SearchActivity) {
                SearchActivity searchActivity = (SearchActivity) getActivity();
                searchActivity.finish();
            }
        }


        // Steps back through the web view's own history when it can. Otherwise the discovery view
        // is rebuilt, replacing the web view.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            resetScroll();
        } else {
            showingSearchDiscovery = false;
            displaySearchDiscovery();
        }

    }


    /**
     * The outer ScrollView is reset at once and the web view 500 ms later. The Handler binds to
     * the calling thread's looper, so this must run on a thread with a looper, such as the main
     * thread.
     */
    private void resetScroll() {
        scrollView.scrollTo(0, 0);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.scrollTo(0, 0);
            }
        }, 500L);

    }


    /**
     * Requests suggestions for the query after a 180 ms delay. Any response that passes the checks
     * below updates autoSuggest and may redraw the list.
     */
    private void loadAutoSuggest(final String query) {
        // Skip the request when the query extends a prefix that already returned no keywords
        if (lastAutoSuggestQuery == null || !(query.startsWith(lastAutoSuggestQuery))) {
            // The host's ranker is hidden before a new request is scheduled.
            if (activity instanceof NavigationPage) {
                NavigationPage navPage = (NavigationPage) activity;
                navPage.hideRanker();
            }
            if (activity instanceof SearchActivity) {
                SearchActivity searchActivity = (SearchActivity) activity;
                searchActivity.hideRanker();
            }
            // Drops every pending callback on this handler, so only the newest query within the
            // 180 ms window reaches the server.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

                    // The query map holds apikey from ServiceHelper.getServiceUrl(), auth_token
                    // only when the user has one, a timestamp token, the device, the version and
                    // the query as q.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("apikey", ServiceHelper.getServiceUrl());

                    if (AppPreferences.authKey != null)
                        map.put("auth_token", AppPreferences.authKey);
                    else {
                        map.remove("auth_token");
                    }

                    map.put("tstoken", EvlaroUtils.getTimestampToken());

                    map.put("appdevice", "android");
                    map.put("appversion", ServiceHelper.getVersionCode());

                    map.put("q", query);

                    Log.v(logTag, "doSearchSuggest: " + query);

                    Call<AutoSuggest> call = service.autoSearchSuggest(map);

                    // enqueue runs the call asynchronously, and Retrofit delivers onResponse or
                    // onFailure later.
                    call.enqueue(new retrofit2.Callback<AutoSuggest>() {
                        @Override
                        public void onResponse(Call<AutoSuggest> call, retrofit2.Response<AutoSuggest> response) {
                            Log.v(logTag, "onResponse code: " + response.code());
                            // Unsuccessful HTTP responses are ignored.
                            if (response.isSuccessful()) {
                                AutoSuggest suggestions = response.body();
                                if ("error".equals(suggestions.getStatus()) && "Invalid auth_token and apikey".equals(suggestions.getMessage())) {
                                    EvlaroUtils.showAuthError(activity);
                                } else {
                                    // The list is redrawn only when keywords or categories are
                                    // non-empty.
                                    boolean displayAutoSuggest = false;
                                    if ((suggestions.getKeywords() != null && suggestions.getKeywords().size() > 0)) {
                                        displayAutoSuggest = true;
                                    }
                                    if (suggestions.getCategories() != null && suggestions.getCategories().size() > 0) {
                                        displayAutoSuggest = true;
                                    }

                                    if (suggestions != null && suggestions.getKeywords() != null) {
                                        // If "xyz" returns no keywords, "xyz" is stored, so "xyza"
                                        // sends no request; any response with keywords clears it.
                                        // The response is kept even when nothing is shown.
                                        lastAutoSuggestQuery = (suggestions.getKeywords().size() > 0) ? null : query;
                                        autoSuggest = suggestions;
                                        if (displayAutoSuggest) {
                                            displayAutoSuggest();
                                        }
                                    }

                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<AutoSuggest> call, Throwable t) {
                            Log.v(logTag, "onFailure message: " + t.getLocalizedMessage());
                        }


                    });
                }
            }, 180L);
        }
    }


    /**
     * Sends one analytics action per click. For term "See More" in section "Top Stores", the
     * action is "Search Discovery Item Click:Top Stores", with item value "Top Stores:See More"
     * and a click count of 1.
     */
    private void trackDiscoveryClick(String term, String section) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("omn.search.discoveryclick", 1);
        map.put("omn.search.discoveryitem", section + ":" + term);

        AnalyticsTracker.trackAction("Search Discovery Item Click:" + section, map);

    }

    /**
     * Flat view model filled by toSearchItems and read by the suggestion, list and grid builders.
     * Fields a source lacks stay null, and for discovery categories imageUrl holds an emoji code
     * point rather than a URL. As an inner class, each instance holds a reference to the fragment.
     */
    public class SearchItem {
        private String title;
        private String url;
        private String imageUrl;
        private String trackingKey;
        private String type;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getTrackingKey() {
            return trackingKey;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setTrackingKey(String trackingKey) {
            this.trackingKey = trackingKey;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

}
