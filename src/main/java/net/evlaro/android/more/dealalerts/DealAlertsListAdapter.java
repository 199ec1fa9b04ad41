/*
 * Backs an expandable list of deal alerts in which each alert is one group row showing its name
 * and exactly one child row holding its details. Group rows are recycled through GroupViewHolder,
 * and while a group is expanded its icon becomes a delete button that asks for confirmation before
 * handing the alert to the parent fragment's deleteDealAlert. The child row wires click listeners
 * that open dialogs for name, rating, keywords, forum and notification settings. Each dialog
 * writes the edited value into the shared DealAlert object, refreshes the row text and then calls
 * the fragment's updateDealAlert. Rating and forum choices come from title arrays built once in
 * the constructor, and the DealAlerts container maps those titles back to stored values.
 */
package net.evlaro.android.more.dealalerts;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.DealAlerts;
import net.evlaro.android.model.Forum;
import net.evlaro.android.model.VoteLevel;

public class DealAlertsListAdapter extends BaseExpandableListAdapter {
    private static final String TAG = DealAlertsListAdapter.class.getName();
    /**
     * Supplies the Activity for inflating rows and building dialogs, plus the delete and update
     * callbacks.
     */
    private DealAlertsFragment parentFragment;
    /**
     * Taken from dealAlerts in the constructor; group positions index straight into this list.
     */
    private List<DealAlert> dealAlertsList;
    /**
     * Vote-level titles in the container's order, used as the rating dialog items; stays null when
     * the container has no vote levels.
     */
    private String[] ratings;
    /**
     * HTML-decoded forum titles in the container's order, used as the forum dialog items; stays
     * null when there are no forums, which disables the forum row's click handler.
     */
    private String[] forums;
    /**
     * Kept so child rows can convert between stored vote levels or forum ids and their display
     * titles.
     */
    private DealAlerts dealAlerts;

    /**
     * Builds the rating and forum title arrays once, so later model changes to vote levels or
     * forums are not reflected in the dialogs.
     */
    public DealAlertsListAdapter(DealAlertsFragment parentFragment, DealAlerts dealAlerts) {
        this.parentFragment = parentFragment;
        this.dealAlerts = dealAlerts;
        this.dealAlertsList = dealAlerts.getDealAlerts();

        // A null or empty vote-level list leaves ratings null rather than creating a zero-length
        // array.
        if (dealAlerts.getVoteLevels() != null && dealAlerts.getVoteLevels().size() > 0) {
            ratings = new String[dealAlerts.getVoteLevels().size()];
            for (int idx = 0; idx < dealAlerts.getVoteLevels().size(); idx++) {
                VoteLevel voteLevel = dealAlerts.getVoteLevels().get(idx);
                ratings[idx] = voteLevel.getTitle();
            }
        }

        if (dealAlerts.getForums() != null && dealAlerts.getForums().size() > 0) {
            forums = new String[dealAlerts.getForums().size()];
            for (int idx = 0; idx < dealAlerts.getForums().size(); idx++) {
                Forum forum = dealAlerts.getForums().get(idx);
                // The decoded title is written back into the Forum object as well as the array.
                // The container's forum entries and the dialog items then hold the same text,
                // which the forum-row match by equals relies on.
                String forumTitle = Html.fromHtml(forum.getTitle()).toString();
                forum.setTitle(forumTitle);
                forums[idx] = forumTitle;
            }
        }
    }

    /**
     * Appends to the same list the groups are read from. Null or empty input leaves it unchanged,
     * and the list view redraws only when it is told the data changed.
     */
    public void add(List<DealAlert> dealAlertsList) {
        if (dealAlertsList != null && dealAlertsList.size() > 0) {
            this.dealAlertsList.addAll(dealAlertsList);
        }
    }

    @Override
    public int getGroupCount() {
        // A null alert list is reported as zero groups instead of failing.
        return dealAlertsList != null ? dealAlertsList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every alert has exactly one child, the detail row, whatever its position.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null only when the list is null or empty; otherwise the position must be in
        // range or get throws.
        return (dealAlertsList != null && dealAlertsList.size() > 0) ? dealAlertsList.get(groupPosition) : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // The child row needs no separate data object; getChildView reads its alert through
        // getGroup instead.
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions. With hasStableIds false, the list does not rely on them to track
        // items across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        // Under the group count rule, a non-empty list always yields an alert here, so the null
        // case is not reached.
        final DealAlert dealAlert = (DealAlert) getGroup(groupPosition);

        GroupViewHolder groupViewHolder;
        // On first use the row is inflated and its holder is stored in the tag; recycled rows
        // reuse that holder and skip the view lookups.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parentFragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.deal_alerts_list_row, parent, false);
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        }
        else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        groupViewHolder.keywordText.setText(dealAlert.getName());
        groupViewHolder.keywordText.setTypeface(EvlaroApplication.Fonts.OpenSans_Regular);

