/*
 * First onboarding screen: it records in preferences that onboarding has been shown, then moves on
 * to the get-notified screen on a tap of the get-started area or a leftward swipe. Touches go
 * through a GestureDetector whose fling listener checks the swipe, and the move slides in the next
 * activity and finishes this one. Unlike the second screen, a rightward swipe does nothing here.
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

public class OnboardingWelcome extends Activity {

    private static final String TAG = OnboardingWelcome.class.getName();

    @BindView(R.id.screen_title)
    TextView screenTitle;

    @BindView(R.id.screen_message)
    TextView screenMessage;

    @BindView(R.id.getstarted)
    TextView getStartedButton;

    private GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the layout inflates
        // with it.
        setTheme(SlickPreferences.midnight_theme ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.onboarding_welcome);
        // Binding must come after setContentView and before setFont, which uses the bound fields.
        ButterKnife.bind(this);
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
        if (getActionBar() != null ){
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getActionBar().hide();
        }
        setFont();
        // The flag is written on each creation, as soon as this screen appears, not when
        // onboarding is completed.
        SlickPreferences.setBoolean("onboarding", true);
    }

    @OnClick(R.id.getstarted_layout)
    public void getStartedTap() {
        Intent intent = new Intent(this, OnboardingGetNotified.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    private void setFont() {
        screenTitle.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);
        screenMessage.setTypeface(EvlaroApplication.Fonts.OpenSans_Regular);
        getStartedButton.setTypeface(EvlaroApplication.Fonts.OpenSans_Semibold);
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 80;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 80;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                // Flings that drift more than 200 px vertically are ignored. Example: a start at
                // x=300 and an end at x=150 at 400 px/s moves forward (150 > 80 and 400 > 80); a
                // rightward fling matches no branch.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;

                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    getStartedTap();
                }
            } catch (Exception e) {
            }
            // Returns false even after navigating, and any exception in the checks is swallowed,
            // so the fling is then ignored.
            return false;
        }
    }
}
