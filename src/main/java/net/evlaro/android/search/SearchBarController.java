/*
 * Builds the search toolbar for the two host activity kinds, `NavigationPage` and
 * `SearchActivity`, and runs everything a user does in it. Typed text goes through a debounced
 * suggestion request, then a suggestion pick or submit, then `sendSearchQuery`. That method writes
 * the query and paging state into `AppPreferences` and then either launches `SearchActivity` or
 * adds a `SearchFragment`. The sort and filter popups call back into this controller through the
 * adapter listener interfaces, and both re-run the search via `ApiEventService` with the stored
 * sort key and the last filter map. Voice input returns through the host activity's result into
 * `handleVoiceResult`, which turns the spoken words into a search or a deal alert. `createView`
 * must run before any other method, because it assigns `host`, `context`, the handler and every
 * view that the other methods use.
 */
package net.evlaro.android.search;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.speech.RecognizerIntent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.heapanalytics.android.internal.HeapInternal;
import com.taplytics.sdk.TaplyticsVar;
import com.taplytics.sdk.TaplyticsVarListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.coupons.CouponDetailFragment;
import net.evlaro.android.coupons.CouponsFragment;
import net.evlaro.android.deals.details.NewDealDetailFragment;
import net.evlaro.android.model.AutoSuggest;
import net.evlaro.android.model.AutoSuggestStores;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.Store;
import net.evlaro.android.more.settings.SettingsFragment;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.NoDataFragment;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import retrofit2.Call;

/**
 * Business logic for the action bar (search bar
 * and filter/sort controls for the search)
 */
