/*
 * Shows a full-screen, bottom-anchored dialog form for posting a deal from text shared into the
 * app. The shared text is filtered for a URL, which is put in the URL field and handed to a
 * PostPresenter; the presenter calls back through onPresenterUpdate to fill the preview card and,
 * unless the user has typed one, the title. At the same time a forums request fills the category
 * picker, or hides it on any failure. Focus changes re-run validateForm, which paints error
 * states. submitPostTap validates again, posts the deal and animates progress, then either
 * finishes the activity or shows the server's error.
 */
package net.evlaro.android.post

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnFocusChange

import com.google.android.gms.analytics.HitBuilders
import com.squareup.picasso.Picasso

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.evlaro.android.Analytics
import net.evlaro.android.NavigationPage
import net.evlaro.android.R
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.model.Forum
import net.evlaro.android.model.ForumCategory
import net.evlaro.android.model.ForumSummary
import net.evlaro.android.post.presenter.PostPresenter
import net.evlaro.android.services.ErrorParser
import net.evlaro.android.utility.ApiConfig
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.android.utility.DecimalDigitsInputFilter
import net.evlaro.android.widgets.BackAwareEditText

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements PostView so the presenter can report loaded page data back through onPresenterUpdate.
 */
class ShareDealFragment() : DialogFragment(), PostPresenter.PostView {
    /**
     * Trimmed price text captured by validateForm; submitPostTap strips "$" from it before
     * sending.
     */
    private var price: String? = null
    /**
     * Set by validateForm, which submitPostTap always runs first, so the posted title and message
     * match what was just validated.
     */
    private var trimmedTitle: String? = null
    private var trimmedMessage: String? = null
    /**
     * Built in bindForum in the same order as categories, so a row index in the picker is also an
     * index into categories.
     */
    private var categoryTitles: Array<String?>? = null
    private var categories: List<ForumCategory>? = null
    /**
     * Stays null until the user picks a row; submitPostTap then sends 0 as the category id.
     */
    private var selectedCategory: ForumCategory? = null
    /**
     * Absolute preview image URL stored by bindShareSheet and later turned into the images array
     * on submit.
     */
    private var imageUrl: String? = null
    /**
     * Tracks whether a field focus handler opened the soft keyboard. Back presses and the category
     * tap reset it, so the message field only opens the keyboard when it is false.
     */
    private var keyboardShown = false
    private val handler = Handler()
    /**
     * First forum from the forum summary; its title is reported with the Post_Submitted event.
     */
    private var forum: Forum? = null
    /**
     * When empty, bindForum reports "Main Navigation" as the Post_Started source.
     */
    private var sourceLabel:String? = null

    @JvmField
    @BindView(R.id.close)
    var close: ImageView? = null

    @JvmField
    @BindView(R.id.pageTitle)
    var pageTitle: TextView? = null

    @JvmField
    @BindView(R.id.pageSubTitle)
    var pageSubTitle: TextView? = null

    @JvmField
    @BindView(R.id.dealUrlImage)
    var dealUrlImage: ImageView? = null

    @JvmField
    @BindView(R.id.dealUrl)
    var dealUrl: BackAwareEditText? = null

    @JvmField
    @BindView(R.id.postTitleEditText)
    var postTitleEditText: BackAwareEditText? = null

    @JvmField
    @BindView(R.id.errorTitle)
    var errorTitle: TextView? = null

    @JvmField
    @BindView(R.id.currency)
    var currency: TextView? = null

    @JvmField
    @BindView(R.id.priceEditText)
    var priceEditText: BackAwareEditText? = null

    @JvmField
    @BindView(R.id.categoryDropdown)
    var categoryDropdown: TextView? = null

    @JvmField
    @BindView(R.id.errorCategory)
    var errorCategory: TextView? = null

    @JvmField
    @BindView(R.id.categoryDropdownIndicator)
    var categoryDropdownIndicator: ImageView? = null

    @JvmField
    @BindView(R.id.postMessageEditText)
    var postMessageEditText: BackAwareEditText? = null

