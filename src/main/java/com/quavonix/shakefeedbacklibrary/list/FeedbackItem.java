/*
 * Wraps one feedback record from the Parse query as a list row that shows "#" plus its issue index
 * and its description. Tapping the row opens StatusDetailActivity with the full record. The holder
 * caches the two text views, so binding only sets text.
 */
package com.quavonix.shakefeedbacklibrary.list;

import android.app.Activity;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.view.View;
import android.widget.TextView;

import net.evlaro.android.R;
import com.quavonix.shakefeedbacklibrary.StatusDetailActivity;
import com.quaderix.fastlibrary.list.BaseFastItem;

import org.json.JSONObject;

public class FeedbackItem extends BaseFastItem<FeedbackItem.FeedbackHolder>{
    private String title;
    private int issueIndex;
    private JSONObject details;

    public FeedbackItem(JSONObject feedbackData) {
        super(R.layout.feedback_item);
        // A missing Description shows "No Description". A missing Issue_Index reads as 0, so the
        // row shows "#0".
        title = feedbackData.optString("Description", "No Description");
        issueIndex = feedbackData.optInt("Issue_Index");
        details = feedbackData;
    }

    @Override
    public FeedbackHolder createViewHolder(View view) {
        return new FeedbackHolder(view);
    }

    @Override
    public void updateViewFromHolder(View view, FeedbackHolder holder) {
        holder.feedbackId.setText("#" + issueIndex);
        holder.title.setText(title);
    }

    @Override
    public void onItemClick(Activity act, Fragment fragment) {
        // The whole record goes to the detail screen as JSON text under "feedback_data", not only
        // the fields shown in the row.
        fragment.startActivity(new Intent(act, StatusDetailActivity.class).putExtra("feedback_data", String.valueOf(details)));
    }

    public static class FeedbackHolder {
        private TextView feedbackId;
        private TextView title;

        public FeedbackHolder(View view) {
            feedbackId = (TextView) view.findViewById(R.id.feedback_id);
            title = (TextView) view.findViewById(R.id.feedback_title);
        }
    }
}
