/*
 * Shows one work-order note, either as an empty editor or, when the launching intent carries the
 * note as a JSON string, as a read-only preview that can switch into editing. Two flags drive the
 * screen: isEdit means an existing note is being viewed, so the shared menu item deletes, and
 * isFromEdit means the editor was opened from that preview, so back returns to it instead of
 * closing. Saving and deleting run on AsyncTasks that call SCPUtil, then refetch the work order's
 * conversation list and hand it back through the activity result before finishing. Menu visibility
 * comes from Permissions unless the user is the administrator or the build flag is not yes.
 */
package com.calvodex.scp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Expects the extras workerOrderId and current_account_name_Id, and the list must hold at least
 * one entry because initscreen reads index 0 for the subtitle.
 */
public class AddNotes extends BaseActivity {

    private SCPUtil sdpUtil = SCPUtil.INSTANCE;
    private Permissions permissions = Permissions.INSTANCE;
    AppDelegate appDelegate = AppDelegate.delegate;
    /**
     * notes holds HTML read from the JSON in preview, then HTML from saveNotes, then the plain
     * field text set by AddNoteTask just before sending. noteId and createdBy stay null for a new
     * note because only constructPreviewMode fills them.
     */
    private String workerOrderId, notes,  noteId, createdBy;
    private String noteDetail;
    private JSONObject detail;
    private TextView dateView, createdByView, publicViewText;
    private View noteDetailView, bottomSeparatorView, bottomActionView;
    private ActionBar ab;
    private EditText notesView;
    /**
     * Filled by either background task after a save or delete and returned to the caller through
     * setConversationIntent; it stays empty if the request threw before the refetch.
     */
    private ArrayList<Properties> conversationList = new ArrayList<Properties>();
    /**
     * Kept so executeAdd and executeDelete can ignore a new request while the previous task is
     * still pending or running.
     */
    private AddNoteTask addNoteTask = null;
    private DeleteNoteTask deleteNoteTask = null;
    private View isPublicView;
    /**
     * isEdit is true while an existing note is shown read-only, which makes the menuDelete item
     * delete rather than save and is also passed to addNote; isFromEdit is true only while the
     * editor was entered from that preview.
     */
    private boolean isPublic = false, isEdit = false, isFromEdit=false;
    MenuItem menuEdit, menuSave;
    private ArrayList<String> currentAccountNameAndId = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initscreen();
    }

    /**
     * Runs after onCreate has already set isEdit and, for an existing note, createdBy, so icons
     * and visibility match the chosen mode. The item with id menuDelete serves as save in add mode
     * and as delete in preview mode.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.worklog_modify_menu, menu);

        menuEdit = menu.findItem(R.id.menuEdit);
        menuEdit.setIcon(R.drawable.ic_edit_icon);
        MenuItemCompat.setShowAsAction(menuEdit,MenuItem.SHOW_AS_ACTION_IF_ROOM );

        menuSave = menu.findItem(R.id.menuDelete);
        if(isEdit) {
            menuSave.setIcon(R.drawable.ic_delete_icon);
            menuSave.setTitle(getString(R.string.delete));
        }
        else {
            menuSave.setIcon(R.drawable.ic_save);
            menuSave.setTitle(getString(R.string.save));
        }

        MenuItemCompat.setShowAsAction(menuSave,MenuItem.SHOW_AS_ACTION_IF_ROOM );

        String username = permissions.getUserName().toString().trim();
        if(!isEdit) {
            menuEdit.setVisible(false);

            // Permission flags only apply to a user other than administrator on a build whose flag
            // reads yes, case ignored; everyone else sees the action.
            if(!username.equals("administrator") && appDelegate.getBuild7944().equalsIgnoreCase("yes")){
                if (permissions.getAddRequestNotes()) {
                    menuSave.setVisible(true);
                } else {
                    menuSave.setVisible(false);
                }
           }else{
                menuSave.setVisible(true);
            }
        }
        else {
            if(!username.equals("administrator") && appDelegate.getBuild7944().equalsIgnoreCase("yes")){
                // Example: a non-administrator viewing a note someone else created sees delete
                // only when getDelOtherUserNotes is true and edit only when getEditOtherUserNotes
                // is true; for their own note getDeleteRequestNotes and getEditRequestNotes decide
                // instead.
                if (username.equals(createdBy)) {
                    if (permissions.getDeleteRequestNotes()) {
                        menuSave.setVisible(true);
                    } else {
                        menuSave.setVisible(false);
                    }

                    if (permissions.getEditRequestNotes()) {
                        menuEdit.setVisible(true);
                    } else {
                        menuEdit.setVisible(false);
                    }
                } else if(!username.equals(createdBy)) {
                    if (permissions.getDelOtherUserNotes()) {
                        menuSave.setVisible(true);
                    } else {
                        menuSave.setVisible(false);
                    }

                    if (permissions.getEditOtherUserNotes()) {
                        menuEdit.setVisible(true);
                    } else {
                        menuEdit.setVisible(false);
                    }
                }
                else {
                    menuSave.setVisible(false);
                    menuEdit.setVisible(false);
                }
            }
            else{
                menuSave.setVisible(true);
                menuEdit.setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menuDelete:
                // In the editor isEdit has been cleared, so this same item saves the changed text
                // instead of deleting.
                if(isEdit) {
                    deleteNote();
                }
                else {
                    saveNotes();
                }
                return true;
            case R.id.menuEdit:
                // Swapped before showEditScreen so the save item is reachable in the editor; when
                // offline, showEditScreen restores the preview menu.
                menuEdit.setVisible(false);
                menuSave.setVisible(true);
                showEditScreen();
                return true;
            // Any other item, such as the up arrow enabled in initscreen, goes through
            // onBackPressed, so from the editor it returns to the preview rather than closing.
            default:
                onBackPressed();
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called once from onCreate and reads the intent extras before any view setup depends on them.
     * A notes_detail extra selects preview mode; without it the empty editor opens with the
     * keyboard raised.
     */
    public void initscreen() {
        setContentView(R.layout.layout_add_notes);
        ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        workerOrderId = intent.getStringExtra("workerOrderId");
        noteDetail = intent.getStringExtra("notes_detail");
        currentAccountNameAndId = intent.getStringArrayListExtra("current_account_name_Id");

        createdByView = (TextView) findViewById(R.id.created_by);
        dateView = (TextView) findViewById(R.id.date_view);
        publicViewText = (TextView) findViewById(R.id.make_public_text);
        noteDetailView = findViewById(R.id.note_detail_view);
        bottomSeparatorView = findViewById(R.id.bottom_separator);
        bottomActionView = findViewById(R.id.bottom_action);
        notesView = (EditText) findViewById(R.id.notes);
        isPublicView = findViewById(R.id.make_public);
        isPublicView.setBackgroundResource(R.drawable.ic_ra_select);
        // Throws when the current_account_name_Id extra is missing or empty, since it reads the
        // first entry directly.
        ab.setSubtitle(currentAccountNameAndId.get(0));

        if(noteDetail != null) {
            constructUpdateScreen();
        }
        else {
            ab.setTitle("#"+ workerOrderId + " - "+getString(R.string.add_note));
            notesView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * isEdit is set first so the options menu, built after onCreate, offers edit and delete. A
     * JSON parse failure is only printed: detail then stays null, constructPreviewMode's reads
     * fail inside its own try, and its visibility changes still run.
     */
    private void constructUpdateScreen(){
        isEdit = true;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        try{
            detail = new JSONObject(noteDetail);

            createdByView = (TextView) findViewById(R.id.created_by);
            dateView = (TextView) findViewById(R.id.date_view);
            publicViewText = (TextView) findViewById(R.id.make_public_text);
        }catch(Exception e){
            e.printStackTrace();
        }

        constructPreviewMode();

    }

    /**
     * Reads the public flag from the note JSON and shows a ticked or empty toggle to match, so
     * isPublic starts from the stored value if the user then edits.
     */
    private void setDefaultCheck(){
        try {
            isPublic = detail.optBoolean(sdpUtil.getString(R.string.note_ispublic_name_key));
            if(isPublic) {
                isPublicView.setBackgroundResource(R.drawable.ic_ra_select_tick);
            }
            else {
                isPublicView.setBackgroundResource(R.drawable.ic_ra_select);
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used on first display and again when back leaves the editor; the second time it reloads
     * every field from detail, so unsaved text and a changed public toggle are discarded.
     */
    private void constructPreviewMode(){
        ab.setTitle("#" + workerOrderId + " - " + getString(R.string.note));
        try{
            createdBy = detail.optString(sdpUtil.getString(R.string.createdBy_name_api_key));
            noteId = detail.optString(sdpUtil.getString(R.string.note_noteid_name_key));
            notes = detail.optString(sdpUtil.getString(R.string.note_text_name_key));
            // The stored text is HTML, so it is rendered through Html.fromHtml, and focus is
            // removed so the field cannot be typed into.
            notesView.setText(Html.fromHtml(notes));
            notesView.setFocusable(false);
            notesView.setFocusableInTouchMode(false);

            isPublic = detail.optBoolean(sdpUtil.getString(R.string.note_ispublic_name_key));
            if(isPublic)
                publicViewText.setText(getString(R.string.public_string));
            else
                publicViewText.setText(getString(R.string.private_string));

            setDefaultCheck();

            createdByView.setText(detail.optString(getString(R.string.createdBy_name_api_key)));
            dateView.setText(detail.optString(sdpUtil.getString(R.string.note_date_name_key)));

        }catch(Exception e){
            e.printStackTrace();
        }
        // The detail row is shown and the bottom separator and action bar are hidden;
        // constructEditMode reverses these same view changes.
        noteDetailView.setVisibility(View.VISIBLE);
        bottomSeparatorView.setVisibility(View.GONE);
        bottomActionView.setVisibility(View.GONE);
        notesView.setEnabled(false);

    }

    /**
     * Clearing isEdit makes the shared menu item save, and addNote then receives isEdit false
     * together with the existing noteId; isFromEdit lets back return to the preview.
     */
    private void constructEditMode(){
        ab.setTitle("#" + workerOrderId + " - " + getString(R.string.edit_note));
        isEdit = false;
        isFromEdit = true;
        noteDetailView.setVisibility(View.GONE);
        bottomSeparatorView.setVisibility(View.VISIBLE);
        bottomActionView.setVisibility(View.VISIBLE);
        notesView.setEnabled(true);
        notesView.setFocusable(true);
        notesView.setFocusableInTouchMode(true);
        notesView.requestFocus();
        // Places the cursor at the start of the existing text once the field becomes editable.
        notesView.setSelection(0);
        menuSave.setIcon(R.drawable.ic_save);
        menuSave.setTitle(getString(R.string.save));
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }


    /**
     * Restores the preview menu after leaving the editor or failing to enter it: the shared item
     * becomes delete again, and visibility follows the same permission rules as the preview branch
     * of onCreateOptionsMenu.
     */
    private void updateMenu(){
        menuSave.setIcon(R.drawable.ic_delete_icon);
        menuSave.setTitle(getString(R.string.delete));
        menuEdit.setVisible(true);

        String username = permissions.getUserName().toString().trim();
        if(!username.equals("administrator") && appDelegate.getBuild7944().equalsIgnoreCase("yes")) {
            if (username.equals(createdBy)) {
                if (permissions.getDeleteRequestNotes()) {
                    menuSave.setVisible(true);
                } else {
                    menuSave.setVisible(false);
                }

                if (permissions.getEditRequestNotes()) {
                    menuEdit.setVisible(true);
                } else {
                    menuEdit.setVisible(false);
                }
            } else if (!username.equals(createdBy)) {
                if (permissions.getDelOtherUserNotes()) {
                    menuSave.setVisible(true);
                } else {
                    menuSave.setVisible(false);
                }

                if (permissions.getEditOtherUserNotes()) {
                    menuEdit.setVisible(true);
                } else {
                    menuEdit.setVisible(false);
                }
            }
            else {
                menuSave.setVisible(false);
                menuEdit.setVisible(false);
            }
        }
        else{
            menuSave.setVisible(true);
            menuEdit.setVisible(true);
        }
    }

    @Override
    public void onBackPressed(){
        // From the editor, back rebuilds the preview from the stored JSON and resets both flags;
        // otherwise the activity closes without setting a result.
        if(isFromEdit){
            constructPreviewMode();
            updateMenu();
            isFromEdit = false;
            isEdit = true;
        }
        else{
            super.onBackPressed();
        }
    }

    public void showEditScreen() {
        if(!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
            // onOptionsItemSelected hid the edit item and showed the delete item before calling
            // this, so the viewer menu is set back by its permissions when going offline blocks
            // editing.
            updateMenu();
        }
        else{
            constructEditMode();
        }
    }

    /**
     * Checks the network before asking for confirmation; executeDelete checks again once the user
     * has confirmed.
     */
    public void deleteNote(){
        if(!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        }
        else{
            callConfirmation();
        }
    }

    /**
     * Only the yes button starts the delete; no passes a null listener, so it just dismisses the
     * dialog.
     */
    public void callConfirmation(){
        AlertDialog.Builder confirmation = getAlertDialog(R.string.delete_confirmation_title, R.string.delete_confirmation_message);
        confirmation.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                executeDelete();
            }
        });
        confirmation.setNegativeButton(R.string.no, null);
        showDialog(confirmation);
    }

    /**
     * The keyboard is hidden first, since onBackPressed either finishes the activity or switches
     * to the read-only preview.
     */
    public void upButtonClicked(View v) {
        hideKeyboard();
        onBackPressed();
    }

    public void saveNotes() {
        Editable text = notesView.getText();
        // Formatting is converted to HTML and trimmed. A field holding only whitespace counts as
        // empty and is rejected with a message; the HTML always holds paragraph tags, so the
        // plain text decides.
        notes = Html.toHtml(text).toString().trim();

        if (!text.toString().trim().equals(""))
            executeAdd();
        else
            sdpUtil.displayMessage(R.string.empty_notes_message);
    }

    /**
     * A second save while the earlier AddNoteTask is pending or running is ignored without a
     * message; a finished task is replaced by a new instance because an AsyncTask can execute only
     * once.
     */
    private void executeAdd() {
        if(!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        }
        else if(addNoteTask == null || addNoteTask.getStatus() == AsyncTask.Status.FINISHED){
            addNoteTask = new AddNoteTask();
            addNoteTask.execute();
        }
    }

    /**
     * Same single-task guard as executeAdd, applied to deletion.
     */
    private void executeDelete() {
        if(!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        }
        else if(deleteNoteTask == null || deleteNoteTask.getStatus() == AsyncTask.Status.FINISHED){
            deleteNoteTask = new DeleteNoteTask();
            deleteNoteTask.execute();
        }
    }

    /**
     * Reuses the launching intent as the result: the note JSON is removed and the refreshed
     * conversation list, an ArrayList of Properties, goes under result_detail with
     * IntentKeys.RESULT_OK.
     */
    public void setConversationIntent() {
        Intent intent = getIntent();
        intent.removeExtra("notes_detail");
        intent.putExtra("result_detail", conversationList);
        setResult(IntentKeys.RESULT_OK, intent);
    }

    /**
     * Opens Conversation for the same work order after a network check, passing along the current
     * conversationList and the account list.
     */
    public void openConversation() {
        if(!sdpUtil.checkNetworkConnection()) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        }
        else{
            Intent intent = new Intent(this, Conversation.class);
            intent.putExtra("workerOrderId", workerOrderId);
            intent.putExtra("result_detail", conversationList);
            intent.putExtra("current_account_name_Id",currentAccountNameAndId);
            startActivity(intent);
        }
    }

    public void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(notesView.getWindowToken(), 0);
    }

    /**
     * Flips isPublic and its ticked or empty drawable together; the value only reaches the server
     * when AddNoteTask runs.
     */
    public void toggleIsPublic(View view) {
        if(!isPublic) {
            isPublicView.setBackgroundResource(R.drawable.ic_ra_select_tick);
            isPublic = true;
        }
        else {
            isPublicView.setBackgroundResource(R.drawable.ic_ra_select);
            isPublic = false;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * the task deletes the note, refetches the conversations and closes the screen.
     */
    private class DeleteNoteTask extends AsyncTask<Void, Void, Properties> {
        private String responseFailure = null;

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.deleting_note_message);
        }

        @Override
        protected Properties doInBackground(Void... params) {
            Properties result = null;
            // Reset on each run so a failure message from an earlier attempt is not shown again.
            responseFailure = null;

            try {
                // If the delete throws, the refetch is skipped and result stays null, so only the
                // failure message appears; if only the refetch throws, result is non-null and is
                // handled normally with the old list.
                result = sdpUtil.deleteNote(workerOrderId, noteId);
                conversationList = sdpUtil.getConversationList(workerOrderId);
            }catch(ResponseFailureException rfe){
                responseFailure = rfe.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Properties result) {
            dismissProgressDialog();
            try {

                // A null result with no failure message shows nothing and leaves the screen open.
                if(result == null) {
                    if(responseFailure!=null)
                        displayMessagePopup(responseFailure);
                }
                else {
                    String status = result.getProperty(sdpUtil.getString(R.string.status_api_key));
                    String message = result.getProperty(sdpUtil.getString(R.string.message_api_key));

                    // A missing status property makes this throw, which the catch below only
                    // prints. Unlike AddNoteTask, a non-success reply still finishes the activity
                    // after showing the server message, and sets no result.
                    if (status.equalsIgnoreCase(sdpUtil.getString(R.string.success_api_key))) {
                        sdpUtil.displayMessage(R.string.delete_note_success_message);
                        setConversationIntent();
                        finish();
                    }
                    else {
                        displayMessagePopup(message);
                        finish();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a new note or an edit of the existing one, then refetches the conversations; only a
     * success reply closes the screen, so after an error the user can correct the text and save
     * again.
     */
    private class AddNoteTask extends AsyncTask<Void, Void, JSONObject> {
        private String responseFailure = null;

        @Override
        protected void onPreExecute() {
            showProgressDialog(R.string.saving_notes_message);
            // The text actually sent is the plain string of the field, read here on the UI thread.
            // It replaces the HTML built in saveNotes.
            notes = notesView.getText().toString();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            JSONObject result = null;
            // Reset on each run so an earlier failure message is not shown for a later attempt.
            responseFailure = null;

            try {
                // noteId is null for a new note; for an edit it holds the note's id while isEdit
                // is false, as constructEditMode left it.
                result = sdpUtil.addNote(workerOrderId, noteId, notes, isPublic, isEdit);
                conversationList = sdpUtil.getConversationList(workerOrderId);
            }catch(ResponseFailureException rfe){
                responseFailure = rfe.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            dismissProgressDialog();
            hideKeyboard();

            try {
                if(result == null) {
                    if(responseFailure != null)
                        displayMessagePopup(responseFailure);
                }
                else {
                    // optString returns an empty string for a missing key, so a reply without
                    // status falls to the failure branch instead of throwing.
                    String status = result.optString(sdpUtil.getString(R.string.status_api_key));
                    String message = result.optString(sdpUtil.getString(R.string.message_api_key));

                    if (status.equalsIgnoreCase(sdpUtil.getString(R.string.success_api_key))) {
                        sdpUtil.displayMessage(R.string.add_note_success_message);
                        // Marks the note as existing again before the result is set and the screen
                        // closes.
                        isEdit = true;
                        setConversationIntent();
                        finish();
                    }
                    else {
                        displayMessagePopup(message);
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
