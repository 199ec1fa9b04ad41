/*
 * Supplies the shared lifecycle for the app's fragments: a subclass provides a layout id and
 * refreshData, and this base inflates the layout through inflateView so an AQuery wrapper exists,
 * then wires pull-to-refresh, sliding-menu and search listeners and builds the share intent.
 * Background work reports back two ways: tasks started through the host SlickBaseActivity send
 * messages to taskHandler via getMessenger, and SlickRequest objects queued on FastVolley call
 * onSuccess or onFailure. Both paths end the pull-to-refresh spinner and stamp lastUpdateMillis,
 * which startRefreshIfStale and finishedLoading read. Subclasses override the empty loading hooks
 * to react to results.
 */
package net.evlaro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.androidquery.AQuery;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quaderix.fastlibrary.request.FastVolley;

import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickFonts;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.widget.StickyViewDelegate;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarsherlock.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class SlickFragment extends SherlockFragment implements SearchView.OnQueryTextListener,
        SlickPreferences.SlickPreferenceListener, SlidingMenu.OnOpenListener,
        SlidingMenu.OnCloseListener, OnRefreshListener, SlickRequest.SlickRequestMonitor {

    /** debug boolean for testing activities */
    protected static final boolean DEBUG = true;
    protected static final String TAG = "SlickFragment";

    private static boolean connectionFailureShowed = false;

    /**
     * Set only by inflateView and cleared in onDestroyView; onStart logs an error when it is still
     * null, which happens if a subclass inflates its layout without inflateView.
     */
    protected AQuery aq;
    private ProgressDialog dialog;
    /**
     * Stays null unless the layout holds a PullToRefreshLayout with id pulltorefresh_layout; every
     * refresh helper checks for null, so fragments without one simply skip the spinner.
     */
    private PullToRefreshLayout ptr;

    private SearchView searchView;
    private ShareActionProvider shareView;
    private SlickActivity slActivity;
    private SlickBaseActivity slBaseActivity;
    private LayoutInflater slInflater;
    /**
     * Makes the ViewSearch event fire once per fragment instance, on the first text change,
     * instead of on every keystroke.
     */
    private boolean searchAnalyticTriggered = false;
    /**
     * Subject and body of the share intent; updateShareInfo replaces both together, and only when
     * both new values are non-null.
     */
    private String shareTitle = "Bargain Hub";
    private String shareUrl = "http://www.bargainhub.example";

    /**
     * Read by onPrepareOptionsMenu to show or hide the menu_right item; updateShareInfo changes it
     * and then invalidates the menu so the change appears.
     */
    protected boolean showShareIcon = false;

    /**
     * A Handler built with no looper binds to the thread that creates the fragment, so the
     * subclass hooks called from it run on that thread and may touch views.
     */
    protected Handler taskHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages that arrive once the fragment no longer has an activity are dropped, since
            // the dialog, spinner and hooks need a live activity.
            if(getActivity() != null && getSlickBaseActivity() != null){
                SlickSyncService.debugLogReceivedMessage(TAG, msg);

                // Codes 753 to 756 mark a request's life: started, progress, succeeded, failed.
                // arg1 carries the task type each time.
                switch(msg.what){
                    // request started
                    case 753:
                        setRefreshing(true);
                        loadingStarted(msg.arg1);
                        break;
                    // request progress
                    case 754:
                        loadingUpdate(msg.arg1, msg.arg2);
                        break;
                    // request succeeded
                    case 755:
                        cancelDialog();
                        onRefreshComplete();
                        // This stamp is what makes startRefreshIfStale skip for the next five
                        // minutes and lets finishedLoading return true.
                        lastUpdateMillis = System.currentTimeMillis();
                        loadingSuccess(msg.arg1, msg);
                        break;
                    // request failed
                    case 756:
                        cancelDialog();
                        onRefreshComplete();
                        // A failure message must carry a non-null obj, because toString() is
                        // called on it directly.
                        loadingFailed(msg.arg1, msg.obj.toString(), msg.arg2);
                        break;
                }
            }
        }
    };
    /**
     * Handed out through getMessenger so the activity's task machinery can deliver results back to
     * taskHandler.
     */
    private Messenger mMessenger = new Messenger(taskHandler);
    /**
     * Zero means no request has succeeded yet; finishedLoading then returns false and
     * startRefreshIfStale always refreshes.
     */
    private long lastUpdateMillis = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, "onAttach");
        // Only SlickActivity hosts set slActivity, so the sliding-menu, share and analytics
        // helpers depend on that host type, while every host is cast to SlickBaseActivity and
        // throws ClassCastException if it is not one.
        if(activity instanceof SlickActivity){
            this.slActivity = (SlickActivity) activity;
        }
        this.slBaseActivity = (SlickBaseActivity) activity;
        this.slInflater = LayoutInflater.from(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Subclasses provide only the layout id; inflateView also creates the AQuery wrapper that
        // onStart checks for.
        View frag = inflateView(inflater, container, getLayoutId());
        // Paired with the unregister in onDestroyView, so preference callbacks arrive only while
        // the view exists.
        SlickPreferences.registerClientListener(this);
        SlickFonts.setFont(frag, -1, false);
        View pullToRefresh = frag.findViewById(R.id.pulltorefresh_layout);
        if(pullToRefresh instanceof PullToRefreshLayout){
            ptr = (PullToRefreshLayout) pullToRefresh;
            // Every child is pullable, and sticky-header lists use StickyViewDelegate to judge
            // whether they sit at the top; a completed pull calls onRefreshStarted.
            ActionBarPullToRefresh.from(getActivity())
                    .allChildrenArePullable()
                    .useViewDelegate(StickyListHeadersListView.class, new StickyViewDelegate())
                    .listener(this)
                    .setup(ptr);

        }
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        // Registers this fragment for the opening of both sliding menus and for closing, so onOpen
        // can hide the keyboard.
        if(getActivity() != null && getActivity() instanceof SlickActivity){
            SlickActivity act = (SlickActivity) getActivity();
            act.getSlidingMenu().setOnOpenListener(this);
            act.getSlidingMenu().setSecondaryOnOpenListner(this);
            act.getSlidingMenu().setOnCloseListener(this);
        }
        // Only a positive id from getMenuId turns on the options menu; the default 0 leaves
        // onCreateOptionsMenu uncalled.
        setHasOptionsMenu(getMenuId() > 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        updateTitle();

        if(aq == null){
            Log.e(TAG, "AQ WAS NOT CREATED, USE inflateView()");
            assert(aq != null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        updateTitle();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Dismissing here keeps a progress dialog from outliving the visible fragment.
        cancelDialog();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView");
        // Stops AQuery ajax calls bound to this view before the wrapper is dropped.
        aq.ajaxCancel();
        aq = null;
        SlickPreferences.unregisterClientListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach");
        // Requests queued with automatic cancel carry this fragment as their tag, so cancelling by
        // tag here stops their callbacks once the fragment leaves its activity.
        cancelNetworkRequests();
        slActivity = null;
        slInflater = null;
    }

    /**
     * Replaces any dialog already shown, so the fragment owns at most one; the dialog is
     * indeterminate and cancelable by the user, and nothing happens while detached.
     */
    public void createDialog(String title, String message){
        if(getActivity() != null){
            if(dialog != null){
                dialog.dismiss();
                dialog = null;
            }
            dialog = ProgressDialog.show(getActivity(), title, message, true, true);
        }
    }

    public void cancelDialog(){
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean dialogIsShowing(){
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuId = getMenuId();
        if(menuId > 0) {
            inflater.inflate(menuId, menu);
        }
        // These lookups search the whole menu regardless of getMenuId, so search and share items
        // inflated by the activity get wired as well.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        if(searchItem != null){
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView = (SearchView)searchItem.getActionView();
            // Starts the search view collapsed, points it at the activity's searchable
            // configuration and routes text events to this fragment.
            searchView.onActionViewCollapsed();
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }
        MenuItem share = menu.findItem(R.id.menu_share);
        if(share != null && share.getActionProvider() instanceof ShareActionProvider){
            shareView = (ShareActionProvider) share.getActionProvider();
            shareView.setShareIntent(generateShareIntent());
        }
    }

    /**
     * Passing showShare false, or a null title or url, hides the share pane and keeps the previous
     * title and url.
     */
    protected void updateShareInfo(String title, String url, boolean showShare){
        showShareIcon = showShare;
        if(showShare && title != null && url != null) {
            shareTitle = title;
            shareUrl = url;
            getSlickActivity().setShareIntent(generateShareIntent());
        }else{
            getSlickActivity().hideSharePane();
        }
        invalidateOptionsMenu();
    }

    /**
     * Plain-text send intent with shareTitle as subject and shareUrl as body.
     */
    private Intent generateShareIntent(){
        return new Intent(Intent.ACTION_SEND)
        .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, shareTitle)
                .putExtra(Intent.EXTRA_TEXT, shareUrl);
    }

    public Messenger getMessenger(){
        return mMessenger;
    }

    /***
     * Inflates the view supplied by the subclass, and saves the reference to the AQuery object for reuse.  NEVER call findViewById on this new view.  Use AQ object instead.
     * @param inflater the layoutInflater that inflated the view for the fragment
     * @param container
     * @param viewResId the fragment layout resource id
     * @return the view fully inflated create with context
     */
    protected View inflateView(LayoutInflater inflater, ViewGroup container, int viewResId){
        View v = inflater.inflate(viewResId, container, false);
        // The wrapper takes slActivity as its context, the field onAttach fills only for
        // SlickActivity hosts.
        aq = new AQuery(slActivity, v);
        return v;
    }

    protected SlickActivity getSlickActivity(){
        return this.slActivity;
    }

    protected SlickBaseActivity getSlickBaseActivity(){
        return this.slBaseActivity;
    }

    protected LayoutInflater getInflater(){
        return this.slInflater;
    }

    protected void updateTitle() {

        String title = getTitle();
        // A null or empty title from getTitle leaves the activity title unchanged; onStart and
        // onResume both call this so the title returns when the fragment comes back.
        if(getActivity() != null && title != null && title.length() > 0){
            getActivity().setTitle(title);
        }

    }

    /**
     * Fills in the query without submitting it and expands the view by turning off its iconified
     * default.
     */
    protected void showSearch(String query){
        if(searchView != null){
            searchView.setQuery(query, false);
            searchView.setFocusable(false);
            searchView.setIconifiedByDefault(false);
        }
    }

    /*
        Request helper methods
     */
    protected void startTask(int taskType, Bundle data){
        // Every startTask overload passes this fragment as the requester and does nothing while
        // slBaseActivity is null.
        SlickBaseActivity act = getSlickBaseActivity();
        if(act != null){
            act.startTask(this, taskType, data);
        }
    }

    protected void startTask(int taskType, int arg1, int arg2){
        SlickBaseActivity act = getSlickBaseActivity();
        if(act != null){
            act.startTask(this, taskType, arg1, arg2);
        }
    }

    protected void startTask(int taskType, int arg1, int arg2, Object obj){
        SlickBaseActivity act = getSlickBaseActivity();
        if(act != null){
            act.startTask(this, taskType, arg1, arg2, obj);
        }
    }

    protected void startTask(int taskType, int arg1, int arg2, Object obj, Bundle data){
        SlickBaseActivity act = getSlickBaseActivity();
        if(act != null){
            act.startTask(this, taskType, arg1, arg2, obj, data);
        }
    }

    /**
     * Empty hooks called from taskHandler for the started, progress, failed and succeeded
     * messages; loadingUpdate receives msg.arg2 as its percent.
     */
    protected void loadingStarted(int taskType){

    }

    protected void loadingUpdate(int taskType, int percentDone){

    }

    protected void loadingFailed(int taskType, String errorMessage, int errorCode){

    }

    protected void loadingSuccess(int taskType, Message msg){

    }

    protected abstract int getLayoutId();

    protected abstract void refreshData();

    protected int getMenuId(){
        return 0;
    }

    protected void updateProgress(int percentDone){
        // Values below 99 keep the spinner on and 99 or above turn it off, e.g. 50 shows it and
        // 100 hides it.
        setRefreshing(percentDone < 99);
    }

    public String getTitle(){
       return null;
    }

    /* Search events */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Clears and collapses the search view; returning false leaves the submit to the search
        // view's default handling.
        searchView.setQuery("", false);
        searchView.onActionViewCollapsed();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if(!searchAnalyticTriggered){
            logEvent("ViewSearch", true);
            searchAnalyticTriggered = true;
        }
        return false;
    }

    /* font helper method */
    protected void setFont(View view, int fontRegular, boolean black){
        SlickFonts.setFont(view, fontRegular, black);
    }

    /* PREFERENCE CHANGE METHOD */
    @Override
    public void onPreferenceChange() {

    }

    /* SLIDING MENU METHODS */
    @Override
    public void onOpen() {
        // Opening either sliding menu hides the soft keyboard for every leaf view in this
        // fragment's layout.
        View frag = getView();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(frag != null && imm != null){
            hideKeyboards(frag, imm);
        }
    }

    public void onSecondaryOpen() {

    }

    /**
     * Recurses through view groups and asks the input manager to hide the keyboard with each leaf
     * view's window token; groups themselves are never passed to the manager.
     */
    private void hideKeyboards(View parent, InputMethodManager manager){
        if(parent != null){
            if(parent instanceof ViewGroup){
                ViewGroup container = (ViewGroup) parent;
                for(int ix=0; ix<container.getChildCount(); ix++){
                    hideKeyboards(container.getChildAt(ix), manager);
                }
            }else{
                manager.hideSoftInputFromWindow(parent.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onClose() {

    }

    protected void logEvent(String eventName, boolean requiresAuthentication){
        logEvent(eventName, null, null, requiresAuthentication);
    }

    protected void logEvent(String eventName, String param1Name, String param1Value, boolean requiresAuthentication){
        logEvent(eventName, param1Name, param1Value, null, null, requiresAuthentication);
    }

    /**
     * All logEvent overloads end here with nulls for missing parameters, and events are dropped
     * when there is no SlickActivity host.
     */
    protected void logEvent(String eventName, String param1Name, String param1Value, String param2Name, String param2Value, boolean requiresAuthentication){
        SlickActivity act = getSlickActivity();
        if(act != null){
            act.logEvent(eventName, param1Name, param1Value, param2Name, param2Value, requiresAuthentication);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu_right item is hidden and disabled together, following showShareIcon.
        MenuItem shareitem = menu.findItem(R.id.menu_right);
        if(shareitem != null){
            shareitem.setVisible(showShareIcon);
            shareitem.setEnabled(showShareIcon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()){
            case R.id.menu_right:
                // Toggles the secondary sliding menu: when it is showing, return to the content,
                // otherwise open it.
                if(getSlickActivity().getSlidingMenu().isSecondaryMenuShowing()) {
                    getSlickActivity().getSlidingMenu().showContent();
                }else{
                    getSlickActivity().getSlidingMenu().showSecondaryMenu();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /* ****************************************
    *
    *  Monitor related methods
    *
    *  ***************************************
    */

    protected SlickApplication getSlickApplication(){
        SlickActivity act = getSlickActivity();
        // Null when there is no SlickActivity host.
        return (act == null) ? null : (SlickApplication)act.getApplication();
    }

    protected void onRefreshComplete(){
        if(ptr != null){
            ptr.setRefreshComplete();
        }
    }


    @Override
    public void onRefreshStarted(View view) {
        startRefresh();
    }

    /**
     * Shows the spinner first, then asks the subclass to reload; results later end it through
     * taskHandler or onSuccess and onFailure.
     */
    public void startRefresh(){
        setRefreshing(true);
        refreshData();
    }

    public void startRefreshIfStale(){
        // Refreshes only when the last success is more than 300000 ms (five minutes) old; with
        // lastUpdateMillis still 0 the check always passes.
        if(this.lastUpdateMillis < (System.currentTimeMillis() - 300000)){
            startRefresh();
        }
    }

    public void setRefreshing(boolean refreshing){
        // Calls the layout only when the state actually changes, so repeated calls with the same
        // value do nothing.
        if(ptr != null && ptr.isRefreshing() != refreshing){
            ptr.setRefreshing(refreshing);
        }
    }

    public boolean isRefreshing(){
        return ptr != null && ptr.isRefreshing();
    }

    protected void invalidateOptionsMenu(){
        SlickActivity activity = getSlickActivity();
        if(activity != null){
            activity.supportInvalidateOptionsMenu();
        }
    }

    public boolean finishedLoading(){
        // True only after at least one success and while no refresh is running.
        return this.lastUpdateMillis > 0 && !isRefreshing();
    }

    /* ****************************************
    *
    *  SlickRequest related stuff
    *
    *  ***************************************
    */


    @Override
    public void onSuccess(SlickRequest request) {
        // Volley counterpart of the succeeded message in taskHandler: ends the spinner and stamps
        // the success time.
        this.onRefreshComplete();
        lastUpdateMillis = System.currentTimeMillis();
    }

    @Override
    public void onFailure(SlickRequest request, VolleyError error) {
        this.onRefreshComplete();
        // Only a SlickError that asks to be displayed shows an alert with its message; any other
        // failure just ends the spinner.
        if(error instanceof SlickError && ((SlickError) error).shouldDisplayErrorMessage()){
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.login_register_error)
                    .setMessage(error.getMessage())
                    .setNeutralButton(R.string.login_register_ok, null)
                    .show();
        }
    }

    /**
     * Both cache callbacks only log the request type, id and cache type under the subclass's
     * simple name.
     */
    @Override
    public void onFailureCacheHit(int requestType, int ID, byte cacheType) {
        Log.e(getClass().getSimpleName(), "onFailureCacheHit: " + requestType + " - " + ID + " - " + cacheType);
    }

    @Override
    public void onFailureCacheMiss(int requestType, int ID, byte cacheType) {
        Log.e(getClass().getSimpleName(), "onFailureCacheMiss: " + requestType + " - " + ID + " - " + cacheType);
    }

    protected void queueRequest(SlickRequest request){
        queueRequest(request, true);
    }

    /**
     * build receives this fragment as the monitor, so the request reports back to onSuccess and
     * onFailure.
     */
    protected void queueRequest(SlickRequest request, boolean automaticCancelOnClose){
        Request req = request.build(this);
        queueRequest(req, automaticCancelOnClose);
    }

    protected void queueRequest(Request request, boolean automaticCancelOnClose){
        // The tag is what lets cancelNetworkRequests find the request in onDetach; untagged
        // requests keep running after the fragment leaves.
        if(automaticCancelOnClose){
            request.setTag(this);
        }
        FastVolley.queueRequest(request);
    }

    protected void cancelNetworkRequests(){
        FastVolley.cancelRequestByTag(this);
    }
}
