/*
 * Dialog fragment that inflates the edit-post layout, focuses its text field and asks for the soft
 * keyboard to be shown. Its post button only dismisses the dialog; the entered text is not read
 * here, and the DialogInterface click callback does nothing.
 */
package net.evlaro.android.deals;

import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import net.evlaro.android.R;

public class EditPostDialog  extends DialogFragment implements DialogInterface.OnClickListener {
	private Button editButton;
    private EditText editText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.edit_post_dialog, container);
	    editText = (EditText)view.findViewById(R.id.reply_text);
	    editButton = (Button)view.findViewById(R.id.reply_post);

	    editText.requestFocus();
	    // Focus is requested first, so the visible soft-input state opens the keyboard on the text
	    // field.
	    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    
	    editButton.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		getDialog().dismiss();
	    	}
		});

		return view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {}
}
