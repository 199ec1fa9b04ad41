/*
 * Shows a searchable list of categories or stores that the user marks as liked or disliked, and
 * sends each change to the server. onCreateView reads the screen label to pick category or store
 * mode and like or dislike, and fills four id maps from the passed preferences object. onResume
 * asks ApiEventService to fetch either the category list or store suggestions; the results arrive
 * as Otto bus events while the fragment is started and are drawn into the grid. toItems turns raw
 * model lists into CategoryItem rows whose selected flag comes from those maps, and createRow
 * inflates each row, recurses into children and wires the toggle and select listeners. Search text
 * rebuilds the grid from the cached lists through filter, and select clicks update the active map
 * and post ids through savePreferences.
 */
package net.evlaro.android.deals.preferences;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.CategoryList;
import net.evlaro.android.model.CategoryPreferences;
import net.evlaro.android.model.Store;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CategoriesListFragment extends DealOutclickFragment {
    /**
     * Top-level categories cached from the last CategoryListEvent; filter reads this copy, and it
     * stays null until that event arrives.
     */
    private List<CategoryList.Category> categories;
    private LayoutInflater layoutInflater;
    private Activity activity;
    /**
     * Raw store suggestions from the last CategoriesSuggestEvent, possibly with repeated
     * onboarding ids; duplicates are removed only when rows are drawn.
     */
    private List<Store> stores;

    /**
     * Created anew in each onResume; it fetches the list for the current mode and, after a
     * successful save, reloads the saved preferences.
     */
    private ApiEventService preferenceLoader;
    private GridLayout gridLayout;
    private SearchView searchView;
    /**
     * Set once in onCreateView to either the LIKE or the DISLIKE constant, and decides which map
     * marks rows selected and which id set a selection is sent in.
     */
    private String screenType;
    /**
     * True when the screen label contains "categories" in any letter case; it decides which list
     * is fetched and filtered and which map selectionMap returns.
     */
    private boolean isCategoryMode = false;

    /**
     * Reset whenever the query becomes one character long; filter logs a search only when at least
     * 1000 ms have passed since then.
     */
    private long lastQueryTime = System.currentTimeMillis();
    /**
     * Each of these four maps stores an id as both key and value, so it acts as a set. Category
     * maps hold category ids and store maps hold store onboarding ids. They are filled in
     * onCreateView, changed by select clicks through selectionMap, and read when rows are built.
     */
    private Map<Integer, Integer> storeLikes = new HashMap<>();
    private Map<Integer, Integer> categoryLikes = new HashMap<>();
    private Map<Integer, Integer> storeDislikes = new HashMap<>();
    private Map<Integer, Integer> categoryDislikes = new HashMap<>();
    /**
     * Used only by filter, to deep-copy categories through JSON.
     */
    private Gson gson = new Gson();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the screen, decides the mode from the label passed as the object value, wires the
     * search, back and scroll behaviour, and fills the like and dislike maps so rows built later
     * can show their saved state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.category_preferences_list, container, false);
        gridLayout = (GridLayout) v.findViewById(R.id.category_list_grid);
        TextView screenLabelView = (TextView)v.findViewById(R.id.preferences_screen_label);
        searchView = (SearchView)v.findViewById(R.id.search_view);

        final View topDivider = v.findViewById(R.id.top_divider);
        ScrollView scrollView = (ScrollView) v.findViewById(R.id.scroll_view);
       // OnScrollChangeListener exists only from API 23; on older devices the divider keeps
       // whatever visibility the layout gives it.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The divider shows only while the list is scrolled away from the top, marking
                    // content hidden under the header.
                    if (scrollY > 0){
                        topDivider.setVisibility(View.VISIBLE);
                    }else{
                        topDivider.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        ImageView backBtn = (ImageView)v.findViewById(R.id.back_icon);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                onBackPressed();
            }
        });

        layoutInflater = inflater;
        activity = getActivity();
        // The label drives both switches below. For example, a label that starts with the LIKE
        // constant and contains "Categories" gives a category screen in like mode, and any label
        // that does not start with LIKE is treated as DISLIKE.
        String screenLabel = (String) getObjectValue();

        if (screenLabel.toLowerCase().contains("categories")) {
            isCategoryMode = true;
        }

        if (screenLabel.startsWith(FpPreferenceCenterFragment.LIKE)){
            screenType = FpPreferenceCenterFragment.LIKE;
        }else{
            screenType = FpPreferenceCenterFragment.DISLIKE;
        }
        
        screenLabelView.setText(screenLabel);

        // Runs after searchView is assigned, because hideKeyboard clears its focus and uses its
        // window token.
        hideKeyboard();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false lets the SearchView do its default submit handling; filtering
                // already happened as the text changed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // A query of exactly one character marks the start of a new search for the
                // analytics delay. Every change, including clearing the text, then rebuilds the
                // grid.
                if(!s.isEmpty() && s.length() == 1){
                    lastQueryTime = System.currentTimeMillis();
                }
                filter(s);
                return false;
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // In the midnight theme, the platform's internal search text view is looked up by
                // resource name so its text can be turned white.
                if (AppPreferences.midnightTheme){
                    int id = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
                    TextView textView = (TextView) searchView.findViewById(id);
                    textView.setTextColor(Color.WHITE);
                    searchView.setBackgroundResource(R.drawable.rounded_search_input_grey_midnight);
                }
            }
        });

        // With no preferences object all four maps stay empty, so no row starts selected.
        CategoryPreferences categoryPreferences = (CategoryPreferences) getCustomObject();
        if (categoryPreferences != null) {
            for (CategoryPreferences.Category category : categoryPreferences.getCategories().getLikes()) {
                categoryLikes.put(category.getId(), category.getId());
            }
            for (CategoryPreferences.Store store : categoryPreferences.getStores().getLikes()) {
                storeLikes.put(store.getId(), store.getId());
            }

            for (CategoryPreferences.Category category : categoryPreferences.getCategories().getDislikes()) {
                categoryDislikes.put(category.getId(), category.getId());
            }
            for (CategoryPreferences.Store store : categoryPreferences.getStores().getDislikes()) {
                storeDislikes.put(store.getId(), store.getId());
            }
        }

        // Theming runs last, after the listeners are attached.
        EvlaroUtils.themeSearchView(searchView, getContext());
        return v;
    }

    /**
     * Keeps the first store seen for each onboarding id and preserves list order. For example, ids
     * [5, 7, 5] give the stores with 5 and 7. The map is used only as a membership set.
     */
    private List<Store> dedupeStores(List<Store> source){
        LinkedHashMap<Integer, Integer> dedupeMap = new LinkedHashMap<>();
        List<Store> dedupeStores = new ArrayList<>();

        for(Store s : source){
            if(!dedupeMap.containsKey(s.getOnboardingId())){
                dedupeStores.add(s);
                dedupeMap.put(s.getOnboardingId(), s.getOnboardingId());
            }
        }

        return dedupeStores;
    }

    /**
     * toItems returns null for a null or empty list, so nothing is drawn then. Each top-level
     * category becomes a row that is not a child, and the filter flag and term are passed on so
     * createRow can decide whether child rows start open.
     */
    private void showCategories(List<CategoryList.Category> categories, boolean filtered, String filterTerm){
        if(toItems(categories) != null){
            for(CategoryItem item : toItems(categories)){
                if(item != null){
                    createRow(item, true, false, filtered, filterTerm);
                }
            }
        }
    }

    /**
     * Removes duplicates before conversion, so each onboarding id gets one row. Rows are marked
     * selected from storeLikes or storeDislikes by screen type, and store rows are never nested.
     */
    private void showStores(List<Store> stores){
        List<Store> dedupedStores = dedupeStores(stores);

        if(toItems(dedupedStores) != null){
            for(CategoryItem item : toItems(dedupedStores)){
                if(item != null){
                    if (screenType == FpPreferenceCenterFragment.LIKE) {
                        if (storeLikes != null){
                            if (storeLikes.containsKey(item.getId())) {
                                item.setSelected(true);
                            }
                        }
                    }else{

                        if (storeDislikes != null) {
                            if (storeDislikes.containsKey(item.getId())) {
                                item.setSelected(true);
                            }
                        }
                    }

                    createRow(item, false, false, false, "");
                }
            }
        }
    }

    /**
     * Sets the window to keep the soft keyboard hidden, drops focus from the search field and asks
     * the input method manager to close the keyboard. It needs an attached activity and an
     * assigned searchView.
     */
    public void hideKeyboard(){
      getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        searchView.clearFocus();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Closes the keyboard before this fragment is popped off the activity's support back stack, so
     * the keyboard does not stay over the previous screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        hideKeyboard();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Inflates one row, styles it by theme and kind, and appends it to gridLayout at once. The row
     * is also returned so a parent can collect its child rows. Because children are created
     * straight after their parent, each child sits directly below it in the grid.
     */
    public View createRow(final CategoryItem item, final boolean isCategory, final boolean isChild, boolean isFiltered, String filterTerm){
        // Inflated without a parent; the layout params come from the addView call further down.
        View v = layoutInflater.inflate(R.layout.category_list_item_child, null);

        ImageView arrow = (ImageView) v.findViewById(R.id.grid_arrow);
        ImageView image = (ImageView) v.findViewById(R.id.grid_image);
        TextView emoji = (TextView) v.findViewById(R.id.grid_emoji);
        TextView text = (TextView) v.findViewById(R.id.grid_text);
        ImageView add = (ImageView) v.findViewById(R.id.add_icon);
        LinearLayout rowLayout = (LinearLayout) v.findViewById(R.id.row_layout);

        //set emoji type face
        emoji.setTypeface(EvlaroApplication.Fonts.sdGlobal);

        if(AppPreferences.midnightTheme){
            arrow.setImageResource(R.drawable.icn_categoriesarrow_midnight);
            emoji.setTextColor(Color.WHITE);
        }

        // The add icon's tag records the selection state. The select listener reads this tag, not
        // item.selected, to decide whether a click selects or clears.
        if (item.isSelected()){
            add.setTag(R.drawable.icn_add_selected);
            if (AppPreferences.midnightTheme){
                add.setImageResource(R.drawable.icn_add_selected_midnight);
            }else{
                add.setImageResource(R.drawable.icn_add_selected);
            }

        }else{
            add.setTag(R.drawable.icn_add_unselected);
            if (AppPreferences.midnightTheme){
                add.setImageResource(R.drawable.icn_add_unselected_midnight);
            }else{
                add.setImageResource(R.drawable.icn_add_unselected);
            }

        }

        // Rows with no children hide the arrow but keep its space, so names stay aligned.
        if (item.getChildren() == null || item.getChildren().size()==0) {
            arrow.setVisibility(View.INVISIBLE);
        }

        // change font colors for midnight theme
        if (AppPreferences.midnightTheme) {
            text.setTextColor(Color.WHITE);
        }

        // Category rows, both parents and children, pass isCategory=true; store rows pass false and
        // take the logo branch.
        if (isCategory) {
            // Show Emoji if Categories

            if (isChild) {
                // Child rows are indented 40dp on the left, against 10dp for top-level rows, and
                // never show an arrow.
                v.setPadding(EvlaroUtils.dpToPx(getActivity(), 40), 0, EvlaroUtils.dpToPx(getActivity(), 10), 0);
                arrow.setVisibility(View.GONE);

            } else {
                v.setPadding(EvlaroUtils.dpToPx(getActivity(), 10), 0, EvlaroUtils.dpToPx(getActivity(), 10), 0);

            }

            if (AppPreferences.midnightTheme) {
                text.setTextColor(Color.WHITE);
                emoji.setTextColor(Color.WHITE);
            } else {
                emoji.setTextColor(getResources().getColor(R.color.blue_sd));
            }
                if (isCategory) {

                    image.setVisibility(View.GONE);
                    emoji.setVisibility(View.VISIBLE);
                    // The emoji string is read as hex after any "U+" prefix is removed. For
                    // example, "U+1F600" becomes "1F600", which is 128512. A missing or empty
                    // value uses a fixed code point, and a value that is not hex throws
                    // NumberFormatException out of this method.
                    if (item.getEmoji() == null || item.getEmoji().isEmpty()) {
                       emoji.setText(EvlaroUtils.codePointToString(Integer.parseInt("E926".replace("U+", ""), 16)));
                    }else{
                        emoji.setText(EvlaroUtils.codePointToString(Integer.parseInt(item.getEmoji().replace("U+", ""), 16)));
                    }
                } else {
                    emoji.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    image.setBackgroundResource(R.drawable.rounded_corners_white_bg);
                    Picasso.with(getActivity()).load(item.getIcon()).placeholder(R.drawable.release_notes_sd).error(R.drawable.release_notes_sd).into(image);

            }

        } else {
            // Store rows show a logo instead of an emoji. Picasso fits and centre-crops it, with
            // the same drawable shown while loading and on error.
            emoji.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            arrow.setVisibility(View.GONE);
            image.setBackgroundResource(R.drawable.rounded_corners_white_bg);


            text.setPadding(EvlaroUtils.dpToPx(getActivity(), 10),0, 0, 0);
            Picasso.with(getActivity()).load(item.getIcon()).placeholder(R.drawable.release_notes_sd).fit().centerCrop().error(R.drawable.release_notes_sd).into(image);

            LinearLayout.LayoutParams button_margins = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            button_margins.setMargins(EvlaroUtils.dpToPx(getActivity(), 5), EvlaroUtils.dpToPx(getActivity(), 5), EvlaroUtils.dpToPx(getActivity(), 5), EvlaroUtils.dpToPx(getActivity(), 5));

            v.setPadding(EvlaroUtils.dpToPx(getActivity(), 10), 0, EvlaroUtils.dpToPx(getActivity(), 10), 0);
        }

        // The name is set the same way for both kinds of row.
        text.setText(item.getName());

        // Full width, height of the content; rows stack in the order they are created.
        gridLayout.addView(v, GridLayout.LayoutParams.MATCH_PARENT, GridLayout.LayoutParams.WRAP_CONTENT);

        ArrayList<View> subItems = new ArrayList<View>();
        if (isCategory) {
                // Child rows are created hidden unless this render comes from a non-empty search.
                // For example, filtering with "shoe" passes a filter flag and the term "shoe", so
                // matching children show already open.
                if(item.getChildren() != null && item.getChildren().size() > 0) {
                    for (CategoryItem subItem: toItems(item.getChildren())){
                        View subItemView = createRow(subItem, true, true, isFiltered, filterTerm);

                        if (!isFiltered || filterTerm.isEmpty()) {
                            subItemView.setVisibility(View.GONE);
                        }

                        subItems.add(subItemView);
                    }
                    // The arrow always toggles the children. On top-level rows the emoji and image
                    // also toggle them, leaving the row body free for selection.
                    arrow.setOnClickListener(this.createToggleListener(subItems));

                    if (!isChild) {
                        emoji.setOnClickListener(this.createToggleListener(subItems));
                        image.setOnClickListener(this.createToggleListener(subItems));
                    }
                }
        }

        // Tapping anywhere on the row or on the add icon toggles selection the same way.
        rowLayout.setOnClickListener(this.createSelectListener(add, item));
        add.setOnClickListener(this.createSelectListener(add, item));

        return(v);
    }

    /**
     * Picks the map that select clicks change, from screen type and mode. For example, DISLIKE in
     * store mode returns storeDislikes.
     */
    private Map<Integer, Integer> selectionMap() {
        if (screenType.equals(FpPreferenceCenterFragment.LIKE)) {
            return isCategoryMode ? categoryLikes : storeLikes;
        }
        return isCategoryMode ? categoryDislikes : storeDislikes;
    }

    /**
     * Flips each child row on its own between GONE and VISIBLE. Since children start in the same
     * state, they open and close together.
     */
    private View.OnClickListener createToggleListener(final List<View> subItems) {
        return(new View.OnClickListener() {
            public void onClick(View v) {
                HeapInternal.captureClick(v);
               for (View subItem : subItems) {
                    if (subItem.getVisibility() == View.GONE) {
                        subItem.setVisibility(View.VISIBLE);
                    } else {
                        subItem.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    /**
     * The icon tag decides the action. If the row is not selected, its id goes into the like or
     * the dislike set by screen type, a Liked or Disliked action is logged with the item name, the
     * id is added to the active map and the icon switches to selected. Otherwise a Neutral action
     * is logged, the id goes into the neutral set, it is removed from the map and the icon
     * reverts.
     */
    private View.OnClickListener createSelectListener(final ImageView add, final CategoryItem categoryItem) {
        return(new View.OnClickListener() {
            public void onClick(View v) {
                HeapInternal.captureClick(v);

                // New sets for each click, so each request carries only this item's id.
                Set<Integer> savedLikeIds = new HashSet<>();
                Set<Integer> savedNeutralIds = new HashSet<>();
                Set<Integer> savedDislikeIds = new HashSet<>();

                if (add.getTag().equals(R.drawable.icn_add_unselected)) {
                    if (screenType.equals(FpPreferenceCenterFragment.LIKE)) {
                        savedLikeIds.add(categoryItem.getId());

                        if (isCategoryMode) {
                            AnalyticsTracker.trackAction("CategoryPreferences:Liked:" + categoryItem.getName(), new HashMap<String, Object>());
                        } else {
                            AnalyticsTracker.trackAction("StoresPreferences:Liked:" + categoryItem.getName(), new HashMap<String, Object>());
                        }
                    } else {
                        savedDislikeIds.add(categoryItem.getId());
                        if (isCategoryMode) {
                            AnalyticsTracker.trackAction("CategoryPreferences:Disliked:" + categoryItem.getName(), new HashMap<String, Object>());
                        }else{
                            AnalyticsTracker.trackAction("StoresPreferences:Disliked:" + categoryItem.getName(), new HashMap<String, Object>());
                        }
                    }

                    savePreferences(new HashSet<Integer>(), savedNeutralIds, new HashSet<Integer>());
                    // Keeping the map in step means a later rebuild, such as from filter, still
                    // shows the row as selected.
                    selectionMap().put(categoryItem.getId(), categoryItem.getId());
                    add.setTag(R.drawable.icn_add_selected);
                    if (AppPreferences.midnightTheme) {
                        add.setImageResource(R.drawable.icn_add_selected_midnight);
                    } else {
                        add.setImageResource(R.drawable.icn_add_selected);
                    }
                } else {
                    if (isCategoryMode) {
                        AnalyticsTracker.trackAction("CategoryPreferences:Neutral:" + categoryItem.getName(), new HashMap<String, Object>());
                    }else{
                        AnalyticsTracker.trackAction("StoresPreferences:Neutral:" + categoryItem.getName(), new HashMap<String, Object>());
                    }

                    savedNeutralIds.add(categoryItem.getId());
                    // Removing the id means a later rebuild shows this row unselected.
                    selectionMap().remove(categoryItem.getId());
                    add.setTag(R.drawable.icn_add_unselected);
                
                    if(AppPreferences.midnightTheme){
                        add.setImageDrawable(getResources().getDrawable(R.drawable.icn_add_unselected_midnight));
                    }else {
                        add.setImageDrawable(getResources().getDrawable(R.drawable.icn_add_unselected));
                    }
                }

                // This request holds exactly one id in one set. For example, tapping unselected
                // store 42 on a DISLIKE store screen sends dislikes {42} and empty like and
                // neutral sets.
                savePreferences(savedLikeIds, savedNeutralIds, savedDislikeIds);
            }
        });

    }

    /**
     * Builds the request headers fresh on each call, including a new timestamp token and the
     * stored auth key, and sends the three id sets asynchronously through Retrofit. On a
     * successful response the saved preferences are fetched again. Failed or unsuccessful calls
     * are not reported, and the local map and icon keep the state the click set.
     */
    public void savePreferences(Set<Integer> likedIds, Set<Integer> neutralIds, Set<Integer> dislikedIds){
        // Create or get service
        EvlaroApiServices service = RetrofitFactory.createService(EvlaroApiServices.class);

        // Init request param map
        Map<String, String> headersMap = new HashMap<>();
        headersMap.put("apikey", ServiceHelper.getServiceUrl());
        headersMap.put("appdevice", "android");
        headersMap.put("appversion", ServiceHelper.getVersionCode());
        headersMap.put("tstoken", EvlaroUtils.getTimestampToken());

        headersMap.put("auth_token", AppPreferences.authKey);

        // Make API call
        service.saveCategoryPreferences(headersMap, likedIds, neutralIds, dislikedIds).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful()) {
                    preferenceLoader.fetchCategoryPreferences();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {

            }
        });

    }

    /**
     * Clears the grid and redraws only what matches the query, without case. An empty query in
     * category mode shows the full list. If the cached list is still null, nothing is drawn and no
     * search is logged.
     */
    private void filter(String s){
        gridLayout.removeAllViews();

        if(isCategoryMode) {
            if(s.equals("")){
                showCategories(categories, false, "");
                return;
            }

            List<CategoryList.Category> tempCats = new ArrayList<CategoryList.Category>();

            if (categories == null) {
                return;
            }

            // A top-level category is kept if its own name matches or if any child matches. When
            // children match, only those children stay on the copy. For example, with query "tv",
            // "Electronics" with children "TVs" and "Phones" is kept with only "TVs". A parent
            // named "TV & Video" is added for its name, and since the same copy object is already
            // in the result, matching children also narrow its child list.
            for(CategoryList.Category cat : categories){
                // Deep copy through JSON so the original children stay untouched
                String json = gson.toJson(cat);
                // Filtering changes the copy's children; the JSON round trip keeps the cached
                // categories whole for later searches.
                CategoryList.Category tempCat = gson.fromJson(json, CategoryList.Category.class);

                if (cat.getName().toLowerCase().contains(s.toLowerCase())) {
                    tempCats.add(tempCat);
                }

                ArrayList<CategoryList.Child> tempChildren = new ArrayList<CategoryList.Child>();

                if(cat.getChildren() != null && cat.getChildren().size() > 0 ) {
                    for (CategoryList.Child child : cat.getChildren()) {
                        if (child.getName().toLowerCase().contains(s.toLowerCase())) {
                            tempChildren.add(child);
                        }
                    }

                    if(tempChildren.size() > 0) {
                        tempCat.setChildren(tempChildren);
                        boolean isContained = false;

                        // Stops a parent that matched by name from being added a second time
                        // because its children also match.
                        for (CategoryList.Category category : tempCats) {
                            if (cat.getId() == category.getId()) {
                                isContained = true;
                                break;
                            }
                        }

                        if (!isContained) {
                            tempCats.add(tempCat);
                        }
                    }
                }
            }

            showCategories(tempCats, true, s);
        }else{
            List<Store> tempStores = new ArrayList<Store>();

            if (stores == null) {
                return;
            }

            // Stores match on their onboarding name; showStores then removes duplicates from the
            // matches.
            for(Store store : stores){
                if(store.getOnboardingName().toLowerCase().contains(s.toLowerCase())){
                    tempStores.add(store);
                }
            }

            showStores(tempStores);
        }

        // A search is logged only once the query is not empty and at least 1000 ms have passed
        // since its first character. For example, "s" at 0 ms and "sh" at 400 ms log nothing,
        // while "sho" at 1200 ms logs a Search action with "sho". Each later keystroke logs again.
        if(System.currentTimeMillis() - lastQueryTime >= 1000 && !TextUtils.isEmpty(s)){
            if(isCategoryMode){
                if(screenType.equals(FpPreferenceCenterFragment.LIKE))
                    AnalyticsTracker.trackAction("CategoryPreferences:Search:Liked:" + s, new HashMap<String, Object>());
                else
                    AnalyticsTracker.trackAction("CategoryPreferences:Search:Disliked:" + s, new HashMap<String, Object>());
            }else{
                if(screenType.equals(FpPreferenceCenterFragment.LIKE))
                    AnalyticsTracker.trackAction("StoresPreferences:Search:Liked:" + s, new HashMap<String, Object>());
                else
                    AnalyticsTracker.trackAction("StoresPreferences:Search:Disliked:" + s, new HashMap<String, Object>());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Bus events reach the subscribers below only between onStart and onStop.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);

    }

    /**
     * Ignored when the fragment is not attached. Otherwise it caches the list and redraws it
     * unfiltered, whatever text is in the search view.
     */
    @Subscribe
    public void onGetCategoryListEvent(ApiEventService.CategoryListEvent event){
            if(isAdded()) {
                categories = event.list.getCategories();
                gridLayout.removeAllViews();
                showCategories(categories, false, "");
            }
    }

    /**
     * Same pattern for stores: cache the raw list, then redraw. showStores removes duplicates, but
     * the cache keeps them.
     */
    @Subscribe
    public void onGetCategoriesSuggestResponseEvent(ApiEventService.CategoriesSuggestEvent response){
        if(isAdded()){
            stores = response.response.getStores();
            gridLayout.removeAllViews();
            showStores(stores);
        }
    }

    /**
     * Takes a raw list and decides the element type from its first element: top-level categories,
     * child categories or stores. A null list returns null. An empty list throws on get(0), and
     * that exception, like any other during conversion, also gives null, so callers draw nothing.
     * Each item's selected flag comes from the like or dislike map for its kind, chosen by screen
     * type.
     */
    private ArrayList<CategoryItem> toItems(List list){
        ArrayList<CategoryItem> categoryItems = new ArrayList<CategoryItem>();
        try {
            if (list == null) {
                return null;
            }

            if (list.get(0) instanceof CategoryList.Category) {
                for (CategoryList.Category c : (List<CategoryList.Category>) list) {
                    CategoryItem item = new CategoryItem();
                    item.setId(c.getId());
                    item.setName(c.getName());
                    item.setIcon(c.getIcon());
                    item.setEmoji(c.getEmoji());
                    // Only top-level categories carry children; createRow passes them back here to
                    // build the child rows.
                    item.setChildren(c.getChildren());

                    if (screenType == FpPreferenceCenterFragment.LIKE){
                        if (categoryLikes != null){
                            if (categoryLikes.containsKey(item.getId())) {
                                item.setSelected(true);
                            }
                        }
                    }else{

                        if (categoryDislikes != null){
                            if (categoryDislikes.containsKey(item.getId())) {
                                item.setSelected(true);
                            }
                        }
                    }

                    categoryItems.add(item);
                }
            }
            if (list.get(0) instanceof CategoryList.Child) {
                for (CategoryList.Child c : (List<CategoryList.Child>) list) {
                    CategoryItem item = new CategoryItem();
                    item.setId(c.getId());
                    item.setName(c.getName());
                    item.setIcon(c.getIcon());
                    // Children without an emoji get a fixed hex string, which createRow parses
                    // without regard to letter case.
                    if (c.getEmoji() == null || c.getEmoji().isEmpty()){
                        item.setEmoji("e926");
                    }else{
                        item.setEmoji(c.getEmoji());
                    }

                    if (screenType == FpPreferenceCenterFragment.LIKE){
                        if (categoryLikes != null){
                            if (categoryLikes.containsKey(item.getId())){
                                item.setSelected(true);
                            }
                        }

                    }else{

                        if (categoryDislikes != null){
                            if (categoryDislikes.containsKey(item.getId())){
                                item.setSelected(true);
                            }
                        }
                    }
                    categoryItems.add(item);
                }
            }

            if(list.get(0) instanceof Store) {
                for (Store c : (List<Store>) list) {
                    CategoryItem item = new CategoryItem();
                    // A store's row id is its onboarding id, the same key used in the store maps
                    // and in dedupeStores.
                    item.setId(c.getOnboardingId());
                    item.setName(c.getOnboardingName());
                    item.setIcon(c.getStoreLogoUrl());

                    if (screenType == FpPreferenceCenterFragment.LIKE){
                        if (storeLikes != null){
                            if (storeLikes.containsKey(item.getId())){
                                item.setSelected(true);
                            }
                        }
                    }else{

                        if (storeDislikes != null){
                            if (storeDislikes.containsKey(item.getId())){
                                item.setSelected(true);
                            }
                        }
                    }
                    categoryItems.add(item);
                }
            }
        }catch (Exception e){
            return null;
        }

        return categoryItems;
    }

    /**
     * Mutable row model shared by categories, child categories and stores. As a non-static inner
     * class, each instance holds a reference to the fragment.
     */
    public class CategoryItem{
        private int id;
        private String name;
        private String icon;
        private String emoji;
        private ArrayList<CategoryList.Child> children;
        /**
         * Sets only the icon's first state in createRow; after that the add icon's tag tracks
         * selection.
         */
        private boolean selected = false;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public ArrayList<CategoryList.Child> getChildren() {
            return children;
        }

        public void setChildren(ArrayList<CategoryList.Child> children) {
            this.children = children;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getEmoji() {
            return emoji;
        }

        public void setEmoji(String emoji) {
            this.emoji = emoji;
        }
    }

    /**
     * Runs after onCreateView has set isCategoryMode and fetches the list for that mode. The
     * result comes back as a bus event handled above, so each return to this screen reloads and
     * redraws the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        preferenceLoader = new ApiEventService(getActivity());


        if (isCategoryMode) {
            preferenceLoader.fetchCategoryList();
        }else{
            preferenceLoader.fetchCategoriesSuggest();
        }

    }

}
