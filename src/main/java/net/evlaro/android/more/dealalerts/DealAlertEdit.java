/*
 * Lets the user edit one saved deal alert and sends each change to the server as soon as it is
 * made. The alert is picked by position from a list passed in the launching intent. Each tap
 * handler opens a dialog, writes the chosen value straight into dealAlert, then calls saveChanges,
 * which redraws the screen and sends the whole alert through the edit API. savedAlert holds the
 * values last confirmed by the server: a successful reply copies the edited field into it, and a
 * failed one copies that field back out of it and redraws. Deleting and leaving both go through
 * finishWithResult, which reports RESULT_OK once anything was saved or deleted, while category,
 * store and brand are only displayed and a tap on them shows a notice.
 */
package net.evlaro.android.more.dealalerts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.evlaro.android.R;
import net.evlaro.android.EvlaroApplication;
import net.evlaro.android.model.BaseModel;
import net.evlaro.android.model.DealAlert;
import net.evlaro.android.model.DealAlerts;
import net.evlaro.android.model.Forum;
import net.evlaro.android.model.VoteLevel;
import net.evlaro.android.utility.AppSettings;
import net.evlaro.android.utility.AppUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DealAlertEdit extends Activity {
    private static final String TAG = DealAlertEdit.class.getName();

    /**
     * Bound by ButterKnife.bind in onCreate and null until then, so refreshFields must not run
     * before binding.
     */
    @BindView(R.id.name_field)
    TextView name_field;
    @BindView(R.id.keyword_field)
    TextView keyword_field;
    @BindView(R.id.rating_field)
    TextView rating_field;
    @BindView(R.id.forum_field)
    TextView forum_field;
    @BindView(R.id.category_field)
    TextView category_field;
    @BindView(R.id.store_field)
    TextView store_field;
    @BindView(R.id.brand_field)
    TextView brand_field;
    @BindView(R.id.notification_field)
    TextView notification_field;
    @BindView(R.id.pause_field)
    TextView pause_field;

    /**
     * Rows and dividers for category, store and brand; refreshFields hides each row together with
     * its divider when the alert has no values for it.
     */
    @BindView(R.id.category_row)
    LinearLayout category_row;
    @BindView(R.id.store_row)
    LinearLayout store_row;
    @BindView(R.id.brand_row)
    LinearLayout brand_row;

    @BindView(R.id.category_divider)
    View category_divider;
    @BindView(R.id.store_divider)
    View store_divider;
    @BindView(R.id.brand_divider)
    View brand_divider;

    /**
     * Full alert list plus the forum and vote-level lookups, read from the "DealAlerts" intent
     * extra; the forum and rating dialogs take their choices from it.
     */
    private DealAlerts dealAlerts;
    /**
     * Index into dealAlerts.getDealAlerts() of the alert being edited.
     */
    private int dealAlertPosition;
    /**
     * The alert as shown on screen; dialogs write into it before the server has confirmed the
     * change.
     */
    private DealAlert dealAlert;
    /**
     * Server-confirmed values used to roll back one field when a save fails; it only ever receives
     * the fields copied in copyToSaved and copyField.
     */
    private DealAlert savedAlert;
    /**
     * Vote-level titles in the same order as dealAlerts.getVoteLevels(), so a position picked in
     * the rating dialog maps straight to a vote level.
     */
    private String[] ratingTitles;

    /**
     * Set when a save is sent or a delete succeeds, and finishWithResult turns it into RESULT_OK;
     * a save that later fails still leaves it true.
     */
    private boolean changed = false;

    /**
     * Seeds savedAlert with the editable values of dealAlert. It must run before any dialog can
     * change dealAlert, otherwise a rollback would restore blank values. The alert id and the tag
     * lists are not copied.
     */
    private void copyToSaved() {
        savedAlert.setName(dealAlert.getName());
        savedAlert.setVoteLevel(dealAlert.getVoteLevel());
        savedAlert.setKeywords(dealAlert.getKeywords());
        savedAlert.setForumId(dealAlert.getForumId());
        savedAlert.setMobileNotification(dealAlert.isMobileNotification());
        savedAlert.setEmailNotification(dealAlert.isEmailNotification());
        savedAlert.setPromptNotification(dealAlert.isPromptNotification());
        savedAlert.setPMNotification(dealAlert.isPMNotification());
        savedAlert.setInstant(dealAlert.isInstant());
        savedAlert.setDaily(dealAlert.isDaily());
        savedAlert.setActive(dealAlert.isActive());
    }

    /**
     * Copies the value or values behind one field name from source to destination. saveChanges
     * calls it in one direction to commit (dealAlert into savedAlert) and in the other to roll
     * back. The names must match those passed to saveChanges, and "Pause" or any unknown name
     * matches no case.
     */
    private void copyField(String field, DealAlert destination, DealAlert source) {
        switch (field) {
            case "Name":
                destination.setName(source.getName());
                break;
            case "Keywords":
                destination.setKeywords(source.getKeywords());
                break;
            case "Rating":
                destination.setVoteLevel(source.getVoteLevel());
                break;
            case "Forum":
                destination.setForumId(source.getForumId());
                break;
            case "Notification":
                destination.setMobileNotification(source.isMobileNotification());
                destination.setEmailNotification(source.isEmailNotification());
                destination.setPromptNotification(source.isPromptNotification());
                destination.setPMNotification(source.isPMNotification());
                destination.setDaily(source.isDaily());
                destination.setInstant(source.isInstant());
                break;
        }
        // The active flag is copied for every field because saveChanges forces it to true on any
        // edit other than "Pause". For example, a failed "Rating" save on a paused alert restores
        // both the old vote level and the paused state.
        destination.setActive(source.isActive());
    }

    /**
     * Sends the delete request asynchronously; the activity finishes only after the server replies
     * "success".
     */
    private void deleteAlert() {
        Map<String, Object> queryParameter = new HashMap<>();
        queryParameter.put("alertid", dealAlert.getAlertId());
        EvlaroApplication.apiComponent.getApiService().dealAlertDelete(queryParameter).enqueue(
                new Callback<BaseModel>() {
                    @Override
                    public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                        BaseModel responseBody = response.body();
                        // Retrofit gives a null body for non-2xx responses; such a reply is
                        // dropped without any message and the screen stays open.
                        if (responseBody == null) {
                            return;
                        }
                        String status = responseBody.getStatus();
                        if ("success".equals(status)) {
                            changed = true;
                            finishWithResult();
                        } else if ("error".equals(status) && "Invalid auth_token and apikey".equals(responseBody.getMessage())) {
                            if (DealAlertEdit.this != null) {
                                AppUtils.handleInvalidAuthToken(DealAlertEdit.this);
                            }
                        } else {
                            Toast.makeText(DealAlertEdit.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel> call, Throwable t) {
                        // Network or parsing failure: the alert is kept and the screen stays open.
                        Toast.makeText(DealAlertEdit.this, getString(R.string.deal_alert_delete_error_message), Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Shows a notice with only an OK button for tag fields that can't be edited here; the field
     * name is used upper-cased as the title and appended to the message.
     */
    private void showDesktopRequiredDialog(String field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (AppSettings.isDarkTheme ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog));
        builder.setTitle(field.toUpperCase());

        String desktopRequiredText = getString(R.string.deal_alerts_desktop_required) + " " + field;
        builder.setMessage(desktopRequiredText);

        builder.setPositiveButton(R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // Accessibility
        String content_description = lookupString(buildResourceName(getApplicationContext(), field, "ok"));
        // lookupString returns empty when no such resource exists, so the button description is
        // set only when one was found.
        if (!content_description.isEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(content_description);
        }
    }

    /**
     * Edits the name when field is "Name" and the keywords for any other value, using a
     * single-line box prefilled with the current text.
     */
    private void showTextEditDialog(final String field) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (AppSettings.isDarkTheme ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog));
        final EditText editText = new EditText(this);
        editText.setText((field.equals("Name") ? dealAlert.getName() : dealAlert.getKeywords()));
        editText.setMaxLines(1);
        editText.setHorizontallyScrolling(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        if (AppSettings.isDarkTheme) {
            // White text for the EditText in the dark theme
            editText.setTextColor(ContextCompat.getColor(this, R.color.White));
        }
        // Adds 50 pixels of padding on the left and right and none on the top and bottom.
        builder.setView(editText, 50, 0, 50, 0);

        builder.setTitle("Deal Alert " + field);
        builder.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text is stored as is, even when empty, and sent at once; the
                        // dialog closes by itself after this handler.
                        if (field.equals("Name")) {
                            dealAlert.setName(editText.getText().toString());
                            saveChanges("Name");
                        } else {
                            dealAlert.setKeywords(editText.getText().toString());
                            saveChanges("Keywords");
                        }
                    }
                });

        // Cancel needs no work because nothing has been written to dealAlert yet.
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

        // LOCATOR
        String saveText, cancelText, fieldText;
        if (field.equals("Name")) {
            saveText = getString(R.string.locator_deal_alert_edit_name_dialog_save);
            cancelText = getString(R.string.locator_deal_alert_edit_name_dialog_cancel);
            fieldText = getString(R.string.locator_deal_alert_edit_name_dialog);
        } else {
            saveText = getString(R.string.locator_deal_alert_edit_keywords_dialog_save);
            cancelText = getString(R.string.locator_deal_alert_edit_keywords_dialog_cancel);
            fieldText = getString(R.string.locator_deal_alert_edit_keywords_dialog);
        }
        // getButton returns the dialog buttons only after show(), which is why these calls come
        // after dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(saveText);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(cancelText);
        editText.setContentDescription(fieldText);
    }

    /**
     * Without changed, the result stays at the activity default of RESULT_CANCELED.
     */
    private void finishWithResult() {
        if (changed) {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Lets the user pick one or more forums through a multi-select adapter and saves the choice.
     */
    private void showForumDialog() {
        if (dealAlerts.getForums() == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (AppSettings.isDarkTheme ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog));

        // Marks each forum in the full list that the alert already uses. For example, alert forum
        // ids [5] against forum ids [2, 5, 7] give [false, true, false], and the inner break stops
        // at the first match.
        boolean[] selected_items = new boolean[dealAlerts.getForums().size()];
        for (int i = 0; i < dealAlert.getForumId().size(); i++) {
            for (int j = 0; j < dealAlerts.getForums().size(); j++) {
                if (dealAlert.getForumId().get(i) == dealAlerts.getForums().get(j).getId()) {
                    selected_items[j] = true;
                    break;
                }
            }
        }
        final ForumCheckboxAdapter forum_selection_adapter = new ForumCheckboxAdapter(this, dealAlerts.getForums(), selected_items);
        builder.setAdapter(forum_selection_adapter, null);
        // The positive button gets no listener here; a real one is attached in onShow so that the
        // button can keep the dialog open.
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", null);

        final AlertDialog dialog = builder.create();

        // The listener is attached on show because getButton returns null before then. Replacing
        // the button's own click handler also bypasses the automatic dismiss, so an empty
        // selection can be refused while the dialog stays open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(final DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                        new Button.OnClickListener() {
                            public void onClick(View v) {
                                ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                                // Reads the selection from the adapter held by the dialog's list,
                                // which has been updated by the user's taps.
                                ForumCheckboxAdapter adapter = (ForumCheckboxAdapter) ((AlertDialog) dialogInterface).getListView().getAdapter();
                                ArrayList<Integer> changedForums = new ArrayList<Integer>();
                                boolean[] selectedItems = adapter.getCheckedStates();
                                for (int i = 0; i < selectedItems.length; i++) {
                                    if (selectedItems[i]) {
                                        changedForums.add(dealAlerts.getForums().get(i).getId());
                                    }
                                }
                                // At least one forum is required; otherwise a toast appears,
                                // nothing is saved and the dialog stays open.
                                if (changedForums.size() == 0) {
                                    Toast.makeText(DealAlertEdit.this, "You must select one or more forums to make changes", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The selected ids replace the alert's forums in list order. The
                                // dialog is then dismissed by hand, since the automatic dismiss
                                // was bypassed.
                                dealAlert.setForumId(changedForums);
                                saveChanges("Forum");
                                dialogInterface.dismiss();
                            }
                        });
            }
        });
        dialog.show();

        // LOCATOR: Annotate each of the forum cells
        for (int i = 0; i < forum_selection_adapter.getCount(); i++) {
            View forum_cell = forum_selection_adapter.getView(i, null, null);
            forum_cell.setContentDescription(getApplicationContext().getString(R.string.locator_forum_selection_cell));
        }

        // Resolves locator_deal_alert_edit_forum_dialog_save, and further down the _cancel name;
        // missing resources leave the buttons without descriptions.
        String content_description = buildResourceName(getApplicationContext(), "Forum", "save");
        String save_content = lookupString(content_description);
        if (!save_content.isEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(save_content);
        }

        content_description = buildResourceName(getApplicationContext(), "Forum", "cancel");
        String cancel_content = lookupString(content_description);
        if (!cancel_content.isEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(cancel_content);
        }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws
     * Resources.NotFoundException. That exception is caught, so any missing resource yields "".
     */
    private String lookupString(String stringName) {
        // Return a localized string or empty on error
        String value = "";
        try {
            int id = getApplicationContext().getResources().getIdentifier(stringName, "string", getApplicationContext().getPackageName());
            value = getApplicationContext().getString(id);
        } catch (Resources.NotFoundException e) {
            // ignore
        }
        return value;
    }

    /**
     * Flips between active and paused and saves. "Pause" is the one field for which saveChanges
     * doesn't force the alert active, so a pause actually sticks.
     */
    @OnClick
    public void pauseTap() {
        dealAlert.setActive(!dealAlert.isActive());
        saveChanges("Pause");
    }

    /**
     * Shows the custom delete layout. Its own buttons are used instead of dialog buttons, so each
     * one needs its own listener and neither closes the dialog on its own.
     */
    @OnClick
    public void deleteTap() {
        View v = getLayoutInflater().inflate(R.layout.deal_alert_delete_modal, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                (AppSettings.isDarkTheme ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog));
        Button yes_button = v.findViewById(R.id.delete_alert_button);
        Button no_button = v.findViewById(R.id.cancel_button);

        builder.setView(v);
        final AlertDialog alert = builder.create();

        // Yes starts the delete request but leaves the dialog open; the activity finishes only on
        // a successful reply.
        yes_button.setOnClickListener(view -> {
            confirmDelete(view);
        });

        // No only closes the dialog, with no other effect.
        no_button.setOnClickListener(view -> {
            alert.cancel();
        });

        alert.show();

        // LOCATOR
        yes_button.setContentDescription(getString(R.string.locator_deal_alert_delete_dialog_yes));
        no_button.setContentDescription(getString(R.string.locator_deal_alert_delete_dialog_no));
    }

    private void confirmDelete(View view) {
        deleteAlert();
    }

    /**
     * Opens the notification settings dialog, with checkboxes that NotificationToggles prefills
     * from dealAlert.
     */
    @OnClick
    public void notificationTap() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (AppSettings.isDarkTheme ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog));
        View view = getLayoutInflater().inflate(R.layout.deal_alert_notification_dialog, null);
        final NotificationToggles toggles = new NotificationToggles(view);

        builder.setView(view);

        builder.setPositiveButton("Save",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Save copies all six checkbox states into dealAlert together, so
                        // copyField's "Notification" case must cover the same six flags for commit
                        // and rollback to match.
                        dealAlert.setMobileNotification(toggles.pushToggle.isChecked());
                        dealAlert.setEmailNotification(toggles.emailToggle.isChecked());
                        dealAlert.setPromptNotification(toggles.desktopToggle.isChecked());
                        dealAlert.setPMNotification(toggles.pmToggle.isChecked());
                        dealAlert.setInstant(toggles.instantToggle.isChecked());
                        dealAlert.setDaily(toggles.dailyToggle.isChecked());
                        saveChanges("Notification");
                    }
                });

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Resolves locator_deal_alert_edit_notification_dialog_save; when that resource doesn't
        // exist, the button keeps no description.
        String content_description = buildResourceName(getApplicationContext(), "Notification", "save");
        String save_content = lookupString(content_description);
        if (!save_content.isEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setContentDescription(save_content);
        }
        content_description = buildResourceName(getApplicationContext(), "Notification", "cancel");
        String cancel_content = lookupString(content_description);
        if (!cancel_content.isEmpty()) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setContentDescription(cancel_content);
        }
    }

    /**
     * Opens a single-choice list of vote-level titles, with the alert's current level preselected.
     */
    @OnClick
    public void ratingTap() {
        // Stays 0, which preselects the first level, when the alert's vote level matches none of
        // the ids.
        int current_rating_index = 0;
        for (int i = 0; i < dealAlerts.getVoteLevels().size(); i++) {
            if (dealAlert.getVoteLevel() == dealAlerts.getVoteLevels().get(i).getId()) {
                current_rating_index = i;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, (AppSettings.isDarkTheme ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog));
        builder.setSingleChoiceItems(
                ratingTitles, current_rating_index,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in ratingTitles, and ratingTitles shares its order
                        // with getVoteLevels(), so this maps the picked title to its id. A single
                        // tap saves and closes the dialog at once, with no Save button.
                        dealAlert.setVoteLevel(dealAlerts.getVoteLevels().get(which).getId());
                        saveChanges("Rating");
                        dialog.dismiss();
                    }
                }
        );
        AlertDialog dialog = builder.create();
        dialog.show();

        // LOCATOR: Annotate each of the rating cells
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View cell = adapter.getView(i, null, null);
            cell.setContentDescription(getApplicationContext().getString(R.string.locator_deal_alert_edit_rating_dialog_rating));
        }
    }

    @OnClick
    public void nameTap() {
        showTextEditDialog("Name");
    }

    @OnClick
    public void keywordTap() {
        showTextEditDialog("Keywords");
    }

    /**
     * Category, store and brand can't be edited here; each tap only shows the notice.
     */
    @OnClick
    public void categoryTap() {
        showDesktopRequiredDialog("Category");
    }

    @OnClick
    public void storeTap() {
        showDesktopRequiredDialog("Store");
    }

    @OnClick
    public void brandTap() {
        showDesktopRequiredDialog("Brand");
    }

    @OnClick
    public void forumTap() {
        showForumDialog();
    }

    /**
     * The on-screen back control behaves exactly like the system back key.
     */
    @OnClick
    public void backTap() {
        finishWithResult();
    }

    /**
     * Turns a label into a resource-name fragment: spaces become underscores, the text is
     * lower-cased, then every other non-alphanumeric character is dropped. For example, "Deal
     * Alert!" becomes "deal_alert".
     */
    private String toResourceKey(String name) {
        String key = name;
        key = key.replaceAll(" ", "_");
        key = key.toLowerCase();
        key = key.replaceAll("[^a-zA-Z0-9_]", "");
        return key;
    }

    /**
     * Builds a locator string resource name. For example, screen "Notification" with modifier
     * "save" gives "locator_deal_alert_edit_notification_dialog_save", while an empty modifier
     * stops the name after "_dialog".
     */
    private String buildResourceName(Context context, String screen, String modifier) {
        StringBuilder b = new StringBuilder();
        b.append("locator_");
        b.append("deal_alert_edit_");
        b.append(toResourceKey(screen));
        b.append("_dialog");
        if (!modifier.isEmpty()) {
            b.append("_");
            b.append(modifier);
        }
        return b.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so that the inflated layout picks it up.
        setTheme(AppSettings.isDarkTheme ? R.style.Theme_Evlaro_Dark : R.style.Theme_Evlaro);

        if (getIntent().hasExtra("DealAlerts")) {
            dealAlerts = (DealAlerts) getIntent().getSerializableExtra("DealAlerts");
        }
        if (getIntent().hasExtra("DealAlertPosition")) {
            dealAlertPosition = getIntent().getIntExtra("DealAlertPosition", -1);
        }
        // If the list is missing or the position is negative, the activity shows an error and
        // closes before any view is bound.
        if (dealAlertPosition < 0 || dealAlerts == null) {
            Toast.makeText(this, "An error occurred trying to edit this deal alert", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The position must lie inside the list; get throws for an out-of-range index.
        dealAlert = dealAlerts.getDealAlerts().get(dealAlertPosition);
        savedAlert = new DealAlert();
        // Snapshot taken before any edit, so that rollbacks have values to return to.
        copyToSaved();
        ratingTitles = new String[dealAlerts.getVoteLevels().size()];
        for (int i = 0; i < dealAlerts.getVoteLevels().size(); i++) {
            ratingTitles[i] = dealAlerts.getVoteLevels().get(i).getTitle();
        }
        // The layout is inflated and bound before refreshFields, because refreshFields writes into
        // the bound views.
        setContentView(R.layout.deal_alert_edit);
        ButterKnife.bind(this);
        refreshFields();

        // A paused alert gets a warning, since any edit other than Pause makes saveChanges set it
        // active again.
        if (!dealAlert.isActive()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, (AppSettings.isDarkTheme ? R.style.DarkAppCompatDialog : R.style.AppCompatDialog));
            builder.setTitle("Paused Deal Alert");

            String dialogText = "Editing or saving this deal alert will resume it!";
            builder.setMessage(dialogText);

            builder.setPositiveButton(R.string.ok, null);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * System back also goes through finishWithResult, so the caller receives the result code.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Applies an edit already written into dealAlert. It forces the alert active unless field is
     * "Pause", redraws, marks changed, and sends every editable value in one request, not just the
     * field that changed.
     */
    private void saveChanges(final String field) {
        // Joins forum ids with commas. For example, [3, 9] builds "3,9," and the trailing comma is
        // then cut to give "3,9"; an empty list gives "".
        StringBuilder forumString = new StringBuilder();
        for (int i = 0; i < dealAlert.getForumId().size(); i++) {
            forumString.append(dealAlert.getForumId().get(i)).append(",");
        }
        String forums = forumString.toString().trim();
        if (forums.endsWith(",")) {
            forums = forums.substring(0, forums.length() - 1);
        }

        // Active is set before refreshFields so the Pause/Resume label shows the new state at
        // once, ahead of the server reply.
        if (!field.equals("Pause")) {
            dealAlert.setActive(true);
        }
        refreshFields();
        changed = true;

        Map<String, Object> queryParameters = new HashMap<>();
        queryParameters.put("alertid", dealAlert.getAlertId());
        queryParameters.put("name", dealAlert.getName());
        queryParameters.put("keywords", dealAlert.getKeywords());
        queryParameters.put("forumid", forums);
        queryParameters.put("votelevel", dealAlert.getVoteLevel());
        queryParameters.put("isemailnotification", dealAlert.isEmailNotification());
        queryParameters.put("ispmnotification", dealAlert.isPMNotification());
        queryParameters.put("ispromptnotification", dealAlert.isPromptNotification());
        queryParameters.put("ismobilenotification", dealAlert.isMobileNotification());
        queryParameters.put("isinstant", dealAlert.isInstant());
        queryParameters.put("isdaily", dealAlert.isDaily());
        queryParameters.put("isActive", dealAlert.isActive());
        // Remove null values from the map
        queryParameters.values().removeAll(Collections.singleton(null));

        // Entries with null values were just removed, so a null name or null keywords is left out
        // of the request rather than sent.
        EvlaroApplication.apiComponent.getApiService().dealAlertEdit(queryParameters).enqueue(
                new Callback<BaseModel>() {
                    @Override
                    public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                        BaseModel responseBody = response.body();
                        if (responseBody == null) {
                            copyField(field, dealAlert, savedAlert);
                            refreshFields();
                            Toast.makeText(DealAlertEdit.this, getString(R.string.deal_alert_update_error_message), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String status = responseBody.getStatus();
                        if ("success".equals(status)) {
                            // Success commits the field into savedAlert, so a later failed save
                            // rolls back only as far as this value.
                            copyField(field, savedAlert, dealAlert);
                        } else if ("error".equals(status) && "Invalid auth_token and apikey".equals(responseBody.getMessage())) {
                            if (DealAlertEdit.this != null) {
                                // Restores this field and the active flag from savedAlert and
                                // redraws before the auth problem is handed off.
                                copyField(field, dealAlert, savedAlert);
                                refreshFields();
                                AppUtils.handleInvalidAuthToken(DealAlertEdit.this);
                            }
                        } else {
                            copyField(field, dealAlert, savedAlert);
                            refreshFields();
                            Toast.makeText(DealAlertEdit.this, responseBody.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel> call, Throwable t) {
                        // A network failure also rolls back only this field; fields committed by
                        // earlier saves keep their values.
                        copyField(field, dealAlert, savedAlert);
                        refreshFields();
                        Toast.makeText(DealAlertEdit.this, getString(R.string.deal_alert_update_error_message), Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    /**
     * Redraws every row from dealAlert. It is called on create, on every save and after each
     * rollback.
     */
    private void refreshFields() {
        name_field.setText(dealAlert.getName());
        // The stored vote level is an id; dealAlerts.getVoteLevel turns it into the text shown.
        rating_field.setText(dealAlerts.getVoteLevel(dealAlert.getVoteLevel()));
        keyword_field.setText(dealAlert.getKeywords());
        forum_field.setText(dealAlert.getFormattedForumNames(dealAlerts));
        // Each tag row and its divider show only when that list is non-null and non-empty.
        if (dealAlert.getCategories() != null && !dealAlert.getCategories().isEmpty()) {
            category_row.setVisibility(View.VISIBLE);
            category_divider.setVisibility(View.VISIBLE);
            category_field.setText(dealAlert.getFormattedTag(dealAlert.getCategories()));
        } else {
            category_row.setVisibility(View.GONE);
            category_divider.setVisibility(View.GONE);
        }

        if (dealAlert.getStores() != null && !dealAlert.getStores().isEmpty()) {
            store_row.setVisibility(View.VISIBLE);
            store_divider.setVisibility(View.VISIBLE);
            store_field.setText(dealAlert.getFormattedTag(dealAlert.getStores()));
        } else {
            store_row.setVisibility(View.GONE);
            store_divider.setVisibility(View.GONE);
        }

        if (dealAlert.getBrands() != null && !dealAlert.getBrands().isEmpty()) {
            brand_row.setVisibility(View.VISIBLE);
            brand_divider.setVisibility(View.VISIBLE);
            brand_field.setText(dealAlert.getFormattedTag(dealAlert.getBrands()));
        } else {
            brand_row.setVisibility(View.GONE);
            brand_divider.setVisibility(View.GONE);
        }
        notification_field.setText(dealAlert.getFormattedNotifications());

        // The label reads "Pause" while the alert is active and "Resume" while it is paused, with
        // a matching locator description.
        pause_field.setText(dealAlert.isActive() ? "Pause" : "Resume");
        pause_field.setContentDescription(dealAlert.isActive() ? getString(R.string.locator_deal_alert_pause_button) : getString(R.string.locator_deal_alert_resume_button));
    }

    @Override
    public void onUserInteraction() {
        // Forwards the interaction to AppUtils only when AppUtils.trackUserInteraction is on, then
        // keeps the normal Activity behaviour.
        if (AppUtils.trackUserInteraction) {
            AppUtils.onUserInteraction(this);
        }
        super.onUserInteraction();
    }

    /**
     * Binds the six notification checkboxes in the dialog layout, prefills them from the outer
     * activity's dealAlert and lets each whole row toggle its box. It is an inner class so that it
     * can read dealAlert.
     */
    class NotificationToggles {
        private final CheckBox pushToggle;
        private final CheckBox emailToggle;
        private final CheckBox desktopToggle;
        private final CheckBox pmToggle;
        private final CheckBox instantToggle;
        private final CheckBox dailyToggle;

        private final RelativeLayout pushRow;
        private final RelativeLayout emailRow;
        private final RelativeLayout desktopRow;
        private final RelativeLayout pmRow;
        private final RelativeLayout instantRow;
        private final RelativeLayout dailyRow;

        public NotificationToggles(View rootView) {
            pushToggle = rootView.findViewById(R.id.push_toggle);
            emailToggle = rootView.findViewById(R.id.email_toggle);
            desktopToggle = rootView.findViewById(R.id.desktop_toggle);
            pmToggle = rootView.findViewById(R.id.pm_toggle);
            instantToggle = rootView.findViewById(R.id.instantly_toggle);
            dailyToggle = rootView.findViewById(R.id.daily_toggle);

            pushRow = rootView.findViewById(R.id.push_row);
            emailRow = rootView.findViewById(R.id.email_row);
            desktopRow = rootView.findViewById(R.id.desktop_row);
            pmRow = rootView.findViewById(R.id.pm_row);
            instantRow = rootView.findViewById(R.id.instantly_row);
            dailyRow = rootView.findViewById(R.id.daily_row);

            // The prefill reflects dealAlert, which may already hold values from a save the server
            // hasn't confirmed.
            pushToggle.setChecked(dealAlert.isMobileNotification());
            emailToggle.setChecked(dealAlert.isEmailNotification());
            desktopToggle.setChecked(dealAlert.isPromptNotification());
            pmToggle.setChecked(dealAlert.isPMNotification());
            instantToggle.setChecked(dealAlert.isInstant());
            dailyToggle.setChecked(dealAlert.isDaily());

            // A tap anywhere on a row flips its checkbox; nothing reaches dealAlert until Save is
            // pressed.
            pushRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                    pushToggle.setChecked(!pushToggle.isChecked());
                }
            });

            emailRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                    emailToggle.setChecked(!emailToggle.isChecked());
                }
            });

            desktopRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                    desktopToggle.setChecked(!desktopToggle.isChecked());
                }
            });

            pmRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                    pmToggle.setChecked(!pmToggle.isChecked());
                }
            });

            instantRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                    instantToggle.setChecked(!instantToggle.isChecked());
                }
            });

            dailyRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                    dailyToggle.setChecked(!dailyToggle.isChecked());
                }
            });
        }
    }
}
