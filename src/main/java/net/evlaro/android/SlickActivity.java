/*
 * Base class for the app's activities. onCreate requests window features, inflates the subclass
 * layout, builds a sliding left menu with an optional right menu, and handles push-launch extras.
 * Between onStart and onStop it stays bound to SlickSyncService; startTask messages sent before
 * the binding connects wait in a queue that onServiceConnected flushes in order. Static counters
 * and a pause time stamp, shared by all instances, decide whether the app is in the background and
 * when a new MixPanel session starts after more than 30 s away. Navigation methods start the other
 * screens, network requests are tagged with the activity so they can be cancelled together, and
 * options-menu callbacks are passed on to visible fragments.
 */
package net.evlaro.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.core.app.Watson;
import androidx.fragment.app.Fragment;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.quavonix.shakefeedbacklibrary.ShakeFeedback;
import com.facebook.appevents.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.quaderix.fastlibrary.alert.FastAlert;
import com.quaderix.fastlibrary.request.FastVolley;

import java.util.LinkedList;
import java.util.List;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.menu.RightMenuItem;
import net.evlaro.android.request.PushPingRequest;
import net.evlaro.android.service.SlickSyncService;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickError;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

import org.json.JSONObject;

/**
 * Handles general bindings for the individual Activities.
 */
public abstract class SlickActivity extends SherlockFragmentActivity implements ServiceConnection, SlickBaseActivity, ShakeFeedback.ExtraDetailsCallback, SlickRequest.SlickRequestMonitor {
    protected static final boolean DEBUG = false;
    protected static final String TAG = "SlickActivity";

    /**
     * Created by initializeMenu during onCreate and returned by getSlidingMenu, so it must not be
     * used before onCreate has run initializeMenu.
     */
    private SlidingMenu menu;
    /**
     * Non-null from onServiceConnected until onServiceDisconnected; while null, startTask appends
     * to mMessageQueue instead of sending.
     */
    private Messenger mService = null;
    /**
     * Messages waiting for the service connection; onServiceConnected sends them in insertion
     * order and then clears the list.
     */
    private LinkedList<Message> mMessageQueue = new LinkedList<Message>();
    private ShakeFeedback feedback;
    /**
     * Set in onCreate only when getRightMenuId() is positive; the share and right-menu-item
     * methods check it for null before using it.
     */
    private RightMenuFragment rightMenu = null;
    /**
     * Whether the sliding menu is in LEFT_RIGHT mode with the right pane enabled; updated by
     * initializeMenu, showSharePane and hideSharePane.
     */
    private boolean showRightMenu = false;
    /**
     * Layout resource that onCreate passes to setContentView.
     */
    protected abstract int getLayoutId();
    /**
     * Static, so shared by every instance in the process: resumed and paused count lifecycle calls
     * across all activities, and inForeground is the app-wide result that the delayed checks
     * compute from them.
     */
    private static boolean inForeground = true;
    private static int resumed = 0;
    private static int paused = 0;

    /**
     * Wall-clock time of the latest onPause in any activity; 0 means no pause is waiting for a
     * session check.
     */
    private static long onPausedTimeStamp = 0;

    /**
     * The single progress dialog owned by this activity; createDialog replaces it, and
     * cancelDialog and onDestroy dismiss it.
     */
    private ProgressDialog dialog;

    public boolean dealsListHasBeenShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Example: last pause at 1000000 ms and creation at 1040000 ms gives 40000 > 30000, so a
        // launch with extras counts as a push open; a stamp of 0, as on first start, skips the
        // check.
        if (SlickActivity.onPausedTimeStamp != 0 && 
				System.currentTimeMillis() - SlickActivity.onPausedTimeStamp > 30000) { // Ensure that this time stamp is for at least a 30 second period after the last session

			// Any intent extras on the launching intent are treated as a push-notification open for
			// MixPanel; the screen it opens sends the session start (MainActivity, ThreadViewFragment),
			// so the time stamp is reset and onResume does not also start one with
			// openedFromPushNotification false. Without extras onResume starts the session.
			if (getIntent() != null && getIntent().getExtras() != null) {
				MixPanelHelper.openedFromPushNotification = true;
				MixPanelHelper.clearPushNotificationFlags();
				SlickActivity.onPausedTimeStamp = 0;
			}
		}
        
        MixPanelHelper.onCreate(this);
        
