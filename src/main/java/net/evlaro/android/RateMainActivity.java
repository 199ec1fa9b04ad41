/*
 * Shows a full-screen 1 to 10 rating list and posts the chosen score. onCreate inflates the
 * layout, styles the title and cancel button in setUI, then fills the list in loadData. Tapping a
 * score row turns the list position into a score, queues a RateRequest and shows an info dialog.
 * The request listener finishes the activity whether the post succeeds or fails, and onDestroy
 * dismisses the dialog if it is still showing.
 */
package net.evlaro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import net.evlaro.android.list.RateVoteItem;
import net.evlaro.android.task.RateRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickFonts;
import net.evlaro.android.util.SlickVoteListAdapter;

public class RateMainActivity extends SlickActivity {

	private ImageView mCancelButton;
	private ListView mRateList;
	private AlertDialog mAlertDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setUI();
        loadData();
		
	}
	
	private void loadData(){
        
		// Score rows (VOTE) alternate with blank spacer rows (DASH), so score n sits at even
		// position 2*(n-1).
		RateVoteItem[] rate_data = new RateVoteItem[] {
	            new RateVoteItem(RateVoteItem.VOTE, "1  -  Not at all likely"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "2"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "3"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "4"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "5  -  Likely"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "6"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "7"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "8"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "9"),
	            new RateVoteItem(RateVoteItem.DASH, ""),
	            new RateVoteItem(RateVoteItem.VOTE, "10 -  Extremely likely"),	            
	        };
	        SlickVoteListAdapter adapter = new SlickVoteListAdapter(this,
	                        R.layout.rate_app_item, rate_data);
	        mRateList = (ListView)findViewById(R.id.rate_vote_list);
	        mRateList.setAdapter(adapter);	
	        mRateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					// position/2 is integer division, so the remainder is dropped before
					// Math.round: position 0 gives 1, 8 gives 5, 18 gives 10, and the spacer at
					// position 3 gives 2.
					RateMainActivity.this.voteClick(Math.round(position/2) + 1);
				}
			});
	}
	
	private void setUI(){
		// set up title
		TextView mTitleText = (TextView)findViewById(R.id.rate_main_title);
		Typeface helveticaNeueUltraLight = SlickFonts.loadFont(this,"HelveticaNeue-Ultralight.ttf", 3);
		mTitleText.setTypeface(helveticaNeueUltraLight);
		// ORs the subpixel flag into the existing paint flags instead of replacing them.
		mTitleText.setPaintFlags(mTitleText.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		
		// set up cancel button
		mCancelButton = (ImageButton)findViewById(R.id.rate_cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// close out dialog
				RateMainActivity.this.finish();				
			}
		});
	}


	
	private void voteClick(int voteNumber){
		// select voted number
		
        submitVote(voteNumber);
        // The dialog opens as soon as the request is queued, not when it finishes. The listener's
        // finish() closes the activity, and onDestroy dismisses the dialog if it is still up.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.rate_dialog_info))
               .setNeutralButton(getString(R.string.rate_dialog_ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // nothing to do, the dialog just closes
                   }
               });
        // Create the AlertDialog object and show it
        mAlertDialog = builder.create();
        
        mAlertDialog.show();
	}
	
	private void submitVote(int rateScore){
		//send off the rating and close out
		queueRequest(new RateRequest(this, rateScore, rateListener));
	}
	
	
	/**
	 * Both outcomes only log and close the screen; the result's message and status are logged back
	 * to back.
	 */
	private SlickRequest.SlickResults<RateRequest.rateResult> rateListener = new SlickRequest.SlickResults<RateRequest.rateResult>(){
		 @Override
		 public void onResult(RateRequest.rateResult result, boolean cached) {	        	
			Log.d("Rate Score Post",result.message+result.status);
			RateMainActivity.this.finish();
		 }

		@Override
		public void onErrorResponse(VolleyError error) {
			// String.valueOf makes a null error message log as "null".
			Log.d("Rate Score Post Failed",String.valueOf(error.getMessage()));
			RateMainActivity.this.finish();
		}
	};
	
	@Override
	protected int getLayoutId() {
		return R.layout.rate_app_main;
	}

	@Override
	protected void onDestroy() {
		// Dismissing before super.onDestroy keeps the dialog from holding the closing activity's
		// window when the request listener finishes the activity while the dialog is still
		// showing.
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		super.onDestroy();
	}

	

}
