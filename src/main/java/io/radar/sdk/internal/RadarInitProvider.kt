/*
 * Runs SDK setup as the app process starts, using a content provider whose onCreate is called
 * before the Application's own onCreate. It builds a chain from f_2 and c_2 with the application
 * context, then registers ActivityTracker so that b_2.i() can be triggered later by an activity
 * resume. The provider serves no data: every query and change method returns null or zero.
 */
package io.radar.sdk.internal

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import io.radar.sdk.b_2
import io.radar.sdk.g.c_2
import io.radar.sdk.g.f_2
import io.radar.sdk.k.d_2

class RadarInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        f_2.b()
            .c(c_2(context!!.applicationContext))
            .b()
            .a(b_2)

        // Lifecycle callbacks are registered on the Application object so the tracker sees every
        // activity of the process, not just one.
        val context = context!!.applicationContext

        (context as Application).registerActivityLifecycleCallbacks(ActivityTracker(context))

        return false
    }

    override fun query(
        uri: Uri?,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri?): String? {
        return null
    }

    override fun insert(uri: Uri?, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri?,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        return 0
    }

    /**
     * Calls b_2.i() at most once per tracker: sdkStarted begins as d_2.a for the application
     * context, and each resume re-checks d_2.a for that activity until it passes.
     */
    inner class ActivityTracker(context: Context) : Application.ActivityLifecycleCallbacks {

        private var sdkStarted: Boolean

        init {
            sdkStarted = d_2.a(context)
        }

        override fun onActivityResumed(activity: Activity) {
            if (!sdkStarted && d_2.a(activity)) {
                b_2.i()
                sdkStarted = true
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }
}
