/*
 * Feeds store suggestions into a cursor-based list. updateStores turns an AutoSuggestStores into a
 * MatrixCursor and swaps it in, and bindView fills each row's icon, name and coupon count from
 * that cursor. A static copy of the last store list backs getStore, so a row position maps back to
 * the Store it was built from.
 */
package net.evlaro.android.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.evlaro.android.R;
import net.evlaro.android.model.AutoSuggestStores;
import net.evlaro.android.model.Store;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

public class AutoSuggestAdapter extends SimpleCursorAdapter {

    private static final String TAG = AutoSuggestAdapter.class.getName();
    /**
     * Static, so every instance of this adapter shares one snapshot, which buildCursor replaces
     * each time it runs.
     */
    private static AutoSuggestStores stores = new AutoSuggestStores();

    /**
     * bindView reads columns by index, so this order (id, name, icon, count) must not change;
     * "_id" is the id column that cursor adapters look for.
     */
    private final static String [] COLUMNS = new String[] {
            "_id",
            "name",
            "icon",
            "count"
    };

    private static MatrixCursor buildCursor(AutoSuggestStores stores) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        int id = 0;
        for (Store store: stores.getStores()) {
            String[] row = new String[COLUMNS.length];
            // Row ids start at 1: the first store gets "1" and the third gets "3".
            row[0] = Integer.toString(++id);
            row[1] = store.getStoreName();
            row[2] = store.getStoreLogoUrl();
            // The count column holds display text, for example 12 becomes "12 Coupons".
            row[3] = store.getNumberCoupons() + " Coupons";
            Log.i(TAG, "getStoreName: " + store.getStoreName());
            Log.i(TAG, "getStoreLogoUrl: " + store.getStoreLogoUrl());
            Log.i(TAG, "getStoreName: " + store.getNumberCoupons() + " Coupons");
            cursor.addRow(row);
        }
        // The snapshot is rebuilt in the same order as the cursor rows, so getStore(n) returns the
        // store shown at row n.
        AutoSuggestAdapter.stores = new AutoSuggestStores();
        AutoSuggestAdapter.stores.getStores().addAll(stores.getStores());
        return cursor;
    }

    public Store getStore(int position) {
        // The position is not range-checked here; it must come from the current cursor.
        return stores.getStores().get(position);
    }

    public void updateStores(AutoSuggestStores stores) {
        Log.i(TAG, "update: ");
        changeCursor(buildCursor(stores));
    }

    public AutoSuggestAdapter(Context context,
                              int layout,
                              Cursor cursor,
                              String[] from,
                              int[] to,
                              int flags) {
        // The caller's from array is not used; columns are always bound from COLUMNS.
        super(context, layout, cursor, COLUMNS, to, flags);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final ImageView imgView = (ImageView) view.findViewById(R.id.auto_suggest_store_icon);
        TextView storeName = (TextView) view.findViewById(R.id.auto_suggest_store_name);
        TextView couponCount = (TextView) view.findViewById(R.id.auto_suggest_store_coupons_count);
        Log.i(TAG, "bindView - cursor: " + cursor.getString(1) + " , 2: " + cursor.getString(2) + ", 3:" + cursor.getString(3));
        // Column 2 is the logo URL written by buildCursor.
        String strImgUrl = cursor.getString(2);
        try {
            Picasso.with(context)
                    .load(strImgUrl)
                    .error(R.drawable.ic_sd)
                    .transform(AppPreferences.midnightTheme ? EvlaroUtils.borderedRoundTransformation : EvlaroUtils.noOpTransformation)
                    .into(imgView);
        } catch (Exception e) {
            Log.w(TAG, "bindView - image load failed: " + strImgUrl, e);
            // Cancelling first keeps a still-running request from overwriting the fallback icon
            // set on the next line.
            Picasso.with(context).cancelRequest(imgView);
            imgView.setImageResource(R.drawable.ic_sd);
        }

        storeName.setText(cursor.getString(1));

        couponCount.setText(cursor.getString(3));
    }
}
