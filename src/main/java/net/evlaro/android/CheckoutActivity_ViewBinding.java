/*
 * Connects CheckoutActivity's six top-bar fields to views found by id under a given root, and
 * detaches them again. The constructor assigns each text and image field, with the id checked
 * against the expected view type. unbind clears the target and all six fields, and a second call
 * throws IllegalStateException.
 */
package net.evlaro.android;

import androidx.annotation.CallSuper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;

public class CheckoutActivity_ViewBinding implements Unbinder {
  private CheckoutActivity target;

  public CheckoutActivity_ViewBinding(CheckoutActivity target, View source) {
    this.target = target;

    target.leftText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.left_text, "field 'leftText'", TextView.class);
    target.centerText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.center_text, "field 'centerText'", TextView.class);
    target.rightText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.right_text, "field 'rightText'", TextView.class);
    target.leftImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.left_image, "field 'leftImage'", ImageView.class);
    target.centerImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.center_image, "field 'centerImage'", ImageView.class);
    target.rightImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.right_image, "field 'rightImage'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    CheckoutActivity target = this.target;
    // The target reference is cleared before the fields, so any later call hits this null check
    // and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.leftText = null;
    target.centerText = null;
    target.rightText = null;
    target.leftImage = null;
    target.centerImage = null;
    target.rightImage = null;
  }
}
