/*
 * Contract for navigation between screens and for handing background tasks to the sync service;
 * SlickActivity implements it. The startTask forms that take a SlickFragment let the service reply
 * to that fragment, while the form without one sends a task with no reply target.
 */
package net.evlaro.android;

import android.os.Bundle;

public interface SlickBaseActivity {
	/**
	 * Deal Navigation
	 */
	public void showDealsCategory(int category_id);
	public void showDeal(long deal_id, String dealjson, int categoryId);

    /**
     * Forum Navigation
     */
    public void showForums();
    public void showThread(long thread_id);
    public void showForum(int forum_id);

    /**
     * Category Management
     */
    public void showCategories();

    /**
     * List Management
     */
    public void showList(int type);

    /**
     * Alert Management
     */
    public void showDealAlerts();
    public void showNewAlert();
    public void showEditAlert(int alert_id);

    /**
     * Thread Management
     */
    public void showNewThread(int forum_id);

    /**
     * App Embedded Webview
     */
    public void showWebview(String url, String title, String dealUrl);

    /**
     * Settings
     */
    public void showSettings();

    /**
     * Login
     */
    public void showLogin();

    /**
     * Background Tasks for Message Queue
     */
    public void startTask(SlickFragment requestor, int task, Bundle bundle);
    public void startTask(SlickFragment requestor, int task, int arg1, int arg2);
    public void startTask(SlickFragment requestor, int task, int arg1, int arg2, Object obj);
    /**
     * In SlickActivity the shorter overloads delegate here, filling 0 for missing ints and null
     * for obj and bundle.
     */
    public void startTask(SlickFragment requestor, int task, int arg1, int arg2, Object obj, Bundle bundle);
    public void startTask(int task, int arg1, int arg2, Object obj, Bundle bundle);
}
