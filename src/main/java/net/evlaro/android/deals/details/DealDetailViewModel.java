package net.evlaro.android.deals.details;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import android.util.Log;

import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Thread;

import retrofit2.Callback;

/**
 * Holds the deal shown on the detail screen as LiveData.
 */
public class DealDetailViewModel extends ViewModel {

    private final String TAG = DealDetailViewModel.class.getSimpleName();
    private DealDetailRepository repository;
    private LiveData<Deal> dealLiveData;

    public DealDetailViewModel(DealDetailRepository repository) {
        Log.d(TAG, "dagger -> DealDetailViewModel() inject DealsRepository...");
        this.repository = repository;
    }

    /**
     * Null until initWithDeal has been called.
     */
    public LiveData<Deal> getDealLiveData() {
        return dealLiveData;
    }

    public void initWithDeal(final Deal currentDeal) {
        Log.d(TAG, "dagger -> initWithDeal: ");
        MutableLiveData<Deal> mutableLiveData = new MutableLiveData<>();
        // Stores the deal as the initial value; each call replaces the LiveData object, so
        // observers of the old one get nothing more.
        mutableLiveData.setValue(currentDeal);
        dealLiveData = mutableLiveData;
    }

    /**
     * Shows the deal at once and then the full thread when the repository has loaded it.
     */
    public void setDeal(final Deal deal) {
        initWithDeal(deal);
        repository.loadThread(deal, (MutableLiveData<Deal>) dealLiveData);
    }

    /** Fetches a thread known only by its id (a link, a notification). */
    public void fetchThread(int threadId, Callback<Thread> callback) {
        repository.fetchThread(threadId, callback);
    }
}