        // The feature request has to come before setContentView, because the window rejects
        // feature requests once content has been added.
        requestWindowFeature(getTargetWindowFeatures());
        setContentView(getLayoutId());
        initializeMenu();

        // The lookup runs only after both the content layout and initializeMenu's menu layouts
        // have been inflated; the cast assumes the fragment found is a RightMenuFragment.
        if(getRightMenuId() > 0) {
            rightMenu = (RightMenuFragment) getSupportFragmentManager().findFragmentById(R.id.right_menu_fragment);
        }

        // A true "fp" extra picks one of two push-open event names, depending on whether
        // SlickApplication recorded activity in the last five minutes.
        if(getIntent() != null && getIntent().getBooleanExtra("fp",false)){
            // noRecentActivity is true when no activity has been recorded in the last five minutes;
            // this check runs before onResume records this activity.
            if (getSlickApplication().noRecentActivity()){
                logEvent("PushOpened-LaunchedApp", "Push_URL", getIntent().getDataString(), true);
            } else {
                logEvent("PushOpened-AppAlreadyRunning", "Push_URL", getIntent().getDataString(), true);
            }
        }

        // Any exception while reading the extras or queueing the ping is printed, and onCreate
        // carries on.
        try{
            Intent intent = getIntent();
            if(intent != null){
                // An absent extra yields 0, which skips the ping. A non-zero id different from
                // SlickPreferences.push_lastmessageid is saved under "evlaro_push_lastmessageid"
                // and acknowledged with a PushPingRequest queued through FastVolley.
                long mid = intent.getLongExtra("messageid",0);
                if(mid != 0 && mid != SlickPreferences.push_lastmessageid){
                    SlickPreferences.setLong("evlaro_push_lastmessageid",mid);
                    PushPingRequest req = new PushPingRequest(mid,false,null);
                    FastVolley.queueRequest(req.build());
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Hook for subclasses; onCreate passes the value to requestWindowFeature, and the default
     * requests the ActionBarSherlock action bar.
     */
    protected long getTargetWindowFeatures(){
        return com.actionbarsherlock.view.Window.FEATURE_ACTION_BAR;
    }

    /**
     * Layout for the right-hand menu; the default 0 means no right menu, no right-menu fragment
     * lookup and LEFT-only sliding.
     */
    protected int getRightMenuId(){
        return 0;
    }

    /**
     * With a positive getMenuLayout() the left menu is set, plus the right one in LEFT_RIGHT mode
     * when getRightMenuId() is positive; with 0, sliding is turned off. The home button shows the
     * menubutton logo, so tapping it reaches onOptionsItemSelected as android.R.id.home, which
     * toggles the menu.
     */
    protected void initializeMenu() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        menu = new SlidingMenu(this, SlidingMenu.SLIDING_WINDOW);
        if(getMenuLayout()>0) {
            menu.setMenu(getMenuLayout());
            showRightMenu = getRightMenuId() > 0;
            if(showRightMenu) {
                getSlidingMenu().setSecondaryMenu(getRightMenuId());
                getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
            } else {
                getSlidingMenu().setMode(SlidingMenu.LEFT);
            }
        }else{
            menu.setSlidingEnabled(false);
        }

        setMenuSize(metrics.widthPixels);

        ActionBar actionBar = getSupportActionBar();

        if(actionBar!=null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.menubutton);
        }

        // Full-screen touch mode lets a swipe anywhere over the content open the menu, not only a
        // swipe from the edge.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
    }

    /**
     * Subclasses return 0 to get a screen with sliding disabled.
     */
    protected int getMenuLayout(){
        return R.layout.menu_main;
    }

    /**
     * getDimension returns pixels, so the width is compared in pixels. Below the cutoff the menu
     * leaves a fixed strip of content visible; at or above it the menu gets a fixed width. If
     * menu_fixed_cutoff resolved to 720 px, a 480 px-wide screen would use menu_offset_size and a
     * 1080 px one menu_size.
     */
    protected void setMenuSize(int width){
        if(width < getResources().getDimension(R.dimen.menu_fixed_cutoff))
            getSlidingMenu().setBehindOffset((int)getResources().getDimension(R.dimen.menu_offset_size));
        else
            getSlidingMenu().setBehindWidth((int)getResources().getDimension(R.dimen.menu_size));
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Bound here and unbound in onStop, so the binding lasts only while the activity is
        // started. BIND_AUTO_CREATE starts the service if needed, and the connection arrives later
        // in onServiceConnected.
        Intent serviceIntent = new Intent(this,SlickSyncService.class);
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        // The Flurry session opened here is closed by onEndSession in onStop.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.onStartSession(this, getString(R.string.flurry_apikey));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed++;
        // A re-check is scheduled only when the app was marked background. 1500 ms later it sets
        // inForeground back to true unless pauses have caught up with resumes.
        if(!inForeground)
            new Thread(){
                @Override
                public void run() {
                    try{
                        sleep(1500);
                        setRunningInForegroundOrBackground();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        // Refreshes the time that noRecentActivity compares against on a later push launch.
        getSlickApplication().recordActivity();

        // Exceptions from activation are printed so that onResume still completes.
        try {
            AppEventsLogger.activateApp(this, getString(R.string.fb_app_id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When login is required and the user is logged out, every activity except LoginActivity
        // and MainActivity finishes itself on resume; the rest of onResume still runs.
        if (SlickPreferences.isLoginRequired() && 
			!SlickPreferences.logged_in && 
			!(this instanceof LoginActivity) &&
			!(this instanceof MainActivity))
            finish();

		// Example: a pause at 1000000 ms and a resume at 1045000 ms gives 45000 > 30000, so this
		// resume starts a session that is not push-opened. A resume 10 s after the pause leaves
		// the stamp for the next onPause to overwrite.
		if (SlickActivity.onPausedTimeStamp != 0 && 
				System.currentTimeMillis() - SlickActivity.onPausedTimeStamp > 30000) { // Ensure that this time stamp is for at least a 30 second period after the last session

			MixPanelHelper.openedFromPushNotification = false;
			MixPanelHelper.clearPushNotificationFlags();
			SlickActivity.onPausedTimeStamp = 0;  //reset time
			MixPanelHelper.trackSessionStart();
		}
    }

    @Override
    public void getExtraDetails(Bundle bundle) {
        bundle.putString("SDUsername", SlickPreferences.account_username);
        bundle.putString("Anonymous_UID",SlickPreferences.anon_uid);
    }

    /**
     * Runs on the delayed thread. Example: A is resumed (resumed 1), the user opens B, A pauses
     * (paused 1) and B resumes (resumed 2); 1 >= 2 is false, so the app stays in the foreground.
     * Pressing Home then pauses B (paused 2), and 1500 ms later 2 >= 2 marks the app as background
     * and clears application_opened_argument_sent.
     */
    private void setRunningInForegroundOrBackground(){
        if(paused >= resumed && inForeground){
            inForeground = false;
            SlickPreferences.application_was_running_in_background = true;
            SlickPreferences.application_opened_argument_sent = false;
        }
        else{
            inForeground = true;
            SlickPreferences.application_was_running_in_background = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
		
		// Queued analytics events are sent on every pause, before the background check is
		// scheduled.
		MixPanelHelper.flushEvents();
        paused++;
        // A foreground app schedules the same 1500 ms check, which marks it as background only if
        // no resume has followed this pause.
        if(inForeground)
            new Thread(){
                @Override
                public void run() {
                    try{
                        sleep(1500);
                        setRunningInForegroundOrBackground();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        SlickActivity.onPausedTimeStamp = System.currentTimeMillis(); // Used for determining the length of a session.
    }

    @Override
    protected void onStop(){
        super.onStop();
        unbindService(this);
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before super.onDestroy so that it does not outlive the
        // activity's window.
        cancelDialog();
        super.onDestroy();

		// Events logged during teardown are flushed as well.
		MixPanelHelper.flushEvents();
    }

    /*
     * ActionBarSherlock's Watson hands the options menu to the fragments through fields of the old
     * support FragmentActivity, which AndroidX's does not have; these three do the same through the
     * FragmentManager: every shown fragment that has a menu gets it.
     */
    private List<Fragment> menuFragments(){
        // Keeps only non-null fragments that are not hidden, have an options menu and have that
        // menu visible, in FragmentManager order.
        List<Fragment> menuFragments = new LinkedList<Fragment>();
        for(Fragment f : getSupportFragmentManager().getFragments()){
            if(f != null && !f.isHidden() && f.hasOptionsMenu() && f.isMenuVisible())
                menuFragments.add(f);
        }
        return menuFragments;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Only the options panel is handled; for any other panel this returns false and nothing is
        // shown.
        if(featureId != Window.FEATURE_OPTIONS_PANEL)
            return false;
        // The panel is created if the activity's own menu asks for it or if any listed fragment
        // implements the create listener.
        boolean show = onCreateOptionsMenu(menu);
        for(Fragment f : menuFragments()){
            if(f instanceof Watson.OnCreateOptionsMenuListener){
                ((Watson.OnCreateOptionsMenuListener) f).onCreateOptionsMenu(menu, getSupportMenuInflater());
                show = true;
            }
        }
        return show;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if(featureId != Window.FEATURE_OPTIONS_PANEL)
            return false;
        boolean result = onPrepareOptionsMenu(menu);
        for(Fragment f : menuFragments()){
            if(f instanceof Watson.OnPrepareOptionsMenuListener)
                ((Watson.OnPrepareOptionsMenuListener) f).onPrepareOptionsMenu(menu);
        }
        // Shown only if the activity's prepare step agreed and, after the fragments have prepared,
        // at least one item is visible.
        return result && menu.hasVisibleItems();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if(featureId != Window.FEATURE_OPTIONS_PANEL)
            return false;
        // The activity handles items first; fragments are then asked in order, and the first one
        // to return true consumes the item.
        if(onOptionsItemSelected(item))
            return true;
        for(Fragment f : menuFragments()){
            if(f instanceof Watson.OnOptionsItemSelectedListener && ((Watson.OnOptionsItemSelectedListener) f).onOptionsItemSelected(item))
                return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home returns true even on LoginActivity, where nothing toggles, so fragments never
        // receive it; other ids go to the superclass.
        boolean result = true;
        switch(item.getItemId()){
            case android.R.id.home:
                if(!(this instanceof LoginActivity))
                    getSlidingMenu().toggle();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Messages queued before the connection are sent in insertion order. One that throws
        // RemoteException is printed and dropped, and the queue is emptied either way.
        mService = new Messenger(service);
        for(Message msg : mMessageQueue)
            try {
                mService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        mMessageQueue.clear();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later startTask calls queue again until a new connection arrives.
        mService = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the sliding menu instead of opening the options menu,
        // except on LoginActivity.
        if(keyCode == KeyEvent.KEYCODE_MENU && !(this instanceof LoginActivity)){
            getSlidingMenu().toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void startTask(SlickFragment requestor, int task, Bundle bundle){
        // Convenience overloads; missing ints become 0 and a missing obj or bundle becomes null.
        startTask(requestor, task, 0, 0, null, bundle);
    }

    @Override
    public void startTask(SlickFragment requestor, int task, int arg1, int arg2){
        startTask(requestor, task, arg1, arg2, null, null);
    }

    @Override
    public void startTask(SlickFragment requestor, int task, int arg1, int arg2, Object obj){
        startTask(requestor, task, arg1, arg2, obj, null);
    }

    @Override
    public void startTask(SlickFragment requestor, int task, int arg1, int arg2, Object obj, Bundle bundle){
        // Message.obtain draws from the platform pool. replyTo is the requesting fragment's
        // messenger, so the service can answer that fragment directly. The message is sent at once
        // when connected and otherwise queued for onServiceConnected; on RemoteException it is
        // reported through SlickUtils and dropped.
        Message m = Message.obtain(null, task, arg1, arg2, obj);
        m.replyTo = requestor.getMessenger();
        m.setData(bundle);
        if(mService != null){
            try {
                mService.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
                SlickUtils.sendTraceReport(e);
            }
        }else{
            mMessageQueue.add(m);
        }
    }

    @Override
    public void startTask(int task, int arg1, int arg2, Object obj, Bundle bundle){
        // Same as the fragment variant but with no replyTo, so the service has no messenger to
        // answer.
        Message m = Message.obtain(null, task, arg1, arg2, obj);
        m.setData(bundle);
        if(mService != null){
            try {
                mService.send(m);
            } catch (RemoteException e) {
                e.printStackTrace();
                SlickUtils.sendTraceReport(e);
            }
        }else{
            mMessageQueue.add(m);
        }
    }

    @Override
    public void showDealsCategory(int category_id) {
        // With FLAG_ACTIVITY_CLEAR_TOP, the activities above an existing instance of the target in
        // the task are finished instead of a second copy being stacked on top; most navigation
        // methods below use it.
        this.startActivity(new Intent(this, MainActivity.class).putExtra("deal_type", category_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showForums() {
        this.startActivity(new Intent(this, ForumActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showDeal(long deal_id, String dealjson, int categoryId) {
        this.startActivity(new Intent(this, DealDetailActivity.class)
                .putExtra("deal_id", deal_id)
                .putExtra("deal_json", dealjson)
                .putExtra("category_id", categoryId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showLogin() {
        // Login is started without CLEAR_TOP, so it stacks on top of the current screen.
        this.startActivity(new Intent(this, LoginActivity.class));
    }

    @Override
    public void showForum(int forum_id) {
        this.startActivity(new Intent(this, ThreadActivity.class).putExtra("forum_id", forum_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showThread(long thread_id) {
        // showThread and showPost both open ThreadViewActivity; one passes the thread id as "_id",
        // the other a post id as "slick_thread_postid".
        this.startActivity(new Intent(this, ThreadViewActivity.class).putExtra("_id", thread_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public void showPost(long post_id){
        this.startActivity(new Intent(this, ThreadViewActivity.class).putExtra("slick_thread_postid",post_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showWebview(String url, String title, String deal_url) {
        // Only url is used; a null url opens nothing.
        if(url != null){
            SlickUtils.startUrlIntent(this, url);
        }
    }

    @Override
    public void showNewThread(int forum_id) {
        // Login-gated: when logged out, a login alert is shown instead. The same check guards the
        // alert screens and showList.
        if(!SlickPreferences.logged_in)
            SlickUtils.displayLoginAlert(this);
        else
            this.startActivity(new Intent(this, NewThreadActivity.class).putExtra("_id", forum_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showDealAlerts() {
        if(!SlickPreferences.logged_in)
            SlickUtils.displayLoginAlert(this);
        else
            this.startActivity(new Intent(this, AlertListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showEditAlert(int alert_id) {
        if(!SlickPreferences.logged_in)
            SlickUtils.displayLoginAlert(this);
        else
            this.startActivity(new Intent(this, AlertActivity.class).putExtra("_id", alert_id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showNewAlert() {
        if(!SlickPreferences.logged_in)
            SlickUtils.displayLoginAlert(this);
        else
            this.startActivity(new Intent(this, AlertActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void showSettings() {
        this.startActivity(new Intent(this, SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public void showLocalMaps(List<JSONObject> items){
        // Each item becomes a JSON string for the Intent extra; an empty list still launches the
        // map, with an empty array.
        String[] mapItems = new String[items.size()];
        for(int i=0; i < mapItems.length; i++){
            Object item = items.get(i);
            mapItems[i] = !( item instanceof JSONObject ) ? item.toString() : JSONObjectInstrumentation.toString((JSONObject)item) ;
        }
        // The map activity is chosen by SlickUtils.getMapType.
        switch(SlickUtils.getMapType(this)){
            case AMAZON:
                this.startActivity(new Intent(this, AmazonMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("mapitems", mapItems));
                break;
            case GMAPS:
                this.startActivity(new Intent(this, LocalMapActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("mapitems", mapItems));
                break;
        }
    }

    public void setShareIntent(Intent share){
        // The right pane is switched on before the intent is handed over; without a right menu, or
        // with a null intent, only an error is logged.
        if(rightMenu!=null && share!=null){
            showSharePane();
            rightMenu.setShareIntent(share);
        }else{
            Log.e(TAG, "Attempt to set Share without Right Menu enabled!");
        }
    }

    public void registerRightMenuItem(RightMenuItem item){
        // Ignored without any message when this screen has no right menu.
        if(rightMenu != null)
            rightMenu.registerMenuItem(item);
    }

    public void unregisterRightMenuItem(RightMenuItem item){
        if(rightMenu != null)
            rightMenu.unregisterMenuItem(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen width changes on rotation, so the menu offset or width is recomputed from the
        // new pixel width.
        setMenuSize(metrics.widthPixels);
    }

    protected SlickApplication getSlickApplication(){
        // The cast assumes the manifest's application class is SlickApplication.
        return (SlickApplication)getApplication();
    }

    protected void logEvent(String event_name, boolean autologin){
        // The shorter forms pass null for missing name and value pairs.
        logEvent(event_name, null, null, autologin);
    }

    protected void logEvent(String event_name, String arg1_name, String arg1_value, boolean autologin){
        logEvent(event_name, arg1_name, arg1_value, null, null, autologin);
    }

    protected void logEvent(String event_name, String arg1_name, String arg1_value, String arg2_name, String arg2_value, boolean autologin){
    }

    @Override
    public void showCategories() {
        this.startActivity(new Intent(this, CategoryActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    public void showCategory(int category_id){
        // Opens ThreadActivity filtered by category_id, unlike showDealsCategory, which opens
        // MainActivity.
        this.startActivity(new Intent(this, ThreadActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("category_id",category_id));
    }

    @Override
    public void showList(int list_id) {
        if(!SlickPreferences.logged_in)
            SlickUtils.displayLoginAlert(this);
        else
            this.startActivity(new Intent(this, ListActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("list_category", list_id));
    }

    protected SlidingMenu getSlidingMenu(){
        return menu;
    }

    private void showSharePane(){
        // LEFT_RIGHT mode is enabled only when a right menu exists.
        showRightMenu = rightMenu!=null;
        if(showRightMenu){
            getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
        }
    }

    public void hideSharePane(){
        this.showRightMenu = false;
        // An open right menu is closed without animation before the mode drops to LEFT.
        if(getSlidingMenu().isSecondaryMenuShowing())
            getSlidingMenu().showContent(false);
        getSlidingMenu().setMode(SlidingMenu.LEFT);
    }

    private String className = null;

    private String getClassName(){
        // Cached on first use. getClass() gives the runtime subclass, so log tags and trackError
        // carry the concrete screen's name.
        if(className == null)
            className = getClass().getSimpleName();
        return className;
    }

    protected void debugLogE(String log){
        // DEBUG is a compile-time false, so these debug variants log nothing unless it is changed.
        if(DEBUG) logE(log);
    }

    protected void debugLogW(String log){
        if(DEBUG) logW(log);
    }

    protected void debugLogI(String log){
        if(DEBUG) logI(log);
    }

    protected void debugLogD(String log){
        if(DEBUG) logD(log);
    }

    protected void debugLogV(String log){
        if(DEBUG) logV(log);
    }

    protected void logE(String log){
        Log.e(getClassName(), log);
    }

    protected void logW(String log){
        Log.w(getClassName(), log);
    }

    protected void logI(String log){
        Log.i(getClassName(), log);
    }

    protected void logD(String log){
        Log.d(getClassName(), log);
    }

    protected void logV(String log){
        Log.v(getClassName(), log);
    }

    public void createDialog(String title, String message){
        // Only one progress dialog is kept, so a previous one is dismissed first.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        // Indeterminate and cancelable, so Back can close it while the field still refers to it.
        dialog = ProgressDialog.show(this, title, message, true, true);
    }

    public void cancelDialog(){
        if(dialog!=null){
            dialog.dismiss();
            dialog = null;
        }
    }

    public boolean dialogIsShowing(){
        // Checks isShowing as well, so a dialog closed with Back reports false even though the
        // field is still set.
        return dialog!=null && dialog.isShowing();
    }

    public void createSimpleDialog(String title, String message, String button){
        // Not stored in dialog, so cancelDialog does not close it; the neutral button has no
        // listener and only dismisses the dialog.
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setNeutralButton(button, null).show();
    }

    protected void trackError(String message){
        // Reported to Flurry with the subclass name as the error id and TAG as the error class.
        FlurryAgent.onError(getClassName(), message, TAG);
    }

    protected void queueRequest(SlickRequest request){
        // Requests are cancellable by default.
        queueRequest(request, true);
    }

    protected void queueRequest(SlickRequest request, boolean cancellable){
        // The activity itself is passed to build.
        Request req = request.build(this);
        queueRequest(req,cancellable);
    }

    protected void queueRequest(Request request, boolean cancellable){
        // Cancellable requests are tagged with this activity, so cancelNetworkRequests removes
        // them; untagged ones keep running.
        if(cancellable){
            request.setTag(this);
        }
        FastVolley.queueRequest(request);
    }

    protected void cancelNetworkRequests(){
        FastVolley.cancelRequestByTag(this);
    }

    @Override
    public void onSuccess(SlickRequest request) {

    }

    @Override
    public void onFailure(SlickRequest request, VolleyError error) {
        // Only a SlickError that asks for it shows an error alert on the window's decor view;
        // other failures are silent here.
        if(error instanceof SlickError && ((SlickError) error).shouldDisplayErrorMessage())
            FastAlert.error(this, getWindow().getDecorView(), error.getMessage());
    }

    @Override
    public void onFailureCacheHit(int cacheId, int cacheSecondId, byte cacheType) {
        
    }

    @Override
    public void onFailureCacheMiss(int cacheId, int cacheSecondId, byte cacheType) {
        
    }
}
