/*
 * Makes a pager adapter look endless by reporting four copies of the wrapped pages and mapping
 * each position back to a real page with a modulo. Once attached with setViewPager, it listens for
 * page changes. Landing in the first or last copy queues a jump without animation to the same page
 * in a middle copy, which is applied when scrolling goes idle. An optional main-thread timer
 * advances one page at a time and skips a step while the user drags.
 */
package com.quaderix.fastlibrary.widget;

import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.ViewGroup;

import com.quaderix.fastlibrary.list.FastPagerAdapter;

public class EndlessFastPagerAdapter extends FastPagerAdapter implements ViewPager.OnPageChangeListener, Runnable {
    private static final int DUPLICATE_PAGES = 4;

    private ViewPager pager = null;
    private int jumpQueued = -1;
    private int autoScrollDelay = -1;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isDragging = false;

    public EndlessFastPagerAdapter(Fragment parentFragment) {
        super(parentFragment);
    }

    @Override
    public int getCount() {
        return super.getCount() * DUPLICATE_PAGES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return super.instantiateItem(container, position%super.getCount());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position % super.getCount(), object);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        int count = super.getCount();
        // Near either end of the duplicated range, queue a jump back to the same page in the middle copies
        if(position >= count*3){
            // With count 5, positions run 0 to 19, so selecting 17 queues 7, and selecting 3 (the
            // branch below) queues 13.
            jumpQueued = position % count + count;
        }else if(position < count){
            jumpQueued = position + (count*2);
        }

        // Restarting the timer here means every page change, manual or automatic, waits a full
        // delay before the next step.
        handler.removeCallbacks(this);
        if(autoScrollDelay > 100){
            handler.postDelayed(this, autoScrollDelay);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if(state == ViewPager.SCROLL_STATE_IDLE && jumpQueued >= 0){
            pager.setCurrentItem(jumpQueued, false);
            jumpQueued = -1;
        }
        isDragging = (state == ViewPager.SCROLL_STATE_DRAGGING);
    }

    public void setViewPager(ViewPager vp){
        pager = vp;
        vp.setOnPageChangeListener(this);

        if(vp.getCurrentItem() == 0){
            // Integer division gives (4+1)/2 = 2, so a pager at 0 moves to the first page of the
            // third copy, e.g. 10 when count is 5.
            vp.setCurrentItem(super.getCount()*((DUPLICATE_PAGES+1)/2), false);
        }
    }

    public void startAutoScroll(int milliseconds){
        handler.removeCallbacks(this);
        autoScrollDelay = milliseconds;
        if(autoScrollDelay > 100){
            handler.postDelayed(this, autoScrollDelay);
        }
    }

    public void stopAutoScroll(){
        autoScrollDelay = -1;
        handler.removeCallbacks(this);
    }

    public void run(){
        if(!isDragging){
            // Uses pager, so setViewPager must run before startAutoScroll.
            pager.setCurrentItem(pager.getCurrentItem()+1, true);
        }
        if(autoScrollDelay > 0){
            handler.postDelayed(this, autoScrollDelay);
        }
    }
}
