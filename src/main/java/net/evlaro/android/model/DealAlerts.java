/*
 * Holds deal alerts, two counts and the reference lists needed to show them: forums and vote
 * levels, each pairing an id with a title. The lookup methods scan those lists to translate ids to
 * titles and back, returning the first match in list order.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DealAlerts extends BaseModel implements Serializable 
{
	@SerializedName("numdealalerts")
	private int numdealalerts;
	
	@SerializedName("maxdealalerts")
	private int maxdealalerts;
	
	@SerializedName("alerts")
	private List<DealAlert> dealAlerts;
	
	@SerializedName("forums")
	private List<Forum> forums;
	
	@SerializedName("votelevels")
	private List<VoteLevel> voteLevels;
	
	@SerializedName("topDealAlertsV2")
	private List<TopDealAlert> topDealAlerts;
	
	/**
	 * Starts three lists empty, so getters and lookups see an empty list when the JSON omits those
	 * keys; topDealAlerts gets no default and stays null then.
	 */
	public DealAlerts() {
		dealAlerts = new ArrayList<DealAlert>();
		forums = new ArrayList<Forum>();
		voteLevels = new ArrayList<VoteLevel>();
	}

	public List<DealAlert> getDealAlerts() {
		return dealAlerts;
	}

	public List<Forum> getForums() {
		return forums;
	}

	public List<VoteLevel> getVoteLevels() {
		return voteLevels;
	}
	
	public int getNumDealAlerts() {
		return numdealalerts;
	}
	
	public int getMaxDealAlerts() {
		return maxdealalerts;
	}
	
	/**
	 * Returns the title of the first forum whose id matches, or the empty string; e.g. forums [(3,
	 * Hot)] gives getForum(3) = Hot and getForum(5) = empty string.
	 */
	public String getForum(int id) {
		if (forums != null && forums.size() > 0) {
			for (Forum forum : forums) {
				if (forum.getId() == id) {
					return forum.getTitle();	
				}
			}
		}
		
		return "";
	}
	
	/**
	 * Exact, case-sensitive title match; returns 0 when nothing matches, the same value a forum
	 * with id 0 would give.
	 */
	public int getForum(String title) {
		if (forums != null && forums.size() > 0) {
			for (Forum forum : forums) {
				if (forum.getTitle().equals(title)) {
					return forum.getId();	
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Same scan over vote levels, with the empty string as the not-found result and 0 for the
	 * reverse lookup below.
	 */
	public String getVoteLevel(int id) {
		if (voteLevels != null && voteLevels.size() > 0) {
			for (VoteLevel level : voteLevels) {
				if (level.getId() == id) {
					return level.getTitle();	
				}
			}
		}
		
		return "";
	}
	
	public int getVoteLevel(String title) {
		if (voteLevels != null && voteLevels.size() > 0) {
			for (VoteLevel level : voteLevels) {
				if (level.getTitle().equals(title)) {	
					return level.getId();	
				}
			}
		}
		
		return 0;
	}
	
	public List<TopDealAlert> getTopDealAlerts() {
		return topDealAlerts;
	}
}
