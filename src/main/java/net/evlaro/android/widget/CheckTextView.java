package net.evlaro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

/**
 * A text row with a check mark that a tap turns on and off (the favourite and reminder choices).
 */
public class CheckTextView extends CheckedTextView {

    public CheckTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getCheckMarkDrawable() == null) setCheckMarkDrawable(android.R.drawable.checkbox_off_background);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (getCheckMarkDrawable() != null)
            setCheckMarkDrawable(checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }
}
