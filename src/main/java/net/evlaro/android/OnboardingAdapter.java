/*
 * Grid adapter that shows store cells (view type 0) or category cells (view type 1). It reads from
 * a base suggestion response, or from a search response once setSearchResponse sets a non-null
 * one. getCount and each view builder pick their list by the same rule: the search response when
 * it is non-null, otherwise the base. Clicking a cell adds or removes that item's id in the shared
 * selectedIds set, updates its alpha and checkmark, and reports the change to AnalyticsTracker and
 * to the hosting RedesignedOnboarding. Call setItemSize before cells are inflated, because new
 * cells take their size from itemSize and itemContentSize.
 */
package net.evlaro.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.heapanalytics.android.internal.HeapInternal;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Set;

import net.evlaro.android.model.CategoriesSuggestResponse;
import net.evlaro.android.model.Category;
import net.evlaro.android.model.Store;
import net.evlaro.android.utility.EvlaroUtils;

public class OnboardingAdapter extends BaseAdapter {
	
	private Context context;
	private CategoriesSuggestResponse baseResponse;
	/**
	 * Null means the base lists are shown. Otherwise it replaces them for both view types.
	 */
	private CategoriesSuggestResponse searchResponse;
	/**
	 * This is the caller's set, stored by reference. Store and category ids both go into it, and
	 * getSelectedIds returns the same instance.
	 */
	private Set<Integer> selectedIds;
	
	/**
	 * 0 selects stores and anything else selects categories in getView. getCount, however, returns
	 * 0 for any value other than 0 or 1.
	 */
	private int viewType = 0;
	private int itemSize;
	private int itemContentSize;
	
	public OnboardingAdapter(Context context, CategoriesSuggestResponse baseResponse, Set<Integer> selectedIds) {
		this.context = context;
		this.baseResponse = baseResponse;
		this.selectedIds = selectedIds;
	}
	
	public void setItemSize(int itemSize) {
		this.itemSize = itemSize;
		// The image area takes 65% of the cell, truncated by the int cast. For example, an
		// itemSize of 201 gives 201 × 0.65 = 130.65, which becomes 130.
		this.itemContentSize = (int) (itemSize * .65);
	}
	
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
	
	public Set<Integer> getSelectedIds() {
		return selectedIds;
	}
	
	@Override
	public int getCount() {
		// A search response whose list is null yields 0 rows. The base lists are read without a
		// null check, so they must be present.
		int count = 0;
		switch (viewType) {
			case 0:
				if (searchResponse == null) {
					count = baseResponse.getStores().size();
				} else {
					if(searchResponse.getStores() != null) {
						count = searchResponse.getStores().size();
					}
				}
				break;
				
			case 1:
				if (searchResponse == null) {
					count = baseResponse.getCategories().size();
				} else {
					if(searchResponse.getCategories() != null) {
						count = searchResponse.getCategories().size();
					}
				}
				break;
		}
		return count;
	}
	
	@Override
	public Object getItem(int position) {
		// Items are read from the responses by position inside the view builders, not through
		// getItem or getItemId.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getViewTypeCount() {
		// There are two types, matching viewType 0 and 1. Since every position reports the current
		// viewType, recycled cells are also re-checked by holder class in the builders.
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		return viewType;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		View returnView = null;
		if(viewType == 0) {
			returnView =  getStoreView(position, view, viewGroup);
		} else {
			returnView = getCategoryView(position, view, viewGroup);
		}
		return returnView;
	}
	
	private View getStoreView(int position, View view, final ViewGroup viewGroup) {
		
		final View returnView;
		final StoreViewHolder holder;
		
		// A new cell gets a square itemSize frame, with its image area shrunk to itemContentSize.
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			returnView = inflater.inflate(R.layout.onboarding_store_cell, viewGroup, false);
			holder = new StoreViewHolder(returnView);
			returnView.setTag(holder);
			returnView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
			holder.imageArea.getLayoutParams().width = itemContentSize;
			holder.imageArea.getLayoutParams().height = itemContentSize;
		} else {
			// Only a cell tagged with a StoreViewHolder is reused. A category cell, which can
			// arrive after a viewType switch, is replaced by a fresh inflation.
			if(view.getTag() != null && view.getTag().getClass().equals(StoreViewHolder.class)) {
				returnView = view;
				holder = (StoreViewHolder) view.getTag();
			} else {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				returnView = inflater.inflate(R.layout.onboarding_store_cell, viewGroup, false);
				holder = new StoreViewHolder(returnView);
				returnView.setTag(holder);
				returnView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
				holder.imageArea.getLayoutParams().width = itemContentSize;
				holder.imageArea.getLayoutParams().height = itemContentSize;
			}
		}
		