        // The expanded state picks the icons: expanded shows the delete icon with a down arrow,
        // collapsed shows the bell with a right arrow.
        if (isExpanded) {
            groupViewHolder.dealAlertImage.setImageResource(R.drawable.ic_deal_alerts_delete);
            groupViewHolder.dealAlertToggle.setImageResource(R.drawable.ic_deal_alerts_arrow_down);
        }
        else {
            groupViewHolder.dealAlertImage.setImageResource(R.drawable.ic_deal_alerts_bell);
            groupViewHolder.dealAlertToggle.setImageResource(R.drawable.ic_deal_alerts_arrow_right);
        }

        // A new listener replaces the old one on every bind. It captures this bind's alert and
        // isExpanded value, so a recycled row never acts on a previous alert.
        groupViewHolder.dealAlertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the collapsed bell icon do nothing; deletion is offered only while the
                // group is expanded.
                if (isExpanded) {
                    MaterialDialog.Builder dialog = new MaterialDialog.Builder(parentFragment.getActivity())
                            .content(R.string.delete_deal_alert)
                            .positiveText(R.string.delete_alert)
                            .positiveColor(parentFragment.getResources().getColor(R.color.material_design_green))
                            .negativeText(R.string.cancel)
                            .negativeColor(parentFragment.getResources().getColor(R.color.material_design_green))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    dialog.dismiss();
                                    // Dismisses first, then asks the fragment to delete; the
                                    // adapter's own list is not touched here.
                                    parentFragment.deleteDealAlert(dealAlert);
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                }
            }
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        // The child's alert is looked up by group position because getChild returns null.
        final DealAlert dealAlert = (DealAlert) getGroup(groupPosition);

        // Child rows keep no holder, so each bind repeats every findViewById on the inflated or
        // recycled view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parentFragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.deal_alerts_child_row, parent, false);
        }

        final TextView nameText = (TextView) convertView.findViewById(R.id.name_value);
        final LinearLayout nameRow = (LinearLayout) convertView.findViewById(R.id.name_row);
        nameText.setText(dealAlert.getName());

        final TextView ratingText = (TextView) convertView.findViewById(R.id.rating_value);
        final LinearLayout ratingRow = (LinearLayout) convertView.findViewById(R.id.rating_row);
        // The stored vote level is a number; the container turns it into the title shown.
        ratingText.setText(dealAlerts.getVoteLevel(dealAlert.getVoteLevel()));

        final TextView keywordsText = (TextView) convertView.findViewById(R.id.keywords_value);
        final LinearLayout keywordRow = (LinearLayout) convertView.findViewById(R.id.keyword_row);
        keywordsText.setText(dealAlert.getKeywords());

        final TextView forumsText = (TextView) convertView.findViewById(R.id.forums_value);
        final LinearLayout forumsRow = (LinearLayout) convertView.findViewById(R.id.forums_row);
        // The forum id is likewise shown as its title, looked up in the container.
        forumsText.setText(dealAlerts.getForum(dealAlert.getForumId()));

        final TextView notifiedText = (TextView) convertView.findViewById(R.id.notified_value);
        final LinearLayout notifiedRow = (LinearLayout) convertView.findViewById(R.id.notified_row);
        notifiedText.setText(dealAlert.getFormattedNotifications());

        // Each row's listener is reset on every bind and captures this alert and this bind's
        // TextViews, so edits update the row that opened the dialog.
        nameRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(parentFragment.getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The name and keyword editors share one dialog layout; this one keeps the
                // layout's default title.
                dialog.setContentView(R.layout.deal_alert_name_dialog);

                final EditText nameAlertEdit = (EditText) dialog.findViewById(R.id.alert_name_edit);
                nameAlertEdit.setText(dealAlert.getName());

                RelativeLayout saveButton = (RelativeLayout) dialog.findViewById(R.id.save_layout);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The edited text is copied into both the row and the model before
                        // updateDealAlert, so the fragment receives the new name.
                        dialog.dismiss();
                        nameText.setText(nameAlertEdit.getText().toString());
                        dealAlert.setName(nameAlertEdit.getText().toString());
                        parentFragment.updateDealAlert(dealAlert);
                    }
                });

                dialog.show();
            }
        });

        ratingRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Maps the stored level to the dialog's preselected index by halving it. For
                // example, level 4 selects index 2, an odd level 3 rounds down to index 1, and
                // zero or a negative level selects index 0.
                int ratingLevel = 0;
                if (dealAlert.getVoteLevel() > 0) {
                    ratingLevel = dealAlert.getVoteLevel() / 2;
                }

                new MaterialDialog.Builder(parentFragment.getActivity())
                        .items(ratings)
                        .widgetColorRes(R.color.blue_sd)
                        .itemsCallbackSingleChoice(ratingLevel,
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                                                               CharSequence text) {
                                        // The chosen title is converted back to a stored level.
                                        // The row text is then rebuilt from that stored value, so
                                        // it shows what the container maps the level to, not the
                                        // raw selection.
                                        dealAlert.setVoteLevel(dealAlerts.getVoteLevel(text.toString()));
                                        ratingText.setText(dealAlerts.getVoteLevel(dealAlert.getVoteLevel()));

                                        parentFragment.updateDealAlert(dealAlert);
                                        // Returning true lets the dialog accept the chosen item.
                                        return true;
                                    }
                                })
                        .positiveText(R.string.choose)
                        .positiveColor(parentFragment.getResources().getColor(R.color.material_design_green))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                // The positive button only closes the dialog; saving happens in
                                // the selection callback.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        keywordRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(parentFragment.getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.deal_alert_name_dialog);

                // The title view is replaced with the keywords label so the shared name dialog
                // reads as a keyword editor.
                TextView alertTitle = (TextView) dialog.findViewById(R.id.alert_title);
                alertTitle.setText(parentFragment.getResources().getString(R.string.edit_keywords));

                // Despite its name, this field holds the alert's keywords in this dialog.
                final EditText nameAlertEdit = (EditText) dialog.findViewById(R.id.alert_name_edit);
                nameAlertEdit.setText(dealAlert.getKeywords());

                RelativeLayout saveButton = (RelativeLayout) dialog.findViewById(R.id.save_layout);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        keywordsText.setText(nameAlertEdit.getText().toString());
                        dealAlert.setKeywords(nameAlertEdit.getText().toString());
                        parentFragment.updateDealAlert(dealAlert);
                    }
                });

                dialog.show();
            }
        });

        forumsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without any forums there is nothing to choose from, so the click is ignored.
                if (forums == null) {
                    return;
                }
                String forumName = dealAlerts.getForum(dealAlert.getForumId());
                // Finds the current forum's title among the dialog items to preselect it. For
                // example, items A, B, C with current title B give index 1; a title not in the
                // list leaves index 0.
                int forumIdx = 0;
                for (int idx = 0; idx < forums.length; idx++) {
                    if (forums[idx].equals(forumName)) {
                        forumIdx = idx;
                        break;
                    }
                }

                new MaterialDialog.Builder(parentFragment.getActivity())
                        .items(forums)
                        .widgetColorRes(R.color.blue_sd)
                        .itemsCallbackSingleChoice(forumIdx,
                                new MaterialDialog.ListCallbackSingleChoice() {
                                    @Override
                                    public boolean onSelection(MaterialDialog dialog, View view, int which,
                                                               CharSequence text) {
                                        // The chosen title is mapped back to a forum id, and the
                                        // row shows the title looked up again from that id.
                                        dealAlert.setForumId(dealAlerts.getForum(text.toString()));
                                        forumsText.setText(dealAlerts.getForum(dealAlert.getForumId()));

                                        parentFragment.updateDealAlert(dealAlert);
                                        return true;
                                    }
                                })
                        .positiveText(R.string.choose)
                        .positiveColor(parentFragment.getResources().getColor(R.color.material_design_green))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        notifiedRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(parentFragment.getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.deal_alert_notification_dialog);

                // Each notification toggle starts with the disabled background when its flag is
                // false; otherwise it keeps the background set in the dialog layout.
                final RelativeLayout emailNotification = (RelativeLayout) dialog.findViewById(R.id.email_layout);
                if (!dealAlert.isEmailNotification()) {
                    emailNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                            .orange_disabled_button_box));
                }
                emailNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggle clicks write straight into the alert, before Save. Closing the
                        // dialog another way leaves the flags changed but skips the summary
                        // refresh and updateDealAlert.
                        if (dealAlert.isEmailNotification()) {
                            dealAlert.setEmailNotification(false);
                            emailNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                        }
                        else {
                            dealAlert.setEmailNotification(true);
                            emailNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                        }
                    }
                });

                final RelativeLayout pmNotification = (RelativeLayout) dialog.findViewById(R.id.pm_layout);
                if (!dealAlert.isPMNotification()) {
                    pmNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                            .orange_disabled_button_box));
                }
                pmNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dealAlert.isPMNotification()) {
                            dealAlert.setPMNotification(false);
                            pmNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                        }
                        else {
                            dealAlert.setPMNotification(true);
                            pmNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                        }
                    }
                });

                final RelativeLayout promptNotification = (RelativeLayout) dialog.findViewById(R.id.prompt_layout);
                if (!dealAlert.isPromptNotification()) {
                    promptNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                            .orange_disabled_button_box));
                }
                promptNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dealAlert.isPromptNotification()) {
                            dealAlert.setPromptNotification(false);
                            promptNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                        }
                        else {
                            dealAlert.setPromptNotification(true);
                            promptNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                        }
                    }
                });

                final RelativeLayout mobileNotification = (RelativeLayout) dialog.findViewById(R.id.mobile_layout);
                if (!dealAlert.isMobileNotification()) {
                    mobileNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                            .orange_disabled_button_box));
                }
                mobileNotification.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dealAlert.isMobileNotification()) {
                            dealAlert.setMobileNotification(false);
                            mobileNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                        }
                        else {
                            dealAlert.setMobileNotification(true);
                            mobileNotification.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                        }
                    }
                });

                // Daily is looked up before the instant listener is set, because that listener
                // repaints both buttons.
                final RelativeLayout instantlyFrequency = (RelativeLayout) dialog.findViewById(R.id.instantly_layout);
                final RelativeLayout dailyFrequency = (RelativeLayout) dialog.findViewById(R.id.daily_layout);
                if (!dealAlert.isInstant()) {
                    instantlyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                            .orange_disabled_button_box));
                }
                instantlyFrequency.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Either frequency click sets the two flags to opposite values, so after
                        // any click exactly one of instant or daily is true. For example, clicking
                        // instant while it is on turns it off and turns daily on.
                        if (dealAlert.isInstant()) {
                            dealAlert.setInstant(false);
                            dealAlert.setDaily(true);
                            instantlyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                            dailyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                        }
                        else {
                            dealAlert.setInstant(true);
                            dealAlert.setDaily(false);
                            instantlyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                            dailyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                        }
                    }
                });

                // The daily button's starting background is set separately from instant's, so it
                // reflects the alert's stored daily flag as it stands.
                if (!dealAlert.isDaily()) {
                    dailyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                            .orange_disabled_button_box));
                }
                dailyFrequency.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Mirrors the instant handler, keeping the two frequencies mutually
                        // exclusive.
                        if (dealAlert.isDaily()) {
                            dealAlert.setDaily(false);
                            dealAlert.setInstant(true);
                            dailyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                            instantlyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                        }
                        else {
                            dealAlert.setDaily(true);
                            dealAlert.setInstant(false);
                            dailyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_button_box));
                            instantlyFrequency.setBackground(parentFragment.getResources().getDrawable(R.drawable
                                    .orange_disabled_button_box));
                        }
                    }
                });

                RelativeLayout saveButton = (RelativeLayout) dialog.findViewById(R.id.save_layout);
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // The summary text is rebuilt from the flags the toggles already changed,
                        // and then the fragment is asked to save the alert.
                        notifiedText.setText(dealAlert.getFormattedNotifications());

                        parentFragment.updateDealAlert(dealAlert);
                    }
                });

                dialog.show();
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are not selectable as list items; their inner rows handle clicks through
        // their own listeners.
        return false;
    }

    /**
     * Caches a group row's three views. A recycled row is rebound by reading this holder from the
     * view tag.
     */
    static class GroupViewHolder {
        @InjectView(R.id.deal_alert_image)
        ImageView dealAlertImage;
        @InjectView(R.id.keyword_text)
        TextView keywordText;
        @InjectView(R.id.deal_alert_toggle)
        ImageView dealAlertToggle;

        public GroupViewHolder(View view) {
            // Fills the annotated fields from the row view; each view id must exist in the
            // inflated layout.
            ButterKnife.inject(this, view);
        }
    }
}
