/*
 * Shows a community wiki post, given as an HTML string, in a WebView inside a wrapper that toggles
 * between a fixed collapsed height and its full content height. The HTML comes in through the
 * "postHtml" argument set by newInstance, is read in onCreate, and is saved and restored under the
 * same key. onCreateView wraps it in a full HTML page, with a midnight-theme variant, and loads it
 * as base64. The More button is hidden when the stripped text is short, and all rendering sits in
 * a try block that logs any exception instead of throwing it.
 */
package net.evlaro.android.deals;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;

import net.evlaro.android.DealOutclickFragment;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

public class WikiPostFragment extends DealOutclickFragment {
    private static final String TAG = WikiPostFragment.class.getName();

    private TextView header;
    private WebView postView;
    private TextView moreButton;
    private RelativeLayout postWrapper;
    private RelativeLayout.LayoutParams postLayoutParams;
    private LinearLayout.LayoutParams wrapperLayoutParams;
    /**
     * True while the post is shown at full height; only the More/Less button flips it.
     */
    private boolean expanded = false;
    private String postHtml;

    public static WikiPostFragment newInstance(String postHtml) {
        WikiPostFragment fragment = new WikiPostFragment();

        Bundle args = new Bundle();
        // The same key is used in onCreate, onSaveInstanceState and onViewStateRestored.
        args.putString("postHtml", postHtml);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // This method runs after onCreateView, so a restored value replaces the field only after
        // the view has already been built from the arguments.
        if (savedInstanceState != null) {
            postHtml = savedInstanceState.getString("postHtml");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read the post HTML from the fragment arguments
        if (getArguments() != null) {
            postHtml = getArguments().getString("postHtml");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deal_details_community_wiki, container, false);

        postView = (WebView) view.findViewById(R.id.deal_details_community_wiki_post);
        header = (TextView) view.findViewById(R.id.deal_details_community_wiki_header);
        header.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        postWrapper = (RelativeLayout) view.findViewById(R.id.deal_details_community_wiki_post_wrapper);
        moreButton = (TextView) view.findViewById(R.id.deal_details_community_wiki_post_more);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                // Expanding sets both the wrapper and the WebView to wrap their content.
                // Collapsing fixes the WebView at 150dp and the wrapper at 170dp in pixels and
                // moves focus to the wrapper.
                if (!expanded) {
                    expanded = true;
                    moreButton.setText(getContext().getString(R.string.label_less));
                    postLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    wrapperLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    postWrapper.setLayoutParams(wrapperLayoutParams);
                    postView.setLayoutParams(postLayoutParams);
                } else {
                    expanded = false;
                    moreButton.setText(getContext().getString(R.string.label_more));
                    postLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, EvlaroUtils.dpToPx(getContext(),150));
                    wrapperLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, EvlaroUtils.dpToPx(getContext(),170));
                    postWrapper.setLayoutParams(wrapperLayoutParams);
                    postView.setLayoutParams(postLayoutParams);
                    postWrapper.requestFocus();
                }
            }
        });

        // Any exception from setup, loading or layout is logged, and the view is still returned,
        // possibly without content.
        try {
            // With no HTML, no client or settings are applied, nothing is loaded and the More
            // button keeps its layout visibility.
            if (postHtml != null) {
                postView.setWebViewClient(OverLoadedWebViewClient);
                SDWebView.setupWebView(getActivity(), postView);

                if (AppPreferences.midnightTheme) {
                    // In the midnight variant the post sits inside a grey-text div with blue,
                    // undecorated links; DOM storage is turned on and the background is grey_30.
                    String values = "<html><head><script src=\"https://evlaro.net/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://evlaro.net/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body><div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc; text-decoration:none;}</style>" + postHtml + "</div></body></html>";

                    // Base64 spares percent-escaping '#' and '%' in the HTML passed to loadData;
                    // getBytes uses the platform default charset.
                    String encoded = Base64.encodeToString(values.getBytes(), Base64.DEFAULT);
                    postView.loadData(encoded, "text/html", "base64");

                    WebSettings webSettings = postView.getSettings();
                    webSettings.setDomStorageEnabled(true);

                    postView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_30));
                } else {
                    String values = "<html><head><script src=\"https://evlaro.net/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://evlaro.net/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + postHtml + "</body></html>";

                    String encoded = Base64.encodeToString(values.getBytes(), Base64.DEFAULT);
                    postView.loadData(encoded, "text/html", "base64");
                }

                // Tags are stripped, so only visible text counts toward the 300-character limit: a
                // post with 200 characters of text is short however long its markup.
                String plainText = EvlaroUtils.stripHtmlTags(postHtml);

                // Short posts show at full height and lose the More button.
                if (plainText.length() < 300) {
                    postLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    wrapperLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    postWrapper.setLayoutParams(wrapperLayoutParams);
                    postView.setLayoutParams(postLayoutParams);
                    moreButton.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            // Trying to catch errors on Nexus devices
            Log.e(TAG, "Trying to catch errors on Nexus devices - ex: " + ex, ex);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the header and WebView references.
        header = null;
        postView = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null post is stored as null.
        outState.putString("postHtml", postHtml);
        super.onSaveInstanceState(outState);
    }
}
