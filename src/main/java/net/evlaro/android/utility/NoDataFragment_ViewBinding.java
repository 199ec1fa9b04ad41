/*
 * Fills the eight view fields of a NoDataFragment from a source view by layout id when
 * constructed, and clears them again in unbind. ButterKnife.bind in onCreateView is what creates
 * it for the fragment, so the fields are usable only after that call.
 */
package net.evlaro.android.utility;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;

import net.evlaro.android.R;

public class NoDataFragment_ViewBinding implements Unbinder {
  private NoDataFragment target;

  public NoDataFragment_ViewBinding(NoDataFragment target, View source) {
    this.target = target;

    target.titleIcon = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.no_data_icon, "field 'titleIcon'", ImageView.class);
    target.titleText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.no_data_title, "field 'titleText'", TextView.class);
    target.messageText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.no_data_message, "field 'messageText'", TextView.class);
    target.addAlertButton = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_alert_button, "field 'addAlertButton'", LinearLayout.class);
    target.addAlertButtonImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_alert_button_image, "field 'addAlertButtonImage'", ImageView.class);
    target.addAlertButtonTextBeginning = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_alert_button_text_beginning, "field 'addAlertButtonTextBeginning'", TextView.class);
    target.addAlertButtonTextMiddle = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_alert_button_text_middle, "field 'addAlertButtonTextMiddle'", TextView.class);
    target.addAlertButtonTextEnd = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.add_alert_button_text_end, "field 'addAlertButtonTextEnd'", TextView.class);
  }

  @Override
  public void unbind() {
    // unbind can succeed only once. The target reference is cleared first, so a second call finds
    // null and throws IllegalStateException.
    NoDataFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the views. The fragment must not use
    // them after unbinding.
    target.titleIcon = null;
    target.titleText = null;
    target.messageText = null;
    target.addAlertButton = null;
    target.addAlertButtonImage = null;
    target.addAlertButtonTextBeginning = null;
    target.addAlertButtonTextMiddle = null;
    target.addAlertButtonTextEnd = null;
  }
}