		final Store store;
		if (searchResponse == null) {
			store = baseResponse.getStores().get(position);
		} else {
			// This relies on getCount having returned 0 when the search store list is null.
			// Otherwise get(position) would throw here.
			store = searchResponse.getStores().get(position);
		}
		
		// Alpha and checkmark are reset on every bind, because a recycled cell still carries the
		// previous item's selection look.
		if (selectedIds.contains(store.getOnboardingId())) {
			holder.circleLayout.setAlpha(.6f);
			holder.checkmark.setVisibility(View.VISIBLE);
		} else {
			holder.circleLayout.setAlpha(1.0f);
			holder.checkmark.setVisibility(View.GONE);
		}
		
		// The listener is replaced on each bind, so it always captures the store and holder bound
		// now.
		returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The context must be a RedesignedOnboarding; otherwise the casts in this listener
				// throw ClassCastException on the first click.
				HeapInternal.captureClick(v);
				((RedesignedOnboarding) context).onItemClicked();
				HashMap<String, Object> contextData = new HashMap<>();
				// Unselect events send empty context data. Select events add the selected flag and
				// the activity's current search term.
				if (selectedIds.contains(store.getOnboardingId())) {
					AnalyticsTracker.trackAction("ExplicitOnboarding:Stores:Unselected:" + store.getOnboardingName(), contextData);
					selectedIds.remove(store.getOnboardingId());
					holder.circleLayout.setAlpha(1.0f);
					holder.checkmark.setVisibility(View.GONE);
				} else {
					contextData.put("omn.onboarding.itemSelected", 1);
					contextData.put("omn.onboarding.searchTerm", ((RedesignedOnboarding) context).getSearchTerm());
					AnalyticsTracker.trackAction("ExplicitOnboarding:Stores:Selected:" + store.getOnboardingName(), contextData);
					selectedIds.add(store.getOnboardingId());
					holder.circleLayout.setAlpha(.6f);
					holder.checkmark.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Both the logo and the text start hidden, and only the load result or the empty-logo
		// branch shows one of them. This avoids showing a stale logo from a recycled cell.
		holder.imageArea.setVisibility(View.GONE);
		holder.fallbackText.setVisibility(View.GONE);
		if (TextUtils.isEmpty(store.getStoreLogoUrl())) {
			// Cancels any pending load still aimed at this recycled image view, so a late result
			// cannot show another store's logo.
			Picasso.with(context).cancelRequest(holder.imageArea);
			holder.fallbackText.setTypeface(EvlaroApplication.Fonts.openSansBold);
			holder.fallbackText.setText(store.getOnboardingName());
			holder.fallbackText.setVisibility(View.VISIBLE);
		} else {
			// A rebind cancels this load (a new into() on the same view, or the empty-logo branch
			// above), so the callback only runs for the store bound now.
			Picasso.with(context).load(store.getStoreLogoUrl()).into(holder.imageArea, new Callback() {
				@Override
				public void onSuccess() {
					holder.fallbackText.setVisibility(View.GONE);
					holder.imageArea.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onError() {
					holder.imageArea.setVisibility(View.GONE);
					holder.fallbackText.setTypeface(EvlaroApplication.Fonts.openSansBold);
					holder.fallbackText.setText(store.getOnboardingName());
					holder.fallbackText.setVisibility(View.VISIBLE);
				}
			});
		}
		
		return returnView;
	}
	
	/**
	 * Category cells are a fixed 65dp tall and itemSize wide, with no inner resizing, unlike the
	 * square store cells.
	 */
	private View getCategoryView(int position, View view, ViewGroup viewGroup) {
		final View returnView;
		final CategoryViewHolder holder;
		
		if(view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			returnView = inflater.inflate(R.layout.onboarding_categories_cell, viewGroup, false);
			holder = new CategoryViewHolder(returnView);
			returnView.setTag(holder);
			returnView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, EvlaroUtils.dpToPx(context, 65)));
		} else {
			// As with store cells, a recycled cell is reused only if its tag is a
			// CategoryViewHolder.
			if(view.getTag() != null && view.getTag().getClass().equals(CategoryViewHolder.class)) {
				returnView = view;
				holder = (CategoryViewHolder) view.getTag();
			} else {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				returnView = inflater.inflate(R.layout.onboarding_categories_cell, viewGroup, false);
				holder = new CategoryViewHolder(returnView);
				returnView.setTag(holder);
				returnView.setLayoutParams(new ViewGroup.LayoutParams(itemSize, EvlaroUtils.dpToPx(context, 65)));
			}
		}
		
