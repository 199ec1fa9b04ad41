/*
 * Drives the screen for composing a new deal post or editing an existing one: it gathers a link,
 * title, price, category and message, checks them, and sends them as a JSON body to the deal
 * endpoint. On creation it binds the views, switches the host navigation into post mode and
 * asynchronously loads the forum list, so the first forum's categories fill a single-choice
 * picker; if that load fails, the picker is hidden and no category is required. Typing a link asks
 * the presenter for a preview, which comes back through onPresenterUpdate, fills a preview card
 * and can prefill the title. Calling loadDeal switches to edit mode, which changes the endpoint,
 * the category and the message format that submitPostTap sends. validateForm runs on focus loss
 * and before every submit, and the trimmed title, price and message it stores are the values that
 * get sent.
 */
package net.evlaro.android.post

import android.app.ActionBar
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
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
import androidx.fragment.app.Fragment

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.OnFocusChange

import com.google.android.gms.analytics.HitBuilders
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.squareup.picasso.Picasso

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import net.evlaro.android.Analytics
import net.evlaro.android.BaseFragment
import net.evlaro.android.NavigationPage
import net.evlaro.android.R
import net.evlaro.android.EvlaroApplication
import net.evlaro.android.model.Forum
import net.evlaro.android.model.ForumCategory
import net.evlaro.android.model.ForumSummary
import net.evlaro.android.model.GetDealResponse
import net.evlaro.android.model.PostDealResponse
import net.evlaro.android.post.presenter.PostPresenter
import net.evlaro.android.search.SearchActivity
import net.evlaro.android.services.ErrorParser
import net.evlaro.android.utility.ActionSnackbar
import net.evlaro.android.utility.ApiConfig
import net.evlaro.android.utility.AppSettings
import net.evlaro.android.utility.AppUtils
import net.evlaro.android.utility.DecimalDigitsInputFilter
import net.evlaro.android.widgets.BackAwareEditText

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response

class PostFragment : BaseFragment(), PostPresenter.PostView {
    @JvmField
    @BindView(R.id.categoryDropdown)
    var categoryDropdown: TextView? = null
    @JvmField
    @BindView(R.id.categoryDropdownIndicator)
    var categoryDropdownIndicator: ImageView? = null
    @JvmField
    @BindView(R.id.categoryDropdownLayout)
    var categoryDropdownLayout: RelativeLayout? = null
    @JvmField
    @BindView(R.id.currency)
    var currency: TextView? = null
    @JvmField
    @BindView(R.id.dealDescription)
    var dealDescription: TextView? = null
    @JvmField
    @BindView(R.id.dealImage)
    var dealImage: ImageView? = null
    @JvmField
    @BindView(R.id.dealImagePreview)
    var dealImagePreview: ImageView? = null
    @JvmField
    @BindView(R.id.dealSource)
    var dealSource: TextView? = null
    @JvmField
    @BindView(R.id.dealTitle)
    var dealTitle: TextView? = null
    @JvmField
    @BindView(R.id.dealUrl)
    var dealUrl: BackAwareEditText? = null
    @JvmField
    @BindView(R.id.dealUrlImage)
    var dealUrlImage: ImageView? = null
    @JvmField
    @BindView(R.id.errorCategory)
    var errorCategory: TextView? = null
    @JvmField
    @BindView(R.id.errorDealUrl)
    var errorDealUrl: TextView? = null
    @JvmField
    @BindView(R.id.errorMessageText)
    var errorMessageText: TextView? = null
    @JvmField
    @BindView(R.id.errorPost)
    var errorPost: TextView? = null
    @JvmField
    @BindView(R.id.errorTitle)
    var errorTitle: TextView? = null
    @JvmField
    @BindView(R.id.pageSubTitle)
    var pageSubTitle: TextView? = null
    @JvmField
    @BindView(R.id.pageTitle)
    var pageTitle: TextView? = null
    @JvmField
    @BindView(R.id.postMessageEditText)
    var postMessageEditText: BackAwareEditText? = null
    @JvmField
    @BindView(R.id.postTitleEditText)
    var postTitleEditText: BackAwareEditText? = null
    @JvmField
    @BindView(R.id.priceEditText)
    var priceEditText: BackAwareEditText? = null
    @JvmField
    @BindView(R.id.progressBar)
    var progressBar: ProgressBar? = null
    @JvmField
    @BindView(R.id.progressLayout)
    var progressLayout: LinearLayout? = null
    @JvmField
    @BindView(R.id.progressbarContainer)
    var progressbarContainer: LinearLayout? = null
    @JvmField
    @BindView(R.id.shareSheetContainer)
    var shareSheetContainer: LinearLayout? = null
    @JvmField
    @BindView(R.id.submitCheck)
    var submitCheck: ImageView? = null
    @JvmField
    @BindView(R.id.submitDealMessage)
    var submitDealMessage: TextView? = null
    @JvmField
    @BindView(R.id.submitPost)
    var submitPost: RelativeLayout? = null
    @JvmField
    @BindView(R.id.submitProgress)
    var submitProgress: ProgressBar? = null
    /**
     * Set by loadCategories from the first forum's categories; the dialog's chosen index maps
     * straight back into this list.
     */
    private var categories: List<ForumCategory>? = null
    /**
     * Parallel array of category titles, same indices as categories, handed to the single-choice
     * dialog as its items.
     */
    private var categoryNames: Array<String?>? = null
    /**
     * Deal being edited; 0 while composing a new post, set by loadDeal and reset to 0 after a
     * successful edit.
     */
    private var dealId = 0
    /**
     * True after loadDeal. It targets the deal-specific URL, skips the category check, sends
     * categoryId 0, appends the link to the message in [url] tags and stops previews from
     * overwriting the title.
     */
    private var editing = false
    private var forum: Forum? = null
    /**
     * Normalized preview image from the presenter; null until a preview with a page title arrives,
     * and sent as the single entry of the images array.
     */
    private var imageUrl: String? = null
    /**
     * Whether a text field has opened the keyboard; back presses and the category tap clear it,
     * and the message field only opens the keyboard itself while this is false.
     */
    private var keyboardShown = false
    /**
     * Trimmed message; written by validateForm and by updateSubmitButton, and read when building
     * the request body.
     */
    private var message: String? = null
    /**
     * Host cast in submitPostTap and kept so the request callbacks can refresh the deal or open
     * the new post.
     */
    private var page: NavigationPage? = null
    /**
     * Trimmed price from validateForm; submitPostTap strips "$" from it before sending.
     */
    private var price: String? = null
    /**
     * Null until the user picks an item in the category dialog; its id becomes categoryId,
     * otherwise 0 is sent.
     */
    private var selectedCategory: ForumCategory? = null
    /**
     * Created in onCreateView only when an activity is attached, so every use goes through a
     * null-safe call.
     */
    var presenter: PostPresenter? = null
        private set

