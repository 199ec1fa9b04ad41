/*
 * Sets up process-wide services once in onCreate: FastVolley, redirect following, preferences,
 * analytics, fonts, a default cookie manager and the cache database. It also keeps the time of the
 * latest activity resume for the five-minute check used on push launches, and a first-launch flag
 * that reads true once per process.
 */
package net.evlaro.android;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import androidx.multidex.MultiDex;

import com.android.volley.Request;
import com.android.volley.toolbox.ImageLoader;
import com.quaderix.fastlibrary.request.FastVolley;

import io.segment.android.Analytics;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

import net.evlaro.android.request.CacheDatabase;
import net.evlaro.android.util.SlickFonts;
import net.evlaro.android.util.SlickPreferences;

public class SlickApplication extends Application {
	private static final String TAG = "SlickApplication";

	private boolean firstLaunch = true;
    private long lastActivity = 0;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// The two sizes are 5 MiB (5242880 bytes) and 40 MiB (41943040 bytes).
		FastVolley.init(this, 5*1024*1024, 40*1024*1024, null);
		HttpURLConnection.setFollowRedirects(true);
		SlickPreferences.init(this);

		Analytics.initialize(this);

		SlickFonts.loadFonts(this);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// An accept-all CookieManager set as the default handler lets HttpURLConnection
			// requests keep and resend cookies; it needs API 9.
			CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
			CookieHandler.setDefault(cookieManager);
		}
		
		firstLaunch = true;
		CacheDatabase.init(this);
	}

    public void recordActivity(){
        this.lastActivity = System.currentTimeMillis();
    }

    public boolean noRecentActivity(){
        // True when no activity has been recorded for over 300000 ms (5 minutes), including right
        // after startup when lastActivity is 0.
        return lastActivity < System.currentTimeMillis() - 300000L;
    }

	public void queueRequest(Request request){
		FastVolley.queueRequest(request);
	}

	public void cancelRequests(Object tag){
		FastVolley.cancelRequestByTag(tag);
	}

	public ImageLoader getImageLoader(){
		return FastVolley.getImageLoader();
	}
	
	public boolean isFirstLaunch(){
		// True only on the first call after the process starts.
		if(firstLaunch){
			firstLaunch = false;
			return true;
		}else{
			return false;
		}
	}
}
