/*
 * Lets the user write a private message and posts it through the app's API service. The message
 * can be new, addressed to a given user, or a reply to a stored message. The recipient field asks
 * a user auto-suggest endpoint for matches after a 180 ms pause and shows them through an inner
 * cursor adapter built on a MatrixCursor. One main-looper Handler delays both the suggestion
 * lookups and the send, so scheduling either one cancels any pending other. Back and home presses
 * go through confirmDiscard, which either lets the screen close or asks first; the one-shot
 * discardConfirmed flag lets the next back press through.
 */
package net.evlaro.android.profile.messages

import android.content.Context
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SimpleCursorAdapter
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.google.gson.JsonParser

import com.squareup.picasso.Picasso

import net.evlaro.android.R
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.EvlaroApplication.Typefaces
import net.evlaro.android.model.ApiResponse
import net.evlaro.android.model.AutoSuggestUsers
import net.evlaro.android.model.BaseModel
import net.evlaro.android.model.Message
import net.evlaro.android.services.ErrorParser
import net.evlaro.android.services.EventBus
import net.evlaro.android.utility.AppConfig
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.android.utility.SDWebView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Runs the whole compose screen; every view reference below is null until onViewCreated assigns
 * it, and the methods use them with !!.
 */
class ComposeMessageFragment : BackHandledFragment() {
    /**
     * True only when built by newReplyInstance; then every edit to the three fields is copied into
     * replyMessage, so replyMessage must be loaded by then.
     */
    private var replyMode = false
    /**
     * The message being replied to, looked up in g1 from the Message_ID argument; null for a new
     * message. When set, its id goes out as parentpmid and the view is prefilled from it.
     */
    private var replyMessage: Message? = null
    private var suggestAdapter: ContactSuggestAdapter? = null
    private var recipientView: AutoCompleteTextView? = null
    /**
     * Set by onItemClick just before it writes the chosen name, so the text watcher skips the
     * lookup that setText would otherwise start; the watcher clears it again on that same change.
     */
    private var recipientSelected = false
    private var initialUsername: String? = null
    private var subjectEdit: EditText? = null
    private var bodyEdit: EditText? = null
    /**
     * Created on the main looper in onViewCreated and shared by scheduleSuggestions and
     * validateAndSend, each of which clears every pending callback before posting its own.
     */
    private var handler: Handler? = null
    /**
     * One-shot pass for confirmDiscard, set by the dialog's Yes button or by a successful send.
     * The next back press consumes it, resetting it to false, and closes the screen without
     * asking.
     */
    private var discardConfirmed = false
    private var discardListener: DialogInterface.OnClickListener? = null
    /**
     * Query that last returned an empty user list; text that starts with it is not looked up
     * again. Cleared when a lookup returns at least one user.
     */
    private var lastFailedQuery: String? = null

    /**
     * Feeds suggestion rows to the recipient field and handles taps on them. Its cursor columns
     * follow CONTACT_PROJECTION, so column 1 is the user name and column 2 the avatar URL.
     */
    private inner class ContactSuggestAdapter(context: Context?, layout: Int, c: Cursor?, to: IntArray?,
                                              flags: Int) : SimpleCursorAdapter(context, layout, c, CONTACT_PROJECTION, to, flags), AdapterView.OnItemClickListener {

        init {
            TAG
        }

        fun updateSuggestions(users: AutoSuggestUsers) {
            TAG


            // The new cursor replaces the current one through changeCursor, which also closes the
            // old cursor.
            val c = createCursor(users)
            TAG
            changeCursor(c)
        }

        override fun bindView(view: View, context: Context, cursor: Cursor) {
            val contactAvatar = view.findViewById<ImageView>(R.id.contact_avatar)

            val name = view.findViewById<TextView>(R.id.contact_name)
            name.typeface = Typefaces.regular
            name.text = cursor.getString(1)
            val url = cursor.getString(2)

            try {
                // Exceptions thrown while starting the avatar load are caught and ignored, so the
                // row still shows its name.
                Picasso.get().load(url).e(R.drawable.ic_sd).n(AppUtils.avatarTransformation).into(
                        contactAvatar)
            } catch (e: Exception) {
            }

        }

        override fun onItemClick(adapterView: AdapterView<*>, view: View, pos: Int, id: Long) {
            // The list item is the adapter's cursor moved to the tapped row, so column 1 is that
            // row's user name.
            val cursor = adapterView.getItemAtPosition(pos) as Cursor
            val str = cursor.getString(1)


            // Must come before setText, because the text watcher reads this flag during that call.
            recipientSelected = true
            recipientView!!.setText(str)
        }
    }

