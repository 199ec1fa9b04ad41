/*
 * Connects FeedbackFragment's @BindView fields and its focus and click handlers to the inflated
 * layout, and undoes all of it in unbind. The constructor fills the fragment's fields and also
 * keeps its own references to the three views that get listeners. That way unbind can detach those
 * listeners after clearing the fragment's fields.
 */
package net.evlaro.android.more.feedback;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.evlaro.android.R;

public class FeedbackFragment_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null first, which is how a second unbind is detected.
   */
  private FeedbackFragment target;
  private View emailAddressEditView;
  private View feedbackEditView;
  private View submitFeedbackView;

  public FeedbackFragment_ViewBinding(final FeedbackFragment target, View source) {
    this.target = target;
    target.topLevelLayout = Utils.findRequiredViewAsType(source, R.id.give_feedback_layout, "field 'topLevelLayout'", RelativeLayout.class);
    target.feedbackLabel = Utils.findRequiredViewAsType(source, R.id.feedback_label, "field 'feedbackLabel'", TextView.class);
    target.feedbackMessageLabel = Utils.findRequiredViewAsType(source, R.id.feedback_message_label, "field 'feedbackMessageLabel'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.email_address_edit, "field 'emailAddressEditText' and method 'emailAddressEditFocusChange'");
    target.emailAddressEditText = Utils.castView(view, R.id.email_address_edit, "field 'emailAddressEditText'", EditText.class);
    this.emailAddressEditView = view;
    // The listener ignores which view fired and whether focus was gained or lost, so
    // emailAddressEditFocusChange runs in both cases and checks hasFocus itself.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.emailAddressEditFocusChange();
      }
    });
    View view2 = Utils.findRequiredView(source, R.id.feedback_edit, "field 'feedbackEditText' and method 'feedbackEditFocusChange'");
    target.feedbackEditText = Utils.castView(view2, R.id.feedback_edit, "field 'feedbackEditText'", EditText.class);
    this.feedbackEditView = view2;
    view2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.feedbackEditFocusChange();
      }
    });
    View view3 = Utils.findRequiredView(source, R.id.submit_feedback_layout, "method 'submitFeedbackTap'");
    this.submitFeedbackView = view3;
    // ButterKnife's DebouncingOnClickListener drops a tap that comes right after another, so a
    // fast double tap calls submitFeedbackTap once.
    view3.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitFeedbackTap();
      }
    });
  }

  @Override
  public void unbind() {
    FeedbackFragment target = this.target;
    // Calling unbind a second time throws IllegalStateException instead of silently doing nothing.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;
    target.topLevelLayout = null;
    target.feedbackLabel = null;
    target.feedbackMessageLabel = null;
    target.emailAddressEditText = null;
    target.feedbackEditText = null;
    // The listeners are removed so the views stop calling into the fragment; a late focus change
    // would otherwise reach handlers that read the EditText fields nulled above.
    this.emailAddressEditView.setOnFocusChangeListener(null);
    this.emailAddressEditView = null;
    this.feedbackEditView.setOnFocusChangeListener(null);
    this.feedbackEditView = null;
    this.submitFeedbackView.setOnClickListener(null);
    this.submitFeedbackView = null;
  }
}
