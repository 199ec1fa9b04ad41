/*
 * Second onboarding screen: it shows a title, a message and a got-it control full screen, goes on
 * to the main NavigationPage on a tap of the got-it area or a leftward swipe, and returns to the
 * welcome screen on a rightward swipe. Touches go through a GestureDetector whose fling listener
 * picks the direction. Each move starts the next activity with a matching slide animation and
 * finishes this one, so it does not stay on the back stack.
 */
package net.evlaro.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.BindView;
import butterknife.OnClick;

import net.evlaro.android.utility.SlickPreferences;

public class OnboardingGetNotified extends Activity {

    private static final String TAG = OnboardingGetNotified.class.getName();

    @BindView(R.id.screen_title)
    TextView screenTitle;

    @BindView(R.id.screen_message)
    TextView screenMessage;

    @BindView(R.id.gotit)
    TextView gotItButton;

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it.
        setTheme(SlickPreferences.midnight_theme ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.onboarding_get_notified);
        // Binding must come after setContentView, since the views are looked up in the inflated
        // layout, and before setFont, which uses the bound fields.
        ButterKnife.bind(this);
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
        // The bar is hidden, and the window made full screen, only when the theme supplies an
        // action bar.
        if (getActionBar() != null ){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getActionBar().hide();
        }
        setFont();
    }

    @OnClick(R.id.gotit_layout)
    public void gotItTap() {
        Intent intent = new Intent(this, NavigationPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A fling the detector consumes stops here; otherwise the activity's default touch
        // handling runs.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setFont() {
        screenTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);
        screenMessage.setTypeface(EvlaroApplication.Fonts.OpenSans_Regular);
        gotItButton.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 80;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 80;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Flings that drift more than 200 px vertically are not taken as horizontal
                // swipes. Example: a start at x=300 and an end at x=200 at 500 px/s goes forward
                // (100 > 80 and 500 > 80); an end at x=250 moves only 50 and does nothing.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    gotItTap();
                }
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    welcome();
                }
            } catch (Exception e) {
            }
            // Returns false even after navigating, and any exception in the checks is swallowed,
            // so the fling is then simply ignored.
            return false;
        }
    }

    public void welcome() {
        Intent intent = new Intent(this, OnboardingWelcome.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }
}
