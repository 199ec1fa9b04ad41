/*
 * Shows the user's deal alerts from the local alert table, ordered by slick_alert_timeexpire,
 * under a header of used and allowed alert counts, with an empty-state panel. On start the cursor
 * loader re-queries and startRefresh is called. refreshData queues a DealAlertListRequest whose
 * callbacks on this fragment re-query the loader and, on success, redraw the totals. Each row is
 * bound by SlickAlert.updateView and is handed deleteListener, so a delete from a row closes its
 * dialog and triggers another refresh. Header and empty-panel visibility come from counters in
 * SlickPreferences, and the loader also toggles the empty panel by row count.
 */
package net.evlaro.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;

import net.evlaro.android.analytics.MixPanelHelper;
import net.evlaro.android.data.SlickAlert;
import net.evlaro.android.task.DealAlertListRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickCursorAdapter;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickPreferences;

public class AlertListFragment extends SlickFragment implements SlickCursorAdapter.SlickAdapterCallback, View.OnClickListener, SlickRequest.SlickResults<Void>
{
  private static final String TAG = "AlertListFragment";

  private TextView           alertCount;
  private ListView           alertList;
  private SlickCursorAdapter alertAdapter;
  private AlertLoader        alertLoader;

  /**
   * Passed to every row binding; both outcomes close the dialog, but only success runs
   * startRefresh, while an error only re-queries the local rows.
   */
  private SlickRequest.SlickResults<Void> deleteListener = new SlickRequest.SlickResults<Void>()
  {
    @Override
    public void onResult(Void result, boolean cached)
    {
      cancelDialog();
      // The delete can finish after the fragment has left its activity; the refresh is skipped
      // then.
      if(isAdded())
      {
        startRefresh();
      }
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
      cancelDialog();
      if(isAdded())
      {
        alertLoader.refresh();
      }
    }
  };


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    this.alertList = (ListView) view.findViewById(R.id.alert_list);
    // The cursor stays null until AlertLoader (id 909) supplies alert rows; this fragment builds
    // and binds each row.
    this.alertAdapter = new SlickCursorAdapter(this.getActivity(), null, this);
    this.alertList.setAdapter(this.alertAdapter);
    this.alertLoader = new AlertLoader(taskHandler, this.getSlickActivity(), this.alertAdapter);
    view.findViewById(R.id.alert_empty_button).setOnClickListener(this);

    this.alertCount = (TextView) view.findViewById(R.id.alert_header_text);

    // The count header shows only when a maximum above 0 is known, e.g. "TOTAL DEAL ALERTS: 3 /
    // 10".
    if(SlickPreferences.account_max_deal_alerts > 0)
    {
      alertCount.setText("TOTAL DEAL ALERTS: " + SlickPreferences.account_deal_alerts + " / " + SlickPreferences.account_max_deal_alerts);
      alertCount.setVisibility(View.VISIBLE);
      aq.find(R.id.alert_header).visible();
    }
    else
    {
      alertCount.setVisibility(View.GONE);
      aq.find(R.id.alert_header).gone();
    }

