/*
 * Shows either the favorites list or the reminders list, chosen once in onCreate from the
 * activity's list_category intent extra. Each refresh queues a ListRequest for that type, and its
 * result replaces section 0 of a SectionFastAdapter, which also receives item clicks. Favorite
 * items are given a shared delete listener that starts a full refresh when a StarRequest reports
 * success to it. An empty result shows a placeholder image picked by list type.
 */
package net.evlaro.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.quaderix.fastlibrary.list.SectionFastAdapter;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.list.FavoriteItem;
import net.evlaro.android.list.SlickFastItem;
import net.evlaro.android.task.ListRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.task.StarRequest;

public class ListFragment extends SlickFragment implements SlickRequest.SlickResults<ListRequest.ListResult> {

	private static final String TAG = "ListFragment";
	
	private SectionFastAdapter adapter;
	
	private ListView listList;
	private ImageView emptyNotice;
	
	// 1 = favorites, 2 = reminders
	private int listType = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Read from the hosting activity's intent; when the extra is missing the value falls back
		// to 1, the favorites list.
		listType = getActivity().getIntent().getIntExtra("list_category", 1);
	}
	
	@Override
	public void onViewCreated(View fragView, Bundle savedInstanceState){
		super.onViewCreated(fragView, savedInstanceState);

		listList = (ListView)fragView.findViewById(R.id.list_listview);
		
		adapter = new SectionFastAdapter(this, 5);
		listList.setAdapter(adapter);
		// Clicks go to the adapter rather than to this fragment.
		listList.setOnItemClickListener(adapter);
		emptyNotice = (ImageView)fragView.findViewById(R.id.list_emptyimage);

		if(listType == 1){
			logEvent("ViewFavorites", true);
			MixPanelHelper.trackViewScreen("favorites");
		}else{
			logEvent("ViewReminders", true);
			MixPanelHelper.trackViewScreen("reminders");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Only refreshes when the data is stale, unlike the delete listener, which always
		// refreshes.
		startRefreshIfStale();
	}
	
	@Override
	protected void refreshData(){
		// The request is skipped when the fragment is detached.
		if(getActivity() != null)
			queueRequest(new ListRequest(listType, this));
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.list_fragment;
	}

	@Override
	public String getTitle() {
		// Any type other than 1 is titled as reminders.
		return listType == 1 ? getString(R.string.list_favorites) : getString(R.string.list_reminders);
	}

	/**
	 * One listener is shared by every favorite item. isAdded keeps a late result from refreshing a
	 * removed fragment, and errors are ignored, so the list stays as it was.
	 */
	private SlickRequest.SlickResults<StarRequest.StarResult> deleteListener = new SlickRequest.SlickResults<StarRequest.StarResult>() {
		@Override
		public void onResult(StarRequest.StarResult result, boolean cached) {
			if(isAdded())
				startRefresh();
		}

		@Override
		public void onErrorResponse(VolleyError error) {}
	};
	
	@Override
	public void onResult(ListRequest.ListResult result, boolean cached) {
		// Only FavoriteItem entries get the delete listener; other item types go into the adapter
		// unchanged.
		for(SlickFastItem item : result.listItems){
			if(item instanceof FavoriteItem)
				((FavoriteItem) item).setDeleteListener(deleteListener);
		}
		// Section 0 is the only section used, so each result replaces the whole list.
		adapter.replaceSection(0, result.listItems);
		if(result.listItems.size() > 0 ){
			emptyNotice.setVisibility(View.GONE);
		}else{
			emptyNotice.setVisibility(View.VISIBLE);
			// For a type other than 1 or 2, the image keeps whatever resource it already had.
			switch(listType){
				case 1:
					emptyNotice.setImageResource(R.drawable.empty_favorites);
					break;
				case 2:
					emptyNotice.setImageResource(R.drawable.empty_reminders);
					break;
			}
		}
			
	}

	@Override
	public void onErrorResponse(VolleyError error) {
	}

}
