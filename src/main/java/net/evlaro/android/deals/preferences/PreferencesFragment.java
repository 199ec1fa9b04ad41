/*
 * Shows one tab of the preference center: the liked or the disliked categories, stores and brands,
 * chosen by the object value the parent sets. Data moves in a loop. onResume asks ApiEventService
 * to fetch preferences, and the result arrives as a CategoryPreferencesEvent on the Otto bus while
 * the fragment is started. The handler stores that result and rebuilds every section. Each section
 * converts its model list to CategoryItem rows and adds one grid cell per item, or a single add
 * row when the list is empty. Removing an item sends it as neutral through savePreferences, and a
 * successful save triggers another fetch, which rebuilds the views again.
 */
package net.evlaro.android.deals.preferences;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evlaro.android.AnalyticsTracker;
import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.ApiResponse;
import net.evlaro.android.model.CategoryPreferences;
import net.evlaro.android.services.ApiEventService;
import net.evlaro.android.services.BusProvider;
import net.evlaro.android.services.RetrofitFactory;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.services.EvlaroApiServices;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PreferencesFragment extends DealOutclickFragment {

    private static String TAG = PreferencesFragment.class.getName();
    /**
     * Static, so it is shared by every instance; it is refreshed on view creation, on rebuild and
     * on configuration change, and stays unchanged if reading the display metrics throws. Cell
     * widths are computed from it.
     */
    private static int screenWidth;

    /**
     * Root LinearLayout that rebuildViews clears and refills with one view per section.
     */
    private LinearLayout container;
    private LayoutInflater inflater;
    private ApiEventService preferenceSync;
    /**
     * Latest snapshot received from the bus; it is null until the first event, and rebuildViews
     * does nothing while it is null.
     */
    private CategoryPreferences preferences;
    private Activity activity;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        v = inflater.inflate(R.layout.preferences_fragment, container, false);
        this.container = (LinearLayout) v.findViewById(R.id.parent);
        this.inflater = inflater;

        activity = getActivity();

        updateScreenWidth();

        // Created for each view; the fetch it starts reports back through the bus rather than
        // through a callback.
        preferenceSync = new ApiEventService(getActivity());

        return v;

    }

    /**
     * Reads the current display width in pixels into screenWidth; any exception, such as having no
     * attached activity, is swallowed and the previous width is kept.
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
    public void onStart() {
        super.onStart();
        // Registering only between onStart and onStop means events posted while the fragment is
        // stopped do not reach it; onResume fetches again when it returns.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        BusProvider.getBus().unregister(this);
    }

    @Subscribe
    public void onGetCategoryPreferencesEvent(ApiEventService.CategoryPreferencesEvent event) {
        // Every registered instance receives the same event; isAdded skips the event when this
        // fragment is detached, because rebuilding needs resources and the activity.
        final boolean isAttached = isAdded();
        if (isAttached) {
            this.preferences = event.preferences;
            rebuildViews();
        }
    }

    /**
     * Clears the container and always adds the Categories and Stores sections, adding a Brands
     * section only when that list is non-null and non-empty, so Brands never shows an add row. The
     * liked tab reads getLikes, and any other object value reads getDislikes.
     */
    private void rebuildViews() {
        if (preferences != null) {

            updateScreenWidth();

            container.removeAllViews();

            if (getObjectValue().toString().equals(FpPreferenceCenterFragment.LIKE)) {
                container.addView(createSection("Categories", buildItems(preferences.getCategories().getLikes()), true));
                container.addView(createSection("Stores", buildItems(preferences.getStores().getLikes()), false));
                if (preferences.getBrands().getLikes() != null) {
                    if (preferences.getBrands().getLikes().size() > 0) {
                        container.addView(createSection("Brands", buildItems(preferences.getBrands().getLikes()), false));
                    }
                }
            } else {
                container.addView(createSection("Categories", buildItems(preferences.getCategories().getDislikes()), true));
                container.addView(createSection("Stores", buildItems(preferences.getStores().getDislikes()), false));
                if (preferences.getBrands().getDislikes() != null) {
                    if (preferences.getBrands().getDislikes().size() > 0) {
                        container.addView(createSection("Brands", buildItems(preferences.getBrands().getDislikes()), false));
                    }
                }
            }
        }
    }

    /**
     * Converts a raw model list into CategoryItem rows, picking the type from the first element.
     * Category copies id, name, icon and emoji, while Store and Brand copy id, name and url as the
     * icon and leave emoji null. A null list returns null. An empty list throws on get(0), which
     * is caught, so it also returns null, as does any other exception; a partial list is never
     * returned.
     */
    private ArrayList<CategoryItem> buildItems(List commonList) {

        ArrayList<CategoryItem> categoryItemList = new ArrayList<>();

        if (commonList == null) {
            categoryItemList = null;
        } else {

            try {
                if (commonList.get(0) instanceof CategoryPreferences.Category) {
                    // Unchecked raw assignment; an element of another type throws
                    // ClassCastException inside the loop, which ends in the catch below.
                    List<CategoryPreferences.Category> categoryList = commonList;

                    for (CategoryPreferences.Category categoryObj : categoryList) {
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.setId(categoryObj.getId());
                        categoryItem.setName(categoryObj.getName());
                        categoryItem.setIcon(categoryObj.getIcon());
                        categoryItem.setEmoji(categoryObj.getEmoji());
                        categoryItemList.add(categoryItem);
                    }
                }
                if (commonList.get(0) instanceof CategoryPreferences.Store) {
                    List<CategoryPreferences.Store> storeList = commonList;

                    for (CategoryPreferences.Store storeObj : storeList) {
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.setId(storeObj.getId());
                        categoryItem.setName(storeObj.getName());
                        categoryItem.setIcon(storeObj.getUrl());

                        categoryItemList.add(categoryItem);
                    }
                }
                if (commonList.get(0) instanceof CategoryPreferences.Brand) {

                    List<CategoryPreferences.Brand> brandList = commonList;

                    for (CategoryPreferences.Brand brandObj : brandList) {
                        CategoryItem categoryItem = new CategoryItem();
                        categoryItem.setId(brandObj.getId());
                        categoryItem.setName(brandObj.getName());
                        categoryItem.setIcon(brandObj.getUrl());

                        categoryItemList.add(categoryItem);
                    }
                }

            } catch (Exception e) {
                categoryItemList = null;
            }
        }
        return categoryItemList;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only when logged in and the save_explicit_onboarding flag is set, the locally saved
        // favorite categories are uploaded as likes, with null dislikes and neutrals. A successful
        // save clears the flag. Failures are ignored.
        if (AppConfig.saveExplicitOnboarding && (AppConfig.loggedIn) && (AppPreferences.authKey != null)) {

            EvlaroApiServices api = RetrofitFactory.createService(EvlaroApiServices.class);
            Map<String, String> params = new HashMap<>();
            params.put("apikey", ServiceHelper.getServiceUrl());
            params.put("appdevice", "android");
            params.put("appversion", ServiceHelper.getVersionCode());
            params.put("tstoken", EvlaroUtils.getTimestampToken());
            params.put("auth_token", AppPreferences.authKey);

            Set<Integer> likes = EvlaroUtils.loadFavoriteCategories(getContext());
            Set<Integer> dislikes = null;
            Set<Integer> neutrals = null;

            api.saveCategoryPreferences(params, likes, neutrals, dislikes)
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            if (response.isSuccessful()) {
                                AppConfig.setFlag("save_explicit_onboarding", false);
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                        }
                    });

        }
        // Runs on every resume, whether or not the upload above ran, and is not ordered after that
        // upload's response; the result comes back through onGetCategoryPreferencesEvent.
        preferenceSync.fetchCategoryPreferences();
    }

    /**
     * Opens the category picker for this tab by creating CategoriesListFragment reflectively. It
     * labels the picker with the tab value plus " Categories" (for example "Like Categories") and
     * hands it the current preferences, which may still be null before the first fetch. The picker
     * replaces the tab_fragment container in the activity's fragment manager and is added to the
     * back stack, so back returns here. Reflection failures are only logged, and nothing opens.
     */
    public void openCategoriesList() {
        try {

            DealOutclickFragment catgoriesListFragment = (DealOutclickFragment) Class.forName("net.evlaro.android.deals.preferences.CategoriesListFragment").newInstance();
            catgoriesListFragment.setParent(this);
            catgoriesListFragment.setObjectValue(getObjectValue() + " Categories");

            catgoriesListFragment.setCustomObject(this.preferences);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.tab_fragment, catgoriesListFragment)
                    .addToBackStack("FpCategoriesListFragment");
            fragmentTransaction.commit();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Same as openCategoriesList but labelled with " Stores", for example "Dislike Stores";
     * sections built with isCategory false, brands included, lead here.
     */
    public void openStoresList() {
        try {
            DealOutclickFragment catgoriesListFragment = (DealOutclickFragment) Class.forName("net.evlaro.android.deals.preferences.CategoriesListFragment").newInstance();
            catgoriesListFragment.setParent(this);
            catgoriesListFragment.setObjectValue(getObjectValue() + " Stores");
            catgoriesListFragment.setCustomObject(this.preferences);

            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager()
                    .beginTransaction();
            fragmentTransaction.replace(R.id.tab_fragment, catgoriesListFragment)
                    .addToBackStack("FpCategoriesListFragment");
            fragmentTransaction.commit();
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.toString());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.toString());
        } catch (java.lang.InstantiationException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width is refreshed before rebuilding so that cell widths follow the new orientation.
        updateScreenWidth();
        rebuildViews();
    }


    /**
     * Builds one titled section: a header with a plus control and a grid of item cells. isCategory
     * is true only for the Categories section; false covers stores and brands, and it decides
     * which picker the plus control and the add row open. For a null or empty list the plus
     * control is hidden and the add row takes its place.
     */
    public View createSection(String title, final ArrayList<CategoryItem> commonList, final boolean isCategory) {
        LinearLayout sectionView = (LinearLayout) inflater.inflate(R.layout.category_preferences_list_item, null);
        final GridLayout listView = (GridLayout) sectionView.findViewById(R.id.category_preferences_item_grid);
        TextView titleView = (TextView) sectionView.findViewById(R.id.category_preferences_item_title);
        TextView app_plus = (TextView) sectionView.findViewById(R.id.app_plus);
        if (AppPreferences.midnightTheme) {
            app_plus.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icn_plus_midnight), null);
            app_plus.setTextColor(getResources().getColor(R.color.subnav_frontpage));
        }

        if (commonList == null || commonList.size() == 0) {
            app_plus.setVisibility(View.GONE);
        }

        app_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (isCategory) {
                    openCategoriesList();
                } else {
                    openStoresList();
                }
            }
        });

        if (AppPreferences.midnightTheme) {
            titleView.setTextColor(Color.WHITE);
        }
        titleView.setText(title);

        if (commonList != null) {
            for (CategoryItem commonObj : commonList) {
                addItemView(commonObj, listView, isCategory, false);
            }
        }

        // An empty section shows a single "add" row instead of items
        if (commonList == null || commonList.isEmpty()) {
            addItemView(null, listView, isCategory, true);
        }

        return sectionView;
    }


    /**
     * Inflates one grid cell and shows either its add layout (addRow true, where commonObj may be
     * null) or its main layout for a real item. Either way the cell is added with a fixed pixel
     * width of screenWidth minus 10dp as converted by dpToPx; for example, on a 1080-pixel screen
     * where that gives 30 pixels, cells are 1050 pixels wide.
     */
    public void addItemView(final CategoryItem commonObj, final GridLayout itemList, final boolean isCategory, boolean addRow) {
        final LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.category_preferences_list_item_child, null);

        ImageView gridImage = (ImageView) itemView.findViewById(R.id.grid_image);
        TextView gridEmoji = (TextView) itemView.findViewById(R.id.grid_emoji);
        TextView textView = (TextView) itemView.findViewById(R.id.grid_text);
        ImageView deleteicon = (ImageView) itemView.findViewById(R.id.delete_icon);

        TextView addLayoutTitle = (TextView) itemView.findViewById(R.id.add_layout_title);
        LinearLayout mainLayout = (LinearLayout) itemView.findViewById(R.id.main_layout);
        LinearLayout addLayout = (LinearLayout) itemView.findViewById(R.id.add_layout);

        gridEmoji.setTypeface(EvlaroApplication.Fonts.sdGlobal);

        if (addRow) {

            mainLayout.setVisibility(View.GONE);
            addLayout.setVisibility(View.VISIBLE);

            if (AppPreferences.midnightTheme) {
                addLayoutTitle.setTextColor(getActivity().getResources().getColor(R.color.subnav_frontpage));
                addLayoutTitle.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icn_plus_midnight), null, null, null);
            }

            if (isCategory) {
                addLayoutTitle.setText("Add Categories");
            } else {
                addLayoutTitle.setText("Add Stores");
            }

            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeapInternal.captureClick(v);
                    if (isCategory) {
                        openCategoriesList();
                    } else {
                        openStoresList();
                    }
                }
            });

            itemList.addView(itemView, screenWidth - EvlaroUtils.dpToPx(activity, 10), LinearLayout.LayoutParams.WRAP_CONTENT);


        } else {

            Log.i("", "commonObj Emoji" + commonObj.getIcon());

            if (AppPreferences.midnightTheme) {
                textView.setTextColor(Color.WHITE);
                gridEmoji.setTextColor(Color.WHITE);
            } else {
                gridEmoji.setTextColor(getResources().getColor(R.color.blue_sd));
            }

            // Categories show an emoji glyph in the sdGlobal font; stores and brands show an image
            // loaded by Picasso from the icon URL, with the same drawable used as placeholder and
            // on error.
            if (isCategory) {

                gridEmoji.setVisibility(View.VISIBLE);
                gridImage.setVisibility(View.GONE);
                String codePoints = commonObj.getEmoji();
                // A null or empty emoji falls back to a fixed default code point. Otherwise an optional
                // "U+" prefix is stripped and the rest is parsed as hex, so "U+1F600" becomes
                // 0x1F600. A non-hex value throws NumberFormatException, which is not caught.
                if (codePoints == null || codePoints.isEmpty()) {
                    String def = "E926";
                    int codePoint = Integer.parseInt(def.replace("U+", ""), 16);
                    gridEmoji.setText(EvlaroUtils.codePointToString(codePoint));
                } else {
                    int codePoint = Integer.parseInt(codePoints.replace("U+", ""), 16);
                    gridEmoji.setText(EvlaroUtils.codePointToString(codePoint));
                }

            } else {
                gridEmoji.setVisibility(View.GONE);
                gridImage.setVisibility(View.VISIBLE);
                gridImage.setBackgroundResource(R.drawable.rounded_corners_white_bg);
                Picasso.with(getActivity())
                        .load(commonObj.getIcon())
                        .placeholder(R.drawable.release_notes_sd)
                        .error(R.drawable.release_notes_sd)
                        .into(gridImage);

            }

            textView.setText(commonObj.getName());

            deleteicon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeapInternal.captureClick(v);

                    // The removed item goes back to neutral: its id is sent in the neutral set,
                    // and likes and dislikes are sent as empty sets.
                    Set<Integer> disLikes = new HashSet<>();
                    Set<Integer> likes = new HashSet();
                    Set<Integer> neutrals = new HashSet();
                    neutrals.add(commonObj.getId());

                    Map<String, Object> params = new HashMap<>();
                    if (isCategory) {
                        AnalyticsTracker.trackAction("CategoryPreferences:Neutral:" + commonObj.getName(), params);
                    } else {
                        AnalyticsTracker.trackAction("StoresPreferences:Neutral:" + commonObj.getName(), params);
                    }

                    // The cell is removed at once, before the server answers; if the save fails,
                    // the item stays hidden until the next rebuild.
                    itemList.removeView(itemView);

                    savePreferences(likes, disLikes, neutrals);

                }
            });

            itemList.addView(itemView, screenWidth - EvlaroUtils.dpToPx(activity, 10), LinearLayout.LayoutParams.WRAP_CONTENT);
        }
    }


    /**
     * Posts a preference update with the same auth and version parameters as the onboarding upload
     * in onResume. The API call takes neutrals before dislikes, so the arguments are passed in
     * that order. On success it fetches again, and the resulting bus event rebuilds every started
     * tab; failures are ignored.
     */
    public void savePreferences(Set<Integer> likes, Set<Integer> dislikes, Set<Integer> neutrals) {


        EvlaroApiServices api = RetrofitFactory.createService(EvlaroApiServices.class);
        Map<String, String> params = new HashMap<>();
        params.put("apikey", ServiceHelper.getServiceUrl());
        params.put("appdevice", "android");
        params.put("appversion", ServiceHelper.getVersionCode());
        params.put("tstoken", EvlaroUtils.getTimestampToken());
        params.put("auth_token", AppPreferences.authKey);


        api.saveCategoryPreferences(params, likes, neutrals, dislikes)
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        if (response.isSuccessful()) {
                            preferenceSync.fetchCategoryPreferences();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                    }
                });
    }

    /**
     * Flat row model shared by categories, stores and brands so that one cell builder serves all
     * three; icon holds a category icon or a store or brand URL, and emoji is set only for
     * categories.
     */
    public class CategoryItem {
        private int id;
        private String name;
        private String icon;
        private String emoji;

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

        public String getEmoji() {
            return emoji;
        }

        public void setEmoji(String emoji) {
            this.emoji = emoji;
        }
    }
}