public class SearchBarController implements PopupMenu.OnDismissListener,
    PopupMenu.OnMenuItemClickListener,
    PopupWindow.OnDismissListener,
    FilterListAdapter.OnFilterChangedListener,
    SortOptionsAdapter.OnSortListener {

  private static final String TAG = SearchBarController.class.getName();

  /**
   * Base context of the host, set in `createView`; used for resources, colors, dp conversion, the
   * adapters and system services.
   */
  private Context context;

  /**
   * Position of the filter group currently expanded in the filter popup, or -1 when none has been
   * expanded; the group-expand listener uses it to collapse the previous group.
   */
  private int expandedGroup = -1;

  // Views
  private View anchorView;
  private Toolbar toolbar;
  private Button filterButton;
  private Button sortButton;
  private ImageButton toolsButton;
  private ImageButton backButton;
  private TextView resultsCount;
  private TextView resultsLabel;
  private TextView sortFilterSeparator;
  private ImageButton voiceButton;
  private SearchView searchView;
  private LinearLayout searchControls;

  // Adapters
  private SearchSuggestAdapter searchAdapter;
  /**
   * Store suggestions for the coupons tab (tab index 1). The search view swaps between this
   * adapter and `searchAdapter`, and `onSuggestionChosen` reads the chosen store from this adapter
   * by the same position.
   */
  private AutoSuggestAdapter storeSearchAdapter;

  // Popups
  private PopupWindow sortPopup;
  /**
   * Both popups are rebuilt each time they open and are null until first opened, which is why
   * `dismissPopups` and `onSortSelected` check for null before dismissing.
   */
  private PopupWindow filterPopup;

  // Host activity
  private FragmentActivity host;

  //taplytics
  private TaplyticsVar<Boolean> discoveryEnabledVar;
  /**
   * Badge version from the remote variable listener in `setNavigationIcon`; it stays 0 until that
   * listener fires and is compared with the stored click version to decide whether the category
   * bubble shows.
   */
  private int categoryBadgeVersion;
  //

  private boolean isRankerSearch = false;

  /**
   * Request code for the speech recognizer activity; the recognizer result reaches the host
   * activity under this code.
   */
  public static int VOICE_REQUEST_CODE = 333;

  /**
   * Outcome of parsing a voice command: 0 runs a search, 1 creates a deal alert, -1 shows the
   * unsupported-command toast.
   */
  private int voiceActionType = -1;

  /**
   * Set when the filter button opens its popup and cleared by that popup's dismiss listener, so
   * repeated taps don't stack popups.
   */
  private boolean filterPopupOpen = false;
  /**
   * Mirror of `filterPopupOpen` for the sort popup; cleared in the sort popup's dismiss listener.
   */
  private boolean sortPopupOpen = false;
  /**
   * Gates the drawable-bounds logging in `showSortPopup`; `showSearchControls` resets it.
   */
  private boolean popupBoundsLogged = false;
  private boolean controlsHidden = false;
  private boolean categoriesMode = false;
  private boolean keepControlsOnBack = false;

  private boolean suggestionsPendingReset = false;


  /**
   * Detail fragment whose contextual menu the context-menu button dismisses; may be null until
   * `setDealDetailFragment` is called.
   */
  private NewDealDetailFragment dealDetailFragment;

  /**
   * Display labels whose array index is the sort index used by `onSortSelected`, `onMenuItemClick`
   * and the stored sort position, e.g. index 4 is "Sort by Price (Lowest)" and maps to the key
   * "lowest_price".
   */
  private String[] sortOptions = new String[] { "Sort by Newest",
                                                "Sort by Relevance",
                                                "Sort by Rating",
                                                "Sort by Oldest",
                                                "Sort by Price (Lowest)",
                                                "Sort by Price (Highest)",
                                                "Sort by Hotness" };

  /**
   * Prefix of a query that returned no suggestions, or null. While the typed text still starts
   * with it, both fetch methods skip the request. The keyword fetch and the store fetch share this
   * one field.
   */
  private String lastSuggestQuery = null;

  /**
   * Last filter map applied; null until a filter is first applied, and passed unchanged with every
   * sort change so a re-sort keeps the current filters.
   */
  private Map<String,String> filterParams;

  /**
   * Main-thread handler shared by both suggestion fetchers; clearing it cancels whichever delayed
   * request is pending.
   */
  private Handler handler;

  /**
   * Get the search view
   *
   * @return A search view
   */
  public SearchView getSearchView() {
    return searchView;
  }

  /**
   * Get the voice button
   *
   * @return The voice search button
   */
  public ImageButton getVoiceButton() {
    return voiceButton;
  }

  /**
   * Create view that becomes the action bar
   *
   * @param host The parent activity
   * @param inflater The inflator
   * @param container The container
   * @return The view representing the action bar
   */
  public View createView(final FragmentActivity host, final LayoutInflater inflater, final ViewGroup container) {
    Log.d(TAG, "onCreateView: ");

    // Inflated without attaching to `container`; the caller is expected to add the returned view
    // to its layout.
    final View view = inflater.inflate(R.layout.search_action_bar, container, false);

    // `host` and `context` are assigned here first because nearly every other method and listener
    // dereferences them.
    this.host = host;
    this.context = host.getBaseContext();

    this.toolbar = (Toolbar) view.findViewById(R.id.search_toolbar);

    this.backButton = (ImageButton) view.findViewById(R.id.search_home_icon);
    this.toolsButton = (ImageButton) view.findViewById(R.id.tools_icon);

    this.anchorView = view.findViewById(R.id.anchor);

    // The tools button stays hidden until one of the show methods (new post, context menu, map,
    // navigation icon or mode) assigns it an icon and click action.
    this.toolsButton.setVisibility(View.GONE);

    resultsLabel = (TextView) view.findViewById(R.id.search_results_label);
    // The label replaces the search view in title modes and is revealed by `hideSearchControls`,
    // `setNavigationIcon` and `setNavigationMode`.
    resultsLabel.setVisibility(View.GONE);

    sortFilterSeparator = (TextView) view.findViewById(R.id.search_sort_filter_separator);

    resultsCount = (TextView) view.findViewById(R.id.search_results_count);
    resultsCount.setTypeface(EvlaroApplication.Fonts.openSansItalic);

    // Voice button
    this.voiceButton = (ImageButton) view.findViewById(R.id.voice_button);

    // Asks the package manager which activities handle the speech recognition intent; an empty
    // list means voice search cannot run on this device.
    List<ResolveInfo> activities = host.getPackageManager().
        queryIntentActivities(new Intent(
            RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);

    this.searchView = (SearchView) view.findViewById(R.id.action_bar_search_view);

    // Remote flag "enableSearchDiscovery", default false. It is read with `get()` at each focus or
    // text event, so a changed value applies from the next event; the update listener does
    // nothing.
    discoveryEnabledVar = new TaplyticsVar<>("enableSearchDiscovery", false, new TaplyticsVarListener() {
      @Override
      public void variableUpdated(final Object o) {

      }
    });

    // The voice button shows only when a recognizer exists, and even then only while the query is
    // empty.
    if(activities.size() != 0) {
      showVoiceButtonIfEmpty();
    } else
      this.voiceButton.setVisibility(View.GONE);

    this.voiceButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);
        startVoiceSearch();
      }
    });

    // Right margin depends on the host: 50dp on `NavigationPage` (room for the tools button) and
    // 10dp on `SearchActivity`, with an 8dp top margin for both. Any other host keeps the layout's
    // margins.
    RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams)voiceButton.getLayoutParams());

    if(host instanceof NavigationPage)
      params.setMargins(0, EvlaroUtils.dpToPx(host,8),EvlaroUtils.dpToPx(host,50), 0);

    if(host instanceof SearchActivity)
      params.setMargins(0, EvlaroUtils.dpToPx(host,8),EvlaroUtils.dpToPx(host,10), 0);


    EvlaroUtils.themeSearchBar(this.context, searchView);

    EvlaroUtils.replaceSearchCloseIcon(searchView);

    // Looks up the platform's internal text field of `SearchView` by resource name; a threshold of
    // 1 makes suggestions appear after the first typed character instead of the default two.
    int searchTextId = host.getResources().getIdentifier("android:id/search_src_text", null, null);
    AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(searchTextId);
    searchTextView.setThreshold(1);

    // Both adapters start with no cursor and no columns; they get their rows later through
    // `updateSuggestions` and `updateStores`.
    searchAdapter = new SearchSuggestAdapter(context, R.layout.auto_suggest_search_row, null, null, null , -1000);
    storeSearchAdapter = new AutoSuggestAdapter(context, R.layout.auto_suggest_store_search_row, null, null, null , -1000);

    // Set the adapter
    searchView.setSuggestionsAdapter(searchAdapter);

    // Defaults
    searchView.setSubmitButtonEnabled(false);
    // Not iconified, so the query field stays expanded rather than collapsing to a search icon.
    searchView.setIconifiedByDefault(false);
    searchView.setQueryHint(context.getString(R.string.search_hint));

    // Background color
    searchView.setBackgroundColor(ContextCompat.getColor(this.context, R.color.grey_50));

    // Focus is cleared so the keyboard and the focus listeners below don't fire when the bar first
    // appears.
    searchView.clearFocus();

    // Bound to the main looper so the delayed suggestion runnables can touch the search view and
    // adapters directly.
    this.handler = new Handler(context.getMainLooper());

    // On `SearchActivity` the stored search string is restored into the field without submitting
    // (the false argument), and the home icon becomes a back arrow.
    if(host instanceof SearchActivity) {
      String searchString = AppPreferences.searchString;

      searchView.setQuery(searchString, false);

      // `Context.getDrawable(int)` exists only from API 21; older devices load the same drawable
      // through `ContextCompat`.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        backButton.setImageDrawable(host.getDrawable(R.drawable.icn_back_arrow));

      } else {
        backButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.icn_back_arrow));
      }
    }

    // Selection and click both go to `onSuggestionChosen`. Returning true stops `SearchView` from
    // running its own default action for the suggestion row.
    searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
      @Override
      public boolean onSuggestionSelect(int position) {
        onSuggestionChosen(position);

        return true;
      }

      @Override
      public boolean onSuggestionClick(int position) {
        onSuggestionChosen(position);

        return true;
      }
    });

    // When the view gains focus and discovery is off, the keyboard is raised for whichever child
    // holds focus; in every other case the custom close icon is reapplied.
    searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(final View v, final boolean hasFocus) {
        Log.d(TAG, "OnFocusChangeListener , boolean: " + hasFocus);

        if(hasFocus && !discoveryEnabledVar.get()) {
          showInputMethod(v.findFocus());
        } else {
          EvlaroUtils.replaceSearchCloseIcon(searchView);
        }
      }
    });


    // Query-field focus decides which helper screen appears. With an empty query, the coupons tab
    // hides the ranker, other tabs show either the discovery fragment or the ranker, and
    // `SearchActivity` does the same choice for its own screens.
    searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        Log.d(TAG, "OnQueryTextFocusChangeListener , hasFocus: " + hasFocus);

        if (hasFocus) {

          // Only reacts when the field is empty; with text present, focusing the field leaves the
          // current screen alone.
          if(host instanceof NavigationPage && getSearchView().getQuery().toString().isEmpty()){

            if(((NavigationPage) host).getCurrentTab() == 1 ) {

              ((NavigationPage)host).hideRanker();

            } else {

              if (discoveryEnabledVar.get()) {

                NavigationPage navigationPage = (NavigationPage)host;

                  navigationPage.swapFragment(14);
                  navigationPage.hideSearchOverlay();

              } else {
                ((NavigationPage) host).updateRanker();
              }
            }

          }

          if(host instanceof SearchActivity && getSearchView().getQuery().toString().isEmpty()){

            if (discoveryEnabledVar.get()) {

              ((SearchActivity) host).hideSearchToolbar(true);
              ((SearchActivity) host).swapFragment(SearchDiscoveryFragment.class.getName());

            } else {
              ((SearchActivity) host).resizeSearchToolbar();
              ((SearchActivity) host).showRanker();
            }
          }

          // Overlay and keyboard are shown only when discovery is off, because the discovery
          // branches already replaced the screen and hid the overlay.
          if (!discoveryEnabledVar.get()) {
            showOverlay();
            showInputMethod(v.findFocus());

          }

        } else {

          // Losing focus hides the ranker on either host, removes the dim overlay and restores the
          // close icon.
          if (host instanceof NavigationPage) {
            ((NavigationPage)host).hideRanker();
          }

          if (host instanceof SearchActivity) {
            ((SearchActivity)host).hideRanker();
          }

          hideOverlay();
          EvlaroUtils.replaceSearchCloseIcon(searchView);

        }
      }
    });

    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String queryText) {

        if(host instanceof SearchActivity) {
          ((SearchActivity)host).hideRanker();
        }

        if(host instanceof NavigationPage) {

          ((NavigationPage)host).hideRanker();

          // Tab index 1 sends the text to the coupons store search and does not record a history
          // entry; every other tab records a "Keyword" entry before searching.
          int activeTabIndex = ((NavigationPage)host).getCurrentTab();

          if(activeTabIndex == 1) {
            Log.d(TAG, "sendCouponSearchQuery()...");

            sendCouponQuery(queryText);

          } else {

            // Persist
            EvlaroUtils.addSearchEntry(queryText, "Keyword", 0, "");

            sendSearchQuery(queryText, false, false);
          }

        } else {

          // On hosts other than `NavigationPage`, a submit is searched directly unless
          // `AppConfig.searchRequiresOnboarding` is set. In that case `SearchActivity` gets the
          // query through `startOnboardingOrLogin` instead.
          if (!AppConfig.searchRequiresOnboarding) {
            // Persist
            EvlaroUtils.addSearchEntry(queryText, "Keyword", 0, "");

            sendSearchQuery(queryText, false, false);

          } else {

            if (host  instanceof SearchActivity) {
              ((SearchActivity)host).startOnboardingOrLogin(2, queryText);
            }

          }
        }

        // True marks the submit as handled so `SearchView` does not fire its own search intent.
        return true;
      }

      @Override
      public boolean onQueryTextChange(final String query) {
        Log.i(TAG, "onQueryTextChange " + query + ", isRankerSearch=" + isRankerSearch);

        // Any text hides the voice button and starts a suggestion path; clearing the text takes
        // the else branch, which restores the blank state.
        if(query.length() > 0) {

          voiceButton.setVisibility(View.GONE);


          Log.d(TAG, "loadData()...");

          if(host instanceof NavigationPage) {

            int activeTabIndex = ((NavigationPage)host).getCurrentTab();

            Log.d(TAG, "onQueryTextChange , NavigationPage.currentTab: " + activeTabIndex);

            // Coupons only
            if (activeTabIndex == 1) {
              // On the coupons tab the ranker is hidden and store suggestions are fetched instead
              // of keyword suggestions.
              Log.d(TAG, "onQueryTextChange , loadStoresData()...");

              ((NavigationPage)host).hideRanker();

              fetchStoreSuggestions(query);

            } else {

              if (discoveryEnabledVar.get()) {

                NavigationPage navigationPage = (NavigationPage)host;

                // `swapFragment(14)` returns the fragment it shows; it is cast to
                // `SearchDiscoveryFragment` and handed the live query in auto-suggest mode.
                SearchDiscoveryFragment discoveryFragment = (SearchDiscoveryFragment)navigationPage.swapFragment(14);
                discoveryFragment.setAutoSuggestMode(true);
                discoveryFragment.setQuery(query);

                navigationPage.hideSearchOverlay();

              } else {
                fetchSuggestions(query);
              }
            }

          } else {

            if (host instanceof SearchActivity) {

              // On `SearchActivity` nothing is fetched while the last search was a ranker search
              // (`isRankerSearch`, set by `sendSearchQuery`).
              if (!isRankerSearch) {

                if (discoveryEnabledVar.get()) {

                  SearchActivity searchActivity = (SearchActivity) host;

                  SearchDiscoveryFragment discoveryFragment = (SearchDiscoveryFragment) searchActivity.swapFragment(SearchDiscoveryFragment.class.getName());
                  discoveryFragment.setAutoSuggestMode(true);
                  discoveryFragment.setQuery(query);

                  searchActivity.hideDimOverlay();

                } else {
                  fetchSuggestions(query);
                }
              }
            }

          }

        } else { // Ranker

          // Empty query: the voice button comes back, and discovery hosts show the discovery
          // fragment's blank state without a query.
          showVoiceButtonIfEmpty();


          // Search discovery blank state
          if (discoveryEnabledVar.get() && host instanceof NavigationPage) {

            NavigationPage navigationPage = (NavigationPage)host;

            SearchDiscoveryFragment discoveryFragment = (SearchDiscoveryFragment)navigationPage.swapFragment(14);

            navigationPage.hideSearchOverlay();
          }


          // Search discovery blank state
          if (discoveryEnabledVar.get() && host instanceof SearchActivity) {

            SearchActivity searchActivity = (SearchActivity) host;

              SearchDiscoveryFragment discoveryFragment = (SearchDiscoveryFragment) searchActivity.swapFragment(SearchDiscoveryFragment.class.getName());

              searchActivity.hideDimOverlay();

          }

          if(host instanceof SearchActivity && !discoveryEnabledVar.get()) {

            suggestionsPendingReset = true;

            ((SearchActivity) host).resizeSearchToolbar();
            ((SearchActivity) host).showRanker();

          }


        }

        return true;
      }
    });

    this.searchControls = (LinearLayout) view.findViewById(R.id.search_controls);

    sortButton = (Button) view.findViewById(R.id.search_sort_button);
    sortButton.setTypeface(EvlaroApplication.Fonts.openSansRegular);
    sortButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);
        Log.i(TAG, "filterButton.onClick()...");

        // Opening sort first dismisses an open filter popup. That popup's dismiss listener hides
        // the overlay and clears its flag, so the overlay is shown again below before the sort
        // popup appears.
        if(filterPopupOpen)
          filterPopup.dismiss();

        if(!sortPopupOpen) {

          sortPopupOpen = true;

          // The keyboard is hidden before the popup so it cannot cover the dropdown.
          EvlaroUtils.hideKeyboard(context, sortButton);
          showOverlay();

          showSortPopup(v);
        }
      }
    });

    filterButton = (Button) view.findViewById(R.id.search_filter_button);
    filterButton.setTypeface(EvlaroApplication.Fonts.openSansRegular);
    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);

        Log.i(TAG, "filterButton.onClick()...");

        // Mirror of the sort button: an open sort popup is dismissed before the filter popup
        // opens.
        if(sortPopupOpen)
          sortPopup.dismiss();

        if(!filterPopupOpen) {
          filterPopupOpen = true;

          EvlaroUtils.hideKeyboard(context, sortButton);
          showOverlay();

          showFilterPopup(v);
        }
      }
    });

    // Tapping the bar outside its controls clears the search focus, which through the focus
    // listener hides the ranker and overlay, and shows the back button.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);


        backButton.setVisibility(View.VISIBLE);
        searchView.clearFocus();

      }
    });

    // Installs the default home action; `setupBackButton`, `resetHomeIcon` and news mode replace
    // this listener later, and the last one set wins.
    setupHomeButton();

    // Ends with the keyboard hidden and the search field unfocused.
    hideInputMethod();

    return view;
  }

  /**
   * Requests a single recognition result with the web-search language model; the host receives it
   * under `VOICE_REQUEST_CODE`.
   */
  private void startVoiceSearch() {
    AnalyticsTracker.trackAction("Voice Search Started", new HashMap<String, Object>());

    Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
    voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
    voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

    host.startActivityForResult(voiceIntent, VOICE_REQUEST_CODE);
  }

  /**
   * Parses the first recognition result as a command word followed by terms, and expects at least
   * one word in it. For example, "find cheap laptops" searches "cheap laptops", and "create alert
   * for headphones" creates an alert for "headphones". In "laptops under 500", "laptops" is not a
   * command, so the whole phrase "laptops under 500" is searched.
   */
  public void handleVoiceResult(ArrayList<String> results) {
    String query = results.get(0);

    String queryString = "";
    String type = "";

    voiceActionType = -1;

    StringTokenizer stringTokenizer = null;

    if(!TextUtils.isEmpty(query))
      stringTokenizer = new StringTokenizer(query, " ");

    ArrayList<String> keywords = new ArrayList<String>();

    while(stringTokenizer.hasMoreElements())
      keywords.add(stringTokenizer.nextElement().toString());

    // The first word is taken as the command and removed, so the loop below only sees the
    // remaining terms.
    String keyword = keywords.get(0);

    keywords.remove(0);

    for(String item : keywords){
      Log.i(TAG, "Keywords " + item);

      // Filler words are dropped case-insensitively. "alert" and "category" set `type` instead of
      // joining the query, and the other words are joined with single spaces into `queryString`.
      if(!item.toLowerCase().equals("for") &&
          !item.toLowerCase().equals("a") &&
          !item.toLowerCase().equals("to") &&
          !item.toLowerCase().equals("deals") &&
          !item.toLowerCase().equals("deal") &&
          !item.toLowerCase().equals("me") &&
          !item.toLowerCase().equals("my") &&
          !item.toLowerCase().equals("the") &&
          !item.toLowerCase().equals("by") &&
          !item.toLowerCase().equals("in")) {

        if(item.toLowerCase().equals("alert"))
          type = "alert";
        else if(item.toLowerCase().equals("category"))
          type = "category";
        else if(queryString.isEmpty())
          queryString = item;
        else
          queryString = queryString + " " + item;
      }
    }

    // Text that is searched for; the leading command word is kept unless it is a known command
    String searchQuery = queryString;

    // "search"/"find" give action 0 with only the remaining terms, and "create"/"add" give action
    // 1. Any other first word also gives action 0 but is put back in front, e.g. "laptops" plus
    // "under 500" becomes "laptops under 500".
    if(!TextUtils.isEmpty(keyword)) {

      if(keyword.toLowerCase().equals("search") || keyword.toLowerCase().equals("find")) {

        voiceActionType = 0;

      } else if(keyword.toLowerCase().equals("create") || keyword.toLowerCase().equals("add")) {

        voiceActionType = 1;

      } else {

        if(keywords.size() == 0) {
          voiceActionType = 0;

          searchQuery = keyword;

        } else {
          voiceActionType = 0;

          searchQuery = keyword + " " + queryString;
        }

      }
    }

    Log.d(TAG, "voiceSearchActionType = queryString=" + searchQuery + ", " + voiceActionType + ", keyword = " + keyword + " " + queryString + " " + type);

    switch (voiceActionType) {
      case 0:

        if(voiceActionType != -1) {
          AnalyticsTracker.trackAction("Voice Search Accepted", new HashMap<String, Object>());
        }

        // The true argument marks the search as voice-initiated, which reaches `SearchActivity` or
        // `SearchFragment`.
        sendSearchQuery(searchQuery, false, true);

        break;
      case 1:

        if(voiceActionType != -1) {
          AnalyticsTracker.trackAction("Voice Search Accepted", new HashMap<String, Object>());
        }

        // The alert uses `queryString`, the filtered terms without the command word.
        createDealAlert(queryString);

        break;
      case -1:
        Toast.makeText(host, "Sorry, this voice command is not supported.", Toast.LENGTH_LONG).show();

        break;
    }

  }

  /**
   * Creates a deal alert through the Retrofit 1 service with the "top" option plus the same auth,
   * timestamp token, device and version fields as the other requests; success and failure each end
   * in a toast on the host.
   */
  private void createDealAlert(final String keywords) {
    String testsString = AnalyticsTracker.getActiveTests();

    ServiceHelper.getService().dealAlertCreate(keywords, "top", AppPreferences.authKey,
        ServiceHelper.getServiceUrl(), EvlaroUtils.getTimestampToken(),
        "android", ServiceHelper.getVersionCode(), testsString, new Callback<DealAlert>() {
          @Override
          public void success(DealAlert dealAlert, Response response) {
            onAlertCreated(dealAlert, response);
          }

          public void onAlertCreated(DealAlert dealAlert, Response response) {

            Toast.makeText(host, "Deal alert for " + keywords + " is created.", Toast.LENGTH_LONG).show();
          }

          @Override
          public void failure(RetrofitError error) {
            Toast.makeText(host, R.string.deal_alert_create_error_message, Toast.LENGTH_SHORT).show();
          }
        });
  }

  public View getToolbarView() {
    return toolbar;
  }

  public View getAnchorView() {
    return anchorView;
  }

  /**
   * Raises the soft keyboard for the given view with no flags; it does nothing when the input
   * method service is unavailable.
   */
  private void showInputMethod(final View view) {
    Log.d(TAG, "showInputMethod: ");

    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

    if (imm != null) {
      Log.d(TAG, "showSoftInput: ");

      imm.showSoftInput(view, 0);
    }
  }

  /**
   * `PopupMenu` dismissal removes the dim or search overlay shown when the menu opened.
   */
  @Override
  public void onDismiss(final PopupMenu menu) {
    hideOverlay();
  }

  /**
   * `PopupWindow` dismissal callback; it only hides the overlay and leaves the open flags to the
   * popup-specific listeners.
   */
  @Override
  public void onDismiss() {
    Log.d(TAG, "onDismiss: ");

    hideOverlay();
  }

  /**
   * Switches the home icon to a back arrow and replaces the home action. In categories mode a tap
   * returns to navigation mode and leaves categories mode; otherwise it performs the host's back
   * action, and on `NavigationPage` also hides the search panel.
   */
  public void setupBackButton() {

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      backButton.setImageDrawable(host.getDrawable(R.drawable.icn_back_arrow));

    } else {
      backButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.icn_back_arrow));
    }

    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);

        if (isCategoriesMode()) {

          setNavigationMode(true, false, false);
          setCategoriesMode(false);

        } else {
          host.onBackPressed();

          if (host instanceof NavigationPage) {
            ((NavigationPage)host).hideSearchPanel();
          }
        }
      }
    });

  }

  /**
   * Sets the window to keep the keyboard hidden, clears focus, and then hides any keyboard already
   * shown for the search view's window.
   */
  public void hideInputMethod() {
    host.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    searchView.clearFocus();

    InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
  }

  /**
   * Returns from a title mode to the search field; the voice button reappears only when the query
   * is empty.
   */
  public void showSearchView() {
    searchView.setVisibility(View.VISIBLE);

    showVoiceButtonIfEmpty();

    resultsLabel.setVisibility(View.GONE);
  }

  /**
   * Restores the home icon and, through `setupHomeButton`, the home click action; it undoes
   * `setupBackButton`.
   */
  public void resetHomeIcon() {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      backButton.setImageDrawable(host.getDrawable(R.drawable.sd));

    } else {
      backButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.sd));
    }

    setupHomeButton();
  }

  public void setCategoriesMode(boolean enabled) {
    categoriesMode = enabled;
  }

  public boolean isCategoriesMode() {
    return categoriesMode;
  }

  public void setKeepControlsOnBack(final boolean enabled) {
    keepControlsOnBack = enabled;
  }

  public boolean isKeepControlsOnBack() {
    return keepControlsOnBack;
  }

  /**
   * Home tap: removes the overlay and keyboard first. On `NavigationPage` it then shows the front
   * page on the deals tab with a fresh deals fragment; any other host performs its back action.
   */
  private void setupHomeButton() {
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        HeapInternal.captureClick(view);

        Log.d(TAG, "homeButton.onClick1: ");

        hideOverlay();
        hideInputMethod();

        if (host instanceof NavigationPage) {
          Log.d(TAG, "onClick: Frontpage deals");

          ((NavigationPage)host).showFrontPage();
          ((NavigationPage)host).selectDealsTab();

          ((NavigationPage)host).instantiateFragment(0, "DealsFragment");

        } else{
          Log.d(TAG, "onClick: getActionBar().hide()");

          host.onBackPressed();
        }
      }
    });
  }

  /**
   * Runs only when a search string is stored: it saves an empty string, clears the field without
   * submitting and collapses the view to its icon.
   */
  public void clearSearch() {
    if(AppPreferences.searchString != null) {
      AppPreferences.setString("evlaro_search_string", "");
      searchView.setQuery("", false);
      searchView.setIconified(true);
    }
  }

  /**
   * Turns the tools button into a new-post action that works only on `NavigationPage`, where it
   * opens `swapFragment(11)` and hides the button again.
   */
  public void showNewPostButton() {

    toolsButton.setPadding(EvlaroUtils.dpToPx(context, 5),
        0,
        EvlaroUtils.dpToPx(context, 7),
        EvlaroUtils.dpToPx(context, 5) );

    toolsButton.setVisibility(View.VISIBLE);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

      toolsButton.setImageDrawable(host.getDrawable(R.drawable.ic_post_new));
    } else {
      toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.ic_post_new));
    }

    toolsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);

        Log.d(TAG, "toolButton.onClick: ");

        if(host instanceof NavigationPage) {
          Log.d(TAG, "onClick: FORUM_ADD_NEW_POST");

          ((NavigationPage)host).swapFragment(11);

          hideToolsButton();
        }
      }
    });
  }

  /**
   * Collapses the bar to its plain toolbar and turns the tools button into a contextual-menu
   * trigger.
   */
  public void showContextMenuButton() {

    collapseSearchBar();

    toolsButton.setPadding(EvlaroUtils.dpToPx(context, 5),
        0,
        EvlaroUtils.dpToPx(context, 7),
        EvlaroUtils.dpToPx(context, 5) );

    toolsButton.setVisibility(View.VISIBLE);

    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      toolsButton.setImageDrawable(host.getDrawable(R.drawable.vg_icn_contextualmenu));
    } else {
      toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.vg_icn_contextualmenu));
    }

    // This second padding call replaces the one above, so the menu icon ends with 2dp left and
    // 10dp right padding.
    toolsButton.setPadding(EvlaroUtils.dpToPx(context, 2),
        0,
        EvlaroUtils.dpToPx(context, 10),
        EvlaroUtils.dpToPx(context, 5) );

    toolsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);

        Log.d(TAG, "toolButton.onClick: ");

        if(host instanceof NavigationPage) {
          Log.d(TAG, "onClick: FORUM_ADD_NEW_POST");

          NavigationPage navigationPage = ((NavigationPage)host);

          // Dismisses the menu of the detail fragment held by the deals fragment, when it is a
          // `NewDealDetailFragment`, and also of any fragment registered through
          // `setDealDetailFragment`.
          if (navigationPage.getDealsFragment().getDealDetailFragment() instanceof NewDealDetailFragment) {

            ((NewDealDetailFragment)navigationPage.getDealsFragment().getDealDetailFragment()).dismissMenu();
          }

          if(dealDetailFragment != null) {
            dealDetailFragment.dismissMenu();
          }
        }

        if(dealDetailFragment != null && host instanceof SearchActivity) {
          dealDetailFragment.dismissMenu();
        }
      }
    });
  }

  public void setDealDetailFragment(final NewDealDetailFragment dealDetailFragment) {
    this.dealDetailFragment = dealDetailFragment;
  }

  public void hideToolsButton() {
    toolsButton.setVisibility(View.GONE);
  }

  /**
   * Turns the tools button into a map action. On `NavigationPage` it opens the local map with the
   * stored user location and current deals; elsewhere it performs the host's back action.
   */
  public void showMapButton() {
    toolsButton.setPadding(EvlaroUtils.dpToPx(context, 5),
        0,
        EvlaroUtils.dpToPx(context, 7),
        EvlaroUtils.dpToPx(context, 5) );

    toolsButton.setVisibility(View.VISIBLE);

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      toolsButton.setImageDrawable(host.getDrawable(R.drawable.ic_local_map));
    } else {
      toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.ic_local_map));
    }

    toolsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);

        if(host instanceof NavigationPage) {
          NavigationPage navigationPage = ((NavigationPage)host);

          navigationPage.getDealsFragment().instantiateLocalMapFragment(
              AppPreferences.userLocation, navigationPage.getDeals()
          );

        } else
          host.onBackPressed();
      }
    });

  }

  /**
   * Shows the count formatted by `EvlaroUtils.formatThousands` followed by " Results"; the focus
   * request moves focus off the search field.
   */
  public void updateResultCount(int results) {
    Log.d(TAG, "onSearchResultCountChange() , count: " + results);

    resultsCount.setText(EvlaroUtils.formatThousands(results) + " Results");
    resultsCount.requestFocus();
  }

  /**
   * With `keepSearchView` false, the search view is replaced by a tappable results label that
   * performs the host's back action. In both cases sort, filter, count and separator are hidden.
   */
  public void hideSearchControls(boolean keepSearchView) {

    if (!keepSearchView) {

      searchView.setVisibility(View.GONE);

      resultsLabel.setVisibility(View.VISIBLE);
      voiceButton.setVisibility(View.GONE);

      resultsLabel.bringToFront();

      // The label's listener is set again on each call, replacing whatever title-mode action it
      // had.
      resultsLabel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          HeapInternal.captureClick(v);

          Log.d(TAG, "searchResultsBackLabel onClick: ");

          host.onBackPressed();
        }
      });
    }

    Log.i(TAG, "searchControlsPanel hideSearchControls " + keepSearchView);

    // Hides the whole control row only when the search view is kept; otherwise the
    // search view is swapped for the back label.
    if(keepSearchView)
      searchControls.setVisibility(View.GONE);


    sortButton.setVisibility(View.GONE);
    filterButton.setVisibility(View.GONE);
    resultsCount.setVisibility(View.GONE);
    sortFilterSeparator.setVisibility(View.GONE);
  }

  /**
   * Hides the control row and fixes the toolbar at 60dp tall with `FrameLayout` parameters,
   * replacing any earlier layout parameters.
   */
  public void collapseSearchBar() {
    searchControls.setVisibility(View.GONE);

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, EvlaroUtils.dpToPx(host, 60));
    toolbar.setLayoutParams(params);
  }

  /**
   * Makes the whole control row visible again and then hides the voice button if text remains. The
   * voice check runs twice because `showVoiceButtonIfEmpty` only ever turns the button on.
   */
  public void showSearchControls() {
    Log.d(TAG, "showSearchControls: " );

    showVoiceButtonIfEmpty();

    searchControls.setVisibility(View.VISIBLE);

    searchView.setVisibility(View.VISIBLE);
    sortButton.setVisibility(View.VISIBLE);
    filterButton.setVisibility(View.VISIBLE);
    resultsCount.setVisibility(View.VISIBLE);
    sortFilterSeparator.setVisibility(View.VISIBLE);

    resultsLabel.setVisibility(View.GONE);

    controlsHidden = false;
    popupBoundsLogged = false;

    if(!searchView.getQuery().toString().isEmpty()) {
      voiceButton.setVisibility(View.GONE);
    }
  }

  /**
   * The overlay belongs to the host: `NavigationPage` shows its search overlay and
   * `SearchActivity` its dim overlay; other hosts get nothing.
   */
  private void showOverlay() {
    if (host instanceof NavigationPage) {
      ((NavigationPage)host).showSearchOverlay();

    } else if (host instanceof SearchActivity) {
      ((SearchActivity)host).showDimOverlay();
    }
  }

  private void hideOverlay() {
    if (host instanceof NavigationPage) {
      ((NavigationPage)host).hideSearchOverlay();

    } else if (host instanceof SearchActivity) {
      ((SearchActivity)host).hideDimOverlay();
    }
  }

  /**
   * Sort handler for the menu form of the sort options. Each item id maps to the same key and
   * index as `onSortSelected`, e.g. the rating item gives ("rating", 2).
   */
  @Override
  public boolean onMenuItemClick(MenuItem item) {
    Log.d(TAG, "onMenuItemClick: ");

    String title;

    // The tapped item's title is recoloured before the id check, so even an unknown id gets the
    // blue title.
    SpannableString s = new SpannableString(item.getTitle());
    s.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue_sd)), 0, s.length(), 0);
    item.setTitle(s);

    switch(item.getItemId()) {
      case R.id.menu_sort_by_relevance:

        title = "relevance";

        applySort(title, 1);

        return true;
      case R.id.menu_sort_by_price_lowest:

        title = "lowest_price";

        applySort(title, 4);

        return true;
      case R.id.menu_sort_by_price_highest:

        title = "highest_price";

        applySort(title, 5);

        return true;
      case R.id.menu_sort_by_rating:

        title = "rating";

        applySort(title, 2);

        return true;
      case R.id.menu_sort_by_newest:

        title = "newest";

        applySort(title, 0);

        return true;
      case R.id.menu_sort_by_oldest:

        title = "oldest";

        applySort(title, 3);

        return true;
      case R.id.menu_sort_by_hotness:

        title = "hotness";

        applySort(title, 6);

        return true;
      default:
        return false;
    }
  }

  /**
   * Filter adapter callback; the new map replaces the previous filters completely.
   */
  @Override
  public void onFilterChanged(final Map<String, String> map) {
    Log.d(TAG, "radioButtonSelected: ");

    applyFilters(map);
  }

  /**
   * Index follows the order of `sortOptions`, e.g. 6 maps to "hotness". Unknown indexes apply
   * nothing, but the popup is still dismissed.
   */
  @Override
  public void onSortSelected(final int index) {
    Log.d(TAG, "sortOptionSelected , position: " + index);

    switch (index) {
      case 0:
        applySort("newest", index);
        break;
      case 1:
        applySort("relevance", index);
        break;
      case 2:
        applySort("rating", index);
        break;
      case 3:
        applySort("oldest", index);
        break;
      case 4:
        applySort("lowest_price", index);
        break;
      case 5:
        applySort("highest_price", index);
        break;
      case 6:
        applySort("hotness", index);
        break;
      default:
        break;
    }

    if(sortPopup != null)
      sortPopup.dismiss();
  }

  /**
   * Stores the filter map for later sorts and makes sure a `SearchFragment` occupies the search
   * container. It then resets paging and cache and re-runs page 1 of the current search with the
   * stored sort order.
   */
  private void applyFilters(Map<String, String> filters) {
    Log.d(TAG, "filterSearchBy: ");

    filterParams = filters;

    Fragment fragment = host.getSupportFragmentManager().findFragmentById(net.evlaro.android.R.id.search_fragment);

    // A `NoDataFragment` in the container is replaced with a new `SearchFragment`, created by
    // class name and put on the back stack, so results have somewhere to show; failures go only to
    // the crash log.
    if(fragment instanceof NoDataFragment){

      Log.d(TAG, "filterSearchBy:       findFragmentByTag()...");

      try {

        Class classDefinition = Class.forName("net.evlaro.android.search.SearchFragment");
        fragment = (Fragment) classDefinition.newInstance();
        FragmentTransaction fragmentTransaction = host.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(net.evlaro.android.R.id.search_fragment, fragment).addToBackStack("SearchFragment");
        fragmentTransaction.commit();

      } catch(Exception e){
        Crashlytics.logException(e);
      }
    }

    // List position -1, page 1 and cache off make the result list restart from the top with fresh
    // data.
    AppPreferences.setInt("evlaro_search_list_position", -1);
    AppPreferences.setInt("evlaro_search_page_number", 1);
    AppPreferences.setBoolean("evlaro_search_use_cache", false);

    final String sortBy = AppPreferences.searchSortOrder;

    new ApiEventService(host).search(AppPreferences.searchString, sortBy, filterParams, 1, true, false, false);
  }

  /**
   * Persists the sort key and its index, then re-runs page 1 of the stored search with the last
   * filter map. The index is what the sort popup later reads to mark the current choice.
   */
  private void applySort(String sortBy, int position) {
    Log.d(TAG, "sortSearchBy: " + sortBy);

    AppPreferences.setInt("evlaro_search_list_position", -1);
    AppPreferences.setInt("evlaro_search_page_number", 1);
    AppPreferences.setBoolean("evlaro_search_use_cache", false);
    AppPreferences.setString("evlaro_search_sort_order", sortBy);
    AppPreferences.setInt("evlaro_search_sort_order_index", position);

    new ApiEventService(host).search(AppPreferences.searchString, sortBy, filterParams, 1, true, false, false);
  }

  /**
   * Reads the suggestion cursor row: column 1 is the text placed into the field, column 3 the
   * entry type, and column 4 is passed on to the history entry.
   */
  private void onSuggestionChosen(int position) {
    Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);

    String suggestion = cursor.getString(1);
    String type = cursor.getString(3);

    searchView.setQuery(suggestion, false);
    searchView.clearFocus();

    if(host instanceof NavigationPage) {
      int activeTabIndex = ((NavigationPage)host).getCurrentTab();

      // On the coupons tab, a chosen store is saved and the store screen opened only for non-empty
      // text and when the coupons fragment's adapter holds at least one row.
      if(activeTabIndex == 1) {

        CouponsFragment stores = ((NavigationPage)host).getCouponsFragment();

        // Prevent empty queries from working
        if(!TextUtils.isEmpty(suggestion) && stores.getAdapter() != null
            && stores.getAdapter().getCount() >= 1) {
          // The store is taken from `storeSearchAdapter` at the same position as the cursor row,
          // so both must list stores in the same order.
          AppPreferences.setObject("evlaro_store", storeSearchAdapter.getStore(position), Store.class);

          ((NavigationPage)host).swapFragment(1);
        }

      } else {
        // Other tabs record the pick in history with its own type instead of "Keyword", then
        // search it.
        EvlaroUtils.addSearchEntry(suggestion, type, 0, cursor.getString(4));

        sendSearchQuery(suggestion, false, false);
      }

    } else {

      if (!AppConfig.searchRequiresOnboarding) {

        EvlaroUtils.addSearchEntry(suggestion, type, 0, cursor.getString(4));

        sendSearchQuery(suggestion, false, false);

      } else {

        if (host instanceof SearchActivity) {
          ((SearchActivity)host).startOnboardingOrLogin(2, suggestion);
        }
      }
    }
  }

  /**
   * Coupons-tab search: clears the overlay, keyboard and focus, and closes a visible coupon detail
   * or no-data screen through its own back handling. It then asks the coupons fragment to search
   * stores, but only for non-empty text.
   */
  private void sendCouponQuery(String searchString) {
    if(host instanceof NavigationPage) {

      CouponsFragment storesFragment = ((NavigationPage) host).getCouponsFragment();

      hideOverlay();

      EvlaroUtils.hideKeyboard(context, searchView);

      searchView.setQuery(searchString, false);
      searchView.clearFocus();

      // The coupon detail is found by tag and the no-data screen by the tab container id; only the
      // one currently visible is closed.
      Fragment fragment = host.getSupportFragmentManager().findFragmentByTag("CouponDetailFragment");

      if(fragment != null && fragment.isVisible()) {

        CouponDetailFragment couponDetailFragment = (CouponDetailFragment) fragment;

        if ( couponDetailFragment != null) {
          couponDetailFragment.onBackPressed();
        }

      } else {
        Fragment storesNoData = host.getSupportFragmentManager().findFragmentById(R.id.tab_fragment);

        if (storesNoData != null && storesNoData instanceof NoDataFragment && storesNoData.isVisible()) {

          NoDataFragment noDataFragment = (NoDataFragment) storesNoData;

          if ( noDataFragment != null) {
            noDataFragment.onBackPressed();
          }
        }
      }


      if (!TextUtils.isEmpty(searchString) && storesFragment != null) {
        storesFragment.searchStores(searchString);
      }
    }
  }

  /**
   * Starts a keyword or ranker search. The ranker flag is recorded even for an empty query, but an
   * empty query changes nothing else.
   */
  public void sendSearchQuery(String query, boolean isRanker, boolean isVoice) {
    Log.d(TAG, "sendSearchQuery: " + query + ", " + isRanker);

    isRankerSearch = isRanker;

    if(!TextUtils.isEmpty(query)) {

      // A ranker search saves its slug in `AppConfig` and hides sort and filter; a keyword search
      // shows them.
      if(isRanker) {
        AppConfig.setString("ranker_slug", query);

        searchControls.setVisibility(View.GONE);
        Log.i(TAG, "searchControlsPanel GONE");

      } else {
        searchControls.setVisibility(View.VISIBLE);
        Log.i(TAG, "searchControlsPanel VISIBLE");
      }

      // Stores the query and resets paging and cache so the results screen loads page 1 of this
      // query fresh.
      AppPreferences.setInt("evlaro_search_list_position", -1);
      AppPreferences.setInt("evlaro_search_page_number", 1);
      AppPreferences.setBoolean("evlaro_search_use_cache", false);
      AppPreferences.setString("evlaro_search_string", query);

      AnalyticsTracker.sessionCount = 1;

      // From `NavigationPage` the search runs in a new `SearchActivity` (request code 2) that
      // receives the ranker and voice flags as extras. Inside `SearchActivity` a new
      // `SearchFragment` is added over the container instead.
      if (host instanceof NavigationPage) {
        Log.d(TAG, "sendSearchQuery , startActivity: ");

        Intent searchIntent = new Intent(host, SearchActivity.class);
        searchIntent.putExtra("isRankerPage", isRanker);
        searchIntent.putExtra("isVoiceSearch", isVoice);

        host.startActivityForResult(searchIntent, 2);

        if (AnalyticsTracker.debugEnabled) {
          AnalyticsTracker.inAppBrowserActive = true;
        }

      } else {

        // The fragment is added rather than replaced and put on the back stack, so back returns to
        // the previous content; creation errors go only to the crash log.
        try {

          Class classDefinition = Class.forName("net.evlaro.android.search.SearchFragment");
          final Fragment fragment = (Fragment) classDefinition.newInstance();

          Log.d(TAG, "sendSearchQuery: fragmentTransaction.addToBackStack");

          FragmentTransaction fragmentTransaction = host.getSupportFragmentManager().beginTransaction();
          fragmentTransaction.add(net.evlaro.android.R.id.search_fragment, fragment).addToBackStack("SearchFragment");
          fragmentTransaction.commit();

          Log.d(TAG, "hideDimOverlayOnSearchActivity()...");

          hideOverlay();

          EvlaroUtils.hideKeyboard(context, searchView);
          ((SearchFragment)fragment).setVoiceSearch(isVoice);

        } catch(Exception e){
          Crashlytics.logException(e);
        }
      }
    }
  }

  /**
   * Debounced keyword suggestions: after 180 ms without another keystroke, it filters the local
   * adapter and requests server suggestions for the text captured when the call was made.
   */
  private void fetchSuggestions(final String keywords) {

    // Skips text that extends a prefix known to have no suggestions. For example, if "xyzq"
    // returned none, "xyzqa" makes no request, but "abc" does.
    if(lastSuggestQuery == null || !keywords.startsWith(lastSuggestQuery)) {

      if (host instanceof NavigationPage) {
        ((NavigationPage)host).hideRanker();
      }


      if (host instanceof SearchActivity) {
        ((SearchActivity) host).hideRanker();
      }

      // Cancelling every pending callback first means a quick run of keystrokes ends in one
      // request for the last text.
      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {

          // Re-attaches the keyword adapter because the coupons tab may have swapped in the store
          // adapter.
          searchAdapter.getFilter().filter(searchView.getQuery(), null);
          searchView.setSuggestionsAdapter(searchAdapter);
          searchAdapter.notifyDataSetChanged();

          EvlaroApiServices services = RetrofitFactory.createService(EvlaroApiServices.class);

          Map<String, String> params = new HashMap<String, String>();

          params.put("apikey", ServiceHelper.getServiceUrl());

          if (AppPreferences.authKey != null) {
            params.put("auth_token", AppPreferences.authKey);
          } else {
            params.remove("auth_token");
          }

          params.put("tstoken", EvlaroUtils.getTimestampToken());
          params.put("appdevice", "android");
          params.put("appversion", ServiceHelper.getVersionCode());
          params.put("q", keywords);

          Log.v(TAG, "doSearchSuggest: " + params.values());

          services.autoSearchSuggest(params).enqueue(new retrofit2.Callback<AutoSuggest>() {
            @Override
            public void onResponse(Call<AutoSuggest> call, retrofit2.Response<AutoSuggest> response) {
              Log.v(TAG, "onResponse code: " + response.code());

              if(response.isSuccessful()) {
                final AutoSuggest results = response.body();

                // A successful response can still carry an auth error status and message; that
                // case shows the auth error instead of updating suggestions.
                if(results != null && "error".equals(results.getStatus())
                    && "Invalid auth_token and apikey".equals(results.getMessage())) {

                  EvlaroUtils.showAuthError(host);

                } else if (results != null && results.getKeywords() != null) {

                  // A non-empty list clears the no-result prefix; an empty list stores this text
                  // as the prefix for the check above.
                  lastSuggestQuery = results.getKeywords().size() > 0 ? null : keywords;
                  searchAdapter.updateSuggestions(results);

                  // Hides the ranker only while no reset is pending; the flag is set when the
                  // query is cleared on SearchActivity and is consumed by the next response.
                  if(host instanceof SearchActivity) {
                    if(!suggestionsPendingReset) {
                      ((SearchActivity)host).hideRanker();
                    } else {
                      suggestionsPendingReset = false;
                    }
                  }
                }
              }
            }

            @Override
            public void onFailure(Call<AutoSuggest> call, Throwable t) {

              Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());

            }
          });

        }
      }, 180);
    }
  }

  /**
   * Store counterpart of `fetchSuggestions`: same 180 ms debounce and no-result prefix check, but
   * it uses the store adapter and store endpoint and does not touch the ranker.
   */
  private void fetchStoreSuggestions(final String keywords) {

    if(lastSuggestQuery == null || !keywords.startsWith(lastSuggestQuery)) {

      handler.removeCallbacksAndMessages(null);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {

          storeSearchAdapter.getFilter().filter(searchView.getQuery(), null);
          searchView.setSuggestionsAdapter(storeSearchAdapter);
          storeSearchAdapter.notifyDataSetChanged();

          EvlaroApiServices services = RetrofitFactory.createService(EvlaroApiServices.class);

          Map<String, String> params = new HashMap<>();

          params.put("apikey", ServiceHelper.getServiceUrl());

          // auth_token is sent only when a key exists (Retrofit refuses a null query value).
          if (AppPreferences.authKey != null) {
            params.put("auth_token", AppPreferences.authKey);
          }

          params.put("tstoken", EvlaroUtils.getTimestampToken());
          params.put("appdevice", "android");
          params.put("appversion", ServiceHelper.getVersionCode());
          params.put("q", keywords);
          // A fixed "resolution" value of 4 is sent with every store suggestion request.
          params.put("resolution", String.valueOf(4) );

          services.autoSuggestStores(params).enqueue(new retrofit2.Callback<AutoSuggestStores>() {
            @Override
            public void onResponse(Call<AutoSuggestStores> call, retrofit2.Response<AutoSuggestStores> response) {
              Log.v(TAG, "onResponse code: " + response.code());

              if(response.isSuccessful()) {
                final AutoSuggestStores results = response.body();

                if(results != null && "error".equals(results.getStatus())
                    && "Invalid auth_token and apikey".equals(results.getMessage())) {

                  EvlaroUtils.showAuthError(host);

                } else if (results != null && results.getStores() != null) {

                  // Writes the same shared no-result prefix as `fetchSuggestions`, so an empty
                  // store result also blocks keyword requests for longer text.
                  lastSuggestQuery = results.getStores().size() > 0 ? null : keywords;
                  storeSearchAdapter.updateStores(results);
                  storeSearchAdapter.notifyDataSetChanged();
                }
              }
            }

            @Override
            public void onFailure(Call<AutoSuggestStores> call, Throwable t) {

              Log.v(TAG, "onFailure message: " + t.getLocalizedMessage());

            }
          });

        }
      }, 180);
    }
  }

  /**
   * Closes the filter popup if one was ever created and clears search focus; the sort popup is not
   * touched here.
   */
  public void dismissPopups(){
    if(filterPopup != null)
      filterPopup.dismiss();

    searchView.clearFocus();
  }

  /**
   * Builds a new sort dropdown under the sort button with no animation. It lists `sortOptions`
   * with the stored sort index marked and reports choices back through `onSortSelected`.
   */
  private void showSortPopup(final View anchor){
    Drawable[] buttons = sortButton.getCompoundDrawables();

    // Only logs the centres of the sort button's compound drawables; nothing is positioned from
    // these values.
    if(!popupBoundsLogged) {
      for (Drawable d : buttons) {
        if (d != null) {
          Rect bounds = d.getBounds();

          float x1 = bounds.exactCenterX();
          float y1 = bounds.exactCenterY();

          Log.d(TAG, "showPopupSortMenu , button.x1: " + x1 + " , y1: " + y1);
        }
      }
    }

    searchView.clearFocus();

    LayoutInflater layoutInflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = layoutInflater.inflate(R.layout.search_sort_popup_menu, null);

    int popupHeightInPx = ViewGroup.LayoutParams.WRAP_CONTENT;
    int popupWidthInPx = ViewGroup.LayoutParams.WRAP_CONTENT;

    sortPopup = new PopupWindow(popupView,
        popupWidthInPx,
        popupHeightInPx);

    // Giving the popup a background drawable together with outside-touchable and focusable lets an
    // outside tap dismiss it.
    sortPopup.setBackgroundDrawable(new ColorDrawable(Color.BLUE));
    sortPopup.setOutsideTouchable(true);
    sortPopup.setFocusable(true);

    int animationStyle;
    animationStyle = sortPopup.getAnimationStyle();
    Log.d(TAG, "showPopupSortMenu: animationStyle (-): " + animationStyle);

    // Animation style 0 turns off the popup's show and hide animation.
    sortPopup.setAnimationStyle(0);
    animationStyle = sortPopup.getAnimationStyle();
    Log.d(TAG, "showPopupSortMenu: animationStyle (0): " + animationStyle);

    // The dismiss listener is what clears `sortPopupOpen`, so however the popup closes, the button
    // can open it again.
    sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        Log.i(TAG, "sortPopupWindow.onDismiss: ");

        hideOverlay();

        sortPopupOpen = false;
      }
    });

    sortPopup.showAsDropDown(anchor);

    // `AppPreferences.searchSortOrderIndex` decides which option appears selected, matching the
    // index stored by `applySort`.
    int sortPosition = AppPreferences.searchSortOrderIndex;

    ListView sortOptionList = (ListView) popupView.findViewById(R.id.search_sort_list_view);
    sortOptionList.setAdapter(new SortOptionsAdapter(sortButton.getContext(), sortPosition, sortOptions, this));

    int toolbarHeight = toolbar.getHeight();
    int toolbarWidth = toolbar.getWidth();

    Log.d(TAG, "showPopupSortMenu , toolbar.height: " + toolbarHeight + " , width: " + toolbarWidth);
  }

  /**
   * Builds a new filter dropdown under the filter button. Its expandable list holds the groups
   * from `SearchFilterOptions.buildFilterOptions`, and changes reach `onFilterChanged`.
   */
  private void showFilterPopup(final View anchor) {
    searchView.clearFocus();

    LayoutInflater layoutInflater = (LayoutInflater) anchor.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View popupView = layoutInflater.inflate(R.layout.search_filter_popup_menu, null);

    int popupHeightInPx = ViewGroup.LayoutParams.WRAP_CONTENT;
    int popupWidthInPx = ViewGroup.LayoutParams.WRAP_CONTENT;

    filterPopup = new PopupWindow(popupView,
        popupWidthInPx,
        popupHeightInPx);

    filterPopup.setBackgroundDrawable(new ColorDrawable(Color.BLUE));
    filterPopup.setOutsideTouchable(true);
    filterPopup.setFocusable(true);

    filterPopup.setAnimationStyle(0);

    filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        Log.i(TAG, "filterPopupWindow.onDismiss: ");

        hideOverlay();

        filterPopupOpen = false;
      }
    });

    filterPopup.showAsDropDown(anchor);

    final ExpandableListView list = (ExpandableListView) popupView.findViewById(R.id.search_filter_expandable_list_view);
    final List<List<SearchFilterOptions.FilterOption>> options = SearchFilterOptions.buildFilterOptions();
    final List<String> headers = new ArrayList<>();

    // Header order must match the group order of the options list, since the adapter pairs them by
    // index.
    headers.add(0, "Rating: ");
    headers.add(1, "Date: ");
    headers.add(2, "Forum: ");
    headers.add(3, "Search In: ");

    final FilterListAdapter filterAdapter = new FilterListAdapter(context, headers, options, this);

    list.setAdapter(filterAdapter);

    // Expanding a group collapses the one open before. It then moves the popup so its right edge
    // meets the toolbar's right edge, just under the filter button. For example, a 1080 px toolbar
    // and a 600 px popup give x = 480; a button at y = 200 that is 96 px tall gives y = 292.
    list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      @Override
      public void onGroupExpand(int groupPosition) {
        int currentBounds[] = new int[2];

        // Keep only one group expanded at a time
        if(expandedGroup != -1 && groupPosition != expandedGroup){
          list.collapseGroup(expandedGroup);
        }

        expandedGroup = groupPosition;

        int toolbarWidth = toolbar.getWidth();

        int popupWidth = filterPopup.getWidth();

        filterButton.getLocationOnScreen(currentBounds);

        // Width and height of -1 keep the popup's current size, and the last argument forces the
        // move even if nothing else changed.
        filterPopup.update(toolbarWidth - popupWidth, currentBounds[1] + filterButton.getHeight() - 4, -1, -1, true);
      }
    });

    TextView filterLabel = (TextView) popupView.findViewById(R.id.search_filter_label);
    filterLabel.setTypeface(EvlaroApplication.Fonts.openSansSemibold);

    // Reset refreshes the adapter's selections and applies the filter set returned by
    // `SearchFilterHelper.getFilters`.
    Button resetAllButton = (Button) popupView.findViewById(R.id.search_filter_reset_all);
    resetAllButton.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
    resetAllButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        HeapInternal.captureClick(v);

        Log.d(TAG, "resetAllButton , onClick: initFilterSelection()");

        filterAdapter.refresh();

        applyFilters(SearchFilterHelper.getFilters());
      }
    });

    list.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
      @Override
      public void onGroupCollapse(final int groupPosition) {
      }
    });

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        HeapInternal.captureClick(view);


        Log.i(TAG, "onItemClick - {i: " + position + " , l: " + id + "}");
      }
    });

    // Unchecks the radio buttons in up to the first ten visible rows, stopping at the first
    // missing row, then unchecks the tapped row. Returning false leaves the click to the list's
    // default handling.
    list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        Log.i(TAG, "onChildClick - {groupPosition: " + groupPosition + " , childPosition: " + childPosition + " , id: " + id + "}");

        for(int i = 0; i < 10; i++) {
          View v = expandableListView.getChildAt(i);

          Log.i(TAG, "onChildClick: view at i: " + i + " is null: " + Boolean.toString(v == null));

          if(v == null) {
            break;
          }

          ((RadioButton)expandableListView.getChildAt(i)).setChecked(false);
        }

        ((RadioButton)view).setChecked(false);

        return false;
      }
    });

    int toolbarHeight = toolbar.getHeight();
    int toolbarWidth = toolbar.getWidth();

    Log.d(TAG, "showPopupSortMenu , toolbar.height: " + toolbarHeight + " , width: " + toolbarWidth);
  }

  /**
   * Switches `NavigationPage` between the categories title and the normal search bar; for other
   * hosts it only sets the tools button padding.
   */
  public void setNavigationIcon(boolean enabled){
    toolsButton.setPadding(
        EvlaroUtils.dpToPx(context, 5),
        0,
        EvlaroUtils.dpToPx(context, 7),
        EvlaroUtils.dpToPx(context, 5) );

    if(!(host instanceof NavigationPage))
      return;

    // Enabled shows the "categories" label in place of the search view; tapping it performs the
    // host's back action.
    if(enabled) {

      searchView.setVisibility(View.INVISIBLE);
      voiceButton.setVisibility(View.GONE);
      resultsLabel.setText(R.string.categories_label);
      resultsLabel.setVisibility(View.VISIBLE);

      hideToolsButton();

      resultsLabel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          HeapInternal.captureClick(v);

          host.onBackPressed();
        }
      });

    } else {

      searchView.setVisibility(View.VISIBLE);

      if(!searchView.getQuery().toString().isEmpty()) {
        voiceButton.setVisibility(View.GONE);
      } else
        showVoiceButtonIfEmpty();

      resultsLabel.setVisibility(View.GONE);

      toolsButton.setVisibility(View.VISIBLE);

      // Remote flag "showCategoryIconBadge" (default false) decides whether the categories icon
      // may carry a bubble badge at all.
      TaplyticsVar<Boolean> showCategoryBubble = new TaplyticsVar<>("showCategoryIconBadge", false, new TaplyticsVarListener() {
        @Override
        public void variableUpdated(Object value) {

        }
      });

      if (showCategoryBubble.get()) {

        // The badge version arrives through this listener and sets `categoryBadgeVersion`, so the
        // comparison below uses the last value received, 0 until then.
        new TaplyticsVar<>("showCategoryIconBadgeVersion", 0, new TaplyticsVarListener() {
          @Override
          public void variableUpdated(Object value) {
           categoryBadgeVersion = (Integer)value;
          }
        });



        // The plain icon is used once the bubble was clicked at a version at least as new as the
        // badge. For example, clicked at version 3 with badge version 4 shows the bubble again,
        // tagged so the click handler can recognise it.
        if (AppConfig.categoryBubbleClicked && AppConfig.categoryBubbleClickVersion >= categoryBadgeVersion) {
          toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.icn_categories));
        } else {
          toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.icn_categories_bubble));
          toolsButton.setTag(R.drawable.icn_categories_bubble);
        }
      } else {
        toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.icn_categories));
      }

      toolsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          HeapInternal.captureClick(v);

          // Tapping the bubbled icon swaps in the plain icon, records the click, and raises the
          // stored click version to the badge version. After that it logs the tap and opens
          // `swapFragment(12)`.
          if (toolsButton.getTag() != null && toolsButton.getTag().equals(R.drawable.icn_categories_bubble)) {
            toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.icn_categories));
            AppConfig.setBoolean("category_bubble_click_status", true);

            if (AppConfig.categoryBubbleClickVersion < categoryBadgeVersion) {
              AppConfig.setInt("category_bubble_click_version", categoryBadgeVersion);
            }
          }

          AnalyticsTracker.trackAction("HamburgerMenu:Tap", new HashMap<String, Object>());


          if(host instanceof NavigationPage) {
            ((NavigationPage) host).hideEditUsernameWebView();
            ((NavigationPage) host).swapFragment(12);
          }

        }
      });
    }
  }

  /**
   * Only ever makes the button visible; callers hide it themselves when text is present.
   */
  private void showVoiceButtonIfEmpty() {
    if(searchView.getQuery().toString().isEmpty()) {
      voiceButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * On `NavigationPage`, `enabled` shows a title label instead of the search view: news, email
   * settings or settings, in that priority. Disabled restores the search view with a settings
   * button. Other hosts only get the padding change.
   */
  public void setNavigationMode(boolean enabled, boolean email, final boolean news) {
    toolsButton.setPadding(
        EvlaroUtils.dpToPx(context, 5),
        0,
        EvlaroUtils.dpToPx(context, 7),
        EvlaroUtils.dpToPx(context, 5) );

    if(host instanceof NavigationPage) {

      if (enabled) {

        searchView.setVisibility(View.INVISIBLE);
        voiceButton.setVisibility(View.GONE);

        // News mode alone keeps the tools button and redefines the back button. The back action
        // restores the search view, hides the profile fragment's article and then performs the
        // host's back action.
        if (news) {

          resultsLabel.setText(R.string.news_and_articles);
          backButton.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icn_back_arrow));

        } else if(email) {

          resultsLabel.setText(R.string.email_settings);

        } else {
          resultsLabel.setText(R.string.settings);

          // The plain settings title also asks an existing settings fragment to refresh its
          // contents.
          if(host instanceof NavigationPage) {
            SettingsFragment settingsFragment = ((NavigationPage)host).getSettingsFragment();

            if (settingsFragment != null) {
              settingsFragment.refreshSettings();
            }
          }
        }

        resultsLabel.setVisibility(View.VISIBLE);

        if (!news) {
          hideToolsButton();
        }

        if (news) {
          backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
              HeapInternal.captureClick(v);

              showSearchView();

              ((NavigationPage) host).getProfileFragment().hideArticle();

              host.onBackPressed();
            }
          });
        }

        resultsLabel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            HeapInternal.captureClick(v);

            if (news) {
              showSearchView();
              ((NavigationPage) host).getProfileFragment().hideArticle();
            }

            host.onBackPressed();
          }
        });

      } else {

        // Leaving navigation mode shows the search view again and makes the tools button open the
        // settings screen.
        showSearchView();

        toolsButton.setVisibility(View.VISIBLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          toolsButton.setImageDrawable(host.getDrawable(R.drawable.icn_settings));
        } else {
          toolsButton.setImageDrawable(ContextCompat.getDrawable(host, R.drawable.icn_settings));
        }

        toolsButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            HeapInternal.captureClick(v);

            if(host instanceof NavigationPage) {
              NavigationPage navigationPage = ((NavigationPage)host);

              // The fragment returned by `swapFragment(5)` is handed back to the page as its
              // settings fragment, which the settings title branch above later refreshes.
              navigationPage.setSettingsFragment((SettingsFragment)navigationPage.swapFragment(5));
            }
          }
        });
      }
    }
  }
}
