/*
 * Creates or edits a deal alert through a form with two text fields and four spinners. The alert
 * id comes from the launching intent's _id extra. Zero means add. A value above zero means edit,
 * and also starts a loader that fills the form from the stored row. Spinner listeners keep the
 * chosen forum id, notify method, frequency and vote level in fields. The submit button sends
 * those fields in one DealAlertRequest and closes the activity on success. The forum spinner's
 * cursor loader is refreshed on start, after the forum request returns either way, and when an
 * edited alert supplies its forum id, so the saved forum can be reselected once forum rows exist.
 */
package net.evlaro.android;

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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.android.volley.VolleyError;

import net.evlaro.android.data.SlickAlert;
import net.evlaro.android.data.SlickForum;
import net.evlaro.android.task.DealAlertRequest;
import net.evlaro.android.task.ForumRequest;
import net.evlaro.android.task.SlickRequest;
import net.evlaro.android.util.SlickCursorAdapter;
import net.evlaro.android.util.SlickLoader;
import net.evlaro.android.util.SlickUtils;

public class AlertFragment extends SlickFragment implements SlickCursorAdapter.SlickAdapterSpinnerCallback,
                                                           View.OnClickListener, AdapterView.OnItemSelectedListener,
                                                           SlickRequest.SlickResults<Void>
{
  private static final String TAG = "AlertFragment";
  /**
   * Cursor adapter over the forum rows; this fragment is its spinner callback and builds every row
   * view.
   */
  private SlickCursorAdapter forumAdapter;

  private EditText           alertName;
  private EditText           alertKeywords;
  private ArrayAdapter<String> notifyAdapter;
  private ArrayAdapter<String> frequencyAdapter;
  private ArrayAdapter<String> ratingAdapter;
  private Spinner            notifySelect;
  private Spinner            freqSelect;
  private Spinner            ratingSelect;
  /**
   * Id of the alert being edited, read from the intent; 0 means a new alert, and it picks the
   * title, button text, dialog text and logged event.
   */
  private int                alertId             = 0;
  /**
   * Forum id sent with the alert, taken from the forum spinner's item id; 0 when nothing is
   * selected, and set from a stored alert before the forum list reselects it.
   */
  private int                forumId             = 0;
  /**
   * Frequency and notifyBy are stored 1-based: spinner position 0 becomes 1, and a loaded value
   * minus one becomes the spinner position again.
   */
  private int                frequency           = 0;
  private int                notifyBy            = 0;
  /**
   * Vote threshold sent with the alert; -9999 for the first rating entry or no selection, 9999
   * past position 10.
   */
  private int voteLevel = 0;

  /**
   * Forum spinner position, -1 until a forum is selected or restored.
   */
  private int                selectedForumPosition = -1;
  private Spinner forumSelect;
  private ForumLoader forumLoader;
  private AlertLoader         alertLoader;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Read before the view is built, because onViewCreated uses it to choose between loading an
    // existing alert and showing the add form; a missing extra gives 0.
    this.alertId = this.getSlickActivity().getIntent().getIntExtra("_id", 0);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    this.forumSelect = (Spinner) view.findViewById(R.id.alert_new_forum);
    this.ratingSelect = (Spinner) view.findViewById(R.id.alert_new_rating);
    ratingSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
      {
        // Map spinner position to vote level: first entry means any, last means max, upper steps go by two
        voteLevel = position;
        // Worked values: position 0 gives -9999, positions 1 to 6 pass through, 8 gives 6 + 2*2 =
        // 10, 10 gives 14, and 11 or more gives 9999.
        if(voteLevel < 1)
        {
          voteLevel = -9999;
        }
        // Runs after the low check, so a value already set to -9999 reaches the else branch and,
        // being under 7, stays -9999.
        if(voteLevel > 10)
        {
          voteLevel = 9999;
        }
        else
        {
          if(voteLevel > 6)
          {
            voteLevel = 6 + ((voteLevel - 6) * 2);
          }
        }
        Log.e(TAG, "Selected votelevel: " + position + " - " + voteLevel);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent)
      {
        // No rating chosen is treated like the first entry.
        voteLevel = -9999;
      }
    });

    this.notifySelect = (Spinner) view.findViewById(R.id.alert_new_notify);
    this.notifySelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
      {
        // Stored 1-based, so the first entry is sent as 1.
        AlertFragment.this.notifyBy = position + 1;
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView)
      {
        AlertFragment.this.notifyBy = 1;
      }
    });

    this.freqSelect = (Spinner) view.findViewById(R.id.alert_new_frequency);
    this.freqSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
      {
        AlertFragment.this.frequency = position + 1;
      }

      @Override
      public void onNothingSelected(AdapterView<?> adapterView)
      {
        AlertFragment.this.frequency = 1;
      }
    });

    // The cursor starts null; ForumLoader swaps in forum rows once they load, and this fragment
    // supplies the row views through the spinner callback methods.
    this.forumAdapter = new SlickCursorAdapter(this.getSlickActivity(), null, this);
    this.forumSelect.setAdapter(this.forumAdapter);
    this.forumSelect.setOnItemSelectedListener(this);
    // Loader id 905 and taskHandler come from the base fragment; the loader is first refreshed in
    // onStart, not here.
    this.forumLoader = new ForumLoader(taskHandler, this.getSlickActivity(), this.forumAdapter);
    // These three spinners take their entries from string arrays; the listeners above turn the
    // chosen positions into request values.
    this.notifyAdapter = new ArrayAdapter<String>(this.getSlickActivity(), R.layout.spinner_item,
      R.id.spinner_item_text, this.getResources().getStringArray(R.array.notify_list));

    this.frequencyAdapter = new ArrayAdapter<String>(this.getSlickActivity(), R.layout.spinner_item,
      R.id.spinner_item_text, this.getResources().getStringArray(R.array.frequency_list));

    this.ratingAdapter = new ArrayAdapter<String>(this.getSlickActivity(), R.layout.spinner_item,
                                                      R.id.spinner_item_text, this.getResources().getStringArray(R.array.rating_list));

    this.notifySelect.setAdapter(this.notifyAdapter);
    this.freqSelect.setAdapter(this.frequencyAdapter);
    this.ratingSelect.setAdapter(this.ratingAdapter);

    view.findViewById(R.id.alert_new_submit).setOnClickListener(this);
    this.alertName = (EditText) view.findViewById(R.id.alert_new_name);
    this.alertKeywords = (EditText) view.findViewById(R.id.alert_new_keywords);

    // Only an existing alert needs loading; the button label and logged event differ between edit
    // and add.
    if (this.alertId > 0)
    {
      this.alertLoader = new AlertLoader(taskHandler, this.getSlickActivity());
      this.alertLoader.refresh();
      this.aq.find(R.id.alert_new_submit).text(R.string.alert_new_edit);
      logEvent("ViewDealalertEdit", false);
    }
    else
    {
      this.aq.find(R.id.alert_new_submit).text(R.string.alert_new_add);
      logEvent("ViewDealalertAdd", false);
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Local forum rows are queried first so the spinner fills from stored data, then the forums
    // are requested from the server; that request's callbacks on this fragment refresh the loader
    // again.
    this.forumLoader.refresh();
    this.queueRequest(new ForumRequest(this.getActivity(), this));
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
    this.forumLoader.stop();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
      case R.id.menu_cancel:
        // Cancel closes the activity without sending anything.
        this.getSlickActivity().finish();
        return true;


      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void loadingFailed(int id, String error, int code)
  {
    // Either outcome of a base-class load re-queries the forums.
    this.forumLoader.refresh();
  }

  @Override
  protected void loadingSuccess(int id, Message message)
  {
    this.forumLoader.refresh();
  }

  @Override
  protected int getMenuId()
  {
    return R.menu.context_cancel;
  }

  @Override
  protected int getLayoutId()
  {
    return R.layout.alert_fragment;
  }

  @Override
  protected void refreshData()
  {
  }

  @Override
  public String getTitle()
  {
    return (this.alertId > 0 ? "Edit Deal Alert" : "Add Deal Alert");
  }

  @Override
  public View createDropView(Cursor data, ViewGroup parent)
  {
    // Dropdown rows show the slick_forum_title column of the current cursor row; the TextView is
    // returned.
    View row = this.getInflater().inflate(R.layout.spinner_item, parent, false);
    TextView text = (TextView) row.findViewById(R.id.spinner_item_text);
    text.setText(data.getString(data.getColumnIndex("slick_forum_title")));

    return text;
  }

  @Override
  public View updateDropView(Cursor data, View row, ViewGroup parent)
  {
    // A recycled row is reused, and a row is inflated only when none is passed in.
    if (row == null)
    {
      row = this.getInflater().inflate(R.layout.spinner_item, parent, false);
    }

    TextView cat = (TextView) row.findViewById(R.id.spinner_item_text);
    cat.setText(data.getString(data.getColumnIndex("slick_forum_title")));

    return row;
  }

  @Override
  public View createView(Cursor data, ViewGroup parent)
  {
    View row = this.getInflater().inflate(R.layout.spinner_item, parent, false);
    TextView text = (TextView) row.findViewById(R.id.spinner_item_text);
    text.setText(data.getString(data.getColumnIndex("slick_forum_title")));

    return text;
  }

  @Override
  public void updateView(Cursor data, View row)
  {
    TextView cat = (TextView) row.findViewById(R.id.spinner_item_text);
    cat.setText(data.getString(data.getColumnIndex("slick_forum_title")));
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.alert_new_submit:
        // Everything the listeners and the loader stored goes into one request; alertId is passed
        // unchanged, so in add mode it is 0.
        this.queueRequest(new DealAlertRequest(this.alertId, this.alertName.getText().toString(), this.alertKeywords.getText().toString(), this.forumId, this.notifyBy, this.frequency, this.voteLevel, new SlickRequest.SlickResults<Void>()
        {
          @Override
          public void onResult(Void result, boolean cached)
          {
            // The progress dialog opened right after queuing is cancelled on both outcomes.
            AlertFragment.this.cancelDialog();
            if(AlertFragment.this.alertId > 0)
            {
              AlertFragment.this.logEvent("EditedDealalert", false);
            }
            else
            {
              AlertFragment.this.logEvent("AddedDealalert", false);
            }
            // The result can arrive after the fragment has left its activity, so the activity is
            // finished only while one is attached.
            if(AlertFragment.this.getActivity() != null)
            {
              AlertFragment.this.getActivity().finish();
            }
          }
          @Override
          public void onErrorResponse(VolleyError error)
          {
            // On failure the form stays open with its values.
            AlertFragment.this.cancelDialog();
          }
        }),false);
        // The progress dialog opens after the request is queued, with a title matching edit or add
        // mode.
        if(this.alertId > 0)
        {
          createDialog(getString(R.string.alert_saving),getString(R.string.alert_please_wait));
        }
        else
        {
          createDialog(getString(R.string.alert_creating),getString(R.string.alert_please_wait));
        }
        break;

      default:
        break;
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // The item id reported by the forum adapter becomes the forum id sent with the alert.
    this.forumId = (int) id;
    this.selectedForumPosition = position;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent)
  {
    this.forumId = 0;
  }


  @Override
  public void onResult(Void result, boolean cached)
  {
    // Forum request results reach the spinner only through the loader, so both outcomes re-query
    // the stored forums.
    forumLoader.refresh();
  }
  @Override
  public void onErrorResponse(VolleyError error)
  {
    forumLoader.refresh();
  }



  /**
   * Loads every forum ordered by slick_forum_index into the spinner adapter, and reselects a
   * preset forum.
   */
  private class ForumLoader extends SlickLoader
  {
    public ForumLoader(Handler handler, SlickActivity activity, SlickCursorAdapter listAdapter)
    {
      super(handler, activity, 905, listAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
      return new CursorLoader(AlertFragment.this.getActivity(), SlickForum.CONTENT_URI, SlickForum.PROJECTION_FORUM, null, null, "slick_forum_index");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
      super.onLoadFinished(loader, data);
      // Runs only when an alert supplied a forum id: the adapter finds the row whose _id matches,
      // and the spinner moves there. AlertLoader refreshes this loader after setting forumId for
      // this reason.
      if (AlertFragment.this.forumId > 0 && data != null)
      {
        AlertFragment.this.selectedForumPosition = AlertFragment.this.forumAdapter.getPosition(AlertFragment.this.forumId, "_id");
        AlertFragment.this.forumSelect.setSelection(AlertFragment.this.selectedForumPosition);
      }
    }
  }

  /**
   * Loads the one alert row whose _id equals alertId, without an adapter, and copies its values
   * into the form.
   */
  private class AlertLoader extends SlickLoader
  {
    public AlertLoader(Handler handler, SlickActivity activity)
    {
      super(handler, activity, 909);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
      // alertId is the only selection argument; no sort order is given because only the first row
      // is read.
      return new CursorLoader(AlertFragment.this.getActivity(), SlickAlert.CONTENT_URI, SlickAlert.PROJECTION_ALERT, "_id=?", SlickUtils.i2StrA(AlertFragment.this.alertId),
                              null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor)
    {
      super.onLoadFinished(cursorLoader, cursor);
      // An empty cursor leaves the form blank and the loader running.
      if (cursor != null && cursor.moveToFirst())
      {
        AlertFragment.this.alertName.setText(cursor.getString(cursor.getColumnIndex("slick_alert_name")));
        AlertFragment.this.alertKeywords.setText(cursor.getString(cursor.getColumnIndex("slick_alert_keywords")));
        AlertFragment.this.forumId = cursor.getInt(cursor.getColumnIndex("slick_alert_forumid"));
        // The forum spinner can select the saved forum only in ForumLoader.onLoadFinished, so the
        // forums are re-queried now that forumId is set.
        AlertFragment.this.forumLoader.refresh();

        AlertFragment.this.notifyBy = cursor.getInt(cursor.getColumnIndex("slick_alert_notifyby"));
        AlertFragment.this.frequency = cursor.getInt(cursor.getColumnIndex("slick_alert_frequency"));
        AlertFragment.this.voteLevel = cursor.getInt(cursor.getColumnIndex("slick_alert_votelevel"));

        // The stored notify and frequency values are 1-based, hence the minus one.
        AlertFragment.this.notifySelect.setSelection(AlertFragment.this.notifyBy - 1);
        AlertFragment.this.freqSelect.setSelection(AlertFragment.this.frequency - 1);

        // Reverse of the vote level mapping used by the rating spinner
        int ratingPos = voteLevel;
        // Worked values: -9999 gives 0, 5 stays 5, 10 gives 6 + 4/2 = 8, 14 gives 10, and 9999
        // gives 11, which are the positions the rating listener maps from.
        if(ratingPos < 1)
        {
          ratingPos = 0;
        }
        if(ratingPos > 15)
        {
          ratingPos = 11;
        }
        else
        {
          if(ratingPos > 6)
          {
            ratingPos = 6 + ((ratingPos - 6) / 2);
          }
        }
        AlertFragment.this.ratingSelect.setSelection(ratingPos);
        // Stopped once the first row has filled the form.
        this.stop();
      }
    }
  }
}
