/*
 * Lets a logged-in user write and post a new thread in one forum, with an optional category chosen
 * from a spinner. onCreate reads the forum id from the host activity's intent and builds the
 * category adapter and its loader. onViewCreated wires the form and queues a fetch of the forum's
 * categories; that fetch's callbacks refresh the loader, which queries the content provider for
 * the spinner rows. Submit starts task 813 with the form fields and shows a progress dialog.
 * loadingSuccess and loadingFailed close the dialog, and a successful 813 opens the new thread
 * from msg.arg2 and finishes this screen.
 */
package net.evlaro.android;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;

import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.task.CategoryRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickCursorAdapter;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickPreferences;
import net.evlaro.android.util.SlickUtils;

public class NewThreadFragment extends SlickFragment implements View.OnClickListener, SlickCursorAdapter.SlickAdapterSpinnerCallback, AdapterView.OnItemSelectedListener, SlickRequest.SlickResults<Void> {
    private static final String TAG = "NewThreadFragment";
    /**
     * 0 means no forum was given; any value below 1 makes onCreate finish the activity.
     */
    private int forumId = 0;

    private EditText threadTitle, message;
    private Spinner category;

    /**
     * Row id of the selected spinner item, or 0 when nothing is selected; only values 1 to 9997
     * are sent with the post.
     */
    private int categoryId = 0;
    /**
     * Progress dialog shown while posting; every path that dismisses it also sets it back to null,
     * so a later result skips the dismissal.
     */
    private ProgressDialog dialog;

    private SlickCursorAdapter categoryAdapter;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //Forum ID extracted from intent extra, raw int passed by value
        forumId = getActivity().getIntent().getIntExtra("_id", 0);

        if(forumId < 1){
            Log.e(TAG, "FORUM ID MISSING!");
            getSlickActivity().finish();//we got here without a forumid -- not tolerable
        }

        if(!SlickPreferences.logged_in){
            Log.e(TAG, "NOT LOGGED IN!");
            getSlickActivity().finish();//we got here without being logged in -- not tolerable
        }

        // Starts with no cursor. This fragment is the callback that builds each row view, and the
        // adapter is handed to the CategoryLoader together with taskHandler.
        categoryAdapter = new SlickCursorAdapter(getActivity(), null, this);
        catLoader = new CategoryLoader(taskHandler, getSlickActivity(), categoryAdapter);
    }

    /**
     * Created in onCreate, refreshed in onStart and after every request result, and stopped in
     * onStop.
     */
    private CategoryLoader catLoader;

	@Override
	public void onViewCreated(View fragView, Bundle savedInstanceState) {
		super.onViewCreated(fragView, savedInstanceState);

        message = (EditText) fragView.findViewById(R.id.new_thread_message);
        category = (Spinner) fragView.findViewById(R.id.new_thread_category);
        category.setAdapter(categoryAdapter);
        category.setOnItemSelectedListener(this);
        threadTitle = (EditText) fragView.findViewById(R.id.new_thread_title);

        fragView.findViewById(R.id.new_thread_submit).setOnClickListener(this);

        // onResult and onErrorResponse both refresh the loader, so the spinner shows the stored
        // categories even when this fetch fails.
        queueRequest(new CategoryRequest(getActivity(), forumId, this));
	}

    @Override
    public void onStart() {
        super.onStart();
        // Re-queries the categories each time the fragment becomes visible again.
        catLoader.refresh();
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so the dialog does not outlive the window; a post result that arrives
        // later finds dialog null.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

	@Override
	public void onStop() {
		super.onStop();
        catLoader.stop();
	}

    @Override
    protected void loadingFailed(int type, String errorMessage, int code) {
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        catLoader.refresh();
    }

    @Override
    protected void loadingSuccess(int type, Message msg) {
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        catLoader.refresh();
        // Only the post task started in onClick navigates; msg.arg2 carries the id handed to
        // showThread, and the compose screen is then finished.
        if(type == 813){
            getSlickActivity().showThread(msg.arg2);
            getSlickActivity().finish();
        }
    }

    @Override
    protected int getMenuId() {
        return R.menu.context_cancel;
    }

    @Override
	protected int getLayoutId() {
		return R.layout.new_thread_fragment;
	}

	@Override
	protected void refreshData() {
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.menu_cancel:
                getSlickActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public String getTitle() {
		return "Post New Thread";
	}

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.new_thread_submit:
                Bundle data = new Bundle();
                data.putString("title", threadTitle.getText().toString());
                data.putString("message", message.getText().toString());
                // Every field goes as a string, including the numeric forum id.
                data.putString("forumid", Integer.toString(forumId));
                Log.d(TAG, "start new thread: "+forumId+" - "+ threadTitle.getText().toString()+" - "+ message.getText().toString());
                // A category is attached only for ids 1 to 9997: 12 is sent as "12", while 0
                // (nothing selected) and 9998 leave the key out, so the post has no category.
                if(categoryId > 0 && categoryId < 9998){
                    data.putString("categoryid", Integer.toString(categoryId));
                }
                getSlickActivity().startTask(this, 813, data);
                // Indeterminate and cancelable. It is closed by onPause or by the loading
                // callbacks.
                dialog = ProgressDialog.show(getActivity(), "Posting...", "Please Wait.", true, true);
            break;
        }
    }

    @Override
    public View createDropView(Cursor item, ViewGroup parent) {
        TextView text = new TextView(getActivity());
        text.setText(item.getString(item.getColumnIndex("slick_category_name")));
        return text;
    }

    @Override
    public View updateDropView(Cursor item, View convertView, ViewGroup parent) {
        TextView cat;
        // convertView may be null or some other kind of view; a new TextView is built in that
        // case.
        if(convertView != null && convertView instanceof TextView){
            cat = (TextView)convertView;
        }else {
            cat = new TextView(getActivity());
        }
        cat.setText(item.getString(item.getColumnIndex("slick_category_name")));
        cat.setPadding(10, 8,10,8);
        return cat;
    }

    @Override
    public View createView(Cursor item, ViewGroup parent) {
        TextView text = new TextView(getActivity());
        text.setText(item.getString(item.getColumnIndex("slick_category_name")));
        return text;
    }

    @Override
    public void updateView(Cursor item, View convertView) {
        // The cast holds because createView always returns a TextView.
        TextView cat = (TextView)convertView;
        cat.setText(item.getString(item.getColumnIndex("slick_category_name")));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "Category ID: "+id);
        // id is the cursor row id of the chosen category, narrowed to int.
        categoryId = (int)id;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        categoryId = 0;
    }

    @Override
    public void onResult(Void result, boolean cached) {
        catLoader.refresh();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        catLoader.refresh();
    }

    /**
     * Passes loader id 902 and the category adapter to SlickLoader; the query selects this forum's
     * categories ordered by slick_category_sortorder.
     */
    private class CategoryLoader extends SlickLoader{

        public CategoryLoader(Handler taskHandler, SlickActivity activity, SlickCursorAdapter listAdapter) {
            super(taskHandler, activity, 902, listAdapter);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // forumId is read when the loader is created, so it must already be set in onCreate
            // before the first refresh.
            return new CursorLoader(NewThreadFragment.this.getSlickActivity(), SlickCategory.CONTENT_URI, SlickCategory.PROJECTION_CATEGORY, "slick_category_forumid=?", SlickUtils.i2StrA(forumId), "slick_category_sortorder");
        }
    }
}