    /**
     * Returns true when it takes over the back or home action by showing the Yes/No dialog, and
     * false when the screen may close. False comes either from a pending discardConfirmed pass or
     * from recipient, subject and body all being blank after trimming; the blank case only toasts
     * that the message was discarded.
     */
    private fun confirmDiscard(): Boolean {
        if (discardConfirmed) {
            discardConfirmed = false
            return false
        }
        val recipient = recipientView!!.text.toString()
        // Trims characters with code up to and including the space from both ends: start moves
        // right past them, then end moves left past them. For "  ab " start stops at 2 and end at
        // 3, giving "ab". An empty string leaves end at -1, and subSequence(0, 0) is empty.
        var start = 0
        var end = recipient.length - 1
        var startFound = false

        while (start <= end) {
            val startChar = if (!startFound) recipient[start] else recipient[end]
            val isSpaceChar = startChar <= ' '
            if (!startFound) {
                if (!isSpaceChar)
                    startFound = true
                else
                    start++
            } else {
                if (!isSpaceChar)
                    break
                else
                    end--
            }
        }

        if (recipient.subSequence(start, end + 1).toString() == "") {
            val subject = subjectEdit!!.text.toString()
            // The subject is trimmed the same way, and only when the recipient was blank.
            var start1 = 0
            var end1 = subject.length - 1
            var startFound1 = false

            while (start1 <= end1) {
                val startChar1 = if (!startFound1) subject[start1] else subject[end1]
                val isSpaceChar1 = startChar1 <= ' '
                if (!startFound1) {
                    if (!isSpaceChar1)
                        startFound1 = true
                    else
                        start1++
                } else {
                    if (!isSpaceChar1)
                        break
                    else
                        end1--
                }
            }

            if (subject.subSequence(start1, end1 + 1).toString() == "") {
                val body = bodyEdit!!.text.toString()
                // The body is checked last; only all three fields blank counts as nothing to lose.
                var start2 = 0
                var end2 = body.length - 1
                var startFound2 = false

                while (start2 <= end2) {
                    val startChar2 = if (!startFound2) body[start2] else body[end2]
                    val isSpaceChar2 = startChar2 <= ' '
                    if (!startFound2) {
                        if (!isSpaceChar2)
                            startFound2 = true
                        else
                            start2++
                    } else {
                        if (!isSpaceChar2)
                            break
                        else
                            end2--
                    }
                }

                if (body.subSequence(start2, end2 + 1).toString() == "") {
                    Toast.makeText(activity, "Message discarded", Toast.LENGTH_SHORT).show()

                    return false
                }
            }
        }

        // Any field with content makes the code ask first. Both buttons use discardListener,
        // assigned at the end of onViewCreated. Returning true keeps this back press from closing
        // the screen while the dialog is open.
        AlertDialog.Builder(requireActivity())
            .n(R.string.discard_message_title)
            .f(R.string.discard_message_question)
            .setPositiveButton(R.string.yes, discardListener)
            .setNegativeButton(R.string.no, discardListener).p()

        return true
    }

