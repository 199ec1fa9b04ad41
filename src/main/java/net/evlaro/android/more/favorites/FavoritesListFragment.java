/*
 * Shows the user's saved favorites in a list fetched from the service, and lets the user open a
 * deal, toggle a coupon, share a coupon or remove a favorite. onCreateView binds the list,
 * installs an adapter over an empty Favorites whose four callbacks route back into this fragment,
 * then starts the first fetch. Each removal calls the favorites service and, on success, fetches
 * again with isRefresh true, which builds a fresh adapter from the reply; the first fetch instead
 * adds its results into the existing adapter. Empty results, unexpected statuses and request
 * failures swap in a no-favorites view, while an invalid-auth reply shows a re-authentication
 * alert.
 */
package net.evlaro.android.more.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.BindView;

import com.google.android.gms.analytics.HitBuilders;

import net.evlaro.android.BaseFragment;
import net.evlaro.android.NavigationPage;
import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.Coupon;
import net.evlaro.android.model.Deal;
import net.evlaro.android.model.Favorites;
import net.evlaro.android.model.NoData;
import net.evlaro.android.services.ServiceHelper;
import net.evlaro.android.utility.SlickPreferences;
import net.evlaro.android.utility.SlickUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FavoritesListFragment extends BaseFragment implements AdapterView.OnItemClickListener{
	private static final String TAG = FavoritesListFragment.class.getName();
	/**
	 * Filled by ButterKnife.bind in onCreateView, so it is null until the view has been created.
	 */
	@BindView(R.id.favorites_list) ListView favoritesList;
	/**
	 * Replaced by a new instance on every refresh after a removal, so item clicks always read
	 * whichever adapter the list currently shows.
	 */
	private FavoritesListAdapter favoritesListAdapter;

    /**
     * Builds a placeholder with a message, a title and an icon that points the user to the profile
     * tab, and hands it to swapNoData. It is skipped when the fragment is detached, because
     * getResources needs an attached fragment.
     */
    private void generateNoFavoritesView() {
        if(getActivity() != null) {
            NoData noData = new NoData(getResources().getString(R.string.save_favorite_deals),
        	    	 					 getResources().getString(R.string.no_favorites),
        	    	 					 R.drawable.ic_register_favorites);
            noData.setTabIndicator(NavigationPage.TAB_PROFILE);
            noData.setTabName("MoreFragment");
            noData.setTabTitle("More");
            swapNoData(this, noData);
        }
	}

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // Pops the most recent transaction on the host's support fragment manager.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		Log.d(TAG, "onCreateView");
		// The container supplies only layout parameters; attachToRoot is false because the
		// fragment manager attaches the returned view itself.
		View rootView = inflater.inflate(R.layout.favorites_fragment, container, false);
		//inject views
		ButterKnife.bind(this, rootView);
		
		//customize the actionbar (only a host with the framework action bar has one)
		if (getActivity().getActionBar() != null) {
        getActivity().getActionBar().setTitle(getResources().getText(R.string.favorites));
	    getActivity().getActionBar().setLogo(R.drawable.actionbar_back_arrow_right_white);
	    getActivity().getActionBar().setDisplayShowTitleEnabled(false);
	    getActivity().getActionBar().setDisplayShowTitleEnabled(true);
	    getActivity().getActionBar().setHomeButtonEnabled(true);
		}
    	// Required so the home item reaches onOptionsItemSelected below.
    	setHasOptionsMenu(true);

    	// Starts from an empty Favorites so the list has an adapter before any data arrives; the
    	// first fetch adds its results into this instance. Each anonymous listener only forwards
    	// to the matching public method of this fragment.
    	favoritesListAdapter = new FavoritesListAdapter(getActivity(), new Favorites(),
		 		  			 new ShareCouponClickListener() {
    							@Override
    							public void shareCoupon(Coupon coupon) {
    								FavoritesListFragment.this.shareCoupon(coupon);
    							}
    						 },
							 new RemoveCouponClickListener() {
    							@Override
    							public void removeCoupon(Coupon coupon) {
    								FavoritesListFragment.this.removeFavoriteCoupon(coupon);
    							}
    						 },
    						 new RemoveLocalDealClickListener() {
     							@Override
     							public void removeLocalDeal(Deal deal) {
     								FavoritesListFragment.this.removeLocalDeal(deal);
     							}
     						  },
     						 new RemoveThreadClickListener() {
      							@Override
      							public void removeThread(net.evlaro.android.model.Thread thread) {
      								FavoritesListFragment.this.removeThread(thread);
      							}
      						  });

		// The listener and adapter are set before retrieveFavorites, so the reply always finds a
		// list ready to update.
		favoritesList.setOnItemClickListener(this);
		favoritesList.setAdapter(favoritesListAdapter);
		// false makes the fetch show the retrieving message and add into the current adapter
		// instead of replacing it.
		retrieveFavorites(false);
		
		//set google analytics
    	EvlaroApplication.googleTracker.setScreenName("Screen View");
    	EvlaroApplication.googleTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		return rootView;
	}

	//=================================================================
	//EVENTS
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(favoritesListAdapter != null){
			// Items that are neither a Deal nor a Coupon fall through both branches and do nothing
			// on click.
			BaseModel baseObject = (BaseModel) favoritesListAdapter.getItem(position);
			if(baseObject instanceof Deal){
				Deal deal = (Deal) baseObject;
		        ((NavigationPage) getActivity()).swapDealDetailFragment(deal, null, -1);
			}
			else if(baseObject instanceof Coupon){
				Coupon coupon = (Coupon) baseObject;
				// Toggles the flag on the model object itself. It therefore persists across
				// redraws, but is lost when a refresh replaces the adapter with freshly fetched
				// objects.
				if(coupon.isActivated()){
					coupon.setActivated(false);
				}
				else{
					coupon.setActivated(true);
				}
				
				favoritesListAdapter.notifyDataSetChanged();
			}
		}
	}
	//=================================================================
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item has an action, but true is returned for every item, so every
		// selection counts as handled here.
		switch (item.getItemId()) {
			case android.R.id.home:
				Log.d(TAG, "Up caret pressed");
				getActivity().getSupportFragmentManager().popBackStack();
				break;
		}
        return true;
    }
	
	/**
	 * Each public remover maps its model to an id and a type string for removeFavorite; threads
	 * use getThreadId rather than getId.
	 */
	public void removeFavoriteCoupon(Coupon coupon){
		removeFavorite(coupon.getId(), "coupon");
	}
	
	public void removeLocalDeal(Deal deal){
		removeFavorite(deal.getId(), "localdeal");
	}
	
	public void removeThread(net.evlaro.android.model.Thread thread){
		removeFavorite(thread.getThreadId(), "thread");
	}
	
	/**
	 * Sends the id, the type string, a constant 0, the stored auth key, the API key, a timestamp
	 * token, the platform name and the version code. No progress dialog is shown while the removal
	 * runs.
	 */
	private void removeFavorite(int id, String objectType){
		Log.d(TAG, "removeFavorite");
		ServiceHelper.get().favorites(id,
				   				      objectType,
				   				      0,
				   				      SlickPreferences.account_authkey,
				  				      ServiceHelper.getApiKey(),
				  				      SlickUtils.getTimestampToken(),
				  				      "android",
				  				      ServiceHelper.getVersionCode(),
				  				      new Callback<BaseModel>() {
										@Override
										public void success(BaseModel baseModel, Response response) {
											// Calling equals on the literal means a null status
											// simply falls through to the later branches instead
											// of throwing.
											if("success".equals(baseModel.getStatus())){
												// Fetches again as a refresh, so the list is rebuilt
												// from the server's current favorites rather than
												// edited locally.
												retrieveFavorites(true);
											}
											else if("error".equals(baseModel.getStatus()) && "Invalid auth_token and apikey".equals(baseModel.getMessage())){
												if(getActivity() != null){
													SlickUtils.getMaterialDesignAlert(getActivity(),  getActivity().getResources().getString(R.string.authentication_error),
				  							  											 getActivity().getResources().getString(R.string.authentication_reauthenticate_message)).show();
												}
											}
											else{
												// Like the auth branch, this checks getActivity(),
												// so a reply arriving after the fragment is
												// detached shows nothing.
												if(getActivity() != null){
													SlickUtils.getMaterialDesignAlert(getActivity(),getResources().getString(R.string.favorites), getResources().getString(R.string.unable_remove_favorite)).show();
												}
											}
										}

										@Override
										public void failure(RetrofitError error) {
											// A request failure, such as no network or a non-2xx
											// reply, shows the same alert as an unexpected status.
											if(getActivity() != null){
												SlickUtils.getMaterialDesignAlert(getActivity(), getResources().getString(R.string.favorites), getResources().getString(R.string.unable_remove_favorite)).show();
											}
										}
				  });
	}
	
	private void retrieveFavorites(final boolean isRefresh){
		Log.d(TAG, "retrieveFavorites");
		// Returns before any dialog is shown, so a detached fragment never leaves a progress
		// dialog open.
		if(getActivity() == null){
			return;
		}
		// The two dialog messages differ only in wording; both are dismissed in either callback.
		if(isRefresh){
			showLoadingProgressDialog(getResources().getString(R.string.refreshing_favorites));
		}
		else{
			showLoadingProgressDialog(getResources().getString(R.string.retrieving_favorites));
		}
		// The arguments mirror removeFavorite's authentication arguments; the leading 0 is passed
		// as a constant.
		ServiceHelper.get().favoriteList(0, SlickPreferences.account_authkey,
								      	 ServiceHelper.getApiKey(),
								      	 SlickUtils.getTimestampToken(),
								      	 "android",
								      	 ServiceHelper.getVersionCode(),
								      	 new Callback<Favorites>() {
                                             @Override
                                             public void success(Favorites favorites, Response response) {
                                                 // Dismissed before the detachment check, so the
                                                 // dialog closes even when the reply arrives after
                                                 // the fragment has gone.
                                                 dismissProgressDialog();
                                                 if (getActivity() == null) {
                                                     return;
                                                 }
                                                 if ("success".equals(favorites.getStatus())) {
                                                     if (!favorites.isEmpty()) {
                                                         if (isRefresh) {
                                                             // On refresh, a new adapter is built around the
                                                             // fetched Favorites with the same four forwarding
                                                             // listeners and set on the list, discarding the old
                                                             // items and any coupon toggles.
                                                             favoritesListAdapter = new FavoritesListAdapter(getActivity(), favorites,
                                                                     new ShareCouponClickListener() {
                                                                         @Override
                                                                         public void shareCoupon(Coupon coupon) {
                                                                             FavoritesListFragment.this.shareCoupon(coupon);
                                                                         }
                                                                     },
                                                                     new RemoveCouponClickListener() {
                                                                         @Override
                                                                         public void removeCoupon(Coupon coupon) {
                                                                             FavoritesListFragment.this.removeFavoriteCoupon(coupon);
                                                                         }
                                                                     },
                                                                     new RemoveLocalDealClickListener() {
                                                                         @Override
                                                                         public void removeLocalDeal(Deal deal) {
                                                                             FavoritesListFragment.this.removeLocalDeal(deal);
                                                                         }
                                                                     },
                                                                     new RemoveThreadClickListener() {
                                                                         @Override
                                                                         public void removeThread(net.evlaro.android.model.Thread thread) {
                                                                             FavoritesListFragment.this.removeThread(thread);
                                                                         }
                                                                     });
                                                             favoritesList.setAdapter(favoritesListAdapter);
                                                         } else {
                                                             // On the first load, the fetched favorites go into
                                                             // the empty adapter that onCreateView created.
                                                             favoritesListAdapter.add(favorites);
                                                         }
                                                         favoritesListAdapter.notifyDataSetChanged();
                                                     } else {
                                                         // A success reply with no items shows the
                                                         // placeholder instead of an empty list.
                                                         generateNoFavoritesView();
                                                     }
                                                 } else if ("error".equals(favorites.getStatus()) && "Invalid auth_token and apikey".equals(favorites.getMessage())) {
                                                     if (getActivity() != null) {
                                                         SlickUtils.getMaterialDesignAlert(getActivity(), getActivity().getResources().getString(R.string.authentication_error),
                                                                 getActivity().getResources().getString(R.string.authentication_reauthenticate_message)).show();
                                                     }
                                                 } else {
                                                     // Any other status, including an error with a
                                                     // different message, falls back to the placeholder
                                                     // rather than an alert.
                                                     generateNoFavoritesView();
                                                 }
                                             }

                                             @Override
                                             public void failure(RetrofitError retrofitError) {
                                                 dismissProgressDialog();
                                                 // generateNoFavoritesView checks getActivity itself,
                                                 // so this call is harmless after detachment.
                                                 generateNoFavoritesView();
                                             }
                                         });
	}
	
	/**
	 * Sends a plain-text ACTION_SEND with the coupon title as subject and its outgoing link as
	 * body; a null coupon does nothing, and no chooser is wrapped around the intent.
	 */
	public void shareCoupon(Coupon coupon){
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		if(coupon != null){
			String shareSubject = coupon.getTitle();
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, coupon.getOutgoingLink());
			getActivity().startActivity(sharingIntent);
		}
	}
}
