/*
 * Turns a list of Activity records into list rows, each showing a type icon, a styled one-line
 * description, the thread title and a relative time. getView inflates activity_row_item only for
 * rows that are not being reused, caches the child views in a ViewHolder kept as the row's tag,
 * and then fills them from the Activity at that position. getTypeIconRes and buildDescription both
 * switch on the Activity's type string, so a new type needs a case in each. currentUserName, given
 * at construction, decides when the description's subject reads "You". The midnight theme flag is
 * read on every bind to recolour text and to pick the thread icon.
 */
package net.evlaro.android.profile.activityfeed;

import android.content.Context;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Activity;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.CustomTypefaceSpan;
import net.evlaro.android.utility.EvlaroUtils;

import org.ocpsoft.prettytime.PrettyTime;

public class ActivityFeedAdapter extends BaseAdapter {
    private static final String TAG = ActivityFeedAdapter.class.getName();

    /**
     * The caller's list is stored by reference; getCount and getItem treat a null list as empty.
     */
    private List<Activity> activities;
    /**
     * One formatter is reused for every row's relative time string.
     */
    private PrettyTime prettyTime;
    private Context context;
    /**
     * buildDescription compares this with the subject name; when it is null, every description
     * starts with "You".
     */
    private String currentUserName;

    /**
     * Caches a row's child views so findViewById runs when a row is first inflated rather than on
     * every rebind.
     */
    public static class ViewHolder {
        private final FrameLayout thumbnailLayout;
        public final ImageView typeThumbnail;
        public final TextView typeDescription;
        public final TextView threadTitle;
        public final TextView timeText;

        public ViewHolder(View root) {
            thumbnailLayout = root.findViewById(R.id.activity_item_type_thumbnail_layout);
            typeThumbnail = root.findViewById(R.id.activity_type_thumbnail);
            typeDescription = root.findViewById(R.id.activity_type_desc);
            threadTitle = root.findViewById(R.id.thread_title);
            timeText = root.findViewById(R.id.activity_time);
        }
    }

    public ActivityFeedAdapter(Context context, List<Activity> activityList, String currentUserName) {
        this.context = context;
        this.activities = activityList;
        this.currentUserName = currentUserName;
        this.prettyTime = new PrettyTime();
    }

