/*
 * Binds a list of Notification objects to ListView rows. getView reuses recycled rows through a
 * holder kept in each row's tag and picks an icon from the notification type. It renders the
 * header as plain semibold text, or, when it holds a strong tag pair, as regular and semibold
 * spans with the tags removed. The title is rendered from HTML, and the activity time is shown as
 * relative text by one PrettyTime instance per adapter. A null list is treated as empty.
 */
package net.evlaro.android.profile.notifications;

import android.content.Context;
import android.graphics.Color;
import androidx.core.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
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
import net.evlaro.android.model.Notification;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.CustomTypefaceSpan;

import org.ocpsoft.prettytime.PrettyTime;

public class NotificationsAdapter extends BaseAdapter {

    /**
     * Holds a row's child views so a recycled row is filled without looking them up again; one
     * instance is made per inflated row and stored in its tag.
     */
    public static class NotificationViewHolder
    {
        private final FrameLayout thumbnailLayout;
        public final ImageView thumbnail;
        public final TextView headerView;
        public final TextView titleView;
        public final TextView timeView;

        public NotificationViewHolder(View view)
        {
            thumbnailLayout = (FrameLayout)view.findViewById(R.id.notification_item_type_thumbnail_layout);
            thumbnail = (ImageView)view.findViewById(R.id.notification_type_thumbnail);
            headerView = (TextView)view.findViewById(R.id.notification_header);
            titleView = (TextView)view.findViewById(R.id.thread_title);
            timeView = (TextView)view.findViewById(R.id.activity_time);
        }
    }


    private static final String TAG = NotificationsAdapter.class.getName();
    /**
     * Kept by reference, not copied; the fragment builds a new adapter for each result instead of
     * changing this list.
     */
    private List<Notification> notifications;
    private Context context;
    /**
     * Shared by every row; it formats dates relative to the moment format is called.
     */
    private PrettyTime prettyTime;

    public NotificationsAdapter(Context context, List<Notification> notifications)
    {
        this.context = context;
        this.notifications = notifications;
        this.prettyTime = new PrettyTime();
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the ListView shows nothing instead of failing.
        return notifications != null? notifications.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is null or empty; otherwise the position must lie inside the
        // list.
        return notifications != null && notifications.size() > 0? notifications.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Notification notification = (Notification)getItem(position);
        NotificationViewHolder notificationViewHolder;

        // A null convertView means no row is free for reuse, so one is inflated and its holder
        // attached; otherwise the holder saved earlier is read back from the tag.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the ListView adds the row itself; passing parent still
            // lets the row's layout params apply.
            convertView = inflater.inflate(R.layout.notification_row_item, parent, false);
            notificationViewHolder = new NotificationViewHolder(convertView);
            convertView.setTag(notificationViewHolder);
        }
        else
        {
            notificationViewHolder = (NotificationViewHolder)convertView.getTag();
        }

