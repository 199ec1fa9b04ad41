/*
 * A bottom-anchored text-entry dialog that returns what the user typed to an Activity or Fragment
 * listener, with a report mode that adds reason checkboxes and requires at least one to be ticked.
 * newInstance decides the listener kind and records it in the arguments bundle, and onAttach reads
 * it back to find the listener. createInstance reuses one static fragment, so the arguments,
 * request code and reply field are shared by every caller. On the button click, the typed text and
 * the checked reasons, both kept in that same arguments bundle, go to the listener with the static
 * request code, and the dialog is dismissed and reset.
 */
package net.evlaro.android.deals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.heapanalytics.android.internal.HeapInternal;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;

public class EditPostDialogFragment extends androidx.fragment.app.DialogFragment {
    /**
     * Receives the request code given to newInstance and the dialog's arguments bundle, which
     * holds the typed text under "comment_text" and, in report mode, the comma-joined reasons
     * under "report_type".
     */
    public interface DialogButtonListener {
        void onDialogButtonClick(int requestCode, Bundle inputBundle);
    }

    /**
     * Saved in the arguments so onAttach can locate the listener again: the host activity, or the
     * target fragment.
     */
    enum ListenerType {
        ACTIVITY, FRAGMENT
    }

    private static final String TAG = EditPostDialogFragment.class.getName();
    /**
     * Static, so every show overwrites it; the click handler passes it to the listener and
     * onResume compares it with lastRequestCode.
     */
    private static int requestCode = 0;
    /**
     * Request code seen by the last onResume; when a show arrives with a different code, the reply
     * text is cleared. Example: a draft typed under code 3 and cancelled by touching outside is
     * still there when shown again with 3, but is erased when shown with 5.
     */
    private static int lastRequestCode = 0;
    private static EditPostDialogFragment instance = null;
    /**
     * A listener that is neither an Activity nor a Fragment gets IllegalArgumentException; a null
     * listener fails with NullPointerException at getClass(). arguments must not be null, as
     * createInstance writes into it.
     */
    public static EditPostDialogFragment newInstance(final DialogButtonListener listener, final int requestCode, final Bundle arguments) {
        Log.d(TAG, "newInstance");
        EditPostDialogFragment fragment = null;

        if(listener instanceof Activity) {
            fragment = createInstance(ListenerType.ACTIVITY, arguments);
        } else if(listener instanceof Fragment) {
            fragment = createInstance(ListenerType.FRAGMENT, arguments);
            // The fragment is kept as target so onAttach can fetch it; the real request code lives
            // in the static field, not in this 0.
            fragment.setTargetFragment(((Fragment)listener), 0);
        } else {
            throw new IllegalArgumentException(listener.getClass() + " must be either an Activity or a Fragment");
        }
        fragment.setRequestCode(requestCode);
        return fragment;
    }

    private static EditPostDialogFragment createInstance(final ListenerType listenerType, final Bundle arguments) {
        Log.d(TAG, "createInstance");
        // Only the first call creates a fragment; later calls replace the arguments of that same
        // object.
        if(instance == null) {
            instance = new EditPostDialogFragment();
        }

        arguments.putSerializable("listenerType", listenerType);
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Static and shared with the reused instance; onDestroyView sets it to null.
     */
    private static EditText replyText;
    private String hintText;
    private String buttonLabel;
    private DialogButtonListener listener;
    /**
     * Set by the caller before showing; it chooses the checkbox UI in onCreateView and onResume,
     * the reason check on click, and whether onDismiss closes reportDialog.
     */
    private boolean reportMode;
    private View rootView;
    private Dialog reportDialog;

    public void setRequestCode(int c) {
        requestCode  = c;
    }

    public boolean isReportMode() {
        return reportMode;
    }

    public void setReportMode(boolean reportMode) {
        this.reportMode = reportMode;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        ListenerType listenerType = (ListenerType) getArguments().getSerializable("listenerType");
        switch(listenerType) {
            case ACTIVITY:
                listener = (DialogButtonListener)activity;
                break;
            case FRAGMENT:
                listener = (DialogButtonListener) getTargetFragment();
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");

        // With the listener null, the button still dismisses the dialog but skips both the reason
        // check and the callback.
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is a static single instance: drop what holds this view's activity.
        replyText = null;
        rootView = null;
        reportDialog = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        if (getArguments() != null) {
            hintText = getArguments().getString("text_hint");
            buttonLabel = getArguments().getString("button_label");
        }
        // API 21 and later use the Material input-method theme with a frame; older releases use
        // the Holo one without a frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            setStyle(STYLE_NORMAL, android.R.style.Theme_Material_InputMethod);
        } else {
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_InputMethod);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        // Runs after onCreateView, so this gravity replaces the RIGHT|BOTTOM set in
        // positionWindow, while the y offset set there stays.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getDialog().getWindow().setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        final EditPostDialogFragment fragment = this;
        rootView = inflater.inflate(R.layout.edit_post_dialog, container, false);
        replyText = (EditText) rootView.findViewById(R.id.reply_text);
        final Button button = (Button) rootView.findViewById(R.id.reply_post);
        replyText.setHint(hintText);
        button.setText(buttonLabel);
        replyText.requestFocus();
        // A null transformation method shows the label exactly as given, without the theme's
        // all-caps transformation.
        button.setTransformationMethod(null);

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);

        positionWindow();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HeapInternal.captureClick(v);
                if (listener != null) {
                    // The arguments bundle itself is filled, so the text and report_type stay in
                    // it for the next show of the reused fragment.
                    Bundle inputData = fragment.getArguments();
                    inputData.putString("comment_text", replyText.getText().toString());

                    if (isReportMode()) {
                        final String reportType = (String) inputData.get("report_type");
                        // An empty string means no box is ticked, since the checkbox listener
                        // joins an empty map to ""; returning here keeps the dialog open with its
                        // text.
                        if (reportType == null || reportType.isEmpty()) {
                            Toast toast = Toast.makeText(
                                    getContext(),
                                    getContext().getResources().getString(R.string.select_reason_for_post),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                    }
                    listener.onDialogButtonClick(requestCode, inputData);
                }
                fragment.dismiss();
                // Cleared after a send so the next show starts empty even with the same request
                // code.
                replyText.setText("");

                if (isReportMode()) {
                    // Unticking fires the shared checkbox listener for each ticked box, which
                    // removes its label and rewrites report_type, so it ends as "".
                    clearCheckboxes(rootView);
                }
            }
        });
        // The checkbox wiring and the companion dialog are set up only when report mode is already
        // on as the view is created.
        if (isReportMode()) {
            setupReportView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (isReportMode()) {
            // Closes the zero-sized companion dialog created in setupReportView.
            reportDialog.dismiss();
        }
    }

