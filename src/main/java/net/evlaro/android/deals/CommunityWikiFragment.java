/*
 * Shows a deal's community wiki post as HTML in a WebView that starts collapsed and can be
 * expanded with a more/less button. The HTML comes in through newInstance's arguments, is read in
 * onCreate, written back in onSaveInstanceState and restored in onViewStateRestored, all under the
 * same "postHtml" key. onCreateView wraps the post in a fixed page head styled for dark or light
 * mode, loads it as base64 data, and hides the toggle when the stripped text is short. The click
 * handler and the short-post branch share the expanded flag and the layout-param fields, and
 * onDestroy and onDestroyView clear the view references.
 */
package net.evlaro.android.deals;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.utility.Globals;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.Utils;

public class CommunityWikiFragment extends DealOutclickFragment {

    private static final String TAG = CommunityWikiFragment.class.getName();
    /**
     * Holds the raw post markup. It stays null
     * when no argument was given.
     */
    private String postHtml;

    private TextView headerView;
    private WebView postView;
    private RelativeLayout postWrapper;
    private TextView moreButton;

    private RelativeLayout.LayoutParams postLayoutParams;
    private LinearLayout.LayoutParams wrapperLayoutParams;

    /**
     * False means the post is at its collapsed height. Only the more button's handler flips it.
     */
    private boolean expanded = false;

    /* Methods */

    public static CommunityWikiFragment newInstance(String postHtml) {

        CommunityWikiFragment fragment = new CommunityWikiFragment();

        // Storing the HTML in the arguments lets onCreate read it back from getArguments whenever
        // the fragment is created again.
        Bundle args = new Bundle();
        args.putString("postHtml", postHtml);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saved under the same key the arguments use, so onViewStateRestored can read it back.
        outState.putString("postHtml", postHtml);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // A saved bundle, when present, overwrites postHtml with the saved value.
        if (savedInstanceState != null) {
            postHtml = savedInstanceState.getString("postHtml");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the fragment was not made through newInstance, and postHtml
        // then stays null.
        if (getArguments() != null) {
            postHtml = getArguments().getString("postHtml");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deal_details_community_wiki, container, false);

        postView = (WebView)view.findViewById(R.id.deal_details_community_wiki_post);

        headerView = (TextView) view.findViewById(R.id.deal_details_community_wiki_header);
        headerView.setTypeface(EvlaroApplication.Typefaces.header);

        postWrapper = (RelativeLayout) view.findViewById(R.id.deal_details_community_wiki_post_wrapper);
        moreButton = (TextView) view.findViewById(R.id.deal_details_community_wiki_post_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                // Expanding switches both the wrapper and the WebView to WRAP_CONTENT so the whole
                // post shows, and the button then reads less.
                if (!expanded) {
                    expanded = true;
                    moreButton.setText(getContext().getString(R.string.label_less));

                    postLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    wrapperLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    postWrapper.setLayoutParams(wrapperLayoutParams);
                    postView.setLayoutParams(postLayoutParams);
                } else {
                    expanded = false;
                    moreButton.setText(getContext().getString(R.string.label_more));

                    // Collapsing caps the WebView at 150dp inside a 170dp wrapper, which leaves
                    // 20dp of wrapper height below the post. dpToPx turns each value into pixels
                    // for the device.
                    postLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(getContext(), 150));
                    wrapperLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dpToPx(getContext(), 170));
                    postWrapper.setLayoutParams(wrapperLayoutParams);
                    postView.setLayoutParams(postLayoutParams);
                    postWrapper.requestFocus();
                }
            }
        });

        // Any exception while configuring or loading the WebView is logged and swallowed, so the
        // inflated view is still returned.
        try {

            // With no post, the WebView is neither configured nor loaded, and the toggle stays
            // visible.
            if (postHtml != null) {
                postView.setWebViewClient(OverLoadedWebViewClient);
                SDWebView.configure(getActivity(), postView);

                if (Globals.darkMode) {
                    // Dark mode wraps the post in a div with grey text and its own link color. The
                    // post markup is concatenated between the fixed head and the closing tags.
                    String html = "<html><head><script src=\"https://shop.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://shop.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body><div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc; text-decoration:none;}</style>" + postHtml + "</div></body></html>";
                    // Base64 keeps loadData from misreading characters such as # or % in the
                    // markup. getBytes uses the platform default charset.
                    String data = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
                    postView.loadData(data, "text/html", "base64");

                    postView.getSettings();
                    postView.getSettings().setDomStorageEnabled(true);
                    // The background matches the dark theme. DOM storage is turned on only in this
                    // branch.
                    postView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_30));
                } else {
                    String html = "<html><head><script src=\"https://shop.example/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://shop.example/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + postHtml + "</body></html>";
                    String data = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
                    postView.loadData(data, "text/html", "base64");
                }

                // Short posts are shown in full without the more/less toggle.
                String postText = Utils.stripHtml(postHtml);
                // The length test uses the text left after stripHtml, so tags don't count. At 299
                // characters the WebView and wrapper become WRAP_CONTENT and the toggle is hidden,
                // while at 300 the layout's initial sizes stay. postHtml keeps the markup, and
                // onSaveInstanceState stores it.
                if (postText.length() < 300) {

                    postLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    wrapperLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    postWrapper.setLayoutParams(wrapperLayoutParams);
                    postView.setLayoutParams(postLayoutParams);
                    moreButton.setVisibility(View.GONE);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Trying to catch errors on Nexus devices - ex: " + e, e);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // The header and WebView references are cleared before super.onDestroy runs.
        headerView = null;

        if (postView != null) {
            postView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clears only the WebView reference, after super.onDestroyView has run.
        if (postView != null) {
            postView = null;
        }
    }
}