    @JvmField
    @BindView(R.id.errorPost)
    var errorPost: TextView? = null

    @JvmField
    @BindView(R.id.submitPost)
    var submitPost: RelativeLayout? = null

    @JvmField
    @BindView(R.id.errorMessageText)
    var errorMessageText: TextView? = null

    @JvmField
    @BindView(R.id.progressLayout)
    var progressLayout: LinearLayout? = null

    @JvmField
    @BindView(R.id.submitProgress)
    var submitProgress: ProgressBar? = null

    @JvmField
    @BindView(R.id.progressBar)
    var progressBar: ProgressBar? = null

    @JvmField
    @BindView(R.id.submitCheck)
    var submitCheck: ImageView? = null

    @JvmField
    @BindView(R.id.submitDealMessage)
    var submitDealMessage: TextView? = null

    @JvmField
    @BindView(R.id.errorDealUrl)
    var errorDealUrl: TextView? = null

    @JvmField
    @BindView(R.id.progressbarContainer)
    var progressbarContainer: LinearLayout? = null

    @JvmField
    @BindView(R.id.shareSheetContainer)
    var shareSheetContainer: LinearLayout? = null

    @JvmField
    @BindView(R.id.dealTitle)
    var dealTitle: TextView? = null

    @JvmField
    @BindView(R.id.dealDescription)
    var dealDescription: TextView? = null

    @JvmField
    @BindView(R.id.dealImagePreview)
    var dealImagePreview: ImageView? = null

    @JvmField
    @BindView(R.id.dealImage)
    var dealImage: ImageView? = null