		final Category category;
		if (searchResponse == null) {
			category = baseResponse.getCategories().get(position);
		} else {
			category = searchResponse.getCategories().get(position);
		}
		
		// Category ids are checked in the same selectedIds set used for store onboarding ids.
		if (selectedIds.contains(category.getId())) {
			holder.pillLayout.setAlpha(.6f);
			holder.checkmark.setVisibility(View.VISIBLE);
		} else {
			holder.pillLayout.setAlpha(1.0f);
			holder.checkmark.setVisibility(View.GONE);
		}
		
		returnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HeapInternal.captureClick(v);
				((RedesignedOnboarding) context).onItemClicked();
				HashMap<String, Object> contextData = new HashMap<>();
				if(selectedIds.contains(category.getId())) {
					AnalyticsTracker.trackAction("ExplicitOnboarding:Stores:Unselected:" + category.getName(), contextData);
					selectedIds.remove(category.getId());
					holder.pillLayout.setAlpha(1.0f);
					holder.checkmark.setVisibility(View.GONE);
				} else {
					contextData.put("omn.onboarding.itemSelected", 1);
					contextData.put("omn.onboarding.searchTerm", ((RedesignedOnboarding) context).getSearchTerm());
					AnalyticsTracker.trackAction("ExplicitOnboarding:Stores:Selected:" + category.getName(), contextData);
					selectedIds.add(category.getId());
					holder.pillLayout.setAlpha(.6f);
					holder.checkmark.setVisibility(View.VISIBLE);
				}
			}
		});
		
		holder.name.setTypeface(EvlaroApplication.Fonts.openSansRegular);
		holder.emoji.setTypeface(EvlaroApplication.Fonts.sdGlobal);
		
		// A null or empty name is shown as an empty string.
		if (TextUtils.isEmpty(category.getName())) {
			holder.name.setText("");
		} else {
			holder.name.setText(category.getName());
		}
		
		// Categories without an emoji get a default glyph (hex code point)
		if (TextUtils.isEmpty(category.getEmoji())) {
			// Writes the default into the Category object itself, so it stays in the response for
			// later binds.
			category.setEmoji("E926");
		}
		// The emoji string is parsed as hexadecimal; for example, "1F600" becomes the code point
		// 128512. A non-hex value throws NumberFormatException here.
		holder.emoji.setText(EvlaroUtils.codePointToString(Integer.parseInt(category.getEmoji(),16)));
		
		return returnView;
	}
	
	/**
	 * Passing null switches back to the base lists. notifyDataSetChanged makes the grid query
	 * getCount again and rebind visible cells.
	 */
	public void setSearchResponse(CategoriesSuggestResponse searchResponse) {
		this.searchResponse = searchResponse;
		notifyDataSetChanged();
	}
	
	public int getViewType() {
		return viewType;
	}
	
	/**
	 * Holds the category cell's child views, looked up once per inflation and kept in the cell's
	 * tag.
	 */
	public class CategoryViewHolder {
		TextView name;
		TextView emoji;
		ImageView checkmark;
		LinearLayout pillLayout;
		
		public CategoryViewHolder(View view) {
			name = (TextView) view.findViewById(R.id.category_name);
			emoji = (TextView) view.findViewById(R.id.category_emoji);
			checkmark = (ImageView) view.findViewById(R.id.checkmark);
			pillLayout = (LinearLayout) view.findViewById(R.id.pill_layout);
		}
	}
	
	/**
	 * Holds the store cell's child views, looked up once per inflation and kept in the cell's tag.
	 */
	public class StoreViewHolder {
		ImageView imageArea;
		TextView fallbackText;
		ImageView checkmark;
		RelativeLayout circleLayout;
		
		public StoreViewHolder(View view) {
			imageArea = (ImageView) view.findViewById(R.id.image_area);
			fallbackText = (TextView) view.findViewById(R.id.fallback_text);
			checkmark = (ImageView) view.findViewById(R.id.checkmark);
			circleLayout = (RelativeLayout) view.findViewById(R.id.circle_layout);
		}
	}
}