    /**
     * Only Yes acts. It sets the one-shot pass and replays the back press, which re-enters
     * confirmDiscard through handleBackPressed and now returns false, so the screen closes. No
     * does nothing beyond closing the dialog.
     */
    private fun onDiscardClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                discardConfirmed = true
                Toast.makeText(activity, "Message discarded", Toast.LENGTH_SHORT).show()
                requireActivity().onBackPressed()
            }
        }


    }

    /**
     * Checks recipient, subject, then body in that order, trimming as confirmDiscard does. The
     * first blank field gets a toast and focus, and nothing is sent.
     */
    private fun validateAndSend() {

        val recipient = recipientView!!.text.toString()

        var start = 0
        var end = recipient.length - 1
        var startFound = false

        while (start <= end) {
            val startChar = if (!startFound) recipient[start] else recipient[end]
            val isSpaceChar = startChar <= ' '
            if (!startFound) {
                if (!isSpaceChar)
                    startFound = true
                else
                    start++
            } else {
                if (!isSpaceChar)
                    break
                else
                    end--
            }
        }
        val recipientTrimmed = recipient.subSequence(start, end + 1).toString()
        if (recipientTrimmed == "") {
            Toast.makeText(activity, R.string.message_choose_recepient,
                Toast.LENGTH_LONG).show()
            recipientView!!.requestFocus()
            return
        }

        val subject = subjectEdit!!.text.toString()
        var start1 = 0
        var end1 = subject.length - 1
        var startFound1 = false

        while (start1 <= end1) {
            val startChar1 = if (!startFound1) subject[start1] else subject[end1]
            val isSpaceChar1 = startChar1 <= ' '
            if (!startFound1) {
                if (!isSpaceChar1)
                    startFound1 = true
                else
                    start1++
            } else {
                if (!isSpaceChar1)
                    break
                else
                    end1--
            }
        }
        val subjecTrimmed = subject.subSequence(start1, end1 + 1).toString()
        if (subjecTrimmed == "") {

            Toast.makeText(activity, R.string.message_fill_subject, Toast.LENGTH_LONG).show()
            subjectEdit!!.requestFocus()
            return
        }
        val body = bodyEdit!!.text.toString()
        var start2 = 0
        var end2 = body.length - 1
        var startFound2 = false

        while (start2 <= end2) {
            val startChar2 = if (!startFound2) body[start2] else body[end2]
            val isSpaceChar2 = startChar2 <= ' '
            if (!startFound2) {
                if (!isSpaceChar2)
                    startFound2 = true
                else
                    start2++
            } else {
                if (!isSpaceChar2)
                    break
                else
                    end2--
            }
        }

        val bodyTrimed = body.subSequence(start2, end2 + 1).toString()
        if (bodyTrimed == "") {

            Toast.makeText(activity, R.string.message_fill_message, Toast.LENGTH_LONG).show()
            bodyEdit!!.requestFocus()
            return
        }

        // Clears everything pending on the shared handler, including a queued suggestion lookup,
        // so several taps within 180 ms end in a single postMessage2 call.
        handler!!.removeCallbacksAndMessages(null)
        handler!!.postDelayed({ this.postMessage2() }, 180)

    }


    /**
     * Sends the untrimmed field text as form parameters, adding parentpmid only for a reply. Most
     * toasts in the callback appear only when Q0() returns true.
     */
    private fun postMessage2() {
        val messageParams = HashMap<String, String>()
        if (replyMessage != null) {
            messageParams.put("parentpmid", replyMessage!!.getPmid().toString())
        }
        // The whole recipient text goes out as one entry under recipients[].
        messageParams.put("recipients[]", "" + recipientView!!.text.toString())
        messageParams.put("title", subjectEdit!!.text.toString())
        messageParams.put("message", bodyEdit!!.text.toString())
        EvlaroApplication.apiService().postMessage(messageParams).enqueue(object : Callback<ApiResponse> {
            override fun onFailure(call: Call<ApiResponse>, t: Throwable) {
                Log.e(TAG, "onFailure message: " + t.localizedMessage)
                if (Q0())
                    Toast.makeText(activity, R.string.message_discarded, Toast.LENGTH_LONG).show()
            }

            override fun onResponse(call: Call<ApiResponse>, response: Response<ApiResponse>) {
                TAG
                TAG
                val apiResponse = response.body()
                // A 400 is handled before anything else: its error body is parsed as JSON into
                // BaseModel and its message is toasted. A parse failure is ignored and shows
                // nothing.
                if (response.code() == 400) {

                    try {
                        val gsonObj = Gson()

                        val responseString = response.errorBody()!!.string()
                        val jsonParser = JsonParser()
                        val responseAsString = jsonParser.parse(responseString).j()
                        val gson = gsonObj.fromJson(responseAsString, BaseModel::class.java)
                        Toast.makeText(context, gson.message, Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                    }

                    return
                }

                // A response with no parsed body stops here.
                if (apiResponse == null) {

                    return
                }

                // This exact status and message pair means the stored credentials were rejected;
                // AppUtils.handleInvalidAuth takes over and nothing else runs.
                if ("error" == apiResponse.status && "Invalid auth_token and apikey" == apiResponse.message) {
                    AppUtils.handleInvalidAuth(activity)
                    return
                }


                if (response.isSuccessful) {
                    // Set before going back so confirmDiscard lets the back press through without
                    // the dialog, even though the fields still hold text.
                    discardConfirmed = true
                    AppUtils.hideKeyboard(activity, bodyEdit)
                    if (Q0()) {
                        Toast.makeText(activity, R.string.message_sent, Toast.LENGTH_LONG).show()
                        activity!!.onBackPressed()
                    }
                } else {
                    // Other failures are decoded into ApiError with ErrorParser's Retrofit
                    // converter; if the conversion fails, the error is only logged.
                    val converter = ErrorParser.retrofit
                            .responseBodyConverter<ErrorParser.ApiError>(ErrorParser.ApiError::class.java, arrayOf<Annotation>())
                    try {
                        val error = converter.convert(response.errorBody()!!)
                        if (Q0())
                            Toast.makeText(activity, error!!.message(), Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                        Log.e(TAG, "APIError Exception: ", e)
                    }

                }

            }
        })


    }


    /**
     * Each call cancels what is pending on the shared handler and queues fetchSuggestions 180 ms
     * later, so only the last keystroke in a burst sends a request. Text that extends a query
     * which returned no users sends no request: after "abc" comes back empty, "abcd" is skipped
     * but "ab" is looked up.
     */
    private fun scheduleSuggestions(query: CharSequence) {
        if (lastFailedQuery != null) {
            val currentQuery = recipientView!!.text.toString()
            if (currentQuery.startsWith(lastFailedQuery!!))
                return
        }
        handler!!.removeCallbacksAndMessages(null)
        handler!!.postDelayed({ fetchSuggestions(query) }, 180)


    }

    /**
     * Attaches the adapter and filters it, then requests up to 10 users matching the query; a
     * failed lookup is ignored.
     */
    private fun fetchSuggestions(query: CharSequence) {
        suggestAdapter!!.filter.filter(query, null)
        recipientView!!.setAdapter(suggestAdapter)
        suggestAdapter!!.notifyDataSetChanged()
        val constrainMap = HashMap<String, String>()
        constrainMap.put("q", query.toString())

        constrainMap.put("limit", "10")

        EvlaroApplication.apiService().autoSuggestUsers(constrainMap).enqueue(object : Callback<AutoSuggestUsers> {

            override fun onFailure(call: Call<AutoSuggestUsers>, t: Throwable) {
                TAG
            }

            override fun onResponse(call: Call<AutoSuggestUsers>, response: Response<AutoSuggestUsers>) {
                TAG
                if (response.isSuccessful) {
                    val apiResponse = response.body()


                    // Same rejected-credentials check as in postMessage2.
                    if ("error" == apiResponse!!.status && "Invalid auth_token and apikey" == apiResponse.message) {
                        AppUtils.handleInvalidAuth(activity)
                        return
                    }

                    // A null users list leaves both the adapter and lastFailedQuery unchanged. An
                    // empty list is recorded as a failed query but still replaces the rows shown.
                    if (apiResponse.users != null) {
                        if (apiResponse.users.size > 0) {
                            lastFailedQuery = null
                        } else {
                            lastFailedQuery = query.toString()
                        }

                        suggestAdapter!!.updateSuggestions(apiResponse)
                        suggestAdapter!!.notifyDataSetChanged()


                    }


                }
            }
        })


    }

    /**
     * Registers this fragment with the app's EventBus; E1 below unregisters it, so the two calls
     * stay paired.
     */
    override fun D1() {
        super.D1()

        EventBus.getInstance().register(this)
    }

    override fun E1() {
        super.E1()
        EventBus.getInstance().unregister(this)
    }

    /**
     * Sets up the three fields after the layout is inflated. The recipient is prefilled from the
     * reply or from initialUsername before the text watcher is added, so the prefill starts no
     * suggestion lookup.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val to = view.findViewById<TextView>(R.id.label_to)
        to.typeface = Typefaces.regular

        // Must exist before any watcher can call scheduleSuggestions or validateAndSend.
        handler = Handler(requireActivity().mainLooper)
        // Starts with no cursor and no target view ids. Rows are drawn by bindView, and the first
        // cursor arrives through updateSuggestions.
        suggestAdapter = ContactSuggestAdapter(context, R.layout.auto_suggest_contact_row,
            null,
                                               null, -1000)
        recipientView = view.findViewById(R.id.msg_to) as AutoCompleteTextView
        recipientView!!.typeface = Typefaces.regular
        recipientView!!.clearComposingText()
        // Three typed characters are needed before the field filters, matching the length check in
        // the watcher below.
        recipientView!!.setThreshold(3)
        recipientView!!.setAdapter(suggestAdapter)
        recipientView!!.clearFocus()

        if (replyMessage != null) {
            if (replyMessage!!.getFromUser() != null) {
                recipientView!!.setText(replyMessage!!.getFromUser()!!.getName())
            }
        }
        recipientView!!.onItemClickListener = suggestAdapter
        if (initialUsername != null) {
            validateRecipient(initialUsername!!)
            // Passing false to AutoCompleteTextView.setText keeps the prefilled name from
            // triggering filtering.
            recipientView!!.setText(initialUsername, false)
        }

        recipientView!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // In reply mode, the recipient text is written into replyMessage on every change.
            override fun afterTextChanged(s: Editable) {
                if (replyMode)
                    replyMessage!!.setToUser(s.toString())
            }

            // From three characters on, text the user types schedules a lookup, while text set by
            // a suggestion tap does not, and the flag is then cleared for the next change. Every
            // change, shorter text included, goes to validateRecipient.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length >= 3) {
                    if (!recipientSelected) {
                        scheduleSuggestions(s)
                    }
                }
                if (recipientSelected)
                    recipientSelected = false

                validateRecipient(s.toString())

            }
        })
        val subj = view.findViewById<TextView>(R.id.label_subject)
        subj.typeface = Typefaces.regular
        subjectEdit = view.findViewById(R.id.msg_subject) as EditText
        subjectEdit!!.setTypeface(Typefaces.regular)
        subjectEdit!!.clearComposingText()
        subjectEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {


            }

            // In reply mode, the subject is kept in replyMessage's reply title as it changes.
            override fun afterTextChanged(s: Editable) {
                if (replyMode)
                    replyMessage!!.setReplyTitle(s.toString())
            }
        })
        bodyEdit = view.findViewById(R.id.msg_compose_area) as EditText
        bodyEdit!!.clearComposingText()
        bodyEdit!!.setTypeface(Typefaces.regular)
        bodyEdit!!.requestFocus()
        bodyEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {


            }

            // In reply mode, the body is kept in replyMessage's content as it changes.
            override fun afterTextChanged(s: Editable) {
                if (replyMode) {
                    replyMessage!!.setContent(s.toString())
                }
            }
        })



        // For a reply, the recipient field is disabled, the subject starts from the reply title
        // and the quoted original is shown in a WebView.
        if (replyMessage != null) {
            recipientView!!.setEnabled(false)


            subjectEdit!!.setText(replyMessage!!.getReplyTitle())
            val msgQuotedView = view.findViewById<WebView>(R.id.msg_quoted)
            val quotedContainer = view.findViewById<FrameLayout>(R.id.msg_quoted_container)
            SDWebView.configure(activity, msgQuotedView)
            // The midnight theme wraps the quoted HTML in a page with its own text and link
            // colours and uses a darker background. Otherwise the quoted HTML is loaded as it is,
            // and null becomes an empty page.
            if (AppSettings.isMidnightTheme) {
                msgQuotedView.loadDataWithBaseURL(null, ("<html><head><style>body{color: #505050;} a:link {color: #ffdc9c}</style></head><body>"
                        + replyMessage!!.getQuotedContent()
                        + "</body></html>"), "text/html", "utf-8", null)
                msgQuotedView.settings
                msgQuotedView.setBackgroundColor(y0().getColor(R.color.grey_99))
                quotedContainer.setBackgroundResource(R.drawable.rounded_corners_quote_midnight)

            } else {
                msgQuotedView.loadDataWithBaseURL(null, replyMessage!!.getQuotedContent() ?: "", "text/html", "utf-8", null)
                msgQuotedView.settings
                msgQuotedView.setBackgroundColor(y0().getColor(R.color.grey_f5))
            }

        } else {
            // A new message has nothing to quote, so both the container and the WebView are hidden
            // and the recipient field gets focus.
            view.findViewById<FrameLayout>(R.id.msg_quoted_container).visibility = View.GONE
            view.findViewById<WebView>(R.id.msg_quoted).visibility = View.GONE
            recipientView!!.requestFocus()
        }
        // Assigned last; confirmDiscard passes it to both dialog buttons.
        discardListener = DialogInterface.OnClickListener { dialog, which -> onDiscardClick(dialog, which) }

    }

    /**
     * Back presses go through confirmDiscard; true means the fragment handled it.
     */
    override fun handleBackPressed(): Boolean {
        return confirmDiscard()
    }

    /**
     * Calls u2(false) when AppConfig.checkUsername returns true and u2(true) for any other result.
     * It runs on every recipient change and once for initialUsername.
     */
    fun validateRecipient(username: String) {
        if (AppConfig.checkUsername(username) == true) {
            u2(false)
        } else {

            u2(true)
        }

    }

    /**
     * Reads the arguments before the view exists. A non-zero Message_ID loads the reply target
     * from MessagesRepository; 0, which getLong also returns when the key is absent, means a new
     * message. User_Name may be null. The activity theme then follows the midnight setting, and
     * the compose toolbar layout is passed to the action bar.
     */
    override fun g1(savedInstanceState: Bundle?) {
        super.g1(savedInstanceState)
        if (arguments != null) {
            val messageID = requireArguments().getLong("Message_ID")
            if (messageID != 0L) {
                replyMessage = MessagesRepository.getInstance(requireActivity()).findMessage(messageID)
            }
            initialUsername = requireArguments().getString("User_Name")
        }
        requireActivity().setTheme(if (AppSettings.isMidnightTheme) R.style.Theme_Evlaro_AppCompat_Midnight else R.style.Theme_Evlaro_AppCompat)
        u2(true)
        val ab = (activity as AppCompatActivity).supportActionBar
        ab!!.t(R.layout.compose_message_toolbar)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_compose_message, menu)
    }

    /**
     * When there is an action bar, passes the new-message string to ab.B, then inflates the layout
     * without attaching it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ab = (activity as AppCompatActivity).supportActionBar
        if (ab != null) {
            ab.B(y0().getText(R.string.message_new))
        }
        return inflater.inflate(R.layout.message_compose_fragment, container, false)
    }

    /**
     * Send returns true after validateAndSend whatever the outcome. Home returns whatever
     * confirmDiscard decides, so it counts as handled only when the dialog is shown.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.getItemId()) {
            R.id.action_send -> validateAndSend()
            android.R.id.home ->
                return confirmDiscard()

            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()


    }

    companion object {

        private val TAG = ComposeMessageFragment::class.java.name
        /**
         * Other code reads these columns by index: 0 is the row id, 1 the user name, 2 the avatar
         * URL.
         */
        private val CONTACT_PROJECTION = arrayOf("_id", "user_name", "avatar_url")
        /**
         * Held in the companion, so it is shared by all instances and replaced on each
         * createCursor call.
         */
        private var suggestedUsers = AutoSuggestUsers()

        /**
         * replyMode is set on the instance rather than in args, so only this factory turns it on;
         * g1 reads the Message_ID argument.
         */
        fun newReplyInstance(messageId: Long): ComposeMessageFragment {
            val args = Bundle()
            args.putLong("Message_ID", messageId)
            val fragment = ComposeMessageFragment()
            fragment.arguments = args
            fragment.replyMode = true
            return fragment
        }

        /**
         * A null username is stored as it is and leaves initialUsername null, so nothing is
         * prefilled.
         */
        fun newInstanceForUser(username: String?): ComposeMessageFragment {
            val args = Bundle()
            args.putString("User_Name", username)
            val fragment = ComposeMessageFragment()
            fragment.arguments = args

            return fragment
        }

        /**
         * Row ids are 1-based strings because ++id increments before use, so three users give "1",
         * "2" and "3". Every user needs an avatar, since its URL is read with !!. The users are
         * also copied into a fresh suggestedUsers.
         */
        private fun createCursor(response: AutoSuggestUsers): MatrixCursor {

            val matrixCursor = MatrixCursor(CONTACT_PROJECTION)
            var id = 0

            for (user in response.users) {

                val rowValues = arrayOfNulls<String>(CONTACT_PROJECTION.size)
                rowValues[0] = "" + ++id
                rowValues[1] = user.getName()
                rowValues[2] = user.getAvatar()!!.getUrl()
                matrixCursor.addRow(rowValues)

            }
            suggestedUsers = AutoSuggestUsers()
            suggestedUsers.users.addAll(response.users)
            return matrixCursor
        }

    }

}
