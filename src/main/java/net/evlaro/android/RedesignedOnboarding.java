/*
 * Runs a two-page onboarding picker where the user chooses stores, then categories, from a grid
 * filled by a suggestion API, with a search box that narrows the suggestions. The first successful
 * response builds the adapter and calls setStep to lay out the saved page; later responses only
 * replace search suggestions. setStep saves the selections and current page, sets up the grid for
 * that page, or at step -1 marks onboarding complete and starts the next activity. A
 * non-cancelable modal shows a spinner while loading and an error with retry on failure. Scrolling
 * the grid collapses or expands the header with a height animation.
 */
package net.evlaro.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.authorization.AuthorizationActivity;
import net.evlaro.android.model.CategoriesSuggestResponse;
import net.evlaro.android.utility.AppUtils;
import net.evlaro.android.utility.AppConfig;
import net.evlaro.android.utility.UiUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RedesignedOnboarding extends Activity {

  /**
   * Null until the first successful suggestion response; most handlers check it and either do
   * nothing or fall back to a full reload while it is null.
   */
  OnboardingAdapter adapter;
  /**
   * Item widths in pixels for the three-column store page and the two-column category page,
   * computed once in onCreate.
   */
  int storeColumnWidth;
  int categoryColumnWidth;

  Dialog errorDialog;

  /**
   * The latest debounced search task, kept so the next text change can cancel it before it runs.
   */
  Runnable pendingUpdate;
  /**
   * Starts very high, so the first scroll comparison finds a smaller value and calls showHeader,
   * which does nothing while the header is already shown.
   */
  int lastVisibleItem = 99999;
  /**
   * Set once the user first drags the grid and never cleared, so scroll callbacks before that
   * first touch do not move the header.
   */
  boolean userScrolled = false;
  private boolean headerHidden = false;
  private boolean headerAnimating = false;
  /**
   * Header height cached on the first collapse; after collapsing, the header's height is zero, so
   * expanding needs this stored value.
   */
  int headerHeight = 0;
  /**
   * Chooses how a newly built modal looks: true shows the spinner, false shows the error panel
   * with retry.
   */
  boolean loading = true;
  /**
   * True when launched right after registration; back on the store page is then ignored, and
   * finishing goes to NavigationPage instead of AuthorizationActivity.
   */
  boolean afterRegistration = false;

  private Handler handler;

  @BindView(R.id.onboarding_layout) LinearLayout onboardingLayout;
  @BindView(R.id.onboarding_grid) GridView onboardingGrid;
  @BindView(R.id.onboarding_header) TextView onboardingHeader;
  @BindView(R.id.back_arrow) ImageView backArrow;
  @BindView(R.id.continue_button) TextView continueButton;
  @BindView(R.id.onboarding_search) EditText onboardingSearch;
  @BindView(R.id.header_layout) LinearLayout headerLayout;
  @BindView(R.id.top_divider) View topDivider;

  // Continue moves from stores to categories, then finishes onboarding.
  @OnClick public void continueClicked() {
    if (adapter != null) {
      // From the store page go to categories; from categories, or any other page, finish with step
      // -1.
      if (adapter.getViewType() == 0) {
        setStep(1, true);
      } else {
        setStep(-1, true);
      }
    }
  }

  // Step -1 finishes onboarding, 0 shows stores and 1 shows categories.
  private void setStep (int step, boolean saveSelections) {
    if (adapter != null) {
      // Skipped when restoring the saved page on first load, so selections just read from storage
      // are not written straight back.
      if (saveSelections) AppUtils.saveOnboardingSelections(this, adapter.getSelectedIds());
      AppConfig.saveInt(AppConfig.KEY_ONBOARDING_PAGE, step);

      // Java matches case labels by value, not position, so 0 and 1 reach their own cases even
      // though default is written first; -1 falls through into default, as does any other step
      // value.
      switch (step) {
        // Finished
        case (-1):
          AppConfig.saveBoolean(AppConfig.KEY_ONBOARDING_COMPLETE, true);
          Bundle tagBundle = new Bundle();
          Analytics.logEvent("Onboarding Success", tagBundle);
          // Intentional fall-through.
        default:
          Intent nextIntent;
          if (afterRegistration) {
            nextIntent = new Intent(this, NavigationPage.class);
          } else {
            nextIntent = new Intent (this, AuthorizationActivity.class);
            // Forward the action value, if any
            if (getIntent().hasExtra("actionValue")) {
              nextIntent.putExtra("actionValue", getIntent().getStringExtra("actionValue"));
              nextIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            }
          }
          startActivity(nextIntent);
          // Finishing removes onboarding from the back stack, so back from the next screen does
          // not come back here.
          finish();
          break;
        case (0):
          onboardingHeader.setText(R.string.explicit_onboarding_stores_header);
          // Clearing the search fires updateGrid through the text-change binding, which after the
          // debounce passes null suggestions to the adapter.
          onboardingSearch.setText("");
          // Spacing and item width change along with the column count so three store tiles or two
          // category tiles fit the width chosen in onCreate.
          onboardingGrid.setNumColumns(3);
          onboardingGrid.setHorizontalSpacing(AppUtils.dpToPx(this, 25));
          adapter.setItemSize(storeColumnWidth);
          adapter.setViewType(0);
          backArrow.setVisibility(View.GONE);
          break;
        case (1):
          onboardingHeader.setText(R.string.explicit_onboarding_categories_header);
          onboardingSearch.setText("");
          onboardingGrid.setNumColumns(2);
          onboardingGrid.setHorizontalSpacing(AppUtils.dpToPx(this, 20));
          adapter.setItemSize(categoryColumnWidth);
          adapter.setViewType(1);
          backArrow.setVisibility(View.VISIBLE);
          break;
      }
      // Redraws the grid with the new column layout; in the default branch it also runs after
      // finish().
      onboardingGrid.invalidate();
    }
  }

  @Override
  @OnClick public void onBackPressed() {
    // Back from categories returns to stores and saves the selections; after registration, back on
    // the store page is swallowed, so onboarding cannot be left this way.
    if ((adapter != null) && (adapter.getViewType() == 1)) {
      setStep(0, true);
    } else if (!afterRegistration) {
      super.onBackPressed();
    }
  }

  // The keyboard's done or enter key hides the keyboard.
  @OnEditorAction(R.id.onboarding_search) public boolean onEditorAction(
      TextView v, int actionId, KeyEvent event){
    // Only the IME done action or a hardware Enter key counts; for any other action, returning
    // false lets the text field handle it as usual.
    if (actionId != EditorInfo.IME_ACTION_DONE &&
        (event == null || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) {
      return false;
    }
    hideKeyboard();
    return true;
  }

  /**
   * Debounces search: each text change cancels the pending task and schedules a new one 180 ms
   * later, so typing "shoe" quickly sends a single request for the full text.
   */
  @OnTextChanged(R.id.onboarding_search) public void updateGrid() {
    if (handler == null) {
      // Created lazily on the main looper so the delayed task runs on the UI thread, where the
      // views may be touched.
      handler = new Handler(getMainLooper());
    }
    if (pendingUpdate != null) {
      handler.removeCallbacks(pendingUpdate);
    }
    pendingUpdate = new Runnable() {
      @Override
      public void run() {
        // With no adapter the first load never succeeded, so this retries the initial unfiltered
        // request.
        if (adapter == null) {
          loadSuggestions(null);
        } else if (TextUtils.isEmpty(onboardingSearch.getText())) {
          // An empty search passes null suggestions to the adapter instead of sending a request.
          adapter.setSearchResponse(null);
          // No response will arrive to close a retry spinner, so it is closed here.
          if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
          }
        } else {
          loadSuggestions(onboardingSearch.getText().toString());
        }
      }
    };
    handler.postDelayed(pendingUpdate, 180L);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppUtils.onboardingVisible = true;
    AppUtils.inBackground = false;
    // Whether onboarding follows a new registration.
    afterRegistration = getIntent().getBooleanExtra("onboardingAfterRegistration", false);

    setContentView(R.layout.activity_redesigned_onboarding);
    ButterKnife.bind(this);

    int screenWidth;

    // Wide screens cap the content at 450 dp and narrow the grid, header and continue button to
    // it; otherwise 60 dp is taken off the screen width. At density 2 on a 1080 px screen the cap
    // is 900 px, giving store items 900/3 - 32 = 268 px and category items 900/2 - 20 = 430 px.
    if (AppUtils.dpToPx(this, 450) <
        getResources().getDisplayMetrics().widthPixels) {
      screenWidth = AppUtils.dpToPx(this, 450);

      ViewGroup.LayoutParams gridParams = onboardingGrid.getLayoutParams();
      gridParams.width = screenWidth;
      onboardingGrid.setLayoutParams(gridParams);

      ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
      headerParams.width = screenWidth;
      headerLayout.setLayoutParams(headerParams);

      ViewGroup.LayoutParams continueParams = continueButton.getLayoutParams();
      continueParams.width = screenWidth;
      continueButton.setLayoutParams(continueParams);
    } else {
      screenWidth = getResources().getDisplayMetrics().widthPixels -
          AppUtils.dpToPx(this, 60);
    }
    storeColumnWidth =
        (screenWidth / 3) - AppUtils.dpToPx(this, 16);
    categoryColumnWidth =
        (screenWidth / 2) - AppUtils.dpToPx(this, 10);

    continueButton.setTypeface(EvlaroApplication.Typefaces.button);
    onboardingHeader.setTypeface(EvlaroApplication.Typefaces.body);
    onboardingSearch.setTypeface(EvlaroApplication.Typefaces.body);
    onboardingSearch.setHorizontallyScrolling(true);

    // Touching the grid takes focus from the search box and hides the keyboard; returning false
    // leaves the touch to the grid, so taps and scrolls still work.
    onboardingGrid.setOnTouchListener(new KeyboardHidingTouchListener(this));

    onboardingGrid.setOnScrollListener(new HeaderScrollListener(this));
    // loading starts true, so this first call shows the spinner modal while the initial request is
    // pending; the response handlers dismiss it.
    showErrorDialog();

    // Shows the category header and back arrow before any data arrives when the saved page is
    // categories; setStep applies the full page layout once the adapter exists.
    if (AppConfig.onboardingPage == 1) {
      onboardingHeader.setText(R.string.explicit_onboarding_categories_header);
      backArrow.setVisibility(View.VISIBLE);
    }

    onboardingLayout.setVisibility(View.VISIBLE);
    loadSuggestions(null);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AppUtils.onboardingVisible = true;
    AppUtils.inBackground = false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    AppUtils.onboardingVisible = false;
  }

  /** A grid item was tapped: the search is done with, so the keyboard goes. */
  public void onItemClicked() {
    hideKeyboard();
  }

  /** The text the suggestions were searched with (recorded with a selection). */
  public String getSearchTerm() {
    return onboardingSearch.getText().toString();
  }

  public void hideKeyboard() {
    onboardingSearch.clearFocus();
    AppUtils.hideKeyboard(RedesignedOnboarding.this, onboardingSearch);
  }

  private void loadSuggestions(String query) {
    // The query key is added only for non-empty text, and the stores or categories flag only once
    // an adapter knows the page, so the first request carries no type flag.
    Map<String, String> parameters = new HashMap<>();
    if (!TextUtils.isEmpty(query)) {
      parameters.put("query", query);
    }
    if (adapter != null) {
      switch (adapter.getViewType()) {
        case (0): parameters.put("stores", "true"); break;
        case (1): parameters.put("categories", "true"); break;
      }
    }
    EvlaroApplication.apiClient.getService().getCategoriesSuggest(parameters).enqueue(
        new Callback<CategoriesSuggestResponse>() {
      @Override
      public void onResponse(
          Call<CategoriesSuggestResponse> call, Response<CategoriesSuggestResponse> response) {
        // Any modal, spinner or error, is closed as soon as a response arrives, before the body is
        // checked.
        if ((errorDialog != null) && errorDialog.isShowing()) {
          errorDialog.dismiss();
          errorDialog = null;
        }
        if (response.isSuccessful()) {
          // The first successful response builds the adapter with selections restored from
          // storage, lays out the saved page without saving the selections again, and only then
          // attaches the adapter to the grid.
          if (adapter == null) {
            adapter = new OnboardingAdapter(RedesignedOnboarding.this,
                response.body(), AppUtils.getOnboardingSelections(RedesignedOnboarding.this));
            setStep(AppConfig.onboardingPage, false);
            onboardingGrid.setAdapter(adapter);
          } else {
            // If the search box was emptied while this request ran, the response is out of date;
            // updateGrid schedules the clearing of suggestions instead of showing it.
            if (TextUtils.isEmpty(onboardingSearch.getText())) {
              updateGrid();
            } else {
              adapter.setSearchResponse(response.body());
            }
          }
        } else {
          // Clearing loading before showErrorDialog makes a newly built modal show the error panel
          // instead of the spinner.
          loading = false;
          showErrorDialog();
        }
      }

      @Override
      public void onFailure(Call<CategoriesSuggestResponse> call, Throwable t) {
        if ((errorDialog != null) && errorDialog.isShowing()) {
          errorDialog.dismiss();
          errorDialog = null;
        }
        loading = false;
        showErrorDialog();
      }
    });
  }

  void showHeader() {
    // The guards stop a running animation from being restarted and skip expanding when the header
    // is already shown; headerHidden becomes true only through hideHeader, which caches
    // headerHeight first.
    if (headerHidden && !headerAnimating) {
      headerAnimating = true;
      onboardingHeader.setVisibility(View.VISIBLE);
      Animation a = new RedesignedOnboarding.HeaderAnimation(onboardingHeader,
          headerHeight, true);
      a.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {}
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationEnd(Animation animation) {
          headerHidden = false;
          headerAnimating = false;
        }
      });
      a.setDuration(225L);
      onboardingHeader.startAnimation(a);
    }
  }

  void hideHeader() {
    if (!headerHidden && !headerAnimating) {
      headerAnimating = true;
      // The divider appears as soon as collapsing starts and is hidden again only when the scroll
      // returns to the top.
      topDivider.setVisibility(View.VISIBLE);

      // Cached only the first time, while the header still has its full height.
      if (headerHeight == 0) headerHeight = onboardingHeader.getHeight();

      onboardingHeader.setVisibility(View.VISIBLE);
      Animation a = new RedesignedOnboarding.HeaderAnimation(onboardingHeader,
          onboardingHeader.getMeasuredHeight(), false);
      a.setAnimationListener(new Animation.AnimationListener() {
        @Override public void onAnimationStart(Animation animation) {}
        @Override public void onAnimationRepeat(Animation animation) {}
        @Override public void onAnimationEnd(Animation animation) {
          headerHidden = true;
          headerAnimating = false;
        }
      });
      a.setDuration(225L);
      onboardingHeader.startAnimation(a);
    }
  }

  private void showErrorDialog() {
    // A kept dialog is shown again as it was built, so its spinner or error panel reflects the
    // loading value at the time it was created.
    if (errorDialog != null) {
      errorDialog.show();
    } else {
      errorDialog = new Dialog(this);
      errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Not cancelable, so back and outside taps cannot close it; only a response, the retry
      // button or an empty-search update does.
      errorDialog.setCancelable(false);
      errorDialog.getWindow().setBackgroundDrawable(
          new ColorDrawable(android.graphics.Color.TRANSPARENT));

      View layout = getLayoutInflater().inflate(R.layout.network_error_modal, null);
      TextView title = layout.findViewById(R.id.modal_title_text);
      TextView button = layout.findViewById(R.id.modal_button);
      ProgressBar progressBar = layout.findViewById(R.id.spinner);
      LinearLayout errorLayout = layout.findViewById(R.id.error_window);

      title.setTypeface(EvlaroApplication.Typefaces.body);
      button.setTypeface(EvlaroApplication.Typefaces.modalButton);

      // Retry schedules a debounced reload through updateGrid, then replaces this dialog with a
      // new spinner dialog that the next response, or the debounced update itself for an empty
      // search, will close.
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          updateGrid();
          errorDialog.dismiss();
          errorDialog = null;
          loading = true;
          showErrorDialog();
        }
      });

      if (loading) {
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
      } else {
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
      }

      errorDialog.setContentView(layout);
      errorDialog.getWindow().setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      errorDialog.show();
    }
  }

  /**
   * Animates a view's layout height between zero and fullHeight by rewriting its height param on
   * every frame.
   */
  public static class HeaderAnimation extends Animation {
    private final int fullHeight;
    private final boolean expanding;
    private final View target;

    /**
     * Constructor to use when creating a HeaderAnimation from code.
     *
     * @param view     {@link View}.
     * @param fullHeight is the full height for this view.
     * @param expanding sets if the animation is expanding or collapsing.
     */

    public HeaderAnimation(View view, int fullHeight, boolean expanding) {
      this.target = view;
      this.fullHeight = fullHeight;
      this.expanding = expanding;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * True because the animation changes the view's height, not only how it is drawn.
     */
    @Override
    public boolean willChangeBounds() {
      return true;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // For fullHeight 120 at interpolatedTime 0.25, expanding gives 30 px and collapsing gives 90
      // px; the last frame leaves the height fixed at 120 or 0.
      int height;
      if (expanding) {
        height = (int) ((fullHeight) * interpolatedTime);
      } else {
        height = (int) ((fullHeight) * (1 - interpolatedTime));
      }

      ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
      layoutParams.height = height;
      // The new height takes effect only after a layout pass, which requestLayout schedules.
      target.requestLayout();
    }
  }

  /**
   * Any touch on the attached view drops focus from the search box and hides the keyboard.
   */
  static class KeyboardHidingTouchListener implements View.OnTouchListener {
    final RedesignedOnboarding onboarding;

    KeyboardHidingTouchListener(RedesignedOnboarding onboarding) {
      this.onboarding = onboarding;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      this.onboarding.onboardingSearch.clearFocus();
      UiUtils.hideKeyboard(v.getContext(), v);
      // Returning false leaves the event unconsumed, so normal touch handling such as scrolling
      // still runs.
      return false;
    }
  }

  /**
   * Shows or hides the onboarding header by scroll direction, only after the user has
   * touch-scrolled.
   */
  static class HeaderScrollListener implements AbsListView.OnScrollListener {
    final RedesignedOnboarding onboarding;

    HeaderScrollListener(RedesignedOnboarding onboarding) {
      this.onboarding = onboarding;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
        this.onboarding.userScrolled = true;
      }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      // Scroll callbacks before any touch scroll, such as during layout, are ignored so the
      // header stays put.
      if (this.onboarding.userScrolled) {
        // At the very top (first item flush with the grid top, or no children) the header is
        // shown and the divider hidden.
        if (firstVisibleItem == 0 && (this.onboarding.onboardingGrid.getChildCount() < 1 || this.onboarding.onboardingGrid.getChildAt(0).getTop() == 0)) {
          this.onboarding.showHeader();
          this.onboarding.topDivider.setVisibility(View.INVISIBLE);
        } else {
          // Compares the end of the visible range with the last one seen: moving from 12 to
          // 15 hides the header, 15 to 12 shows it.
          int lastVisible = firstVisibleItem + visibleItemCount;
          if (lastVisible > this.onboarding.lastVisibleItem) {
            this.onboarding.hideHeader();
          } else if (lastVisible < this.onboarding.lastVisibleItem) {
            this.onboarding.showHeader();
          }
          this.onboarding.lastVisibleItem = lastVisible;
        }
      }
    }
  }
}
