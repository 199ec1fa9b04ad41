/*
 * Shows a three-page onboarding tutorial in a ViewPager whose footer steps forward and, on the
 * last page, hands over to the host's initial login. On Ice Cream Sandwich and later the pager
 * scrolls only empty spacers. The three real pages, laid out in the fragment's own view, are
 * moved, faded and shown or hidden from the scroll offset. That same adapter also updates the
 * footer label and logs each selected page. Older platforms use an adapter that inflates each page
 * layout into the pager directly.
 */
package net.evlaro.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.evlaro.android.analytics.MixPanelHelper;

public class LoginTutorialFragment extends SlickFragment implements View.OnClickListener {
	private ViewPager viewPager;
	private PagerAdapter adapter;
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		
		// The view translation and alpha setters used by the animated adapter need API 14, hence
		// the version split; one object serves as both adapter and page-change listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			AnimationPagerAdapter animatedAdapter = new AnimationPagerAdapter(view, getResources().getBoolean(R.bool.tutorial_tablet_animation));
			
			viewPager.setOnPageChangeListener(animatedAdapter);
			adapter = animatedAdapter;
		}
		else
			adapter = new StaticTutorialPagerAdapter(view);
		viewPager.setAdapter(adapter);
		
		view.findViewById(R.id.login_tutorial_footer).setOnClickListener(this);
		// Logs the first page here; later pages are logged from onPageSelected.
		MixPanelHelper.trackViewOnBoarding("Frontpage Deals");
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.login_tutorial_fragment;
	}

	@Override
	protected void refreshData() {
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.login_tutorial_footer:
				// Advances one page while a later page exists; with three pages, a tap on index 2
				// starts the login instead.
				if (viewPager.getCurrentItem() < (adapter.getCount() - 1))
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				else
					((LoginActivity) getActivity()).startInitialLogin();
				break;
		}
	}
	
	/**
	 * Maps a page index to its analytics label; any index outside 0 to 2 falls back to the first
	 * label.
	 */
	private void firePageChangedEvent(int page) {
		switch (page) {
			case 0: MixPanelHelper.trackViewOnBoarding("Frontpage Deals"); break;
			case 1: MixPanelHelper.trackViewOnBoarding("Mobile Notifications"); break;
			case 2: MixPanelHelper.trackViewOnBoarding("Local Deals"); break;
			default: MixPanelHelper.trackViewOnBoarding("Frontpage Deals"); break;
		}
	}
	
	/**
	 * Adapter for older platforms: each position inflates its own layout into the container and
	 * removes it on destroy.
	 */
	private class StaticTutorialPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private TextView footer;

		public StaticTutorialPagerAdapter(View view) {
			footer = (TextView) view.findViewById(R.id.login_tutorial_footer_text);
		}
		
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The object returned from instantiateItem is the page view itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = getInflater().inflate(getLayout(position), container, false);
			container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			return page;
		}
		
		/**
		 * Valid pages are 0 to 2, matching getCount; any other index throws.
		 */
		private int getLayout(int page) {
			switch (page) {
				case 0: return R.layout.login_tutorial_frontpage;
				case 1: return R.layout.login_tutorial_dealalerts;
				case 2: return R.layout.login_tutorial_localdeals;
			}
			throw new IllegalArgumentException("INVALID PAGE NUMBER " + page);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Do nothing
		}

		@Override
		public void onPageSelected(int position) {
			// The last page switches the footer label from next to done.
			footer.setText((position >= (getCount() - 1)) ? R.string.login_tutorial_footer_done : R.string.login_tutorial_footer_next);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Do nothing
		}
	}
	
	/**
	 * Drives the real pages from scroll callbacks. Only the pages at visiblePosition and
	 * maxVisiblePosition are visible and all others are GONE, so at most two are drawn during a
	 * swipe and one at rest.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private class AnimationPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
		private TextView footer;

		private View[] tutorialPages;
		private TextView[] title;
		private TextView[] details;
		private ImageView[] previews;
		
		private boolean useTabletAnimations;
		
		/**
		 * Left page of the current scroll and the page shown to its right; the two are equal when
		 * no swipe is in progress.
		 */
		private int visiblePosition = 0;
		private int maxVisiblePosition = 0;
		
		public AnimationPagerAdapter(View view, boolean tabletAnimation) {
			useTabletAnimations = tabletAnimation;
			
			footer = (TextView) view.findViewById(R.id.login_tutorial_footer_text);
			
			// The three arrays are indexed by page number, so their order must match pager
			// positions 0 to 2.
			tutorialPages = new View[] {
				view.findViewById(R.id.login_tutorial_frontpage),
				view.findViewById(R.id.login_tutorial_dealalerts),
				view.findViewById(R.id.login_tutorial_localdeals)
			};
			title = new TextView[] {
				(TextView) tutorialPages[0].findViewById(R.id.login_tutorial_title),
				(TextView) tutorialPages[1].findViewById(R.id.login_tutorial_title),
				(TextView) tutorialPages[2].findViewById(R.id.login_tutorial_title)
			};
			details = new TextView[] {
				(TextView) tutorialPages[0].findViewById(R.id.login_tutorial_details),
				(TextView) tutorialPages[1].findViewById(R.id.login_tutorial_details),
				(TextView) tutorialPages[2].findViewById(R.id.login_tutorial_details)
			};
			previews = new ImageView[] {
				(ImageView) tutorialPages[0].findViewById(R.id.login_tutorial_device),
				(ImageView) tutorialPages[1].findViewById(R.id.login_tutorial_device),
				(ImageView) tutorialPages[2].findViewById(R.id.login_tutorial_device)
			};
			
			// Both indexes start at 0, so only the first page is visible at first.
			for (int ix = 0; ix < tutorialPages.length; ix++) {
				if ((ix == visiblePosition) || (ix == maxVisiblePosition))
					tutorialPages[ix].setVisibility(View.VISIBLE);
				else
					tutorialPages[ix].setVisibility(View.GONE);
			}
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The tutorial pages live outside the pager; it only scrolls empty spacers
			LinearLayout spacer = new LinearLayout(getActivity());
			
			container.addView(spacer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			
			return spacer;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Width and height set the distances each element slides; position is the left page
			// and positionOffset the fraction of it scrolled away, from 0 up to but not including
			// 1.
			float width = viewPager.getWidth();
			float height = viewPager.getHeight();
			
			float invPos = 1 - positionOffset;
			
			// A positive offset means two pages are on screen and page position + 1 exists, which
			// keeps position + 1 inside the arrays.
			if (positionOffset > 0) {
				// Visibility changes only when the pair of pages changes, not on every scroll
				// frame.
				if ((visiblePosition != position) || (maxVisiblePosition != (position + 1))) {
					visiblePosition = position;
					maxVisiblePosition = position + 1;
					
					updatePageVisibility();
				}
				// With width 800 and offset 0.25, the outgoing title and details move 200 to the
				// left. The incoming details sit 600 to the right, and the incoming title is
				// lifted by 0.825 of its bottom edge. The outgoing page fades to alpha 0.75. All
				// of them reach their end positions as the offset nears 1.
				title[position].setTranslationX(-width * positionOffset);
				title[position + 1].setTranslationY(-1.1f * title[position + 1].getBottom() * invPos);
				details[position].setTranslationX(-width * positionOffset);
				details[position + 1].setTranslationX(width - (width * positionOffset));
				tutorialPages[position].setAlpha(invPos);
				// On tablets the outgoing preview drops down by the offset times the height and
				// the incoming one slides in from the right; on phones the outgoing preview moves
				// left and the incoming one rises from below.
				if (useTabletAnimations) {
					previews[position].setTranslationY(positionOffset * height);
					previews[position + 1].setTranslationX(invPos * width);
				}
				else {
					previews[position].setTranslationX(-width * positionOffset);
					previews[position + 1].setTranslationY(invPos * height);
				}
			}
			else {
				// At rest the current page's transforms and alpha are reset so it appears
				// unshifted; after the check below only this page stays visible.
				title[position].setTranslationX(0);
				title[position].setTranslationY(0);
				details[position].setTranslationX(0);
				details[position].setTranslationY(0);
				previews[position].setTranslationX(0);
				previews[position].setTranslationY(0);
				tutorialPages[position].setAlpha(1);
				
				if ((visiblePosition != position) || (maxVisiblePosition != position)) {
					visiblePosition = position;
					maxVisiblePosition = position;
					
					updatePageVisibility();
				}
			}
		}
		
		private void updatePageVisibility() {
			for (int ix = 0; ix < tutorialPages.length; ix++) {
				if ((ix == visiblePosition) || (ix == maxVisiblePosition))
					tutorialPages[ix].setVisibility(View.VISIBLE);
				else
					tutorialPages[ix].setVisibility(View.GONE);
			}
		}
		
		@Override
		public void onPageSelected(int position) {
			// Logs each newly selected page and sets the footer label to done on the last page.
			firePageChangedEvent(position);
			footer.setText((position >= (getCount() - 1)) ? R.string.login_tutorial_footer_done : R.string.login_tutorial_footer_next);
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling stops, the second page is dropped so only visiblePosition stays
			// shown.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				maxVisiblePosition = visiblePosition;
				
				updatePageVisibility();
			}
		}
	}
}
