/*
 * Shows one private message and lets the user reply to it or delete it. onCreate reads the id that
 * newInstance stored, loads a cached copy from MessageDbHelper and asks FrontpageHelper to fetch
 * the message. onViewCreated fills the sender, subject and timestamp from that cached copy. The
 * fetched result arrives as an EventBus event while the fragment is between onStart and onStop; it
 * is rendered into the WebView and written back to the database. Deleting goes through a
 * confirmation dialog, a short Handler delay and the static deleteMessage API call.
 */
package net.evlaro.android.profile.messages

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.otto.Subscribe
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.model.ApiResponse
import net.evlaro.android.model.Message
import net.evlaro.android.R
import net.evlaro.android.services.ErrorParser
import net.evlaro.android.services.EventBus
import net.evlaro.android.services.FrontpageHelper
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.android.utility.SDWebView
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response

/**
 * A simple [Fragment] subclass.
 * Use the [ViewMessageFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ViewMessageFragment : Fragment() {
    private var webView: WebView? = null
    private var handler: Handler? = null
    private var message: Message? = null

    /**
     * Clearing pending callbacks first means several confirmations within 180 ms lead to a single
     * delete request.
     */
    private fun scheduleDelete() {
        handler!!.removeCallbacksAndMessages(null)
        handler!!.postDelayed({ deleteMessage(this@ViewMessageFragment) }, 180)
    }

    private fun onDeleteConfirmed(dialog: DialogInterface, which: Int) {
        scheduleDelete()
    }

    /**
     * Nothing to do here, because AlertDialog buttons dismiss the dialog themselves.
     */
    private fun onDeleteCancelled(dialog: DialogInterface, which: Int) {
    }

    /**
     * Passes the message's pmid to the compose screen; message!! throws if the database lookup
     * returned null.
     */
    private fun onComposeReplyClick(view: View) {
        val intent = ComposeMessageActivity.newIntent(activity!!, message!!.pmid)
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()
        // The subscriber is only registered between onStart and onStop, so a fetch result posted
        // outside that window does not reach this instance.
        EventBus.getInstance().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getInstance().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fromLabel = view.findViewById<TextView>(R.id.label_from)
        fromLabel.typeface = EvlaroApplication.Typefaces.body
        val fromView = view.findViewById<TextView>(R.id.msg_from)
        fromView.typeface = EvlaroApplication.Typefaces.body
        // Prefers fromUser's name and falls back to user's name; the subject and timestamp lines
        // below still require a non-null message.
        val fromString = if (message?.fromUser != null) message!!.fromUser!!.name else message?.user?.name
        fromView.text = fromString
        // The cast requires the host to be an AppCompatActivity.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        if (actionBar != null) {
            actionBar.title = fromString
        }
        val subjectView = view.findViewById<TextView>(R.id.msg_subject)
        subjectView.typeface = EvlaroApplication.Typefaces.title
        subjectView.text = message!!.title
        val timestampView = view.findViewById<TextView>(R.id.msg_timestamp)
        timestampView.typeface = EvlaroApplication.Typefaces.caption
        timestampView.text = AppUtils.formatTimestamp(message!!.timesent)
        webView = view.findViewById<View>(R.id.msg_content) as WebView
        val fab = view.findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { v: View -> onComposeReplyClick(v) }
    }

    /**
     * The theme is set on the activity before the view is inflated in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val theme = if (AppSettings.isMidnightTheme) {
            // The night theme
            R.style.Theme_Evlaro_AppCompat_Midnight
        } else {
            R.style.Theme_Evlaro_AppCompat
        }
        activity!!.setTheme(theme)
        setHasOptionsMenu(true)
        val bundle = arguments!!
        // Bundle.getLong returns 0 when the key is absent, so a fragment not built through
        // newInstance asks for id 0.
        val messageId = bundle.getLong(Message_ID)
        val dbHelper = MessageDbHelper.getInstance(activity!!)
        message = dbHelper.getMessage(messageId)
        handler = Handler()
        // The fetch result comes back later through onGetPrivateMessageEvent.
        FrontpageHelper(activity).getPrivateMessage(messageId)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_view_message, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Replaces the Handler made in onCreate with one bound to the main looper, which
        // scheduleDelete then uses.
        handler = Handler(activity!!.mainLooper)

        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.message_view_fragment, container, false)

        //If we haven't set a message yet, something bad has happened
        if (message == null) {
            //TODO: Handle some error
        }
        return v
    }

    /**
     * Takes the first message in the fetched data as the current message, renders it and saves it.
     */
    @Subscribe
    fun onGetPrivateMessageEvent(event: FrontpageHelper.GetPrivateMessageEvent) {
        //If we're not attached to an activity, the user is likely already gone. If the webview is null, we may have not been created yet.
        if (!isAdded || webView == null) {
            // webView is only set in onViewCreated, so an event that arrives before the view
            // exists is dropped.
            return
        }

        //If we have data and data.messages is valid and we have at least 1 message pass along
        if (event.data != null && event.data!!.messages != null && event.data!!.messages!!.size > 0) {
            message = event.data!!.messages!![0]
            SDWebView.configure(activity, webView)
            // Needed because the list element itself may be null even when the list is non-empty.
            if (message != null) {
                if (AppSettings.isMidnightTheme) {
                    val content = message!!.content
                    // Midnight mode wraps the content in a page with white text and a link colour,
                    // and replaces the literal f4f4f4 with 999999 in it; null content becomes an
                    // empty body.
                    val html = "<html><head><style>body{color:white;} a:link {color: #ffdc9c}</style></head><body>" +
                            (content ?: "").replace("f4f4f4", "999999") +
                            "</body></html>"
                    // With a null base URL, WebView uses about:blank as the base, so relative
                    // links in the content have nothing to resolve against.
                    webView!!.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                    val settings = webView!!.settings
                    webView!!.setBackgroundColor(resources.getColor(R.color.grey_3b))
                } else {
                    val content = message!!.content
                    //Fill our WebView
                    webView!!.loadDataWithBaseURL(null, content ?: "", "text/html", "utf-8", null)
                }

                val dbHelper = MessageDbHelper.getInstance(activity!!)
                // Storing the fetched copy means the next cached read in onCreate shows the latest
                // data.
                dbHelper.updateMessage(message!!)
            }
        }
    }

    /**
     * Delete only opens a confirmation dialog and returns true; every other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val returnValue: Boolean
        when (item.itemId) {
            R.id.action_delete -> {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.delete_message_title)
                        .setMessage(R.string.delete_message_text)
                        .setPositiveButton(R.string.yes) { dialog: DialogInterface, which: Int -> onDeleteConfirmed(dialog, which) }
                        .setNegativeButton(R.string.not_now) { dialog: DialogInterface, which: Int -> onDeleteCancelled(dialog, which) }
                        .show()
                returnValue = true
            }
            else -> returnValue = super.onOptionsItemSelected(item)
        }
        return returnValue
    }

    /**
     * This method can be used to clear the view cache.
     */
    fun clearViewCache() {
        viewCache.clear()
    }

    @JvmField
    val viewCache: MutableMap<Int, View> = LinkedHashMap<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        private val TAG = ViewMessageFragment::class.java.name

        //So we can pass data about which message we're looking at
        private const val Message_ID = "Message_ID"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment ViewMessageFragment.
         */
        fun newInstance(id: Long): ViewMessageFragment {
            val args = Bundle()
            args.putLong(Message_ID, id)
            val fragment = ViewMessageFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Sends this message's pmid as the single pmids[] entry. Responses are checked in order:
         * the invalid-auth error in the body, then success, which shows a toast and leaves the
         * screen, then a parsed error body whose message is shown.
         */
        private fun deleteMessage(fragment: ViewMessageFragment) {
            val params: MutableMap<String, String> = HashMap()
            params["pmids[]"] = fragment.message!!.pmid.toString()
            EvlaroApplication.apiService().deleteMessages(params).enqueue(object : Callback<ApiResponse> {
                override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                    // The body is null for unsuccessful responses; those are handled through the error body below
                    val apiResponse = response.body()
                    // A null body, as on unsuccessful responses, makes this test false and falls
                    // through to the checks below.
                    if ("error" == apiResponse?.status && "Invalid auth_token and apikey" == apiResponse?.message) {
                        AppUtils.handleInvalidAuth(fragment.activity)
                    } else {
                        if (response.isSuccessful) {
                            // The response can arrive after the user has left, so the toast and
                            // back navigation only run while the fragment is still added.
                            if (fragment.isAdded) {
                                Toast.makeText(fragment.activity, R.string.message_deleted, Toast.LENGTH_LONG).show()
                                fragment.activity!!.onBackPressed()
                            }
                        } else {
                            // Converts the error body with ErrorParser's Retrofit instance; a null
                            // body or a conversion failure lands in the catch and is only logged.
                            val converter: Converter<ResponseBody, ErrorParser.ApiError> =
                                    ErrorParser.retrofit.responseBodyConverter(ErrorParser.ApiError::class.java, arrayOfNulls<Annotation>(0))
                            val value: ErrorParser.ApiError
                            try {
                                value = converter.convert(response.errorBody()!!)!!
                                if (fragment.isAdded) {
                                    Toast.makeText(fragment.activity, value.message, Toast.LENGTH_LONG).show()
                                }
                            } catch (e: Exception) {
                                Log.e(TAG, "onResponse: ", e)
                            }
                        }
                    }
                }

                // Network failures are only logged and show nothing to the user.
                override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                    Log.e(TAG, "onFailure message: " + t.localizedMessage)
                }
            })
        }
    }
}
