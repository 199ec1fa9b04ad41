/*
 * Binds a thread page's Post objects to RecyclerView rows and sends each row's buttons to the
 * owning CommentsFragment: reply opens its reply dialog, and the second button edits or gives
 * reputation depending on the post's canEdit flag. The list is swapped through setPosts without
 * notifying, and every bind also calls the fragment's maybeScrollToPost.
 */
package net.evlaro.android.deals;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.model.Post;
import net.evlaro.android.model.Posts;
import net.evlaro.android.utility.SlickUtils;

/**
 * Rows of one page of a thread's comments in CommentsFragment. Each row shows the poster, the
 * post body and the reply and give-rep buttons; on the poster's own post give-rep becomes edit.
 * Every bound row lets the fragment check whether it can scroll to its target post.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.ViewHolder> {
    private final CommentsFragment fragment;
    private List<Post> posts;
    private int threadId;

    public CommentsAdapter(CommentsFragment fragment, Posts posts) {
        this.fragment = fragment;
        setPosts(posts);
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    /**
     * Replaces the rows; the caller decides when to notify the list.
     */
    public void setPosts(Posts posts) {
        // A null Posts or a null list inside it becomes an empty list, so getItemCount is 0; the
        // list is used as returned, not copied here.
        this.posts = posts != null && posts.getPosts() != null ? posts.getPosts() : new ArrayList<Post>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.comments_adapter_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Post post = posts.get(position);

        // With no avatar URL the pending load for this recycled holder is cancelled and the image
        // cleared, so an earlier row's avatar does not stay.
        if (post.getAvatar() != null && !TextUtils.isEmpty(post.getAvatar().getUrl())) {
            Picasso.with(holder.itemView.getContext()).load(post.getAvatar().getUrl()).into(holder.avatar);
        } else {
            Picasso.with(holder.itemView.getContext()).cancelRequest(holder.avatar);
            holder.avatar.setImageDrawable(null);
        }
        holder.username.setText(post.getPostUserName());
        holder.reputation.setVisibility(post.isShowReputation() ? View.VISIBLE : View.GONE);
        // Set even when hidden; the formatted reputation is wrapped in parentheses.
        holder.reputation.setText("(" + SlickUtils.reputation2KStr(post.getPostUserReputation()) + ")");
        holder.timePosted.setText(SlickUtils.formatPostedTimeAgo(post.getTimePosted()));
        holder.badge.setVisibility(post.isShowBadge() ? View.VISIBLE : View.GONE);
        holder.badge.setText(post.getBadgeText());
        // A null body shows as empty; otherwise the HTML is rendered as styled text.
        holder.body.setText(post.getBody() != null ? Html.fromHtml(post.getBody()) : "");

        // Listeners are set on every bind and capture this position's post, so a recycled holder
        // never acts on the post it showed before.
        holder.reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.openReplyDialog(post);
            }
        });

        // The poster's own post offers edit in place of giving reputation.
        holder.giveRep.setText(post.isCanEdit() ? R.string.edit_post : R.string.give_rep);
        holder.giveRep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, the same flag that chose the label above.
                if (post.isCanEdit()) {
                    fragment.editPost(post);
                } else {
                    fragment.openGiveRepDialog(post);
                }
            }
        });

        // Runs for each bound row, so the fragment can try the scroll again as rows appear.
        fragment.maybeScrollToPost();
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    /**
     * Views are found once when the row is inflated and reused on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView username;
        final TextView reputation;
        final TextView timePosted;
        final TextView badge;
        final TextView body;
        final Button reply;
        final Button giveRep;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.comment_avatar);
            username = view.findViewById(R.id.comment_username);
            reputation = view.findViewById(R.id.comment_reputation);
            timePosted = view.findViewById(R.id.comment_time_posted);
            badge = view.findViewById(R.id.comment_staff_badge);
            body = view.findViewById(R.id.comment_body);
            reply = view.findViewById(R.id.comment_reply);
            giveRep = view.findViewById(R.id.comment_give_rep);
        }
    }
}
