/*
 * Connects BlackFridayActivity's annotated fields and tap methods to the views of its layout. The
 * constructor looks up each required view under the given root, stores it in the activity, and
 * sets a debouncing click listener on each tab and More item that calls the matching activity
 * method. It keeps those clickable views so that unbind can remove their listeners and drop every
 * reference. unbind can be called only once per binding.
 */
package net.evlaro.android;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BlackFridayActivity_ViewBinding implements Unbinder {
  /**
   * Non-null while bound; unbind sets it to null to detect a second call.
   */
  private BlackFridayActivity target;

  /**
   * The clickable views are kept only so that unbind can clear their listeners.
   */
  private View categoriesTabView;

  private View storesTabView;

  private View dealsTabView;

  private View moreTabView;

  private View editorsGuideView;

  private View discussTabView;

  private View newsView;

  private View shoppingListView;

  public BlackFridayActivity_ViewBinding(BlackFridayActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception that names the field if the id is missing or
    // the view has a different type, so an out-of-step layout is caught at bind time.
    target.dealsTabText = Utils.findRequiredViewAsType(source, R.id.deals_tab_text, "field 'dealsTabText'", TextView.class);
    target.storesTabText = Utils.findRequiredViewAsType(source, R.id.stores_tab_text, "field 'storesTabText'", TextView.class);
    target.categoriesTabText = Utils.findRequiredViewAsType(source, R.id.categories_tab_text, "field 'categoriesTabText'", TextView.class);
    target.discussTabText = Utils.findRequiredViewAsType(source, R.id.discuss_tab_text, "field 'discussTabText'", TextView.class);
    target.moreTabText = Utils.findRequiredViewAsType(source, R.id.more_tab_text, "field 'moreTabText'", TextView.class);
    target.editorsGuideText = Utils.findRequiredViewAsType(source, R.id.editors_guide_text, "field 'editorsGuideText'", TextView.class);
    target.newsText = Utils.findRequiredViewAsType(source, R.id.news_text, "field 'newsText'", TextView.class);
    target.shoppingListText = Utils.findRequiredViewAsType(source, R.id.shopping_list_text, "field 'shoppingListText'", TextView.class);
    target.moreLayout = Utils.findRequiredViewAsType(source, R.id.more_layout, "field 'moreLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.deals_tab, "method 'dealsTabTap'");
    dealsTabView = view;
    // DebouncingOnClickListener drops quick repeated clicks, so a double tap does not push the
    // same tab onto tabStack twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.dealsTabTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.stores_tab, "method 'storesTabTap'");
    storesTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.storesTabTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.categories_tab, "method 'categoriesTabTap'");
    categoriesTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.categoriesTabTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.discuss_tab, "method 'discussTabTap'");
    discussTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.discussTabTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.more_tab, "method 'moreTabTap'");
    moreTabView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.moreTabTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.editors_guide, "method 'editorsGuideTap'");
    editorsGuideView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.editorsGuideTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.news, "method 'newsTap'");
    newsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.newsTap();
      }
    });
    view = Utils.findRequiredView(source, R.id.shopping_list, "method 'shoppingListTap'");
    shoppingListView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.shoppingListTap();
      }
    });
  }

  @Override
  public void unbind() {
    BlackFridayActivity target = this.target;
    // A second unbind throws instead of running again on an already cleared activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's view fields and the listeners lets the views and the activity be
    // released separately.
    target.dealsTabText = null;
    target.storesTabText = null;
    target.categoriesTabText = null;
    target.discussTabText = null;
    target.moreTabText = null;
    target.editorsGuideText = null;
    target.newsText = null;
    target.shoppingListText = null;
    target.moreLayout = null;

    dealsTabView.setOnClickListener(null);
    dealsTabView = null;
    storesTabView.setOnClickListener(null);
    storesTabView = null;
    categoriesTabView.setOnClickListener(null);
    categoriesTabView = null;
    discussTabView.setOnClickListener(null);
    discussTabView = null;
    moreTabView.setOnClickListener(null);
    moreTabView = null;
    editorsGuideView.setOnClickListener(null);
    editorsGuideView = null;
    newsView.setOnClickListener(null);
    newsView = null;
    shoppingListView.setOnClickListener(null);
    shoppingListView = null;
  }
}
