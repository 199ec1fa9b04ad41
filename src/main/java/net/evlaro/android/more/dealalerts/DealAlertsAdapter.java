/*
 * getCount, getItemViewType, getItem and getView share one position layout: the user's alerts come
 * first, then one title row, then the suggestions. The title row exists only when there is at
 * least one suggestion. alerts() and topAlerts() put an empty list in place of a missing
 * DealAlerts or list, so the counts are then zero instead of failing. With 2 alerts and 3
 * suggestions the count is 6: positions 0 and 1 are alerts, 2 is the title, and 3 to 5 are
 * suggestions 0 to 2.
 */
package net.evlaro.android.more.dealalerts;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.DealAlerts;
import net.evlaro.android.model.TopDealAlert;

/**
 * The deal-alerts tab's list: the user's alerts (name, forums and vote level, how they notify; a
 * tap opens DealAlertEdit on that alert), then the suggested alerts (topDealAlertsV2) under a title,
 * each with an Add button that DealAlertsFragment.addCriteriaAlert turns into an alert. Rows don't
 * react while the fragment's walkthrough runs (mode other than 0). lock()/unlock() count the fades
 * running over the list; the fragment reloads once none is left.
 */
public class DealAlertsAdapter extends BaseAdapter {
    /**
     * Three view types, matched by getViewTypeCount, so ListView only recycles a row into a
     * position with the same layout.
     */
    private static final int TYPE_ALERT = 0;
    private static final int TYPE_TOP_TITLE = 1;
    private static final int TYPE_TOP_ALERT = 2;

    private final DealAlertsFragment fragment;
    private DealAlerts dealAlerts;
    private int locks = 0;

    public DealAlertsAdapter(DealAlertsFragment fragment, DealAlerts dealAlerts) {
        this.fragment = fragment;
        this.dealAlerts = dealAlerts;
    }

    /** Shows a newer answer of dealalertlist; the caller redraws the list. */
    public void updateAlerts(DealAlerts dealAlerts) {
        this.dealAlerts = dealAlerts;
    }

    /** The suggestion at position (an index in topDealAlertsV2) is now one of the user's alerts. */
    public void markTopAlertAdded(int position) {
        List<TopDealAlert> topAlerts = topAlerts();
        // An index out of range is ignored. The flag sits on the TopDealAlert object itself, so
        // bindTopAlert draws the row as added on the next redraw.
        if (position >= 0 && position < topAlerts.size()) {
            topAlerts.get(position).setAdded(true);
        }
    }

    public void lock() {
        locks++;
    }

    public void unlock() {
        // Never drops below zero, so an unlock without a matching lock leaves the count as it is.
        if (locks > 0) {
            locks--;
        }
    }

    public boolean isLocked() {
        return locks > 0;
    }

    private List<DealAlert> alerts() {
        // A fresh empty list on each call when data is missing; nothing written to it is kept.
        return dealAlerts != null && dealAlerts.getDealAlerts() != null ? dealAlerts.getDealAlerts() : new ArrayList<DealAlert>();
    }

    private List<TopDealAlert> topAlerts() {
        return dealAlerts != null && dealAlerts.getTopDealAlerts() != null ? dealAlerts.getTopDealAlerts() : new ArrayList<TopDealAlert>();
    }

    @Override
    public int getCount() {
        int top = topAlerts().size();
        // One extra row for the title, counted only when there are suggestions: 0 suggestions add
        // 0 rows, and 3 add 4.
        return alerts().size() + (top > 0 ? top + 1 : 0);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int alertCount = alerts().size();
        if (position < alertCount) {
            return TYPE_ALERT;
        }
        return position == alertCount ? TYPE_TOP_TITLE : TYPE_TOP_ALERT;
    }

    @Override
    public Object getItem(int position) {
        int alertCount = alerts().size();
        if (position < alertCount) {
            return alerts().get(position);
        }
        // The title row has no item and gives null. Suggestions sit alertCount + 1 places on, so
        // with 2 alerts position 4 is suggestion 1.
        return position == alertCount ? null : topAlerts().get(position - alertCount - 1);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the alert lists change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        int type = getItemViewType(position);
        if (type == TYPE_ALERT) {
            View row = convertView != null ? convertView : inflater.inflate(R.layout.deal_alerts_adapter_row, parent, false);
            bindAlert(row, alerts().get(position), position);
            return row;
        } else if (type == TYPE_TOP_TITLE) {
            // The title row carries no data, so a recycled one is returned unchanged.
            return convertView != null ? convertView : inflater.inflate(R.layout.deal_alerts_top_title, parent, false);
        }
        View row = convertView != null ? convertView : inflater.inflate(R.layout.deal_alerts_top_row, parent, false);
        int index = position - alerts().size() - 1;
        bindTopAlert(row, topAlerts().get(index), index);
        return row;
    }

    private void bindAlert(View row, DealAlert alert, final int position) {
        ((TextView) row.findViewById(R.id.alert_name)).setText(alert.getName());
        StringBuilder details = new StringBuilder();
        if (alert.getForumId() != null) {
            details.append(alert.getFormattedForumNames(dealAlerts));
        }
        String voteLevel = dealAlerts.getVoteLevel(alert.getVoteLevel());
        // An empty vote level adds nothing, and the dot separator goes in only when forum names
        // already stand before it.
        if (!voteLevel.isEmpty()) {
            details.append(details.length() > 0 ? " · " : "").append(voteLevel);
        }
        ((TextView) row.findViewById(R.id.alert_details)).setText(details);
        ((TextView) row.findViewById(R.id.alert_notifications)).setText(alert.getFormattedNotifications());
        // Inactive alerts show at half opacity.
        row.setAlpha(alert.isActive() ? 1f : 0.5f);
        // A new listener on every bind, since a recycled row still holds the listener of its old
        // position.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is read at tap time, so a walkthrough that starts after the row was
                // bound still blocks the tap.
                if (fragment.getMode() == 0) {
                    fragment.openDealAlertEdit(position);
                }
            }
        });
    }

    private void bindTopAlert(View view, final TopDealAlert topAlert, final int index) {
        final LinearLayout row = (LinearLayout) view.findViewById(R.id.top_alert_row);
        final ImageView checkMark = (ImageView) view.findViewById(R.id.top_alert_check);
        final TextView addText = (TextView) view.findViewById(R.id.top_alert_add_text);
        final LinearLayout addButton = (LinearLayout) view.findViewById(R.id.top_alert_add);
        ((TextView) view.findViewById(R.id.top_alert_title)).setText(topAlert.getTitle());
        // Both branches set every view property, because a recycled row may come from the other
        // state.
        if (topAlert.isAdded()) {
            // Styled as addCriteriaAlert styles a row it has just added.
            row.setBackgroundColor(Color.TRANSPARENT);
            checkMark.setVisibility(View.VISIBLE);
            addText.setText(R.string.added);
            addButton.setAlpha(0.5f);
            // No listener, so an added suggestion cannot be added twice.
            row.setOnClickListener(null);
        } else {
            row.setBackgroundResource(R.color.White);
            checkMark.setVisibility(View.GONE);
            addText.setText(R.string.add);
            addButton.setAlpha(1f);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment.getMode() == 0) {
                        // The row's views go along so the fragment can restyle this very row once
                        // the alert is made.
                        fragment.addCriteriaAlert(index, topAlert.getCriteriaId(), row, checkMark, addText, addButton);
                    }
                }
            });
        }
    }
}
