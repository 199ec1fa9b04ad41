/*
 * Turns an AutoSuggest result into rows of a MatrixCursor and binds each row to a suggestion list
 * item. updateSuggestions builds the cursor and swaps it in; bindView then reads the columns by
 * position (1 title, 2 icon marker, 3 sticky label, 4 path). Keyword rows get a fixed search icon
 * and no path. Category rows get an icon looked up by their normalised name, with a deal icon as
 * the fallback, and show their path under the title. The title's original gravity is stored in a
 * view tag so that recycled rows switch correctly between centred and layout gravity.
 */
package net.evlaro.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.R;
import net.evlaro.android.model.AutoSuggest;
import net.evlaro.android.model.SearchCategory;

public class SearchSuggestAdapter extends SimpleCursorAdapter {
    private static final String TAG = SearchSuggestAdapter.class.getName();

    /**
     * The order is fixed because bindView reads columns by index, and CursorAdapter needs the
     * "_id" column to exist.
     */
    private static final String[] COLUMNS = {
            "_id",
            "title",
            "icon",
            "sticky",
            "path"
    };
    /**
     * Any name with no entry here gets the deal icon from getCategoryIcon, so a category can be
     * added without an icon.
     */
    private static final Map<String,Integer> CATEGORY_ICONS = new HashMap<>();
    /**
     * Maps lower-cased category names to their icons.
     */
    static{
        CATEGORY_ICONS.put("autos",R.drawable.ic_categories_auto);
        CATEGORY_ICONS.put("auto parts & supplies",R.drawable.ic_categories_auto);
        CATEGORY_ICONS.put("automotive tools",R.drawable.ic_categories_auto);
        CATEGORY_ICONS.put("bags & luggage",R.drawable.ic_categories_bags);

        CATEGORY_ICONS.put("blank",R.drawable.ic_categories_blank);

        CATEGORY_ICONS.put("audio books",R.drawable.ic_categories_books);
        CATEGORY_ICONS.put("books",R.drawable.ic_categories_books);
        CATEGORY_ICONS.put("books & magazines",R.drawable.ic_categories_books);

        CATEGORY_ICONS.put("car rentals",R.drawable.ic_categories_auto);
        CATEGORY_ICONS.put("car services",R.drawable.ic_categories_auto);
        CATEGORY_ICONS.put("cars",R.drawable.ic_categories_auto);
        CATEGORY_ICONS.put("children",R.drawable.ic_categories_children);
        CATEGORY_ICONS.put("clothing, shoes & accessories",R.drawable.ic_categories_clothing);
        CATEGORY_ICONS.put("computers",R.drawable.ic_categories_computers);

        CATEGORY_ICONS.put("computer networking",R.drawable.ic_categories_computers);

        CATEGORY_ICONS.put("education",R.drawable.ic_categories_education);
        CATEGORY_ICONS.put("educational software",R.drawable.ic_categories_education);

        CATEGORY_ICONS.put("entertainment",R.drawable.ic_categories_entertainment);
        CATEGORY_ICONS.put("finance",R.drawable.ic_categories_finance);
        CATEGORY_ICONS.put("financial tools & services",R.drawable.ic_categories_finance);
        CATEGORY_ICONS.put("flowers",R.drawable.ic_categories_flowers);
        CATEGORY_ICONS.put("flowers & gifts",R.drawable.ic_categories_flowers);

        CATEGORY_ICONS.put("grocery",R.drawable.ic_categories_grocery);
        CATEGORY_ICONS.put("health food",R.drawable.ic_categories_grocery);

        CATEGORY_ICONS.put("health & beauty",R.drawable.ic_categories_health);

        CATEGORY_ICONS.put("home & home improvement",R.drawable.ic_categories_homeimprovement);
        CATEGORY_ICONS.put("office & school supplies",R.drawable.ic_categories_office);
        CATEGORY_ICONS.put("office furniture",R.drawable.ic_categories_office);

        CATEGORY_ICONS.put("pets",R.drawable.ic_categories_pets);

        CATEGORY_ICONS.put("pet food",R.drawable.ic_categories_pets);

        CATEGORY_ICONS.put("restaurants",R.drawable.ic_categories_restaurants);
        CATEGORY_ICONS.put("printable restaurant",R.drawable.ic_categories_restaurants);
        CATEGORY_ICONS.put("sd cards",R.drawable.ic_categories_sd);
        CATEGORY_ICONS.put("seasonal",R.drawable.ic_categories_seasonal);

        //services

        CATEGORY_ICONS.put("services",R.drawable.ic_categories_services);

        CATEGORY_ICONS.put("sports equipment",R.drawable.ic_categories_sports);
        CATEGORY_ICONS.put("sporting goods",R.drawable.ic_categories_sports);

        CATEGORY_ICONS.put("tech & electronics",R.drawable.ic_categories_tech);
        CATEGORY_ICONS.put("tech accessories",R.drawable.ic_categories_tech);
        CATEGORY_ICONS.put("tv",R.drawable.ic_categories_tech);
        CATEGORY_ICONS.put("tv series",R.drawable.ic_categories_tech);
        CATEGORY_ICONS.put("travel",R.drawable.ic_categories_travel);
        CATEGORY_ICONS.put("tours & travel packages",R.drawable.ic_categories_travel);

        CATEGORY_ICONS.put("video games",R.drawable.ic_categories_videogames);

    }

