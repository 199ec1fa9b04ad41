/*
 * Fills a list view with comment rows built from Post objects: avatar, HTML body in a WebView,
 * author name, reputation, age, badge and action buttons. Rows are inflated once and recycled
 * through a ViewHolder stored as the view's tag, so each bind resets the widgets' text, visibility
 * and listeners. Button clicks and finished page loads go back to the owning DealDetailFragment.
 * The midnight theme setting decides avatar shaping and how the comment HTML is wrapped.
 */
package net.evlaro.android.deals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.Avatar;
import net.evlaro.android.model.Post;
import net.evlaro.android.model.Posts;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

public class CommentsListAdapter extends BaseAdapter {
	private static final String TAG = CommentsListAdapter.class.getName();
	private List<Post> posts;
	private int threadId;
	private DealDetailFragment parentFragment;
	private ViewHolder viewHolder;
	
	/**
	 * Opening wrapper used only in midnight mode; it sets the comment text colour and the link
	 * colour through inline CSS, and htmlCloseString closes the div.
	 */
	private static final String htmlBodyString = "<div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc}</style>";
	private static final String htmlCloseString = "</div>";
	
	public CommentsListAdapter(DealDetailFragment parentFragment, Posts posts) {
		this.parentFragment = parentFragment;
		this.posts = posts.getPosts();
	}
	