    @Override
    public void onResume() {

        // Checkbox visibility is set on every resume because report mode can differ between shows
        // of the reused fragment.
        if (lastRequestCode != requestCode) {
            lastRequestCode  = requestCode;
            replyText.setText("");
        }

        if (isReportMode()) {
            showCheckboxes(rootView);
        } else {
            hideCheckboxes(rootView);
        }
        super.onResume();
    }

    private void positionWindow() {
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        WindowManager.LayoutParams windowParams = dialogWindow.getAttributes();
        // For a bottom-gravity window, y is an offset from the bottom edge; here it is -10.
        windowParams.y = -10;
        dialogWindow.setAttributes(windowParams);
    }

    /**
     * Expects all four checkboxes in the inflated layout; a missing one fails with
     * NullPointerException.
     */
    public void clearCheckboxes(View rootView) {
        CheckBox rep = (CheckBox) rootView.findViewById(R.id.checkbox_repost);
        CheckBox spam = (CheckBox) rootView.findViewById(R.id.checkbox_spam);
        CheckBox troll = (CheckBox) rootView.findViewById(R.id.checkbox_troll);
        CheckBox other = (CheckBox) rootView.findViewById(R.id.checkbox_other);

        rep.setChecked(false);
        spam.setChecked(false);
        troll.setChecked(false);
        other.setChecked(false);
    }

    public void hideCheckboxes(View rootView){
        LinearLayout checkBoxesLayout = (LinearLayout) rootView.findViewById(R.id.checkboxes_layout);
        checkBoxesLayout.setVisibility(View.GONE);
    }

    public void showCheckboxes(View rootView){
        LinearLayout checkBoxesLayout = (LinearLayout) rootView.findViewById(R.id.checkboxes_layout);
        checkBoxesLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the reason checkboxes and sets their fonts. It shows an empty, zero-sized AlertDialog
     * kept in reportDialog, and gives all four boxes one listener that keeps report_type in the
     * arguments in step with the ticked boxes.
     */
    public void setupReportView(View rootView){
        LinearLayout checkBoxesLayout = (LinearLayout) rootView.findViewById(R.id.checkboxes_layout);
        checkBoxesLayout.setVisibility(View.VISIBLE);
        TextView title = (TextView) rootView.findViewById(R.id.post_title);
        CheckBox repost = (CheckBox) rootView.findViewById(R.id.checkbox_repost);
        CheckBox spam = (CheckBox) rootView.findViewById(R.id.checkbox_spam);
        CheckBox troll = (CheckBox) rootView.findViewById(R.id.checkbox_troll);
        CheckBox other = (CheckBox) rootView.findViewById(R.id.checkbox_other);
        // Keys are the ticked boxes' labels and values are empty; because this is a HashMap, its
        // order, and so the order in report_type, follows hashing rather than screen order.
        final Map<String, String> selected = new HashMap<>();
        reportDialog = new AlertDialog.Builder(getActivity()).create();
        reportDialog.show();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(reportDialog.getWindow().getAttributes());
        // A width and height of 0 keep the shown dialog from taking up visible space.
        params.width = 0;
        params.height = 0;
        reportDialog.getWindow().setAttributes(params);
        title.setTypeface(EvlaroApplication.Fonts.openSansBold);
        repost.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        spam.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        troll.setTypeface(EvlaroApplication.Fonts.openSansRegular);
        other.setTypeface(EvlaroApplication.Fonts.openSansRegular);

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                HeapInternal.captureClick(buttonView, isChecked);
                // Ticked boxes get a blue button tint and unticked ones grey.
                if (isChecked) {
                    selected.put(buttonView.getText().toString(), "");
                    buttonView.setButtonTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getContext(), R.color.blue_sd)));
                } else {
                    selected.remove(buttonView.getText().toString());
                    buttonView.setButtonTintList(ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(getContext(), R.color.grey_cc)));
                }
                // Each entry joins as label plus "" plus "", and entries join with ",". With boxes
                // labelled A and B ticked, the result is "A,B" or "B,A".
                Joiner.MapJoiner joiner = Joiner.on(",").withKeyValueSeparator("");
                Bundle b = EditPostDialogFragment.this.getArguments();
                b.putString("report_type", joiner.join(selected));
                EditPostDialogFragment.this.setArguments(b);
            }
        };
        repost.setOnCheckedChangeListener(listener);
        spam.setOnCheckedChangeListener(listener);
        troll.setOnCheckedChangeListener(listener);
        other.setOnCheckedChangeListener(listener);
    }
}