    /**
     * Label of where the user came from, used in analytics and as actionSource; empty counts as
     * "Main Navigation", and "Forums" is reported as "Main Navigation" in the request.
     */
    var source: String? = null
    /**
     * Blocks a second submit while a request is in flight; set after validation passes and cleared
     * when any reply or a network failure arrives.
     */
    private var submitting = false
    private var title: String? = null
    /**
     * Set by any change to the title field. setText also fires the watcher, so the first preview
     * prefill sets it too, and later previews leave the title alone.
     */
    private var titleEdited = false
    /**
     * Submit animation progress, 0 to 100 in steps of 10; resetSubmitState puts it back to 0 so
     * the next submit animates again.
     */
    private var progress = 0
    private var progressJob: Job? = null
    private val handler: Handler = Handler()

    /**
     * Inflates the layout, creates the presenter, binds views, sets up the host chrome and
     * watchers, records the screen view and starts the forum request whose reply fills the
     * category picker.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.post_a_deal, container, false)
        presenter = activity?.let { PostPresenter(it) }
        // Binding has to come before setupTextWatchers because the watchers and the
        // @OnClick/@OnFocusChange handlers need the bound views.
        ButterKnife.bind(this, view)
        activity?.let {

            //set title
            val actionBar: ActionBar? = it.actionBar
            // Runs only when the activity exposes a framework ActionBar; setHasOptionsMenu makes
            // onCreateOptionsMenu and the home item in onOptionsItemSelected take effect.
            if (actionBar != null) {
                actionBar.title = resources.getString(R.string.post_new_thread)
                actionBar.setLogo(R.drawable.actionbar_back_arrow_right_white)
                actionBar.setDisplayShowTitleEnabled(false)
                actionBar.setDisplayShowTitleEnabled(true)
                actionBar.setHomeButtonEnabled(true)
                setHasOptionsMenu(true)
            }
        }
        // Puts a NavigationPage host into post mode with the search field hidden and a fixed
        // title; onDestroy reverses each of these calls.
        if (activity is NavigationPage) {
            val navPage: NavigationPage? = activity as NavigationPage?
            navPage?.enterPostScreen()
            navPage?.searchBar()?.hideSearchField()
            navPage?.searchBar()?.setSearchEnabled(false)
            navPage?.hideToolbarActions()
            navPage?.searchBar()?.showTitle()
            navPage?.searchBar()?.setTitle("Post a Deal")

        }
        setupTextWatchers()
        EvlaroApplication.tracker?.setScreenName("Screen View")
        EvlaroApplication.firebaseAnalytics?.setCurrentScreen(requireActivity(), "Screen View", PostFragment::class.java.name)
        EvlaroApplication.tracker?.send(HitBuilders.ScreenViewBuilder().build())
        val mainPage: NavigationPage? = activity as NavigationPage?
        mainPage?.refreshToolbar()
        // The reply arrives after this method has returned, so each branch checks isAdded before
        // touching views of a fragment that may have been detached meanwhile.
        EvlaroApplication.api().forums().enqueue(object : Callback<ForumSummary?> {
            override fun onFailure(call: Call<ForumSummary?>, t: Throwable) {
                if (isAdded) {
                    hideCategoryDropdown()
                }
            }

            override fun onResponse(call: Call<ForumSummary?>, response: Response<ForumSummary?>) {
                val body: ForumSummary? = response.body()
                if (isAdded && body != null) {
                    // Only a "success" status loads categories; the body is also cached in the
                    // host under the "ForumSummary" key, and only the first forum's categories are
                    // used.
                    if ("success" == body.status) {
                        if (activity != null) {
                            (activity as NavigationPage?)?.cacheResponse("ForumSummary", body, ForumSummary::class.java)
                            val forums: List<Forum> = body.forums!!
                            forum = forums[0]
                            loadCategories(forum)
                        }
                    } else if ("error" == body.status && "Invalid auth_token and apikey" == body.message) {
                        hideCategoryDropdown()
                    } else {
                        hideCategoryDropdown()
                    }
                } else if (isAdded) {
                    hideCategoryDropdown()
                }
            }
        })
        return view
    }

    /**
     * Hides the dropdown text and its arrow. Because validateForm checks categoryDropdown's
     * visibility, this also turns off the category requirement.
     */
    private fun hideCategoryDropdown() {
        categoryDropdown?.visibility = View.GONE
        categoryDropdownIndicator?.visibility = View.GONE
    }

