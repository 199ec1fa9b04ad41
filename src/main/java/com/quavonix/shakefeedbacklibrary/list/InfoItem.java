/*
 * A row with a main line and an optional subtext line, and tapping it does nothing. The holder
 * looks up both text views once, and updateViewFromHolder sets their contents each time the row is
 * bound.
 */
package com.quavonix.shakefeedbacklibrary.list;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.R;
import com.quaderix.fastlibrary.list.BaseFastItem;

/**
 * A simple item with some text and subtext (hides if no text)
 */
public class InfoItem extends BaseFastItem<InfoItem.InfoHolder> {
    private final String main, subtext;


    public InfoItem(String mainText, String subText) {
        super(R.layout.info_item, false);
        main = mainText;
        subtext = subText;
    }

    @Override
    public InfoHolder createViewHolder(View view) {
        return new InfoHolder(view);
    }

    @Override
    public void updateViewFromHolder(View view, InfoHolder holder) {
        holder.main.setText(main);
        // Null or empty subtext is hidden with GONE so it takes no space. Visibility is set again
        // on every bind because a reused row may have been hidden or shown by an earlier item.
        if(subtext != null && subtext.length() > 0) {
            holder.subtext.setVisibility(View.VISIBLE);
            holder.subtext.setText(subtext);
        }else{
            holder.subtext.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(Activity act, Fragment fragment) {}

    public static class InfoHolder{
        private TextView main;
        private TextView subtext;

        public InfoHolder(View view) {
            main = (TextView) view.findViewById(R.id.info_main_text);
            subtext = (TextView) view.findViewById(R.id.info_subtext);
        }
    }
}
