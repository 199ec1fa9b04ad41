/*
 * Shows a deal's editor notes, an HTML fragment, in a WebView inside a wrapper that toggles
 * between a fixed collapsed height and its full content height. The deal arrives through the
 * fragment arguments set by newInstance and is read in onCreate; it is saved and restored together
 * with a thread under TAG-based keys. onCreateView wraps the notes in a full HTML page and loads
 * it as base64. A midnight-theme variant adds text and link colours and a dark background, and the
 * More button is hidden when the stripped text is short.
 */
package net.evlaro.android.deals;

import android.os.Bundle;
import androidx.core.content.ContextCompat;
import android.util.Base64;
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
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Thread;
import net.evlaro.android.utility.AppPreferences;
import net.evlaro.android.utility.SDWebView;
import net.evlaro.android.utility.EvlaroUtils;

public class EditorNotesFragment extends DealOutclickFragment {
    private static final String TAG = EditorNotesFragment.class.getName();

    private TextView headerView;
    private WebView notesView;
    private TextView moreButton;
    private RelativeLayout notesWrapper;
    private RelativeLayout.LayoutParams notesLayoutParams;
    private LinearLayout.LayoutParams wrapperLayoutParams;
    /**
     * True while the notes are shown at full height; only the More/Less button flips it.
     */
    private boolean expanded = false;

    private Deal deal;
    private Thread thread;

    /**
     * Only the deal is put into the arguments, so onCreate reads a null thread on this path.
     */
    public static EditorNotesFragment newInstance(Deal deal) {
        EditorNotesFragment fragment = new EditorNotesFragment();
        // Supply the deal as an argument.
        Bundle args = new Bundle();
        args.putSerializable(TAG + "_mDeal", deal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs after onCreateView in the fragment lifecycle, so the restored deal and thread
        // replace the fields only after the view has been built from the arguments.
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            deal = (Deal) savedInstanceState.getSerializable(TAG + "_mDeal");
            thread = (Thread) savedInstanceState.getSerializable(TAG + "_mThread");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Either value may be null; putSerializable stores null as is.
        outState.putSerializable(TAG + "_mDeal", deal);
        outState.putSerializable(TAG + "_mThread", thread);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // read the deal and thread from the fragment arguments
        if (getArguments() != null) {
            deal = (Deal) getArguments().getSerializable(TAG + "_mDeal");
            thread = (Thread) getArguments().getSerializable(TAG + "_mThread");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deal_details_editor_notes, container, false);
        // Requires a non-null deal from the arguments; the notes string feeds both the page and
        // the length check.
        final String notesContent = deal.getEditorNotes();

        headerView = (TextView) view.findViewById(R.id.deal_details_editors_notes_header);
        headerView.setTypeface(EvlaroApplication.Fonts.openSansSemibold);
        notesView = (WebView) view.findViewById(R.id.deal_details_editors_notes);
        notesWrapper = (RelativeLayout) view.findViewById(R.id.deal_details_editors_notes_wrapper);
        moreButton = (TextView) view.findViewById(R.id.deal_details_editors_notes_more);
        SDWebView.setupWebView(getActivity(), notesView);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                // Expanding sets both the wrapper and the WebView to wrap their content.
                // Collapsing fixes the WebView at 140dp and the wrapper at 160dp, converted to
                // pixels for this screen, and moves focus to the wrapper. The button label flips
                // between less and more to match.
                if (!expanded) {
                    expanded = true;
                    moreButton.setText(getContext().getString(R.string.label_less));
                    notesLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    wrapperLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    notesWrapper.setLayoutParams(wrapperLayoutParams);
                    notesView.setLayoutParams(notesLayoutParams);
                } else {
                    expanded = false;
                    moreButton.setText(getContext().getString(R.string.label_more));
                    notesLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, EvlaroUtils.dpToPx(getContext(),140));
                    wrapperLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, EvlaroUtils.dpToPx(getContext(),160));
                    notesWrapper.setLayoutParams(wrapperLayoutParams);
                    notesView.setLayoutParams(notesLayoutParams);
                    notesWrapper.requestFocus();
                }
            }
        });

        // Page navigation goes through the WebViewClient inherited from DealOutclickFragment.
        notesView.setWebViewClient(OverLoadedWebViewClient);

        if (AppPreferences.midnightTheme) {
            // In the midnight variant the notes sit in a div with grey text and blue, undecorated
            // links, on a grey_30 WebView background.
            String values = "<html><head><script src=\"https://evlaro.net/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://evlaro.net/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body><div style=\"color:#a7a7a7\"><style>a:link {color: #0072bc; text-decoration:none;}</style>" + notesContent + "</div></body></html>";

            // Passing the HTML to loadData as base64 means characters such as '#' and '%' need no
            // percent-escaping; getBytes uses the platform default charset.
            String encoded = Base64.encodeToString(values.getBytes(), Base64.DEFAULT);
            notesView.loadData(encoded, "text/html", "base64");

            WebSettings webSettings = notesView.getSettings();
            notesView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.grey_30));
        } else {
            String values = "<html><head><script src=\"https://evlaro.net/scripts/bundles/article.mobile.js?5338\" async crossorigin=\"anonymous\"></script><link rel=\"stylesheet\" type=\"text/css\" href=\"https://evlaro.net/min/?g=css&style=14&n=m3CMSArticle,articleEmbeddedContent\"><style>img{max-width: 100%; width:auto; height: auto;}</style></head><body>" + notesContent + "</body></html>";

            String encoded = Base64.encodeToString(values.getBytes(), Base64.DEFAULT);
            notesView.loadData(encoded, "text/html", "base64");
        }

        // Length is measured on the text with tags stripped, so markup does not count: 250 visible
        // characters inside much longer HTML still count as short.
        String content = EvlaroUtils.stripHtmlTags(notesContent);

        // Short notes are shown at full height at once and the More button is removed, so the
        // toggle can never be reached for them.
        if (content.length() < 300) {
            notesLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            wrapperLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            notesWrapper.setLayoutParams(wrapperLayoutParams);
            notesView.setLayoutParams(notesLayoutParams);
            moreButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Drops the view references held by the fragment.
        headerView = null;
        notesView = null;
        super.onDestroy();
    }
}
