/*
 * Renders messages as list rows of avatar, sender, HTML title and relative send time, styled by
 * read state and by the midnight theme. It holds the list it is given by reference, so addMessages
 * and clear change the caller's list. getView reuses rows through ViewHolder tags.
 */
package net.evlaro.android.profile.messages;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Message;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.EvlaroUtils;

import org.ocpsoft.prettytime.PrettyTime;

public class MessagesAdapter extends BaseAdapter {
    private static final String TAG = MessagesAdapter.class.getName();

    private Context context;
    private List<Message> messages;
    private PrettyTime prettyTime;

    public MessagesAdapter(Context context, List<Message> messages) {
        this.context = context;
        this.messages = messages;
        this.prettyTime = new PrettyTime();
    }

    /**
     * Null or empty input is ignored, so no refresh is triggered for it.
     */
    public void addMessages(List<Message> messages) {
        if (messages != null && messages.size() > 0) {
            this.messages.addAll(messages);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Unlike addMessages, this does not call notifyDataSetChanged.
     */
    public void clear() {
        if (messages != null) {
            messages.clear();
        }
    }

    @Override
    public int getCount() {
        return (messages != null) ? messages.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Null when the list is null or empty, in which case getView leaves the row unfilled.
        return (messages != null && messages.size() > 0) ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates and tags a new row only when no recycled view is offered; otherwise it reuses the
     * ViewHolder stored in the tag. Rows are filled only when both the message and its user are
     * present.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message message = (Message) getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.messages_row_item, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (message != null) {
            if (message.getUser() != null) {
                // The avatar border depends on unread state. If building the load throws, the
                // default avatar is shown instead.
                try {
                    Picasso.with(context)
                            .load(message.getUser().getAvatar().getUrl())
                            .fit()
                            .centerCrop()
                            .transform(message.isunread() ? EvlaroUtils.blueBorderTransformation : EvlaroUtils.readBorderTransformation)
                            .placeholder(net.evlaro.android.R.drawable.ic_categories_sd)
                            .into(holder.avatar);
                } catch (Exception e) {
                    holder.avatar.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_avatar));
                }
                holder.sender.setText(message.getUser().getName());
                holder.sender.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
                // Midnight theme swaps the sender, title and time colours; in the other theme no
                // colours are set here.
                if (AppPreferences.midnightTheme) {
                    holder.sender.setTextColor(context.getResources().getColor(R.color.grey_aa));
                    holder.title.setTextColor(Color.WHITE);
                    holder.time.setTextColor(context.getResources().getColor(R.color.grey_99));
                }
                holder.title.setText(Html.fromHtml(message.getTitle()));
                holder.title.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
                // The background depends on both unread state and theme, giving four colour cases.
                if (message.isunread()) {
                    if (AppPreferences.midnightTheme) {
                        holder.messageRow.setBackgroundColor(context.getResources().getColor(R.color.grey_50));
                    }else {
                        holder.messageRow.setBackgroundColor(context.getResources().getColor(R.color.White));
                    }
                } else {
                    if (AppPreferences.midnightTheme) {
                        holder.messageRow.setBackgroundColor(context.getResources().getColor(R.color.grey_44));
                    }else {
                        holder.messageRow.setBackgroundColor(context.getResources().getColor(R.color.grey_f5));
                    }
                }
                // getTimesent is treated as seconds and Date wants milliseconds. The long literal
                // keeps the product in long arithmetic: 1,700,000,000 s becomes 1,700,000,000,000
                // ms, too large for an int.
                holder.time.setText(prettyTime.format(new Date(message.getTimesent() * 1000L)));
                holder.time.setTypeface(EvlaroApplication.Fonts.openSansItalic);
            }
        }

        return convertView;
    }

    /**
     * Holds a row's child views, looked up once per inflated row and reused through the view tag.
     */
    public static class ViewHolder {
        private final FrameLayout avatarLayout;
        private final LinearLayout messageRow;
        public final ImageView avatar;
        public final TextView sender;
        public final TextView time;
        public final TextView title;


        public ViewHolder(View view) {
            avatarLayout = (FrameLayout) view.findViewById(R.id.message_avatar_layout);
            messageRow = (LinearLayout) view.findViewById(R.id.messages_row);
            avatar = (ImageView) view.findViewById(R.id.message_avatar);
            sender = (TextView) view.findViewById(R.id.message_sender);
            title = (TextView) view.findViewById(R.id.message_title);
            time = (TextView) view.findViewById(R.id.message_time);
        }
    }
}
