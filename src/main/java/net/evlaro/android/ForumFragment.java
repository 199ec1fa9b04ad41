/*
 * Shows the forum list, read by a cursor loader from SlickForum.CONTENT_URI, sorted by
 * slick_forum_index and grouped under sticky headers built from the slick_forum_header column.
 * onViewCreated must run first: it builds the header adapter with this fragment as its row
 * callback and hands that adapter to a ForumLoader. refreshData queues a ForumRequest. Its success
 * and error callbacks both refresh the loader, so the list re-reads the content URI either way,
 * and onResume does the same while onPause stops the loader. Rows are built and rebound through
 * createView and updateView, which set the texts and add padding and backgrounds where one
 * category meets the next.
 */
package net.evlaro.android;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickForum;
import net.evlaro.android.task.ForumRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickCursorAdapter;
import net.evlaro.android.util.SlickHeaderAdapter;
import net.evlaro.android.util.SlickLoader;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Displays a list of Evlaro forums
 */
public class ForumFragment extends SlickFragment implements
        SlickCursorAdapter.SlickAdapterCallback, AdapterView.OnItemClickListener, SlickRequest.SlickResults<Void> {

    private static final String TAG = "ForumFragment";

    private StickyListHeadersListView forumList;
    private SlickHeaderAdapter forumAdapter;

    private ForumLoader forumLoader;

    private AQuery listAQ;

    @Override
    public void onViewCreated(View frag, Bundle savedInstanceState){
        super.onViewCreated(frag, savedInstanceState);
        forumList = (StickyListHeadersListView)frag.findViewById(R.id.forum_listview);
        // The adapter starts with no cursor because the loader supplies it later; it is given the
        // header column name, the divider layout and this fragment as the callback for createView
        // and updateView.
        forumAdapter = new SlickHeaderAdapter(getSlickActivity(), null, this, "slick_forum_header", R.layout.forum_category_divider);
        forumList.setAdapter(forumAdapter);
        forumList.setOnItemClickListener(this);

        // The loader must exist before onResume, which calls refresh on it; the adapter set here
        // is the one that receives its cursor.
        forumLoader = new ForumLoader(taskHandler, getSlickActivity());
        forumLoader.setAdapter(forumAdapter);

        // One AQuery on the application context serves every row, so createView and updateView
        // must call recycle on the row before each find.
        listAQ = new AQuery(this.getActivity().getApplicationContext());

        logEvent("ViewForums", true);
        MixPanelHelper.trackViewScreen("forums");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The network refresh is started here; onResume only refreshes the loader.
        startRefresh(); //always on first load
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the forum rows each time the fragment comes back to the foreground, paired with
        // stop in onPause.
        forumLoader.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        forumLoader.stop();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected int getMenuId() {
        return R.menu.activity_searchable;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.forum_fragment;
    }

    @Override
    public String getTitle() {
        return getString(R.string.forums_title);
    }

    @Override
    public View createView(Cursor data, ViewGroup parent){
        // The row is inflated without attaching to parent, since the list attaches it itself.
        View row = getInflater().inflate(R.layout.forum_item, parent, false);
        listAQ.recycle(row);

        listAQ.find(R.id.forum_item_title).text(data.getString(data.getColumnIndex("slick_forum_title")));
        listAQ.find(R.id.forum_item_description).text(data.getString(data.getColumnIndex("slick_forum_description")));

        setFont(row, -1, true);

        // Padding is recomputed on every bind because a reused row can land at a different place
        // within a category.
        updatePadding(data, row);

        return row;
    }

    @Override
    public void updateView(Cursor data, View row){
        // Does the same binding as createView except setFont, which runs only when a row is first
        // inflated.
        listAQ.recycle(row);

        listAQ.find(R.id.forum_item_title).text(data.getString(data.getColumnIndex("slick_forum_title")));
        listAQ.find(R.id.forum_item_description).text(data.getString(data.getColumnIndex("slick_forum_description")));

        updatePadding(data, row);
    }

    //updates extra vertical padding as needed as there is no divider between category boundries
    private void updatePadding(Cursor data, View row){
        // A row whose header is null keeps whatever padding and background its view already had.
        String header = data.getString(data.getColumnIndex("slick_forum_header"));
        if(header != null){

            // Neighbouring rows are compared to this row by their header text.
            float paddingTop = 0;
            float paddingBottom = 0;
            float PADDING_SIZE = getResources().getDimension(R.dimen.forum_header_padding);

            // The cursor is moved to a neighbour and then back, since the adapter keeps reading
            // the current row after this returns. Example with headers A, A, B at positions 0 to
            // 2: row 0 gets top padding only, row 1 bottom only, and row 2 both, because its
            // predecessor differs and it is the last row.
            if(data.getPosition() == 0){//first list item, check for first element in a category
                paddingTop = PADDING_SIZE;
            }else if(data.moveToPrevious()){//move to the previous item
                //check if previous item was of a different category
                if(!header.equals(data.getString(data.getColumnIndex("slick_forum_header"))))
                    paddingTop = PADDING_SIZE;
                //move cursor back
                data.moveToNext();
            }
            // This position check relies on the moveToNext above having returned the cursor to the
            // current row.
            if(data.getPosition() == data.getCount()-1){//last list item, check for last element in a category
                paddingBottom = PADDING_SIZE;
            }else if(data.moveToNext()){
                //check if next item was of a differenct category
                if(!header.equals(data.getString(data.getColumnIndex("slick_forum_header"))))
                    paddingBottom = PADDING_SIZE;
                //move cursor back
                data.moveToPrevious();
            }

            // Each of the four combinations of top and bottom padding selects its own background
            // drawable.
            View rowContainer = row.findViewById(R.id.forum_item_container);
            if(paddingBottom > 0 && paddingTop > 0)
                rowContainer.setBackgroundResource(R.drawable.forum_background_both);
            else if(paddingBottom > 0)
                rowContainer.setBackgroundResource(R.drawable.forum_background_bottom);
            else if(paddingTop > 0)
                rowContainer.setBackgroundResource(R.drawable.forum_background_top);
            else
                rowContainer.setBackgroundResource(R.drawable.forum_background);

            // Left and right padding are kept, while top and bottom are overwritten on every bind,
            // so a row reused in the middle of a category goes back to zero.
            row.setPadding(row.getPaddingLeft(), (int)paddingTop, row.getPaddingRight(), (int)paddingBottom);
        }
    }

    @Override
    protected void refreshData(){
        // ForumRequest reports back to this fragment through onResult or onErrorResponse.
        queueRequest(new ForumRequest(getActivity(), this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's row id is narrowed to int and passed as the forum to open.
        getSlickActivity().showForum((int)id);
    }

    @Override
    public void onResult(Void result, boolean cached) {
        // The activity check skips the refresh when the result arrives after the fragment has been
        // detached.
        if(getActivity() != null)
            forumLoader.refresh();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An error also refreshes the loader, so the list still shows whatever the content URI
        // currently holds.
        if(getActivity() != null)
            forumLoader.refresh();
    }

    /**
     * Queries every forum with SlickForum.PROJECTION_FORUM, with no selection and ordered by
     * slick_forum_index, using the fragment's current activity as context.
     */
    private class ForumLoader extends SlickLoader{

        public ForumLoader(Handler taskHandler, SlickActivity activity) {
            super(taskHandler, activity, 908);
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args){
            return new CursorLoader(ForumFragment.this.getActivity(), SlickForum.CONTENT_URI, SlickForum.PROJECTION_FORUM, null, null, "slick_forum_index");
        }

    }
}