	/**
	 * Replaces the current posts instead of appending: the list is cleared before the batch is
	 * copied in. A null batch, a null list or an empty batch leaves the current posts untouched,
	 * and no refresh is requested here.
	 */
	public void add(Posts additionalResults) {
		if (additionalResults != null && additionalResults.getPosts() != null && additionalResults.getPosts().size() > 0) {
			// The constructor may have stored a null list, so one is created before clearing.
			if (this.posts == null) {
				this.posts = new ArrayList<Post>();
			}
			this.posts.clear();
			this.posts.addAll(additionalResults.getPosts());
		}
	}
	
	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}
	
	@Override
	public int getCount() {
		return posts != null ? posts.size() : 0;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Object getItem(int position) {
		return posts != null && posts.size() > 0 ? posts.get(position) : null;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Post post = (Post)getItem(position);
		viewHolder = null;

		// The first use inflates the row and caches its subviews in a ViewHolder tag. Recycled
		// rows reuse that holder, so every widget below must be reset on each bind.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)parentFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.comments_list_row, parent, false);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
				
			Avatar avatar = post.getAvatar();
			
			if (avatar != null) {
				String avatarUrl = avatar.getUrl();
				Log.d(TAG, "post - avatarUrl: " + avatarUrl);
				
				// The avatar is rounded in midnight mode and left unchanged otherwise. Any
				// exception while starting the load is swallowed, which leaves the image view as
				// it was.
				try {
					Picasso.with(parentFragment.getActivity())
				 		.load(avatarUrl)
				 		.transform(SlickPreferences.midnight_theme ? SlickUtils.ROUNDED_TRANSFORMATION : 
				 			SlickUtils.NO_TRANSFORMATION)
				 		.into(viewHolder.itemAvatar);
				} catch (Exception e) {}
			} 
						
			if (post.getBody() != null) {
				// A new client is set on each bind so its callbacks carry this row's position.
				// Each finished page calls reportCommentReady on the fragment.
				viewHolder.itemComment.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(viewHolder.itemComment, url);
						Log.d(TAG, "comment[" + position + "] page finished");
						parentFragment.reportCommentReady();
					}
					
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links tapped inside a comment are sent to an outside browsable app.
						// Returning true stops the WebView from navigating on its own.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
						browserIntent.setComponent(null);
						parentFragment.getActivity().getLayoutInflater().getContext().startActivity(browserIntent);
					
						return true;
					}
				});
				
				// midnight mode body css
				if (SlickPreferences.midnight_theme) {
					Log.d(TAG, "html body:\n" + post.getBody());
					
					// Example: a body containing background:#f4f4f4 becomes background:#242424
					// inside the grey-text div, which htmlCloseString then closes.
					String html = CommentsListAdapter.htmlBodyString + 
							post.getBody().replace("f4f4f4", "242424") + 
							CommentsListAdapter.htmlCloseString;
					
					Log.d(TAG, "new html:\n" + html);
					
					viewHolder.itemComment.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
					
					viewHolder.itemComment.getSettings();
					viewHolder.itemComment.setBackgroundColor(parentFragment.getResources().getColor(R.color.grey_30));
				} else {
					viewHolder.itemComment.loadDataWithBaseURL(null, post.getBody(), "text/html", "UTF-8", null);
				}
			} else {
				// With no body, a default client replaces the earlier callbacks and empty data
				// clears the previous comment from a recycled row.
				viewHolder.itemComment.setWebViewClient(new WebViewClient());
				viewHolder.itemComment.loadData("", "text/html", "UTF-8");
			}
			
			viewHolder.itemUsername.setText(post.getPostUserName());
			viewHolder.itemUsername.setTypeface(EvlaroApplication.Fonts.OpenSans_Regular);
			
			if (post.isShowReputation()) {
				viewHolder.itemUserReputation.setVisibility(View.VISIBLE);
				String reputation = "(" + SlickUtils.reputation2KStr(post.getPostUserReputation()) + ")";
				viewHolder.itemUserReputation.setText(reputation);
				// The colour string comes from the post. Color.parseColor throws
				// IllegalArgumentException if it cannot parse that string.
				viewHolder.itemUserReputation.setTextColor(Color.parseColor(post.getPostUserReputationColor()));
				viewHolder.itemUserReputation.setTypeface(EvlaroApplication.Fonts.OpenSans_Regular);
			} else {
				viewHolder.itemUserReputation.setVisibility(View.GONE);
			}
			
			viewHolder.itemTimePosted.setText(SlickUtils.formatPostedTimeAgo(post.getTimePosted()));
			viewHolder.itemTimePosted.setTypeface(EvlaroApplication.Fonts.OpenSans_Regular);
			
			if (post.isShowBadge()) {
				viewHolder.itemStaffLabel.setVisibility(View.VISIBLE);
				viewHolder.itemStaffLabel.setText(post.getBadgeText());
				// Badge colours arrive without a leading hash. Missing ones fall back to #FFFFFFFF
				// for the text and #a7a7a7 for the background. Example: a badge colour of 00aa00
				// parses as #00aa00.
				viewHolder.itemStaffLabel.setTextColor
				(Color.parseColor("#" + (post.getBadgeColor() != null ? 
						post.getBadgeColor() : "FFFFFFFF")));
				
				viewHolder.itemStaffLabel.setBackgroundColor(Color.parseColor("#" + (post.getBadgeBackgroundColor() != null ? 
						post.getBadgeBackgroundColor() : 
							"a7a7a7")));
			} else {
				viewHolder.itemStaffLabel.setVisibility(View.GONE);
			}
			
			// For editable posts the reputation button becomes an Edit button and Helpful is
			// hidden. Otherwise the original label saved in the holder is restored, because a
			// recycled row may still read Edit.
			if (post.isCanEdit()) {
				viewHolder.itemGiveRep.setText("Edit");
				
				viewHolder.itemGiveRep.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						((DealDetailFragment)parentFragment).showEditPost(post);
					}
				});
				
				viewHolder.itemHelpful.setVisibility(View.GONE);
			} else {
				viewHolder.itemGiveRep.setText(viewHolder.giveRepText);
				viewHolder.itemHelpful.setVisibility(View.VISIBLE);
				viewHolder.itemGiveRep.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						((DealDetailFragment)parentFragment).showGiveReputation(post);
					}
				});
				
				// A score of zero shows the plain label without a count.
				if (post.getHelpfulCommentScore() != 0) {
					// Example: a score of 3 shows the helpful string followed by (3).
					viewHolder.itemHelpful.setText(parentFragment.getResources().getString(R.string.helpful) + "("
							+ post.getHelpfulCommentScore() + ")");
				} else {
					viewHolder.itemHelpful.setText(parentFragment.getResources().getString(R.string.helpful));
				}
				
				// Captures this row's holder so the helpful dialog receives it even after the
				// shared viewHolder field has moved on to another row.
				final ViewHolder holder = viewHolder;
				viewHolder.itemHelpful.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						((DealDetailFragment)parentFragment).showHelpfulDialog(post, holder);
					}
				});
			}
			
			viewHolder.itemReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					((DealDetailFragment)parentFragment).showQuoteReply(post);
				}
			});
		return convertView;
	}

	public static class ViewHolder {
		private final ImageView itemAvatar;
		private final WebView itemComment;
		private final TextView itemUsername;
		private final TextView itemUserReputation;
		private final TextView itemTimePosted;
		private final TextView itemStaffLabel;
		private final Button itemReply;
		private final Button itemGiveRep;
		final Button itemHelpful;
		private final CharSequence giveRepText;
		
		public ViewHolder(final View view) {
			this.itemAvatar = (ImageView)view.findViewById(R.id.comment_avatar);
			this.itemComment = (WebView)view.findViewById(R.id.comment_description);
			this.itemUsername = (TextView)view.findViewById(R.id.comment_username);
			this.itemUserReputation = (TextView)view.findViewById(R.id.comment_reputation);
			this.itemTimePosted = (TextView)view.findViewById(R.id.comment_time_posted);
			this.itemStaffLabel = (TextView)view.findViewById(R.id.comment_staff_badge);
			this.itemReply = (Button)view.findViewById(R.id.comment_reply);
			this.itemGiveRep = (Button)view.findViewById(R.id.comment_give_rep);
			this.itemHelpful = (Button)view.findViewById(R.id.comment_helpful);
			// Keeps the button's layout label so getView can put it back after the row has shown
			// Edit.
			this.giveRepText = this.itemGiveRep.getText();
		}
	}
}