    /**
     * Adds all keyword rows first, then all category rows, with _id counting up across both lists
     * from 1; for example, two keywords and one category get ids "1", "2" and "3". Every cell is
     * stored as a String, including the id.
     */
    private static MatrixCursor buildCursor(AutoSuggest autoSuggest) {
        Log.d(TAG, "convertToCursor: ");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);

        int _id = 0;
        for (AutoSuggest.Keyword keyword : autoSuggest.getKeywords()) {
            int i = 0;
            final String[] row = new String[COLUMNS.length];
            row[i++] = Integer.toString(++_id);
            row[i++] = keyword.getName();
            // The "default" marker tells bindView to show the search icon; category rows store
            // "id" here, which sends them to the name lookup.
            row[i++] = "default";
            row[i++] = "Keyword";
            // Keyword rows have no path, so bindView hides the description and centres the title.
            row[i++] = null;
            cursor.addRow(row);
        }

        for (SearchCategory category : autoSuggest.getCategories()) {
            int i = 0;
            final String[] row = new String[COLUMNS.length];
            // _id carries on from the keyword loop rather than restarting, so ids stay unique
            // across the whole cursor.
            row[i++] = Integer.toString(++_id);
            row[i++] = category.getName();
            row[i++] = "id";
            row[i++] = "Category";
            row[i++] = category.getPath();
            cursor.addRow(row);
        }

        return cursor;
    }

    public SearchSuggestAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        // The column list handed to the superclass is always COLUMNS, paired in order with the
        // view ids in to.
        super(context, layout, c, COLUMNS, to, flags);
    }

    public void updateSuggestions(AutoSuggest autoSuggest) {
        // CursorAdapter.changeCursor closes the previous cursor, so each call replaces all rows
        // with the new result.
        changeCursor(buildCursor(autoSuggest));
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.d(TAG, "bindView , cursor.isFirst: "+cursor.isFirst()+" , cursor.isLast: "+cursor.isLast());
        final ImageView iconImageView = (ImageView) view.findViewById(R.id.auto_suggest_icon);
        final TextView titleTextView = (TextView) view.findViewById(R.id.auto_suggest_title);
        final TextView pathTextView = (TextView) view.findViewById(R.id.auto_suggest_description);

        final TextView stickyView = (TextView) view.findViewById(R.id.auto_suggest_sticky);

        Log.i(TAG, "bindView - cursor: "+cursor.getString(1)
                +" , 2: " + cursor.getString(2)+
                ", 3: "+cursor.getString(3)
                + ", 4: "+cursor.getString(4));

        // Column 2 is set on both kinds of row that buildCursor creates, so equals is not called
        // on null for those rows.
        if (cursor.getString(2).equals("default")) {

            iconImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_autosuggest_search));
        } else {
            // Uses the title column as the category name, e.g. "Pets" resolves to the pets icon.
            iconImageView.setImageDrawable(getCategoryIcon(context, cursor.getString(1)));
        }

        titleTextView.setText(cursor.getString(1));
        // Shows the row kind, either "Keyword" or "Category".
        stickyView.setText( cursor.getString(3));

        Log.d(TAG,"path txt:"+cursor.getString(4));
        // A path is shown only when it is non-null and non-empty; an empty category path is
        // treated like a keyword row.
        if( cursor.getString(4)!=null && cursor.getString(4).length()>0 ) {
            Log.d(TAG, "pathView ready ");
            pathTextView.setText(cursor.getString(4));
            pathTextView.setVisibility(View.VISIBLE);
            // This tag holds a value only if the view was centred by an earlier bind. A null tag
            // means the title still has its layout gravity.
            final Object layoutGravity = titleTextView.getTag(R.id.auto_suggest_title);
            if (layoutGravity != null) {
                titleTextView.setGravity((Integer) layoutGravity);
            }
        }else {
            Log.d(TAG,"pathView GONE ");
            pathTextView.setVisibility(View.GONE);
            // The layout's gravity is kept before centring so a recycled view shown with a path
            // gets it back.
            if (titleTextView.getTag(R.id.auto_suggest_title) == null) {
                titleTextView.setTag(R.id.auto_suggest_title, titleTextView.getGravity());
            }
            // With the description gone, centring keeps the single title line in the middle of the
            // row.
            titleTextView.setGravity(Gravity.CENTER_VERTICAL);

        }

    }

    /**
     * Lower-cases and trims the name before the lookup, so " Pets " matches "pets". Unknown names
     * return ic_autosuggest_deal. categoryName must not be null, or toLowerCase throws.
     */
    public static Drawable getCategoryIcon(final Context context, final String categoryName) {

        Drawable drawable = null;
        String _categoryName = categoryName.toLowerCase().trim();
        Log.i(TAG, "categoryName: "+_categoryName );

        Integer _drawableId = CATEGORY_ICONS.get(_categoryName);
        drawable = (_drawableId!=null)? ContextCompat.getDrawable(context, _drawableId)
                :  ContextCompat.getDrawable(context, R.drawable.ic_autosuggest_deal);
        return drawable;
    }


}
