/*
 * Connects CyberWeekActivity's three tab label fields and three tab click handlers to views found
 * by id under a given root, and detaches them again. Each tab container gets a debouncing listener
 * that forwards the click to the matching tap method on the activity. The containers are kept in
 * fields so unbind can remove their listeners. unbind clears the target, the labels and the
 * listeners, and a second call throws IllegalStateException.
 */
package net.evlaro.android;

import androidx.annotation.CallSuper;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

public class CyberWeekActivity_ViewBinding implements Unbinder {
  private CyberWeekActivity target;

  private View dealsTabView;

  private View discussTabView;

  private View newsTabView;

  public CyberWeekActivity_ViewBinding(final CyberWeekActivity target, View source) {
    this.target = target;

    View view;
    target.dealsTabText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.deals_tab_text, "field 'dealsTabText'", TextView.class);
    target.discussTabText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.discuss_tab_text, "field 'discussTabText'", TextView.class);
    target.newsTabText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.news_tab_text, "field 'newsTabText'", TextView.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.deals_tab, "method 'dealsTabTap'");
    dealsTabView = view;
    // The debouncing listener drops rapid repeat taps, so a fast double tap does not push the same
    // tab twice onto the activity's stack.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.dealsTabTap();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.discuss_tab, "method 'discussTabTap'");
    discussTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.discussTabTap();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.news_tab, "method 'newsTap'");
    newsTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.newsTap();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    CyberWeekActivity target = this.target;
    // The target reference is cleared before the fields and listeners, so a repeated unbind is
    // caught by this check instead of touching already-cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dealsTabText = null;
    target.discussTabText = null;
    target.newsTabText = null;

    // Removing the listeners drops the anonymous classes that hold the activity, so the tab views
    // no longer refer to it.
    dealsTabView.setOnClickListener(null);
    dealsTabView = null;
    discussTabView.setOnClickListener(null);
    discussTabView = null;
    newsTabView.setOnClickListener(null);
    newsTabView = null;
  }
}
