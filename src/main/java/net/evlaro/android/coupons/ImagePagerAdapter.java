/*
 * Feeds a fixed array of image views to a ViewPager. Each page's key object is the image view
 * itself, so isViewFromObject is a plain identity check. instantiateItem adds the view to the
 * pager and destroyItem removes it, and no paging state is saved or restored.
 */
package net.evlaro.android.coupons;

import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

public class ImagePagerAdapter extends PagerAdapter {

	private ImageView[] images;

	@Override
	public int getCount() {
        return images != null ? images.length : 0;
	}

	@Override
	public Object instantiateItem(View container, int position) {
        ImageView view = images[position];
        ((ViewPager) container).addView(view, 0);
        return view;
	}

	@Override
	public void startUpdate(View container) { }

	@Override
	public void finishUpdate(View container) { }

	@Override
	public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((ImageView) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (ImageView) object;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {	
	}
	
    /**
     * Stores a copy of the array, so later changes to the caller's array don't alter the pages;
     * the views themselves are shared, and null becomes an empty array.
     */
    public void setImages(ImageView[] images) {
        if (images == null) {
            this.images = new ImageView[0];
        } else {
            this.images = Arrays.copyOf(images, images.length);
        }
    }

    /**
     * Sets a one-image array only while no array has been set; once images exist, the call leaves
     * them as they are.
     */
    public void addImage(ImageView view) {
        if (images == null) {
            images = new ImageView[1];
            images[0] = view;
        }
    }
}
