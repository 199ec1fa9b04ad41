/*
 * Page of deals parsed by Gson and marked for Parceler, whose helper reads and writes the
 * package-private fields directly; showAds starts true and stays true when the JSON omits it.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.parceler.Parcel;

@Parcel
public class Deals extends BaseModel implements Serializable 
{
	@SerializedName("more")
	boolean more;

	@SerializedName("size")
	int size;

	@SerializedName("deals")
	List<Deal> deals;

    @SerializedName("showAds")
    boolean showAds = true;

	public Deals() {
		deals = new ArrayList<>();
	}

	public Deals(List<Deal> deals) {
		this.deals = deals;
	}
	
	public List<Deal> getDeals() {
		return this.deals;
	}
	
	public int getSize() {
		return size;
	}
	
	public boolean isMore() {
		return more;
	}

	public boolean isShowAds() {
		return showAds;
	}

	public void setShowAds(boolean showAds) {
		this.showAds = showAds;
	}

	/**
	 * Appends the other page's deals in order; both lists must be non-null, so an instance built
	 * with Deals(null) cannot take additions.
	 */
	public void add(Deals deals) {
		for (Deal deal : deals.getDeals()){
			this.deals.add(deal);
		};
	}
}
