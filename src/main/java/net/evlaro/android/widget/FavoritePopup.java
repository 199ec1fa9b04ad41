/*
 * Shows a small popup under an anchor view with two check toggles, pre-set from the caller's
 * values, and reports both final states through a callback when the save control is tapped. The
 * popup is sized from dimension resources, given a background drawable and made outside-touchable.
 * The toggles are captured by the click listener and read only at save time, so the callback sees
 * whatever the user left checked.
 */
package net.evlaro.android.widget;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import net.evlaro.android.R;
import net.evlaro.android.util.SlickFonts;

public class FavoritePopup {
    public interface FavoriteCallback {
        public void registerFavoriteReminder(final int id, boolean favorite, boolean reminder, Object passthrough);
    }

    public static void showFavoritePopup(LayoutInflater inflater, final int id, View anchor, boolean initialFavorite, boolean initialReminder, final FavoriteCallback callback, final Object passthrough) {
        View popup = inflater.inflate(R.layout.favorite_popup, null);

        Resources resources = anchor.getResources();

        // The -1 and true arguments are passed through to the font helper as they stand.
        SlickFonts.setFont(popup, -1, true);

        final CheckTextView favorite = (CheckTextView) popup.findViewById(R.id.list_favorite_check);
        final CheckTextView reminder = (CheckTextView) popup.findViewById(R.id.list_reminder_check);

        // set current selection
        favorite.setChecked(initialFavorite);
        reminder.setChecked(initialReminder);

        // create popup window
        final PopupWindow listPopup = new PopupWindow(popup, (int) resources.getDimension(R.dimen.favorite_popup_width), (int) resources.getDimension(R.dimen.favorite_popup_height));
        listPopup.setBackgroundDrawable(resources.getDrawable(R.drawable.dropdown_background_selector));
        listPopup.setOutsideTouchable(true);

        // show popup underneath anchor
        listPopup.showAsDropDown(anchor, 0, 0);

        // listener for saving popup selections
        popup.findViewById(R.id.list_selector_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, not when the popup opens, so the values reflect the user's
                // toggling.
                final boolean favVal = favorite.isChecked();
                final boolean remindVal = reminder.isChecked();

                // send callback
                callback.registerFavoriteReminder(id, favVal, remindVal, passthrough);

                // Dismissing happens after the callback; closing the popup any other way sends no
                // callback.
                listPopup.dismiss();
            }
        });

        listPopup.update();
    }
}
