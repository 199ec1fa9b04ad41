/*
 * Shows a bottom-anchored input dialog with one text box and one button, then hands the typed text
 * back to the Activity or Fragment that created it. newInstance records in the arguments Bundle
 * whether the listener is an Activity or a target Fragment, along with an action code. This lets
 * onAttach find the listener again and onCreate restore the code after the system recreates the
 * dialog. Pressing the button adds the text under COMMENT_TEXT to those same arguments, calls
 * onDialogButtonClick with the action code and dismisses the dialog.
 */
package net.evlaro.android.deals;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import net.evlaro.android.R;

public class PostCommentFragment extends DialogFragment {

    public static final String TEXT_HINT = "text_hint";
    public static final String BUTTON_LABEL = "button_label";
    public static final String COMMENT_TEXT = "comment_text";
    private static final String ARG_LISTENER_TYPE = "listenerType";
    private static final String ARG_ACTION_CODE = "actionCode";
    private static final String TAG = PostCommentFragment.class.getName();
    private EditText mEditText;
    private Button mButton;
    private String mTextHint, mButtonLabel;
    private int actionCode;
    private DialogListener mListener;

    /**
     * Stored in the arguments as a Serializable so the listener kind survives recreation.
     */
    enum ListenerType {ACTIVITY, FRAGMENT}

    /**
     * args must be non-null: createInstance writes the listener type into it and the Bundle
     * becomes the fragment's arguments, so its TEXT_HINT and BUTTON_LABEL entries set the hint and
     * the label. A listener that is neither an Activity nor a Fragment is rejected with
     * IllegalArgumentException.
     */
    public static PostCommentFragment newInstance(DialogListener listener, int actionCode, Bundle args) {
        Log.d(TAG, "newInstance");
        PostCommentFragment fragment;
        if (listener instanceof Activity) {
            fragment = createInstance(ListenerType.ACTIVITY, args);
        } else if (listener instanceof Fragment) {
            fragment = createInstance(ListenerType.FRAGMENT, args);
            // A Fragment listener is registered as the target fragment with request code 0 so that
            // onAttach can look it up again through getTargetFragment.
            fragment.setTargetFragment((Fragment) listener, 0);
        } else {
            throw new IllegalArgumentException(listener.getClass() + " must be either an Activity or a Fragment");
        }

        // actionCode is also stored in the arguments, so it is restored if the system
        // recreates the dialog.
        fragment.setActionCode(actionCode);
        return fragment;
    }

    private static PostCommentFragment createInstance(ListenerType type, Bundle args) {
        Log.d(TAG, "createInstance");
        PostCommentFragment fragment = new PostCommentFragment();

        args.putSerializable(ARG_LISTENER_TYPE, type);
        fragment.setArguments(args);

        return fragment;
    }

    private void setActionCode(int actionCode) {
        this.actionCode = actionCode;
        // Must run after setArguments, because getArguments would otherwise return null.
        getArguments().putInt(ARG_ACTION_CODE, actionCode);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");

        // The listener is resolved from the stored type on every attach rather than being kept
        // across recreation. The cast fails if the Activity or target Fragment does not implement
        // DialogListener.
        ListenerType listenerType = (ListenerType) getArguments().getSerializable(ARG_LISTENER_TYPE);
        switch (listenerType) {
            case ACTIVITY:
                mListener = (DialogListener) activity;
                break;
            case FRAGMENT:
                mListener = (DialogListener) getTargetFragment();
                break;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");

        // Cleared so that the button handler skips the callback once the dialog is detached.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // Read hint and button label from the arguments
        if (getArguments() != null) {
            mTextHint = getArguments().getString(TEXT_HINT);
            mButtonLabel = getArguments().getString(BUTTON_LABEL);
            // Keeps the field's current value when the key is absent.
            actionCode = getArguments().getInt(ARG_ACTION_CODE, actionCode);
        }

        // API 21 and above use the Material input-method theme with a normal frame; older versions
        // use the Holo one without a frame.
        if (Build.VERSION.SDK_INT >= 21) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_InputMethod);
        } else {
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_InputMethod);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // onActivityCreated runs after onCreateView, so this gravity replaces the BOTTOM | RIGHT
        // set in setDialogPosition, while that method's y offset remains.
        getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout to use as dialog or embedded fragment
        View view = inflater.inflate(R.layout.edit_post_dialog, container, false);

        // Find the EditText in this view
        mEditText = (EditText) view.findViewById(R.id.reply_text);
        mButton = (Button) view.findViewById(R.id.reply_post);

        mEditText.setHint(mTextHint);
        mButton.setText(mButtonLabel);
        // Removes the button's text transformation so the label appears exactly as passed in, for
        // instance without a theme's all-caps style.
        mButton.setTransformationMethod(null);

        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setCancelable(true);
        setDialogPosition();

        // Request mEditText focus so that the IME will be automatically shown
        mEditText.requestFocus();


        final PostCommentFragment fragment = this;

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Bundle extras = fragment.getArguments();
                    // The comment text is written into the fragment's own arguments Bundle, and
                    // that same Bundle goes to the listener. The listener therefore also receives
                    // the hint, label, listener type and action code entries.
                    extras.putString(COMMENT_TEXT, mEditText.getText().toString());
                    mListener.onDialogButtonClick(actionCode, extras);
                }
                // Dismisses the dialog whether or not a listener was attached.
                fragment.dismiss();
            }
        });

        return view;
    }

    private void setDialogPosition() {
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);

        WindowManager.LayoutParams windowParams = window.getAttributes();
        // A y offset of -10 pixels relative to the bottom edge chosen by the gravity.
        windowParams.y = -10;
        window.setAttributes(windowParams);
    }


    public interface DialogListener {
        public void onDialogButtonClick(int actionCode, Bundle extras);
    }
}
