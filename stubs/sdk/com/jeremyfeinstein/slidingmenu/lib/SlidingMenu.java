/*
 * Stand-in for the SlidingMenu library (jfeinstein10, a library project, never published). It does
 * the view's work without the drag gestures: hosts the content above a left menu and an optional
 * right (secondary) menu, and showMenu/showSecondaryMenu/showContent/toggle slide the content aside
 * to reveal a menu, telling the open/close listeners.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends RelativeLayout {
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;

    private final FrameLayout menuFrame;
    private final FrameLayout secondaryMenuFrame;
    private final FrameLayout contentFrame;
    private final List<View> ignoredViews = new ArrayList<>();
    private int mode = LEFT;
    private int showing = SHOWING_CONTENT;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset = -1;
    private int behindWidth = -1;
    private OnOpenListener openListener;
    private OnOpenListener secondaryOpenListener;
    private OnCloseListener closeListener;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public SlidingMenu(Context context) {
        this(context, (AttributeSet) null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        menuFrame = addFrame(context);
        secondaryMenuFrame = addFrame(context);
        contentFrame = addFrame(context);
        menuFrame.setVisibility(View.INVISIBLE);
        secondaryMenuFrame.setVisibility(View.INVISIBLE);
    }

    public SlidingMenu(Activity activity, int slideStyle) {
        this(activity, (AttributeSet) null);
        attachToActivity(activity, slideStyle);
    }

    private FrameLayout addFrame(Context context) {
        FrameLayout frame = new FrameLayout(context);
        addView(frame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return frame;
    }

    /** Moves the activity's window content (SLIDING_WINDOW) or layout content (SLIDING_CONTENT) above the menus. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        View content;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
        }
        content = parent.getChildAt(0);
        if (content != null) {
            parent.removeView(content);
            setContent(content);
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view) {
        contentFrame.removeAllViews();
        contentFrame.addView(view);
    }

    public View getContent() {
        return contentFrame.getChildCount() > 0 ? contentFrame.getChildAt(0) : null;
    }

    public void setMenu(int layoutId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutId, menuFrame, false));
    }

    public void setMenu(View view) {
        menuFrame.removeAllViews();
        menuFrame.addView(view);
    }

    public View getMenu() {
        return menuFrame.getChildCount() > 0 ? menuFrame.getChildAt(0) : null;
    }

    public void setSecondaryMenu(int layoutId) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutId, secondaryMenuFrame, false));
    }

    public void setSecondaryMenu(View view) {
        secondaryMenuFrame.removeAllViews();
        secondaryMenuFrame.addView(view);
    }

    public View getSecondaryMenu() {
        return secondaryMenuFrame.getChildCount() > 0 ? secondaryMenuFrame.getChildAt(0) : null;
    }

    public void setMode(int mode) {
        if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
            throw new IllegalStateException("SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
        }
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isSlidingEnabled() {
        return slidingEnabled;
    }

    /**
     * Stores any value unchecked and changes no touch handling, while the library's
     * setTouchModeAbove throws IllegalStateException for a value other than the three TOUCHMODE
     * constants.
     */
    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** The width of content left visible beside an open menu. */
    public void setBehindOffset(int pixels) {
        behindOffset = pixels;
        behindWidth = -1;
        if (showing != SHOWING_CONTENT) {
            slideTo(showing);
        }
    }

    public void setBehindWidth(int pixels) {
        behindWidth = pixels;
        behindOffset = -1;
        if (showing != SHOWING_CONTENT) {
            slideTo(showing);
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    /** (sic: the library's own spelling) */
    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    /** Views whose touches the menu should leave alone (it has no drag gestures, so these are only kept). */
    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public void clearIgnoredViews() {
        ignoredViews.clear();
    }

    /**
     * True only while the left menu is open, whereas the library's isMenuShowing also returns true
     * while the secondary menu is open.
     */
    public boolean isMenuShowing() {
        return showing == SHOWING_MENU;
    }

    public boolean isSecondaryMenuShowing() {
        return showing == SHOWING_SECONDARY;
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (showing != SHOWING_CONTENT) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        if (mode == RIGHT) {
            showSecondaryMenu(animate);
        } else {
            open(SHOWING_MENU, openListener);
        }
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    public void showSecondaryMenu(boolean animate) {
        if (mode == LEFT) {
            return;
        }
        open(SHOWING_SECONDARY, secondaryOpenListener);
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        if (showing == SHOWING_CONTENT) {
            return;
        }
        slideTo(SHOWING_CONTENT);
        if (closeListener != null) {
            closeListener.onClose();
        }
    }

    private void open(int which, OnOpenListener listener) {
        if (showing == which) {
            return;
        }
        slideTo(which);
        if (listener != null) {
            listener.onOpen();
        }
    }

    /**
     * Moves the content at once whatever animate was, where the library scrolls it smoothly when
     * asked; before layout getWidth is 0, so with no behind width set menuWidth is 0, the frame
     * falls back to MATCH_PARENT and the content is not moved, and nothing here slides it again
     * after layout.
     */
    private void slideTo(int which) {
        showing = which;
        int width = getWidth();
        int menuWidth = behindWidth >= 0 ? behindWidth : Math.max(width - Math.max(behindOffset, 0), 0);
        menuFrame.setVisibility(which == SHOWING_MENU ? View.VISIBLE : View.INVISIBLE);
        secondaryMenuFrame.setVisibility(which == SHOWING_SECONDARY ? View.VISIBLE : View.INVISIBLE);
        setFrameWidth(menuFrame, menuWidth, RelativeLayout.ALIGN_PARENT_LEFT);
        setFrameWidth(secondaryMenuFrame, menuWidth, RelativeLayout.ALIGN_PARENT_RIGHT);
        contentFrame.setTranslationX(which == SHOWING_MENU ? menuWidth : which == SHOWING_SECONDARY ? -menuWidth : 0);
    }

    private static void setFrameWidth(FrameLayout frame, int width, int alignRule) {
        LayoutParams params = new LayoutParams(width > 0 ? width : LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(alignRule);
        frame.setLayoutParams(params);
    }
}
