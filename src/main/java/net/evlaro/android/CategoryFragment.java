/*
 * Lists deal categories read through a CursorLoader and refreshes them from the server.
 * onViewCreated wires the list, the SlickCursorAdapter (which calls back into
 * createView/updateView for each row) and the CategoryLoader. refreshData queues a
 * CategoryRequest, and both its success and its failure make the loader requery, so rows already
 * stored are shown either way. The loader is refreshed in onStart and stopped in onStop, and
 * tapping a row opens that category.
 */
package net.evlaro.android;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.androidquery.AQuery;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickCategory;
import net.evlaro.android.task.CategoryRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickCursorAdapter;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickUtils;

public class CategoryFragment extends SlickFragment implements SlickCursorAdapter.SlickAdapterCallback, AdapterView.OnItemClickListener, SlickRequest.SlickResults<Void> {
    private static final String TAG = "CategoryFragment";
	
	private ListView categoryList;
	private SlickCursorAdapter categoryAdapter;
	private CategoryLoader categoryLoader;
	private AQuery listAQ;	
	/**
	 * Name from the row most recently created or rebound; it is written by createView and
	 * updateView.
	 */
	private String lastBoundCategoryName;
	
	@Override
	public void onViewCreated(View frag, Bundle savedInstanceState) {
		super.onViewCreated(frag, savedInstanceState);

		categoryList = (ListView)frag.findViewById(R.id.category_listview);
		categoryAdapter = new SlickCursorAdapter(getSlickActivity(), null, this);
		categoryList.setAdapter(categoryAdapter);
		categoryList.setOnItemClickListener(this);
		
		// 910 is passed to SlickLoader together with the fragment's handler.
		categoryLoader = new CategoryLoader(taskHandler, getSlickActivity());
		categoryLoader.setAdapter(categoryAdapter);
		
		listAQ = new AQuery(getActivity().getApplicationContext());
		
		logEvent("ViewCategories", true);
		MixPanelHelper.trackViewScreen("categories");
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startRefresh();
	}
	@Override
	public void onStart() {
		super.onStart();
		categoryLoader.refresh();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onStop() {
		super.onStop();
		categoryLoader.stop();
	}
	@Override
	protected int getMenuId() {
		return 0;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.category_fragment;
	}
    @Override
    public String getTitle() {
        return getString(R.string.category_title);
    }

	public View createView(Cursor data, ViewGroup root) {
		View row = getInflater().inflate(R.layout.forum_item, root, false);
		// recycle points listAQ at this row, so the following find() calls reach this row's
		// children and no other row's.
		listAQ.recycle(row);
        lastBoundCategoryName = data.getString(data.getColumnIndex("slick_category_name"));
        Log.d(TAG, "CategoryFragment - createView() , categoryName: " + lastBoundCategoryName);
        listAQ.find(R.id.forum_item_title).text(lastBoundCategoryName);
		listAQ.find(R.id.forum_item_description).gone();
		listAQ.find(R.id.forum_item_icon).gone();
		updatePadding(data, row);
		return row;
	}
	public void updateView(Cursor data, View row) {
		listAQ.recycle(row);
        lastBoundCategoryName = data.getString(data.getColumnIndex("slick_category_name"));
        Log.d(TAG, "CategoryFragment - updateView() , categoryName: " + lastBoundCategoryName);
		listAQ.find(R.id.forum_item_title).text(lastBoundCategoryName);
		listAQ.find(R.id.forum_item_description).gone();
		listAQ.find(R.id.forum_item_icon).gone();
		updatePadding(data, row);
	}
	/**
	 * Rounds the group's ends: the first row gets top padding and the last row gets bottom
	 * padding. With three rows, positions 0, 1 and 2 get the top, plain and bottom backgrounds; a
	 * single row is both first and last and gets the "both" background. The dimension is truncated
	 * to whole pixels.
	 */
	private void updatePadding(Cursor data, View row){
		float paddingTop=0, paddingBottom=0;
		float PADDING_SIZE = getResources().getDimension(R.dimen.forum_header_padding);
		
		if(data.getPosition() == 0){
			paddingTop = PADDING_SIZE;
		}
		if(data.getPosition() == data.getCount()-1){
			paddingBottom = PADDING_SIZE;
		}

		View rowContainer = row.findViewById(R.id.forum_item_container);
		View rowTitle = row.findViewById(R.id.forum_item_title);

        if(paddingBottom > 0 && paddingTop > 0){
            rowContainer.setBackgroundResource(R.drawable.forum_background_both);
        }else if(paddingBottom > 0){
            rowContainer.setBackgroundResource(R.drawable.forum_background_bottom);
        }else if(paddingTop > 0){
            rowContainer.setBackgroundResource(R.drawable.forum_background_top);
        }else{
            rowContainer.setBackgroundResource(R.drawable.forum_background);
        }
		row.setPadding(row.getPaddingLeft(), (int)paddingTop, row.getPaddingRight(), (int)paddingBottom);
		rowTitle.setPadding((int)PADDING_SIZE, (int)PADDING_SIZE, (int)PADDING_SIZE, (int)PADDING_SIZE);
	}

	private class CategoryLoader extends SlickLoader {

		public CategoryLoader(Handler taskHandler, SlickActivity activity) {
			super(taskHandler, activity, 910);
		}
		
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			// Selects the categories whose forum id column equals 1001, ordered by
			// slick_category_sortorder.
			return new CursorLoader(CategoryFragment.this.getActivity(), SlickCategory.CONTENT_URI, SlickCategory.PROJECTION_CATEGORY, "slick_category_forumid=?", SlickUtils.i2StrA(1001), "slick_category_sortorder");
		}
	}

	@Override
	protected void refreshData() {
		queueRequest(new CategoryRequest(getActivity(), 0, this));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "CategoryFragment - categoryName: " + lastBoundCategoryName);
        // The adapter's row id is narrowed to int for showCategory.
        getSlickActivity().showCategory((int) id);
	}

	@Override
	public void onResult(Void result, boolean cached) {
		// The response can arrive after the fragment has detached; requerying then would build a
		// CursorLoader with no activity.
		if(getActivity() != null){
			categoryLoader.refresh();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if(getActivity() != null){
			categoryLoader.refresh();
		}
	}
}
