/*
 * Hosts a ViewPager inside a list row and binds it to an EndlessFastPagerAdapter supplied by the
 * caller, along with a fixed height and a SlidingMenu. Each view update makes the row the sliding
 * menu's ignored view, sizes the pager, links the pager and the adapter in both directions, and
 * starts auto-scroll using an interval from resources. Destroying the page view stops auto-scroll.
 * The same adapter instance is reused on every rebind.
 */
package net.evlaro.android.list;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quaderix.fastlibrary.list.FastItem;
import com.quaderix.fastlibrary.list.FastPagerAdapter;
import com.quaderix.fastlibrary.widget.EndlessFastPagerAdapter;

import net.evlaro.android.R;

public class CarouselItem extends SlickFastItem<CarouselItem.CarouselHolder> implements FastPagerAdapter.FastPagerExtraCallback {
    private int height;
    private EndlessFastPagerAdapter adapter;
    private SlidingMenu slidingMenu;

    public CarouselItem(EndlessFastPagerAdapter adapter, int height, SlidingMenu slidingMenu){
        super(R.layout.coupon_carousel, false);
        this.adapter = adapter;
        this.height = height;
        this.slidingMenu = slidingMenu;
    }

    @Override
    public void updateViewFromHolder(View root, CarouselHolder holder) {
        // Clearing first removes every ignored view, including the row from an earlier bind. Only
        // this row is then ignored by the menu, so swipes on it are left to the pager.
        slidingMenu.clearIgnoredViews();
        slidingMenu.addIgnoredView(root);
        // The height is applied as a pixel value, replacing whatever layout params the pager had.
        holder.pager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        holder.pager.setAdapter(adapter);
        // The adapter is told which pager it belongs to only after the pager has been given the
        // adapter, and before auto-scroll starts.
        adapter.setViewPager(holder.pager);
        // Auto-scroll restarts on every bind; onDestroyPageView is the matching place where it
        // stops.
        adapter.startAutoScroll(root.getResources().getInteger(R.integer.carousel_autoscroll_milli));
    }

    @Override
    public void onItemClick(Activity activity, Fragment fragment) {

    }

    @Override
    public CarouselHolder createViewHolder(View root) {
        return new CarouselHolder(root);
    }

    @Override
    public void onCreatePageView(View root, FastItem item) {

    }

    @Override
    public void onDestroyPageView(FastItem item) {
        adapter.stopAutoScroll();
    }

    public static class CarouselHolder{
        public ViewPager pager;

        public CarouselHolder(View v){
            pager = (ViewPager)v.findViewById(R.id.viewpager);
        }
    }
}