    // The empty panel follows the stored alert counter here; AlertLoader sets it again later from
    // the actual row count.
    if(SlickPreferences.account_deal_alerts < 1)
    {
      this.aq.find(R.id.alert_empty_container).visible();
    }
    else
    {
      this.aq.find(R.id.alert_empty_container).gone();
    }
    logEvent("ViewDealalertPage", false);
    MixPanelHelper.trackViewScreen("dealalerts");

  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Local rows show first, then startRefresh is called.
    this.alertLoader.refresh();
    this.startRefresh();
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onPause()
  {
    super.onPause();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // Paired with the refresh in onStart.
    this.alertLoader.stop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.menu_info:
        // The info dialog has a dismiss button and a neutral button that opens the FAQ page in the
        // activity's web view.
        View message = this.getInflater().inflate(R.layout.alert_info, null, false);
        SlickActivity act = this.getSlickActivity();
        new AlertDialog.Builder(this.getSlickActivity()).setView(message).setPositiveButton("Ok, Close", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        }).setNeutralButton("Go to FAQ", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            act.showWebview("http://bargains.example/forums/faq.php?faq=sd_faq_item#faq_deal_alerts_faq","Example Deal Alerts FAQ","http://bargains.example/forums/faq.php?faq=sd_faq_item#faq_deal_alerts_faq");
          }
        }).setTitle("About Deal Alerts").show();
        break;

      // Both this menu item and the empty-state button open the new-alert screen through the
      // activity.
      case R.id.menu_add:
        this.getSlickActivity().showNewAlert();
        break;

      default:
        return super.onOptionsItemSelected(item);
    }

    // Handled items reach this return true; unknown items went to the base class above.
    return true;
  }

  @Override
  protected void refreshData()
  {
    // Its callbacks are this fragment's onResult and onErrorResponse.
    this.queueRequest(new DealAlertListRequest(this.getActivity(), this));
  }

  @Override
  protected int getMenuId()
  {
    return R.menu.activity_alertlist;
  }

  @Override
  protected int getLayoutId()
  {
    return R.layout.alertlist_fragment;
  }

  @Override
  public String getTitle()
  {
    return "Deal Alerts";
  }

  @Override
  public View createView(Cursor data, ViewGroup parent)
  {
    View row = this.getInflater().inflate(R.layout.alert_item, parent, false);
    // createView and updateView bind the same way, so new and recycled rows look alike;
    // deleteListener lets a row report delete results back here.
    SlickAlert.updateView(row, data, this.getSlickActivity(), this,  this.deleteListener );

    return row;
  }

  @Override
  public void updateView(Cursor data, View row)
  {
    SlickAlert.updateView(row, data, this.getSlickActivity(), this,  this.deleteListener );
  }


  @Override
  public void onClick(View v)
  {
    switch(v.getId())
    {
      case R.id.alert_empty_button:
        this.getSlickActivity().showNewAlert();
        break;

      default:
        break;
    }
  }

  @Override
  public void onResult(Void result, boolean cached)
  {
    // Skipped when the result arrives after the fragment has left its activity.
    if(isAdded())
    {
      this.alertLoader.refresh();
      // The counters are read again after the list request succeeds.
      updateTotals();
    }
  }

  @Override
  public void onErrorResponse(VolleyError error)
  {
    if(isAdded())
    {
      this.alertLoader.refresh();
    }
  }
  /**
   * Repeats the header and empty-panel rules of onViewCreated with the current SlickPreferences
   * counters.
   */
  private void updateTotals()
  {
    alertCount.setText("TOTAL DEAL ALERTS: " + SlickPreferences.account_deal_alerts + " / " + SlickPreferences.account_max_deal_alerts);
    if(SlickPreferences.account_max_deal_alerts > 0)
    {
      alertCount.setText("TOTAL DEAL ALERTS: " + SlickPreferences.account_deal_alerts + " / " + SlickPreferences.account_max_deal_alerts);
      alertCount.setVisibility(View.VISIBLE);
      aq.find(R.id.alert_header).visible();
    }
    else
    {
      alertCount.setVisibility(View.GONE);
      aq.find(R.id.alert_header).gone();
    }
    if(SlickPreferences.account_deal_alerts < 1)
    {
      this.aq.find(R.id.alert_empty_container).visible();
    }
    else
    {
      this.aq.find(R.id.alert_empty_container).gone();
    }
  }

  private class AlertLoader extends SlickLoader
  {
    public AlertLoader(Handler handler, SlickActivity activity, SlickCursorAdapter adapter)
    {
      super(handler, activity, 909, adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
      // All alerts, with no filter, ordered by the expiry time column.
      return new CursorLoader(AlertListFragment.this.getActivity(), SlickAlert.CONTENT_URI, SlickAlert.PROJECTION_ALERT, null, null, "slick_alert_timeexpire");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
      super.onLoadFinished(cursorLoader, cursor);
      if(cursor != null)
      {
        // Once rows load, the actual row count decides the empty panel and overrides the
        // counter-based choice.
        if(cursor.getCount() < 1)
        {
          AlertListFragment.this.aq.find(R.id.alert_empty_container).visible();
        }
        else
        {
          AlertListFragment.this.aq.find(R.id.alert_empty_container).gone();
        }
      }
    }
  }
}