    @JvmField
    @BindView(R.id.dealSource)
    var dealSource: TextView? = null
    /**
     * Percent shown by the submit progress bar, from 0 to 100. It is shared by runProgressBar, the
     * success branch (which sets 100) and resetSubmitButton (which sets 0).
     */
    private var progress = 0
    private var progressJob: Job? = null
    /**
     * The title watcher also fires on programmatic setText. The first fill from bindShareSheet
     * therefore sets this flag too, and later presenter updates leave the title alone.
     */
    private var titleEdited = false
    /**
     * Null when there is no activity at view creation, in which case every presenter call below is
     * skipped.
     */
    private var presenter: PostPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before the dialog is built, so it has no title bar; onCreateView then stretches the
        // window to full size.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar)
    }

    /**
     * Clears the host's items and inflates menu_none in their place while this fragment is
     * showing.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_none, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.share_a_deal, container, false)

        // Created before setupListeners, which attaches this fragment to the presenter as its
        // view.
        presenter = activity?.let { PostPresenter(it) }
        // Must run before setupListeners and anything else that reads the bound views. Until it
        // runs they are null, and the !! accesses would throw.
        ButterKnife.bind(this, root)
        setupListeners()
        EvlaroApplication.tracker!!.setScreenName("Screen View")
        // Reports the screen under this class's fully qualified name.
        EvlaroApplication.firebaseAnalytics!!.setCurrentScreen(requireActivity(), "Screen View", ShareDealFragment::class.java.name)
        EvlaroApplication.tracker!!.send(HitBuilders.ScreenViewBuilder().build()) // send data to Google Analytics
        (activity as NavigationPage).updateNavigation()
        // Asynchronous; categories stay null until the response arrives in loadForums.
        loadForums()
        // Full width and height, gravity at the bottom and a transparent window background, so
        // only the inflated layout's own shapes are drawn.
        dialog?.window?.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog?.window?.setGravity(Gravity.BOTTOM)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Runs after setupListeners has attached DealUrlTextWatcher, so setting the text also
        // reaches that watcher. The presenter is given the same filtered URL.
        val shared = arguments?.getString("sharedText") ?: sharedText
        dealUrl?.setText(AppUtils.filterSharedTextForUrls(shared))
        presenter?.fetchPreview(AppUtils.filterSharedTextForUrls(shared))
        // The spinner stays up until bindShareSheet hides it, which happens in each of its
        // branches.
        progressbarContainer?.visibility = View.VISIBLE
        return root
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> requireActivity().supportFragmentManager.popBackStack()

        }
        // Reports every item as handled, whatever its id.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun updateSubmitButton() {
        // Only swaps the background: fewer than 5 words, as counted by AppUtils.wordCount, shows
        // the disabled drawable, otherwise the enabled one. Taps are still accepted either way;
        // validateForm is what blocks submission.
        trimmedMessage = postMessageEditText?.text.toString().trim { it <= ' ' }
        submitPost?.background = ContextCompat.getDrawable(activity!!, if (AppUtils.wordCount(trimmedMessage) < 5) R.drawable.button_box_disabled else R.drawable.button_box_enabled)
    }

    @OnClick(R.id.close)
    fun closeTap() {
        // Calls the DialogFragment implementation directly rather than this class's override, so
        // the activity finish() in the override is not run from this call.
        dialog?.let { super.onDismiss(it) }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Any dismissal routed through this override also finishes the hosting activity.
        activity?.finish()
    }

    @OnClick(R.id.categoryDropdown)
    fun categoryDropdownTap() {
        // Hides any keyboard the fields opened so it does not cover the picker.
        if (keyboardShown) {
            AppUtils.hideKeyboard(activity, postMessageEditText)
            keyboardShown = false
        }
        // Finds the row to pre-check by id; -1 means no row is checked. Example: category ids [4,
        // 7, 9] with selected id 7 gives 1. The loop does not stop early, so with duplicate ids
        // the last match wins.
        var selectedIndex = -1
        if (selectedCategory != null) {
            for (i in categories!!.indices) {
                if (selectedCategory!!.id == categories!![i].id) {
                    selectedIndex = i
                }
            }
        }
        // Uses the dark dialog style when the midnight theme is on.
        val builder = AlertDialog.Builder(requireActivity(), if (AppSettings.isMidnightTheme) R.style.DarkAppCompatDialog else R.style.AppCompatDialog)
        // The choice takes effect as soon as a row is tapped; the positive button only closes the
        // dialog.
        builder.setSingleChoiceItems(categoryTitles, selectedIndex) { dialog, which -> onCategorySelected(dialog, which) }
                .setPositiveButton(R.string.choose) { dialog, which -> onChooseClicked(dialog, which) }
        val alertDialog = builder.create()
        alertDialog.show()
        // getButton returns the button only after show(), which is why this follows it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(getString(R.string.locator_forums_post_a_deal_category_selection_confirm))
        val listView = alertDialog.listView ?: return
        listView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                child?.contentDescription = getString(R.string.locator_forums_post_a_deal_category_list_selection)
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
    }

    private fun onCategorySelected(dialog: DialogInterface, which: Int) {
        // which is the tapped row; the parallel arrays from bindForum make it valid for
        // categories.
        selectedCategory = categories!![which]
        categoryDropdown!!.text = selectedCategory!!.title
        // Repaints the whole form; the dropdown background is then forced to the default drawable
        // afterwards.
        validateForm()
        categoryDropdown!!.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_default_midnight else R.drawable.post_deal_default)
        // Clears the top error only when it shows the category-required text, so other server
        // errors stay visible.
        if (errorMessageText!!.text == resources.getString(R.string.category_required)) {
            errorMessageText!!.text = ""
            errorMessageText?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }
    }

    private fun onChooseClicked(dialog: DialogInterface, which: Int) {}
    @OnFocusChange(R.id.categoryDropdown)
    fun categoryFocusChange() {
        // Validates only on losing focus, not on gaining it.
        if (!categoryDropdown!!.hasFocus()) {
            validateForm()
        }
    }

    @OnFocusChange(R.id.postTitleEditText)
    fun postTitleEditFocusChange() {
        // Gaining focus opens the keyboard; losing it validates the form.
        if (postTitleEditText!!.hasFocus()) {
            AppUtils.showKeyboard(activity, postTitleEditText)
            keyboardShown = true
        }
        if (!postTitleEditText!!.hasFocus()) {
            validateForm()
        }
    }

    @OnFocusChange(R.id.priceEditText)
    fun priceEditFocusChange() {
        // Regular typeface while focused. On blur the light typeface is used only for an empty
        // field, so an entered price keeps the regular face.
        if (priceEditText!!.hasFocus()) {
            priceEditText!!.typeface = EvlaroApplication.Typefaces.regular
            AppUtils.showKeyboard(activity, priceEditText)
            keyboardShown = true
        } else {
            if (priceEditText!!.text.toString() != null) {
                // A non-blank price returns here and keeps the regular typeface.
                if (priceEditText!!.text.toString().trim { it <= ' ' }.length != 0) {
                    return
                }
            }
            priceEditText!!.typeface = EvlaroApplication.Typefaces.light
        }
    }

    @OnFocusChange(R.id.postMessageEditText)
    fun postMessageEditFocusChange() {

        if (postMessageEditText!!.hasFocus()) {
            postMessageEditText!!.typeface = EvlaroApplication.Typefaces.regular
            // Opens the keyboard only if no other field opened it. keyboardShown is not set here,
            // so back presses stay the only reset.
            if (!keyboardShown) {
                AppUtils.showKeyboard(activity, postMessageEditText)
            }
        } else {
            if (postMessageEditText!!.text.toString() != null) {
                // On blur the light typeface returns only for a blank message; typed text keeps
                // the regular face.
                if (postMessageEditText!!.text.toString().trim { it <= ' ' }.length == 0) {
                    postMessageEditText!!.typeface = EvlaroApplication.Typefaces.light
                }
            } else {
                postMessageEditText!!.typeface = EvlaroApplication.Typefaces.light
            }
        }

        // Validates after the typeface change, once focus has left the message field.
        if (!postMessageEditText!!.hasFocus()) {
            validateForm()
        }

    }

    /**
     * Checks every field without stopping early, so all error states are painted in one pass; it
     * returns true only if all pass. The title must be non-empty and at most 170 characters (171
     * shows the too-long error). A category is required only while the dropdown is visible. The
     * message needs at least 5 words. The price is captured but not checked here.
     */
    fun validateForm(): Boolean {
        var valid = true
        // trim { it <= ' ' } drops leading and trailing characters with codes up to the space
        // character, i.e. spaces and control characters.
        trimmedTitle = postTitleEditText?.text.toString().trim { it <= ' ' }
        price = priceEditText?.text.toString().trim { it <= ' ' }
        trimmedMessage = postMessageEditText?.text.toString().trim { it <= ' ' }
        if (!TextUtils.isEmpty(trimmedTitle)) {
            errorTitle?.visibility = View.GONE
            postTitleEditText?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_default_midnight else R.drawable.post_deal_default)
            if (trimmedTitle!!.length > 170) {
                valid = false
                postTitleEditText?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_error_midnight else R.drawable.post_deal_error)
                errorTitle?.visibility = View.VISIBLE
                errorTitle?.text = getString(R.string.post_a_deal_title_too_long)
            } else {
                errorTitle?.visibility = View.GONE
                postTitleEditText?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_default_midnight else R.drawable.post_deal_default)
            }
        } else {
            valid = false
            postTitleEditText?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_error_midnight else R.drawable.post_deal_error)
            errorTitle?.visibility = View.VISIBLE
            errorTitle?.text = getString(R.string.error_deal_title_missing)
        }
        // hideCategoryViews sets the dropdown to GONE, which makes this check pass without a
        // selection.
        if (categoryDropdown?.visibility == View.VISIBLE && selectedCategory == null) {
            valid = false
            categoryDropdown?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_error_midnight else R.drawable.post_deal_error)
            errorCategory?.visibility = View.VISIBLE
        } else {
            errorCategory?.visibility = View.GONE
            categoryDropdown?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_default_midnight else R.drawable.post_deal_default)
        }
        if (TextUtils.isEmpty(trimmedMessage)) {
            valid = false
            postMessageEditText?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_error_midnight else R.drawable.post_deal_error)
            errorPost?.visibility = View.VISIBLE
        } else {
            // A non-empty message under 5 words gets the same error state as an empty one.
            if (AppUtils.wordCount(trimmedMessage) < 5) {
                valid = false
                postMessageEditText?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_error_midnight else R.drawable.post_deal_error)
                errorPost?.visibility = View.VISIBLE
            } else {
                errorPost?.visibility = View.GONE
                postMessageEditText?.background = ContextCompat.getDrawable(activity!!, if (AppSettings.isMidnightTheme) R.drawable.post_deal_default_midnight else R.drawable.post_deal_default)
            }
        }
        return valid
    }

    private fun setupListeners() {
        // Attached first, so presenter updates triggered by the URL text set later reach
        // onPresenterUpdate.
        presenter?.setView(this)
        dealUrl?.addTextChangedListener(DealUrlTextWatcher())
        postTitleEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                titleEdited = true
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Each message edit recomputes the submit button background.
        postMessageEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,
                                           after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int,
                                       count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton()
            }
        })
        // Replaces any input filters already on the price field.
        priceEditText?.filters = arrayOf(DecimalDigitsInputFilter(10, 2))
        // Each back press that closes a field's keyboard clears keyboardShown, so the next message
        // focus opens the keyboard again.
        postTitleEditText?.setBackPressedListener { editText -> onTitleBackPressed(editText) }
        priceEditText?.setBackPressedListener { editText -> onPriceBackPressed(editText) }
        postMessageEditText?.setBackPressedListener { editText -> onMessageBackPressed(editText) }
    }

    private fun onTitleBackPressed(editText: BackAwareEditText) {
        keyboardShown = false
    }

    private fun onPriceBackPressed(editText: BackAwareEditText) {
        keyboardShown = false
    }

    private fun onMessageBackPressed(editText: BackAwareEditText) {
        keyboardShown = false
    }

    /**
     * The presenter may call from a worker thread, so view work is posted to the UI thread.
     * Nothing runs once the fragment has no activity.
     */
    override fun onPresenterUpdate(presenter: PostPresenter?) {
        activity?.runOnUiThread {
            bindShareSheet(presenter)
        }
    }

    @OnClick(R.id.submitPost)
    fun submitPostTap() {
        // 0 stands in for no selection, for example when the category views were hidden.
        val categoryId = selectedCategory?.id ?: 0
        // When validation fails nothing is sent; validateForm has already painted the errors.
        if (validateForm()) {
            // The animation runs on its own, without waiting for the response: about 2 seconds
            // later it already shows the check and the shared message.
            GlobalScope.launch {
                runProgressBar()
            }
            val dealurl = dealUrl?.text.toString()
            val url = ApiConfig.baseUrl + "sdapi/deal/2"
            val params = JsonObject()
            val jsonArray = JsonArray()
            jsonArray.add(AppUtils.toImagesJson(imageUrl))
            params.addProperty("dealUrl", dealurl)
            params.addProperty("categoryId", categoryId)
            params.addProperty("message", trimmedMessage)
            // Example: title "Headphones" with price "$49.99" becomes price "49.99". If
            // isValidPrice accepts it, the title is sent as "Headphones $49.99". An invalid price
            // sends the bare title but still sends the price. An empty price sends no price key.
            if (TextUtils.isEmpty(price)) {
                params.addProperty("title", trimmedTitle)
            } else {
                price = price?.replace("\$", "")
                if (AppUtils.isValidPrice(price)) {
                    params.addProperty("title", "$trimmedTitle \$$price")
                } else {
                    params.addProperty("title", trimmedTitle)
                }
                params.addProperty("price", price)
            }
            params.addProperty("actionSource", "Share Sheet")
            params.add("images", jsonArray)

            EvlaroApplication.apiProvider.service().postADeal(url, params).enqueue(object : Callback<String?> {
                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    // On success the event is tracked, the bar is forced to 100 (which also ends
                    // the animation loop) and the activity finishes.
                    if (response.isSuccessful) {
                        try {
                            val data = JSONObject()
                            data.put("ForumName", forum?.title)
                            data.put("Source", "Share Sheet")
                            Analytics.trackEvent("Post_Submitted", data)
                        } catch (je: JSONException) {
                            je.printStackTrace()
                        }
                        progress = 100
                        progressBar?.progress = progress
                        activity?.finish()
                    } else {
                        // Any non-2xx response puts the button back, then parses the error body
                        // into ApiError. Parse failures show the HTTP status message.
                        if (!isAdded) return
                        resetSubmitButton()
                        try {
                            val converter = ErrorParser.retrofit.responseBodyConverter<ErrorParser.ApiError>(ErrorParser.ApiError::class.java, arrayOfNulls<Annotation>(0))
                            // The second component of ApiError is the message that gets shown.
                            val (_, message) = converter.convert(response.errorBody()) as ErrorParser.ApiError
                            showPostError(message)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showPostError(response.message())
                        }
                    }
                }

                override fun onFailure(call: Call<String?>, t: Throwable) {
                    if (!isAdded) return
                    // Transport failures put the submit button back and show the throwable's
                    // message.
                    resetSubmitButton()
                    showPostError(t.message)
                }
            })
        }
    }

    /**
     * Returns the submit area to its pre-submit look. The background is the disabled drawable
     * until the next message edit runs updateSubmitButton.
     */
    fun resetSubmitButton() {
        progressJob?.cancel()
        progressLayout?.visibility = View.GONE
        progress = 0
        progressBar?.progress = progress
        submitProgress?.visibility = View.GONE
        submitCheck?.visibility = View.GONE
        submitDealMessage?.visibility = View.GONE
        submitPost?.visibility = View.VISIBLE
        submitDealMessage?.text = getString(R.string.sharing_to_sd_community)
        submitPost?.background = ContextCompat.getDrawable(activity!!, R.drawable.button_box_disabled)
    }

    /**
     * Starts a separate coroutine on the main dispatcher so view changes happen on the UI thread;
     * this function returns at once. Progress goes 10, 20 … 100 with 200 ms between steps, about 2
     * seconds in all. From 80 on, the spinner is swapped for the check.
     */
    private suspend fun runProgressBar() {
        progressJob = GlobalScope.launch(Dispatchers.Main) {
            submitPost?.visibility = View.GONE
            progressLayout?.visibility = View.VISIBLE
            while (progress < 100 && isActive) {
                progress += 10
                try {
                    progressBar?.progress = progress
                    if (progress >= 80) {
                        submitProgress?.visibility = View.GONE
                        submitCheck?.visibility = View.VISIBLE
                        submitDealMessage?.text = getString(R.string.shared_to_sd_community)
                    }
                    delay(200)
                } catch (ignored: Exception) {
                }
            }
        }
    }

    /**
     * A null message leaves the error text empty but still visible, in the error color.
     */
    fun showPostError(message: String?) {
        errorMessageText?.visibility = View.VISIBLE
        errorMessageText?.text = message
        errorMessageText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.editbox_error))
    }

    /**
     * Each callback checks isAdded, so a response that arrives after the fragment is removed
     * touches no views. A null body hides the category controls.
     */
    private fun loadForums() {
        EvlaroApplication.apiProvider.service().forums().enqueue(object : Callback<ForumSummary?> {
            override fun onResponse(call: Call<ForumSummary?>, response: Response<ForumSummary?>) {
                val forumSummary = response.body()
                if (!isAdded) return
                if (forumSummary == null) {
                    hideCategoryViews()
                    return
                }
                // Success stores the summary on the host and uses the first forum only, so the
                // forums list must be non-null and non-empty. Any other status hides the category
                // controls.
                if ("success" == forumSummary.status) {
                    activity?.run {
                        (this as NavigationPage).saveArgument("ForumSummary", forumSummary, ForumSummary::class.java)
                        forum = forumSummary.forums!![0]
                        bindForum(forum)
                    }
                } else if ("error" == forumSummary.status && "Invalid auth_token and apikey" == forumSummary.message) {
                    hideCategoryViews()
                } else {
                    hideCategoryViews()
                }
            }

            override fun onFailure(call: Call<ForumSummary?>, t: Throwable) {
                if (isAdded) {
                    hideCategoryViews()
                }
            }
        })
    }

    /**
     * Setting these to GONE is what makes validateForm stop requiring a category.
     */
    private fun hideCategoryViews() {
        categoryDropdown!!.visibility = View.GONE
        categoryDropdownIndicator!!.visibility = View.GONE
    }

    /**
     * First tracks Post_Started with sourceLabel, or "Main Navigation" when that is empty. It then
     * copies each category title into categoryTitles at the same index. Example: categories [Tech,
     * Home] give ["Tech", "Home"].
     */
    private fun bindForum(forum: Forum?) {

        try {
            val data = JSONObject()
            data.put("ForumName", forum!!.title)
            if(!TextUtils.isEmpty(sourceLabel)) {
                data.put("Source", sourceLabel)
            }else{
                data.put("Source", "Main Navigation")
            }
            Analytics.trackEvent("Post_Started", data)
        } catch (je: JSONException) {
            je.printStackTrace()
        }

        categories = forum!!.categories
        categoryTitles = arrayOfNulls(categories!!.size)
        for (i in 0 until forum.categories!!.size) {
            categoryTitles!![i] = categories!![i].title
        }
    }

    /**
     * Three outcomes: no presenter, or an empty title, hides the card; a non-empty title shows it.
     * The spinner is hidden in every case. TextUtils.isEmpty treats only null or zero-length as
     * empty, so a whitespace-only title still shows the card.
     */
    private fun bindShareSheet(presenter: PostPresenter?) {
        if (presenter == null) {
            shareSheetContainer?.visibility = View.GONE
            progressbarContainer?.visibility = View.GONE
        } else if(!TextUtils.isEmpty(presenter.pageTitle())){
            shareSheetContainer?.visibility = View.VISIBLE
            progressbarContainer?.visibility = View.GONE
            dealTitle?.typeface = EvlaroApplication.Typefaces.bold
            dealDescription?.typeface = EvlaroApplication.Typefaces.regular
            dealSource?.typeface = EvlaroApplication.Typefaces.regular

            if(!titleEdited){
                postTitleEditText?.setText(presenter.pageTitle())
            }

            dealTitle?.text = presenter.pageTitle()
            dealDescription?.text = presenter.description()
            dealSource?.text = presenter.siteName()
            // The same absolute URL is stored for the submit images and used for the preview
            // image.
            imageUrl = AppUtils.toAbsoluteUrl(presenter.imageUrl())
            Picasso.with(activity).load(imageUrl).transform(AppUtils.imageTransformation).into(dealImagePreview)
        }else{
            shareSheetContainer?.visibility = View.GONE
            progressbarContainer?.visibility = View.GONE
        }
    }

    companion object {
        private val TAG = ShareDealFragment::class.java.name
        /**
         * Static, so it is shared by every instance. onCreateView reads the "sharedText" argument
         * first and falls back to this field.
         */
        private var sharedText:String? = null

        /**
         * Stores the URL in the static field and in the arguments bundle, then returns a new
         * fragment ready to be shown.
         */
        @JvmStatic
        fun create(url: String): ShareDealFragment {
            setSharedText(url)
            val frag = ShareDealFragment()
            val bundle = Bundle()
            bundle.putString("sharedText", url)
            frag.arguments = bundle
            return frag
        }

        /**
         * Overwrites the value every later onCreateView will read, across all instances.
         */
        fun setSharedText(sharedText: String?){
            this.sharedText = sharedText
        }
    }

    /** A changed link is previewed again: the presenter fetches the page it names. */
    private inner class DealUrlTextWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            presenter?.fetchPreview(s.toString())
        }
    }
}
