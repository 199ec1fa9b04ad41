/*
 * Shows a list of forums as checkbox rows and tracks which ones are checked in a boolean array
 * indexed by list position. The constructor sets up the array, and getView builds each row from
 * it. Each tap on a row flips both the array entry and the checkbox, and callers read the result
 * through getCheckedStates.
 */
package net.evlaro.android.more.dealalerts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import java.util.Arrays;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.model.Forum;

public class ForumCheckboxAdapter extends BaseAdapter {
    private Context context;
    private List<Forum> forums;
    private boolean[] checkedStates;

    /**
     * A null states array becomes one unchecked entry per forum, and any other array is copied so
     * toggles do not reach the caller's array. The array is expected to have one entry per forum;
     * getView indexes it by position.
     */
    public ForumCheckboxAdapter(Context context, List<Forum> forums, boolean[] checkedStates) {
        this.context = context;
        this.forums = forums;
        if(checkedStates == null) {
            this.checkedStates = new boolean[forums != null ? forums.size() : 0];
        } else {
            this.checkedStates = Arrays.copyOf(checkedStates, checkedStates.length);
        }
    }

    /**
     * Returns the adapter's own array rather than a copy, so later taps change what the caller
     * holds.
     */
    public boolean[] getCheckedStates() {
        return checkedStates;
    }

    @Override
    public int getCount() {
        return forums != null ? forums.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // The item is the forum's id, not the Forum object.
        return forums != null ? forums.get(position).getId() : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so checkedStates alone
        // carries the checked state across redraws.
        View v = LayoutInflater.from(context).inflate(R.layout.deal_alert_edit_checkbox_row, parent, false);

        // Only a true entry is applied; a false entry leaves the freshly inflated checkbox as the
        // layout defines it.
        if(checkedStates[position]) {
            CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox_toggle);
            checkBox.setChecked(true);
        }

        TextView checkBoxTextView = (TextView)v.findViewById(R.id.checkbox_text);
        checkBoxTextView.setText(forums.get(position).getTitle());

        // The first row drops its top padding and the last row drops its divider and bottom
        // padding; in a one-forum list the single row loses all three.
        if(position == 0) {
            View topSpacing = v.findViewById(R.id.top_padding);
            topSpacing.setVisibility(View.GONE);
        }

        if(position == forums.size() - 1) {
            View divider = v.findViewById(R.id.checkbox_divider);
            divider.setVisibility(View.GONE);

            View bottomSpacing = v.findViewById(R.id.bottom_padding);
            bottomSpacing.setVisibility(View.GONE);
        }

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported to Heap analytics before the state changes.
                HeapInternal.captureClick(v);

                // Mark currently checked in our model
                checkedStates[position] = !checkedStates[position];

                // Display current checked state
                CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox_toggle);
                // The checkbox flips its own displayed state instead of reading checkedStates;
                // both flip once per tap, so they stay equal.
                checkBox.setChecked(!checkBox.isChecked());
            }
        });

        return v;
    }
}
