/*
 * Stand-in for FastFragment of the in-house FastLibrary (not served): a fragment built from one
 * layout that refreshes its data when it is stale and cancels its requests when it goes away.
 */
package com.quaderix.fastlibrary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.quaderix.fastlibrary.request.FastVolley;

public abstract class FastFragment extends Fragment {
    private static final long STALE_MILLIS = 5 * 60 * 1000;

    private final int layoutId;
    private long lastRefresh = 0;

    public FastFragment(int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated(view, savedInstanceState);
    }

    public abstract void viewCreated(View view, Bundle savedInstanceState);

    public abstract void refreshData(boolean showRefreshIndicator, boolean refreshUserInteraction);

    public void startRefreshIfStale() {
        if (lastRefresh < System.currentTimeMillis() - STALE_MILLIS) {
            lastRefresh = System.currentTimeMillis();
            refreshData(false, false);
        }
    }

    public void queueRequest(Request<?> request) {
        request.setTag(this);
        FastVolley.queueRequest(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FastVolley.cancelRequestByTag(this);
    }
}