    @Override
    public int getCount() {
        return activities != null ? activities.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A null or empty list yields null without calling get.
        return (activities != null && activities.size() > 0 ? activities.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot and not the Activity once the
        // list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        Activity activity = (Activity) getItem(position);

        ViewHolder holder;
        // A new row is inflated and tagged with its holder; a reused convertView already carries
        // the holder from the pass that created it.
        if (null == convertView) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing parent with attachToRoot false gives the row the ListView's layout params
            // without adding it to the parent here.
            rowView = inflater.inflate(R.layout.activity_row_item, parent, false);

            holder = new ViewHolder(rowView);
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        holder.typeThumbnail.setImageDrawable(ContextCompat.getDrawable(context, getTypeIconRes(activity.getType())));
        holder.typeDescription.setText(buildDescription(activity));
        // The thread title goes through Html.fromHtml, so markup and entities in it are
        // interpreted rather than shown as raw text.
        holder.threadTitle.setText(Html.fromHtml(activity.getThreadtitle()));
        holder.threadTitle.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        // Text colours are set only in the midnight theme; otherwise the layout's own colours are
        // left as they are.
        if (AppPreferences.midnightTheme) {
            holder.typeDescription.setTextColor(ContextCompat.getColor(context, R.color.grey_aa));
            holder.threadTitle.setTextColor(Color.WHITE);
            holder.timeText.setTextColor(ContextCompat.getColor(context, R.color.grey_99));
        }

        // The activity time is treated as seconds since the epoch and scaled to milliseconds for
        // Date, so 1,700,000,000 becomes 1,700,000,000,000 ms; the L suffix keeps the
        // multiplication in long.
        holder.timeText.setText(prettyTime.format(new Date(activity.getTimeofactivity() * 1000L)));
        holder.timeText.setTypeface(EvlaroApplication.Fonts.openSansItalic);

        return rowView;
    }

    /**
     * Maps an activity type to its drawable. Unknown types and both reputation types keep the
     * default saved icon, and only TYPE_THREAD picks a theme-specific variant.
     */
    private int getTypeIconRes(String type) {
        int retValue = R.drawable.icon_activity_feed_saved;
        switch (type) {
            case "TYPE_VOTE_UP":
                retValue = R.drawable.icon_activity_feed_vote_up;
                break;
            case "TYPE_VOTE_DOWN":
                retValue = R.drawable.icon_activity_feed_vote_down;
                break;
            case "TYPE_VOTE_NEUTRAL":
                retValue = R.drawable.icon_activity_feed_vote_neutral;
                break;
            case "TYPE_REPLY":
                retValue = R.drawable.icon_activity_feed_comment;
                break;
            case "TYPE_THREAD":
                retValue = AppPreferences.midnightTheme ? R.drawable.icon_activity_feed_started_thread_midnight : R.drawable.icon_activity_feed_started_thread;
                break;
            case "TYPE_REP_RECEIVED":
                break;
            case "TYPE_REP_GIVEN":
                break;
        }
        return retValue;
    }

    /**
     * Builds the text as subject + verb + extraSubject + extraSubjectPossesive and gives each
     * piece its own font span by character offsets. For example, TYPE_REPLY by the current user
     * with target "abc" gives "You replied to abc's thread": "You" is semibold over 0–3, " replied
     * to " is regular over 3–15, "abc" is semibold over 15–18 and "'s thread" is regular over
     * 18–27.
     */
    private Spannable buildDescription(Activity activity) {
        // Defaults to the viewing user. Only TYPE_REP_RECEIVED replaces it, with the target user,
        // and puts the acting username after "from".
        String subject = currentUserName;
        String verb = "";
        String extraSubject = "";
        String extraSubjectPossesive = "";

        // Types not listed here leave the verb and both extras empty, so the text is just the
        // subject.
        switch (activity.getType()) {
            case "TYPE_VOTE_UP":
                verb = " thumbed up ";
                extraSubject = activity.getTargetusername();
                extraSubjectPossesive = "'s thread";
                break;
            case "TYPE_VOTE_DOWN":
                verb = " thumbed down ";
                extraSubject = activity.getTargetusername();
                extraSubjectPossesive = "'s thread";
                break;

            case "TYPE_VOTE_NEUTRAL":
                verb = " voted in a thread";
                break;
            case "TYPE_REPLY":
                verb = " replied to ";
                extraSubject = activity.getTargetusername();
                extraSubjectPossesive = "'s thread";
                break;

            case "TYPE_REP_RECEIVED":
                // The formatted reputation count is part of the verb, so the verb's regular span
                // covers the number too.
                verb = " received " + EvlaroUtils.formatThousands(activity.getReputation()) + " reputation points from ";
                subject = activity.getTargetusername();
                extraSubject = activity.getUsername();
                break;
            case "TYPE_REP_GIVEN":
                verb = " gave " + EvlaroUtils.formatThousands(activity.getReputation()) + " reputation points to ";
                extraSubject = activity.getTargetusername();
                break;
            case "TYPE_THREAD":
                verb = " started a new thread";
                break;
        }

        // Only an exact match with the current user name becomes "You"; when there is no current
        // user name, the subject is always "You".
        if (currentUserName != null) {
            if (currentUserName.equals(subject)) {
                subject = "You";
            }
        } else {
            subject = "You";
        }

        // Every span offset below assumes this exact concatenation order; reordering or adding a
        // piece means recomputing each range.
        Spannable spannable = new SpannableString(subject + verb + extraSubject + extraSubjectPossesive);

        spannable.setSpan(
                new CustomTypefaceSpan("OpenSans_Semibold", EvlaroApplication.Fonts.openSansSemibold), 0, subject.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(
                new CustomTypefaceSpan("OpenSans_Regular", EvlaroApplication.Fonts.openSansRegular), subject.length(), subject.length() + verb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The target and suffix spans are added only when there is a target name;
        // TYPE_VOTE_NEUTRAL and TYPE_THREAD set neither, so their text ends after the verb.
        if (!extraSubject.isEmpty()) {
            spannable.setSpan(
                    new CustomTypefaceSpan("OpenSans_Semibold", EvlaroApplication.Fonts.openSansSemibold), subject.length() + verb.length(), subject.length() + verb.length() + extraSubject.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            spannable.setSpan(
                    new CustomTypefaceSpan("OpenSans_Regular", EvlaroApplication.Fonts.openSansRegular), subject.length() + verb.length() + extraSubject.length(), subject.length() + verb.length() + extraSubject.length() + extraSubjectPossesive.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