        notificationViewHolder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context, getTypeIconRes(notification.getType())));

        // The tag test ignores case, as buildHeaderSpannable does, and needs the closing tag after
        // the opening one. Any other header is shown as plain text.
        String headerTags = notification.getHeadermessage().toLowerCase();
        int strongStart = headerTags.indexOf("<strong>");
        if(strongStart >= 0 && headerTags.indexOf("</strong>") >= strongStart + "<strong>".length())
        {
            // Example: "New <strong>reply</strong> here" passes the test and is shown as "New
            // reply here", with only "reply" in semibold.
            notificationViewHolder.headerView.setText(buildHeaderSpannable(notification.getHeadermessage()));
        }
        else
        {
            // The raw text is set here, so a header whose tags fail the test shows them literally.
            notificationViewHolder.headerView.setText(notification.getHeadermessage());
            notificationViewHolder.headerView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        }

        // Colors are only set under the midnight theme; in the other theme this code leaves them
        // as they are.
        if(AppPreferences.midnightTheme)
        {
            notificationViewHolder.headerView.setTextColor(ContextCompat.getColor(context, R.color.grey_aa));
            notificationViewHolder.titleView.setTextColor(Color.WHITE);
            notificationViewHolder.timeView.setTextColor(ContextCompat.getColor(context, R.color.grey_99));
        }

        // The title may hold HTML markup or entities, which Html.fromHtml turns into styled text.
        notificationViewHolder.titleView.setText(Html.fromHtml(notification.getTitle()));
        notificationViewHolder.titleView.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        // The activity time is in seconds and is scaled to milliseconds for Date, e.g. 90 becomes
        // 90000; the 1000L makes the product long, so large second counts cannot overflow an int.
        notificationViewHolder.timeView.setText(prettyTime.format(new Date(notification.getTimeofactivity() * 1000L)));
        notificationViewHolder.timeView.setTypeface(EvlaroApplication.Fonts.openSansItalic);

        return convertView;
    }


    /**
     * Matches the type string exactly and case-sensitively; any type not listed, e.g. "FP" or
     * "deal", keeps the deal alert icon set as the default.
     */
    private int getTypeIconRes(String notificationType)
    {
        int iconRes = R.drawable.ic_notifications_dealalert;

        switch(notificationType)
        {
            case "follownotify":
                iconRes = R.drawable.ic_notifications_follow;
                break;
            case "quote":
                iconRes = R.drawable.ic_notifications_quoted;
                break;
            case "subscribedThread":
                iconRes = R.drawable.ic_notifications_subscribedthread;
                break;
            case "pm":
                iconRes = R.drawable.ic_notifications_pm;
                break;
            case "fp":
                iconRes = R.drawable.ic_notifications_fpdeal;
                break;
        }

        return iconRes;
    }


    /**
     * Styles the text before the opening tag and after the closing tag in the regular face and the
     * text between them in semibold. It then cuts the three pieces out and joins them so the tags
     * disappear. It relies on getView having checked that both tags exist in order. The spans go
     * on the full string first so each subSequence carries its slice of the styling.
     */
    private Spannable buildHeaderSpannable(String headerHtml)
    {
        String header = headerHtml;
        // Tag positions are looked up without regard to case.
        String tags = headerHtml.toLowerCase();
        Spannable spannableHeader = new SpannableString(header);

        // For "New <strong>reply</strong> here" the opening tag is at 4, so this span covers 0 to
        // 4, "New ".
        spannableHeader.setSpan(
                new CustomTypefaceSpan("OpenSans_Regular", EvlaroApplication.Fonts.openSansRegular),
                0,
                tags.indexOf("<strong>"),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        // In the example the semibold span runs from 4 + 8 = 12 to the closing tag at 17, which is
        // "reply".
        spannableHeader.setSpan(
                new CustomTypefaceSpan("OpenSans_Semibold", EvlaroApplication.Fonts.openSansSemibold),
                tags.indexOf("<strong>") + "<strong>".length(),
                tags.indexOf("</strong>"),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );


        // The closing tag ends at 17 + 9 = 26, so this span covers 26 to 31, " here".
        spannableHeader.setSpan(
                new CustomTypefaceSpan("OpenSans_Regular", EvlaroApplication.Fonts.openSansRegular),
                tags.indexOf("</strong>") + "</strong>".length(),
                header.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        // Each part is a slice of the styled string that keeps the spans inside it, so the pieces
        // keep their typefaces once the tag text between them is dropped.
        SpannableString part1 = new SpannableString(spannableHeader.subSequence(0, tags.indexOf("<strong>")));
        SpannableString part2 = new SpannableString(spannableHeader.subSequence(tags.indexOf("<strong>") + "<strong>".length(), tags.indexOf("</strong>")));
        SpannableString part3 = new SpannableString(spannableHeader.subSequence(tags.indexOf("</strong>") + "</strong>".length(), header.length()));

        // TextUtils.concat keeps the spans of Spanned arguments, so the example becomes "New reply
        // here" with mixed faces.
        return new SpannableString(TextUtils.concat(part1, part2, part3));
    }
}
