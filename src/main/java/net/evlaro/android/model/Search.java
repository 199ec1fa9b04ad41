/*
 * Holds one page of search results as Gson parses it: the threads found, the sort order, the total
 * count, the current page, a more flag and optional ranker info.
 */
package net.evlaro.android.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Search extends BaseModel implements Serializable {

    @SerializedName("sortby")
    private String sortBy;

    /**
     * Starts as an empty list, so getThreads() is non-null when Gson finds no value for it.
     */
    private List<Thread> threads = new ArrayList<>();

    @SerializedName("totalresults")
    private int totalResults = 0;

    @SerializedName("currentpage")
    private int currentPage;

    private boolean more;

    /**
     * Null when the response carries no rankerInfo object, so callers check it before reading its
     * title.
     */
    @SerializedName("rankerInfo")
    RankerInfo rankerInfo;


    public List<Thread> getThreads() {
        return threads;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public String getSortBy() {
        return sortBy;
    }

    public boolean isMore() {
        return more;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public RankerInfo getRankerInfo() {
        return rankerInfo;
    }
}