    /**
     * Launches a main-thread coroutine and returns at once without waiting for it. The coroutine
     * hides the submit button, shows the progress layout and adds 10 every 200 ms until progress
     * reaches 100. From 0 that is ten steps, about 2 seconds; at the eighth step (80) the spinner
     * gives way to the check mark and the shared message.
     */
    private suspend fun runProgressBar() {

        progressJob = GlobalScope.launch(Dispatchers.Main) {

            submitPost?.setVisibility(View.GONE)
            progressLayout?.setVisibility(View.VISIBLE)
            submitProgress?.setVisibility(View.VISIBLE)
            submitDealMessage?.setVisibility(View.VISIBLE)

            // resetSubmitState cancels this job, so a reply during the animation ends the loop
            // instead of restarting it from 0.
            while (isActive && progress < 100) {
                progress += 10

                try {

                    progressBar?.setProgress(progress)

                    if (progress >= 80) {

                        submitProgress?.setVisibility(View.GONE)
                        submitCheck?.setVisibility(View.VISIBLE)
                        submitDealMessage?.setText(getString(R.string.shared_to_sd_community))

                    }

                    delay(200)

                } catch (e: Exception) {

                }

            }

        }
    }

    /**
     * Logs Post_Started with the forum title and source, then copies each category title into
     * categoryNames at the same index. A JSONException can only come from building the params, so
     * it is logged and category loading still goes ahead.
     */
    private fun loadCategories(forum: Forum?) {
        try {
            val params: JSONObject = JSONObject()
            params.put("ForumName", forum?.title)
            if (!TextUtils.isEmpty(source)) {
                params.put("Source", source)
            } else {
                params.put("Source", "Main Navigation")
            }
            Analytics.track("Post_Started", params)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // Only called from the forum reply with forums[0], so the forum is present here.
        categories = forum!!.categories
        categoryNames = arrayOfNulls(categories!!.size)
        for (i in 0 until forum.categories!!.size) {
            categoryNames!![i] = categories!![i].title
        }
    }

    /**
     * With a NavigationPage host, the toolbar is refreshed only when this fragment is on top or
     * nothing is; another fragment on top keeps its own toolbar. With a SearchActivity host, the
     * current search visibility is set again unchanged.
     */
    override fun onResume() {
        super.onResume()
        val backFragment: Fragment? = (activity as? NavigationPage)?.getTopFragment()
        if (activity is NavigationPage) {
            val navPage: NavigationPage? = activity as NavigationPage?
            when (backFragment) {
                is PostFragment, null -> {
                    navPage!!.refreshToolbar()
                }
                else -> {
                }
            }
        } else if (activity is SearchActivity) {
            val searchPage: SearchActivity = activity as SearchActivity
            if (searchPage.isSearchVisible()) {
                searchPage.setSearchVisible(true)
            } else {
                searchPage.setSearchVisible(false)
            }

        }
    }

    /**
     * Clears the host's items first and inflates menu_none, so the menus of other screens do not
     * show while posting.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(R.menu.menu_none, menu)
    }

    /**
     * Registers this fragment as the presenter's view first, so preview results reach
     * onPresenterUpdate.
     */
    private fun setupTextWatchers() {
        presenter?.setView(this)
        dealUrl?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every edit to the link fetches a preview for the whole current text and shows the
            // spinner; onPresenterUpdate hides the spinner again on every outcome.
            override fun afterTextChanged(s: Editable?) {
                presenter?.fetchPreview(dealUrl?.text.toString())
                progressbarContainer?.setVisibility(View.VISIBLE)
            }
        })
        postTitleEditText?.addTextChangedListener(object : TextWatcher {
            // Marks the title as user-touched, which stops onPresenterUpdate from replacing it
            // with a preview's page title.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                titleEdited = true
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
        })
        postMessageEditText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Keeps the submit button's enabled or disabled look in step with the message length
            // on each keystroke.
            override fun afterTextChanged(s: Editable?) {
                updateSubmitButton()
            }
        })
        priceEditText?.setFilters(arrayOf<InputFilter?>(DecimalDigitsInputFilter(10, 2)))
        // A back press while typing dismisses the keyboard, so the flag is cleared to match.
        postTitleEditText?.setBackPressedListener { keyboardShown = false }
        priceEditText?.setBackPressedListener { keyboardShown = false }
        postMessageEditText?.setBackPressedListener { keyboardShown = false }
    }

    /**
     * Reverses the post-mode changes made in onCreateView on the host. It also runs when called
     * directly at the end of a successful submit, and the isToolbarRestored check keeps the
     * toolbar restore from happening twice.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (activity is NavigationPage) {
            val navPage: NavigationPage? = activity as NavigationPage?
            navPage?.exitPostScreen()
            navPage?.searchBar()?.showSearchField()
            navPage?.searchBar()?.hideTitle()
            navPage?.searchBar()?.setTitle(null)


        }
        // Restores the toolbar only when more than one back stack entry exists, then sets the flag
        // so the restore happens once.
        if (requireActivity().supportFragmentManager.backStackEntryCount > 1 && activity is NavigationPage) {
            val navPage: NavigationPage? = activity as NavigationPage?
            if (!navPage?.isToolbarRestored()!!) {
                navPage?.restoreToolbar()
                navPage?.setToolbarRestored(true)
            }
        }
    }

    /**
     * On blur a blank message gets the hint typeface and the form is validated; on focus the
     * regular typeface comes back and the keyboard opens unless another field already opened it.
     */
    @OnFocusChange(R.id.postMessageEditText)
    fun postMessageEditFocusChange() {
        if (!postMessageEditText!!.hasFocus()) {
            // trim { it <= ' ' } drops leading and trailing spaces and control characters, so "
            // \n " counts as blank.
            if (postMessageEditText?.text.toString()?.trim { it <= ' ' }?.length == 0) {
                postMessageEditText?.setTypeface(EvlaroApplication.Typefaces.hint)
            }
        } else {
            postMessageEditText?.setTypeface(EvlaroApplication.Typefaces.regular)
            if (!keyboardShown) {
                AppUtils.showKeyboard(activity, postMessageEditText)
            }
        }
        if (!postMessageEditText!!.hasFocus()) {
            validateForm()
        }
    }

    /**
     * Focus opens the keyboard and records it in keyboardShown; losing focus validates the whole
     * form.
     */
    @OnFocusChange(R.id.postTitleEditText)
    fun postTitleEditFocusChange() {
        if (postTitleEditText!!.hasFocus()) {
            AppUtils.showKeyboard(activity, postTitleEditText)
            keyboardShown = true
        }
        if (!postTitleEditText!!.hasFocus()) {
            validateForm()
        }
    }

    /**
     * Price is never checked by validateForm; focus changes only switch typeface, with the hint
     * typeface kept for a blank price.
     */
    @OnFocusChange(R.id.priceEditText)
    fun priceEditFocusChange() {
        if (priceEditText!!.hasFocus()) {
            priceEditText!!.setTypeface(EvlaroApplication.Typefaces.regular)
            AppUtils.showKeyboard(activity, priceEditText)
            keyboardShown = true
        } else if (priceEditText!!.text.toString().trim { it <= ' ' }.length == 0) {
            priceEditText!!.setTypeface(EvlaroApplication.Typefaces.hint)
        }
    }

    /**
     * Leaving the link field validates the whole form, which shows or hides the link error.
     */
    @OnFocusChange(R.id.dealUrl)
    fun urlFocusChange() {
        if (!dealUrl!!.hasFocus()) {
            validateForm()
        }
    }

    /**
     * Leaving the category dropdown validates, so a missing category shows its error.
     */
    @OnFocusChange(R.id.categoryDropdown)
    fun categoryFocusChange() {
        if (!categoryDropdown!!.hasFocus()) {
            validateForm()
        }
    }

    /**
     * Hides the keyboard if a field opened it, then shows a single-choice dialog of category
     * titles with the current choice checked. A choice takes effect as soon as it is tapped; the
     * Choose button only closes the dialog.
     */
    @OnClick(R.id.categoryDropdown)
    fun categoryDropdownTap() {
        if (keyboardShown) {
            AppUtils.hideKeyboard(activity, postMessageEditText)
            keyboardShown = false
        }
        // -1 leaves no row checked. The id comparison runs over every category, so a duplicate id
        // would check the last match.
        var selectedIndex: Int = -1
        if (selectedCategory != null) {
            for (i in 0 until categories!!.size) {
                if (selectedCategory!!.id == categories!![i].id) {
                    selectedIndex = i
                }
            }
        }
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity(), if (AppSettings.isMidnightTheme) R.style.DarkAppCompatDialog else R.style.AppCompatDialog)
        // The dialog's index maps into categories because categoryNames was built in the same
        // order.
        builder.setSingleChoiceItems(categoryNames, selectedIndex) { _, which ->
            selectedCategory = categories?.get(which)
            categoryDropdown?.setText(selectedCategory?.title)
            validateForm()
            categoryDropdown?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_default_midnight) else ContextCompat.getDrawable(
                activity!!, R.drawable.post_deal_default))
            // Clears the general error text only when it holds the category-required message, so
            // other errors stay visible.
            if (errorMessageText?.getText() == resources.getString(R.string.category_required)) {
                errorMessageText?.setText("")
                errorMessageText?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
        }.setPositiveButton(R.string.choose, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {}
        })
        val dialog: AlertDialog = builder.create()
        dialog.show()
        // The Choose button gets an accessibility description once the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).contentDescription =
            getString(R.string.locator_forums_post_a_deal_category_selection_confirm)
        // Sets the same accessibility description on each category row as the list adds it.
        val rowDescription = getString(R.string.locator_forums_post_a_deal_category_list_selection)
        dialog.listView?.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                child?.contentDescription = rowDescription
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })
    }

    /**
     * Trims and stores title, price and message, which are what submitPostTap sends, then checks
     * link, title, category and message in turn. It does not stop at the first failure, so every
     * field's error background and label are refreshed on each call; it returns true only when all
     * checks pass.
     */
    fun validateForm(): Boolean {
        var valid: Boolean = true
        title = postTitleEditText?.text.toString()
            .trim { it <= ' ' }
        price = priceEditText?.text.toString()
            .trim { it <= ' ' }
        message = postMessageEditText?.text.toString()
            .trim { it <= ' ' }
        // The link is not trimmed and must match Patterns.WEB_URL in full: "example.com/item"
        // passes, while "not a link" fails with "Invalid URL".
        val url: String = dealUrl?.text.toString()
        // An empty link shows errorDealUrl without setting its text, so it keeps whatever it last
        // held.
        if (!TextUtils.isEmpty(url)) {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                dealUrl?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_default_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_default))
                errorDealUrl?.visibility = View.GONE
            } else {
                dealUrl!!.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_error_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_error))
                errorDealUrl?.visibility = View.VISIBLE
                errorDealUrl?.setText("Invalid URL")
                valid = false
            }
        } else {
            dealUrl?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_error_midnight) else ContextCompat.getDrawable(
                activity!!, R.drawable.post_deal_error))
            errorDealUrl?.visibility = View.VISIBLE
            valid = false
        }
        // A title must be non-blank and at most 170 characters: 170 passes, 171 shows the too-long
        // message.
        if (!TextUtils.isEmpty(title)) {
            errorTitle?.visibility = View.GONE
            postTitleEditText?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_default_midnight) else ContextCompat.getDrawable(
                activity!!, R.drawable.post_deal_default))
            if (TextUtils.isEmpty(title) || (title?.length
                    ?: 0) <= 170
            ) {
                errorTitle?.visibility = View.GONE
                postTitleEditText?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_default_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_default))
            } else {
                valid = false
                postTitleEditText?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_error_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_error))
                errorTitle?.visibility = View.VISIBLE
                errorTitle?.setText(getString(R.string.post_a_deal_title_too_long))
            }
        } else {
            valid = false
            postTitleEditText?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_error_midnight) else ContextCompat.getDrawable(
                activity!!, R.drawable.post_deal_error))
            errorTitle?.visibility = View.VISIBLE
            errorTitle?.setText(getString(R.string.error_deal_title_missing))
        }
        // A category is required only for new posts, and only while the dropdown is visible,
        // meaning the forum list loaded.
        if (!editing) {
            if (categoryDropdown?.getVisibility() == View.VISIBLE && selectedCategory == null) {
                valid = false
                categoryDropdown?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_error_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_error))
                errorCategory?.visibility = View.VISIBLE
            } else {
                errorCategory?.visibility = View.GONE
                categoryDropdown?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_default_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_default))
            }
        }
        // The message must reach a content length of 5 by AppUtils.contentLength, the same
        // threshold updateSubmitButton uses for the button's look.
        if (!TextUtils.isEmpty(message)) {
            if (AppUtils.contentLength(message) >= 5) {
                errorPost?.visibility = View.GONE
                postMessageEditText?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_default_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_default))
            } else {
                valid = false
                postMessageEditText?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_error_midnight) else ContextCompat.getDrawable(
                    activity!!, R.drawable.post_deal_error))
                errorPost?.visibility = View.VISIBLE
            }
        } else {
            valid = false
            postMessageEditText?.setBackground(if (AppSettings.isMidnightTheme) ContextCompat.getDrawable(activity!!, R.drawable.post_deal_error_midnight) else ContextCompat.getDrawable(
                activity!!, R.drawable.post_deal_error))
            errorPost?.visibility = View.VISIBLE
        }
        return valid
    }

    /**
     * Validates, builds the request and sends it to the post or edit endpoint; the reply either
     * refreshes the edited deal or shows a snackbar linking to the new post.
     */
    @OnClick(R.id.submitPost)
    fun submitPostTap() {
        page = activity as NavigationPage
        page?.searchBar()?.clearSearchFocus()
        // Stays 0 when no category was chosen, which validation allows only while the dropdown is
        // hidden or while editing.
        var catId: Int = 0
        if (selectedCategory != null) {
            catId = selectedCategory!!.id
        }
        // validateForm runs before the submitting check, so a repeated tap still refreshes the
        // error states.
        if (validateForm()) {
            if (submitting) {
                return
            }
            submitting = true
            // The progress animation runs alongside the request and does not wait for its reply.
            GlobalScope.launch { runProgressBar() }

            val linkUrl: String? = dealUrl?.text.toString()
            val sb: java.lang.StringBuilder = java.lang.StringBuilder()
            // Editing targets the deal itself, for example baseUrl + "sdapi/deal/2/42", while a
            // new post goes to baseUrl + "sdapi/deal/2".
            if (editing) {
                sb.append(ApiConfig.baseUrl)
                sb.append("sdapi/deal/2/")
                sb.append(dealId)
            } else {
                sb.append(ApiConfig.baseUrl)
                sb.append("sdapi/deal/2")
            }
            val apiUrl: String = sb.toString()
            val body: JsonObject = JsonObject()
            val images: JsonArray = JsonArray()
            // The images array always holds exactly one entry, built from the preview image URL.
            images.add(AppUtils.imageUrlForUpload(imageUrl))
            // The default is written back into source, so the analytics calls in the reply see it
            // too.
            if (TextUtils.isEmpty(source)) {
                source = "Main Navigation"
            }
            body.addProperty("dealUrl", linkUrl)
            // Edits always send categoryId 0, since the category picker is hidden in edit mode.
            if (editing) {
                body.addProperty("categoryId", 0)
            } else {
                body.addProperty("categoryId", catId)
            }
            // Edits append the link as "[url]link[/url]"; loadDeal cuts the message at "[url]"
            // when reloading, so editing again does not duplicate the link.
            if (editing) {
                body.addProperty("message", "$message\n\n[url]$linkUrl[/url]")
            } else {
                body.addProperty("message", message)
            }
            // With no price, the title goes out as typed and no price field is sent.
            if (TextUtils.isEmpty(price)) {
                body.addProperty("title", title)
            } else {
                // Removes every "$", so "$19.99" becomes "19.99".
                price = price?.replace("$", "")
                // For a new post with a numeric price, the title becomes e.g. "Phone $19.99"; in
                // the template "$$price" is a literal dollar sign followed by the price.
                if (AppUtils.isNumeric(price) && !editing) {
                    body.addProperty("title", "$title $$price")
                } else {
                    body.addProperty("title", title)
                }
                body.addProperty("price", price)
            }
            // The "Forums" source is sent as "Main Navigation" in the request body, while
            // analytics still get "Forums".
            if (source.equals("Forums")) {
                body.addProperty("actionSource", "Main Navigation")
            } else {
                body.addProperty("actionSource", source)
            }
            body.add("images", images)
            val call: Call<String?> = if (editing) {
                EvlaroApplication.api().editADeal(apiUrl, body)
            } else {
                EvlaroApplication.api().postADeal(apiUrl, body)
            }
            // Both callbacks run after submitPostTap has returned, and both read the fragment's
            // fields as they stand by then.
            call.enqueue(object : Callback<String?> {
                // A network failure re-enables submitting, puts the submit UI back and shows the
                // exception message.
                override fun onFailure(call: Call<String?>, t: Throwable) {
                    submitting = false
                    if (!isAdded) return
                    resetSubmitState()
                    showError(t.message)
                }

                override fun onResponse(call: Call<String?>, response: Response<String?>) {
                    // On a 2xx reply, an edit logs Post_Edited and a new post logs Post_Submitted,
                    // each with the forum title and source.
                    if (response.isSuccessful) {
                        submitting = false
                        try {
                            val params: JSONObject = JSONObject()
                            params.put("ForumName", forum?.title)
                            params.put("Source", source)
                            if (editing) {
                                Analytics.track("Post_Edited", params)
                            } else {
                                Analytics.track("Post_Submitted", params)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // After an edit, whichever host is showing the deal refreshes it, and the
                        // fragment leaves edit mode.
                        if (editing) {
                            if (activity is SearchActivity) {
                                (activity as SearchActivity).refreshDeal(true)
                            } else {
                                page?.refreshDeal(true)
                            }
                            dealId = 0
                            editing = false
                        } else {
                            if (!isAdded) return
                            // A persistent snackbar whose action waits 500 ms, logs
                            // PoptartViewPost_Opened, reads createdId from the reply body and
                            // opens the new post through the host.
                            val sbar: ActionSnackbar = ActionSnackbar(activity!!, View.OnClickListener {
                                Handler().postDelayed({
                                    try {
                                        val params: JSONObject = JSONObject()
                                        params.put("ForumName", forum?.title)
                                        if (!TextUtils.isEmpty(source)) {
                                            params.put("Source", source)
                                        } else {
                                            params.put("Source", "Main Navigation")
                                        }
                                        Analytics.track("PoptartViewPost_Opened", params)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                    // The reply body is parsed only when the action is tapped,
                                    // using the response captured by this callback.
                                    val postResponse =
                                        Gson().fromJson(response.body(), PostDealResponse::class.java)
                                    Analytics.screenId = 7
                                    page?.openPost(
                                        postResponse.createdId,
                                        this@PostFragment,
                                        false,
                                        ""
                                    )
                                }, 500)
                            })

                            sbar.setPersistent(true)
                            sbar.setMessage("Great job! You posted a deal!")
                            sbar.setActionText("View Post \u203a")
                            // Puts the submit button back before the snackbar appears.
                            resetSubmitState()
                            sbar.show()
                        }
                        // Tears down post mode on the host through the same steps as the lifecycle
                        // teardown.
                        if (isAdded) onDestroy()
                    } else {
                        submitting = false
                        if (!isAdded) return
                        resetSubmitState()
                        // A non-2xx reply is turned into ErrorParser.ApiError and its message
                        // shown; an error body that cannot be parsed shows the HTTP status message.
                        try {
                            val converter: Converter<ResponseBody, ErrorParser.ApiError> =
                                ErrorParser.retrofit.responseBodyConverter(ErrorParser.ApiError::class.java, arrayOfNulls<Annotation>(0))
                            val error: ErrorParser.ApiError = converter.convert(response.errorBody()!!)!!
                            showError(error.errorMessage())
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showError(response.message())
                        }
                    }
                }
            })


        }
    }

    /**
     * The home item pops the back stack; true is returned for every item, so no menu selection
     * reaches the host.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == android.R.id.home) {
            if (activity != null) {
                activity?.getSupportFragmentManager()
                    ?.popBackStack()
            }
        }
        return true
    }

    /**
     * Posted to the UI thread before touching views. A null presenter or an empty page title hides
     * the preview card and spinner; otherwise the card is filled from the preview.
     */
    override fun onPresenterUpdate(presenter: PostPresenter?) {
        activity?.runOnUiThread(Runnable {
            if (presenter == null) {
                shareSheetContainer?.visibility = View.GONE
                progressbarContainer?.visibility = View.GONE
            } else if (!TextUtils.isEmpty(presenter.pageTitle())) {
                shareSheetContainer?.visibility = View.VISIBLE
                progressbarContainer?.visibility = View.GONE
                dealTitle?.setText(presenter.pageTitle())
                // The preview title goes into the title field only while the user has not touched
                // it and no existing deal is loaded.
                if (!titleEdited && !editing) {
                    postTitleEditText?.setText(presenter.pageTitle())
                }
                // The normalized URL is both shown here and kept in imageUrl for the upload body.
                imageUrl = AppUtils.normalizeImageUrl(presenter.imageUrl())
                dealDescription?.setText(presenter.description())
                dealSource?.setText(presenter.siteName())
                Picasso.with(activity).load(imageUrl).transform(AppUtils.previewImageTransform).into(dealImagePreview)
            } else {
                shareSheetContainer?.visibility = View.GONE
                progressbarContainer?.visibility = View.GONE
            }
        })

    }

    /**
     * Trims the message the same way as trim { it <= ' ' }: first skips leading whitespace, then
     * last steps back over trailing whitespace. Only the button's background changes;
     * submitPostTap still validates on its own.
     */
    fun updateSubmitButton() {
        var first: Int = 0
        var last: Int = 0
        var startFound = false
        val text: String = postMessageEditText?.getText().toString()
        // Empty text gives last = -1, so the loop is skipped and subSequence(0, 0) yields "".
        last = text.length - 1
        // For "  hi  ", first stops at 2 and last at 3, giving "hi"; for "   ", first runs past
        // last to 3 and the result is subSequence(3, 3), "".
        while (first <= last) {
            val index: Int = if (startFound) last else first
            val match: Boolean = text[index] <= ' '
            if (!startFound) {
                if (!match) {
                    startFound = true
                } else {
                    first++
                }
            } else if (!match) {
                break
            } else {
                last--
            }
        }
        message = text.subSequence(first, last + 1)
            .toString()
        // The button looks disabled below a content length of 5, matching validateForm's message
        // rule.
        if (AppUtils.contentLength(message) < 5) {
            submitPost?.setBackground(ContextCompat.getDrawable(activity!!, R.drawable.button_box_disabled))
        } else {
            submitPost?.setBackground(ContextCompat.getDrawable(activity!!, R.drawable.button_box_enabled))
        }
    }

    /**
     * Enters edit mode before the request is sent, then fills the form from the fetched deal.
     */
    public fun loadDeal(id: Int) {
        editing = true
        dealId = id
        // Sent as an empty header map.
        val headers: HashMap<String, String> = HashMap()
        val apiUrl: String = ApiConfig.baseUrl + "sdapi/deal/2/" + id
        EvlaroApplication.api().getADeal(apiUrl, headers).enqueue(
            object : Callback<String> {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    showError(t.message)
                }

                override fun onResponse(call: Call<String>, response: Response<String>) {
                    if (response.isSuccessful) {
                        val getDealResponse =
                            Gson().fromJson(
                                response.body(),
                                GetDealResponse::class.java
                            )
                        val message: String? = getDealResponse.message
                        // The link field is disabled, since edits keep the deal's link. Setting
                        // its text still fires the link watcher, so a preview is fetched for the
                        // existing link.
                        dealUrl?.setEnabled(false)
                        dealUrl?.setText(getDealResponse.dealUrl)
                        postTitleEditText?.setText(getDealResponse.title)
                        priceEditText?.setText(getDealResponse.price)
                        // Drops the appended "[url]...[/url]" part that submitPostTap adds on
                        // edit; without "[url]", the whole message is kept.
                        postMessageEditText?.setText(message?.substringBefore("[url]"))
                        // Hides the whole category block, so validateForm's visibility check and
                        // the picker both fall away.
                        categoryDropdownLayout?.setVisibility(View.GONE)
                    } else {
                        // Error replies go through the same ApiError parsing as submit; parse
                        // failures are only logged.
                        try {
                            val converter: Converter<ResponseBody, ErrorParser.ApiError> =
                                ErrorParser.retrofit.responseBodyConverter(
                                    ErrorParser.ApiError::class.java,
                                    arrayOfNulls<Annotation>(0)
                                )
                            val error: ErrorParser.ApiError = converter.convert(response.errorBody()!!)!!
                            showError(error.errorMessage())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    companion object {
        private val TAG = PostFragment::class.java.name
    }

    /**
     * Shows the message in the general error label in the error color; the category dialog later
     * clears this label only when it holds the category-required text.
     */
    fun showError(message: String?) {
        errorMessageText?.setVisibility(View.VISIBLE)
        errorMessageText?.setText(message)
        errorMessageText?.setTextColor(ContextCompat.getColor(requireActivity(), R.color.editbox_error))
    }
    /**
     * Returns the submit area to its starting state: progress at 0, spinner, check mark and
     * message hidden, and the button visible again.
     */
    fun resetSubmitState() {
        // Resetting progress is what lets runProgressBar's loop run on the next submit.
        progressJob?.cancel()
        progressLayout?.setVisibility(View.GONE)
        progress = 0
        progressBar?.setProgress(0)
        submitProgress?.setVisibility(View.GONE)
        submitCheck?.setVisibility(View.GONE)
        submitDealMessage?.setVisibility(View.GONE)
        submitPost?.setVisibility(View.VISIBLE)
        submitDealMessage?.setText(getString(R.string.sharing_to_sd_community))

        // The button is given the disabled look whatever the message length, until the next
        // message edit calls updateSubmitButton.
        submitPost?.setBackground(ContextCompat.getDrawable(activity!!, R.drawable.button_box_disabled))
    }

}
