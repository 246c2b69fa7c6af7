/*
 * Shows the conversations of one work order, which arrive in the launching intent as a serialized
 * list of maps, and lets the user open one or add a note. onCreate calls readIntent before
 * initscreen because the title needs workerId, and initscreen finds the list view that the later
 * setup calls use. Tapping a row starts ConversationTask, which fetches that item's details off
 * the main thread and then opens AddNotes for notes or Reply for anything else. A saved note makes
 * the activity relaunch itself with the new list and a flag, and with that flag set, back
 * navigation reopens RequestView.
 */
package com.calvodex.scp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.ConversationAdapter;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONObject;

public class Conversation extends BaseActivity {

    SCPUtil sdpUtil = SCPUtil.INSTANCE;
    JSONUtil jsonUtil = JSONUtil.INSTANCE;
    private Permissions permissions = Permissions.INSTANCE;
    ListView conversationListView;
    AppDelegate appDelegate = AppDelegate.delegate;
    String workerId = null;
    /**
     * readIntent replaces this with whatever list the intent carries, which may be null;
     * openRequestView reads its first element.
     */
    private ArrayList<String> currentAccountNameAndId = new ArrayList<String>();
    /**
     * Stays null when there is no intent, and setConversationData then attaches no adapter.
     */
    ArrayList<Properties> conversation_arrayList = null;
    private ActionBar ab;
    private ProgressBar progressBar;
    private ConversationTask conversationTask;
    /**
     * createdTime and from are written by the row click handler and copied by each
     * ConversationTask when it is constructed.
     */
    private String createdTime;
    private String createdBy;
    private String from;
    /**
     * True after a note was added here or in an earlier instance of this screen; onBackPressed
     * uses it to decide whether to open RequestView.
     */
    private boolean isNoteAdded;

    /**
     * Order matters: readIntent fills workerId and the list, initscreen creates the views, and the
     * rest need both.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readIntent();
        initscreen();
        setEmptyView();
        setOnItemClickListener();
        setConversationData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        getMenuInflater().inflate(R.menu.add_action, menu);

        MenuItem addNoteItem = menu.findItem(R.id.menuAdd);
        addNoteItem.setIcon(R.drawable.ic_add);
        addNoteItem.setTitle(getString(R.string.add_note));
        MenuItemCompat.setShowAsAction(addNoteItem,
                MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        // A user other than administrator on a "yes" build sees the add item only with the
        // add-notes permission. The administrator on a "yes" build always sees it. On any other
        // build value, setVisible is never called, so the item keeps the visibility from the menu
        // resource.
        if (!permissions.getUserName().toString().trim()
                .equals("administrator")
                && appDelegate.getBuild7944().equalsIgnoreCase("yes")) {

            if (permissions.getAddRequestNotes()) {
                addNoteItem.setVisible(true);
            } else {
                addNoteItem.setVisible(false);
            }
        } else {
            if (appDelegate.getBuild7944().equalsIgnoreCase("yes")) {
                addNoteItem.setVisible(true);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        // Any item other than add, including home/up, goes through onBackPressed first, so the
        // RequestView redirect after a new note also applies to the up button.
        switch (item.getItemId()) {
            case R.id.menuAdd:
                addNotes();
                flag = true;
                break;
            default:
                onBackPressed();
                flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    /**
     * Checks connectivity before opening the note editor, and shows a message instead when
     * offline.
     */
    public void addNotes() {
        boolean isConnected = sdpUtil.checkNetworkConnection();
        if (!isConnected) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            openIntent(null);
        }
    }

    /**
     * addNotes passes null here. ConversationTask passes the fetched JSON text, which is also null
     * when the fetch failed. The result comes back in onActivityResult.
     */
    public void openIntent(String notesDetails) {
        Intent openAddNotes = new Intent(this, AddNotes.class);
        openAddNotes.putExtra("workerOrderId", workerId);
        openAddNotes.putExtra("notes_detail", notesDetails);
        openAddNotes.putExtra("current_account_name_Id", currentAccountNameAndId);
        startActivityForResult(openAddNotes, IntentKeys.ADD_NOTE);
    }

    private void initscreen() {
        setContentView(R.layout.layout_conversation);
        ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.show();
        // With no workerOrderId extra, the title reads "#null - " followed by the title string.
        ab.setTitle("#" + workerId + " - " + getString(R.string.conversations_title));
        ab.setSubtitle(sdpUtil.getCurrentBusinessUnit());
        conversationListView = (ListView) findViewById(R.id.conversationListView);
        progressBar = (ProgressBar) findViewById(R.id.loading);

    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            workerId = intent.getStringExtra("workerOrderId");
            currentAccountNameAndId = intent.getStringArrayListExtra("current_account_name_Id");
            isNoteAdded = intent.getBooleanExtra("added_note", false);
            // The extra must be present, because getAsPropertiesList reads its size without a null
            // check.
            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("result_detail");
            conversation_arrayList = getAsPropertiesList(list);
        }
    }

    /**
     * Converts each map in order, so index i here matches row i of the list view and the click
     * handler's position.
     */
    private ArrayList<Properties> getAsPropertiesList(ArrayList<HashMap<String, String>> list) {
        ArrayList<Properties> propList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            HashMap<String, String> map = list.get(i);
            Properties prop = mapToProperties(map);
            propList.add(prop);
        }
        return propList;
    }

    /**
     * Properties is a Hashtable, so a null key or value in the map makes put throw
     * NullPointerException.
     */
    public static Properties mapToProperties(HashMap<String, String> map) {
        Properties p = new Properties();
        Set<Map.Entry<String, String>> set = map.entrySet();
        for (Map.Entry<String, String> entry : set) {
            p.put(entry.getKey(), entry.getValue());
        }
        return p;
    }

    private void setConversationData() {
        if (conversation_arrayList != null) {
            ConversationAdapter conversationAdapter = new ConversationAdapter(getBaseContext(), R.layout.list_item_conversation, conversation_arrayList);
            conversationListView.setAdapter(conversationAdapter);

        }
    }

    private void setOnItemClickListener() {
        conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Time and sender are read from the visible row, not the data list. The task
                // started for this click keeps them, and writes them into its fetched details.
                TextView view_time = (TextView) view.findViewById(R.id.time);
                createdTime = view_time.getText().toString();
                TextView view_from = (TextView) view.findViewById(R.id.name);
                from = view_from.getText().toString();
                // position indexes the same list that was given to the adapter.
                Properties prop = conversation_arrayList.get(position);
                // Items with a notifID use it. Others fall back to noteID, and the result may
                // still be null.
                String notifId = prop.getProperty("notifID");
                if (notifId == null) {
                    notifId = prop.getProperty("noteID");
                }
                String type = prop.getProperty(getString(R.string.type_api_key));
                runConversationTask(workerId, notifId, type, position);
            }
        });


    }

    /**
     * On Honeycomb and later, tasks run on the shared thread pool, so several quick taps can fetch
     * in parallel, and each one opens its own screen when it finishes.
     */
    public void runConversationTask(String workOrderId, String conversationId, String descriptionType, int position) {
        boolean isConnected = sdpUtil.checkNetworkConnection();
        if (!isConnected) {
            sdpUtil.displayMessage(R.string.no_network_connectivity);
        } else {
            // Only the latest task is kept in the field. Earlier ones keep running.
            conversationTask = new ConversationTask(workOrderId, conversationId, descriptionType, position);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                conversationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                conversationTask.execute();
        }
    }

    /**
     * The image and text are picked once, from the connectivity state at creation, and are not
     * updated when the network changes later.
     */
    private void setEmptyView() {
        View emptyView = findViewById(R.id.emptyView);
        ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.empty_image);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.no_items);

        if (!sdpUtil.checkNetworkConnection()) {
            emptyImage.setImageResource(R.drawable.ic_no_network);
            emptyText.setText(R.string.no_network_connectivity);
        } else {
            emptyImage.setImageResource(R.drawable.ic_no_conversation);
            emptyText.setText(getString(R.string.no_conversations_message));
        }
        conversationListView.setEmptyView(emptyView);

    }

    /**
     * Handles RESULT_OK for any request code. data must carry result_detail. The activity
     * relaunches itself with the same intent and updated extras, then finishes, so the new
     * instance rebuilds the list and has added_note set.
     */
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == IntentKeys.RESULT_OK) {
            ArrayList<Properties> conversation_list = new ArrayList<>();
            ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) data.getSerializableExtra("result_detail");
            conversation_list = getAsPropertiesList(list);
            Intent intent = getIntent();
            intent.removeExtra("result_detail");
            intent.putExtra("result_detail", conversation_list);
            isNoteAdded = true;
            intent.putExtra("added_note", isNoteAdded);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Fetches one conversation item and then navigates. Each instance is used once, as AsyncTask
     * requires.
     */
    private class ConversationTask extends AsyncTask<Void, Void, String> {
        private String conversationId = null;
        private String workOrderId;
        private String descriptionType;
        private String failureResponse;
        private int position;
        /**
         * Captured when the task is created, so a later tap that overwrites the outer fields does
         * not change this task's values.
         */
        private String time = createdTime, sender = from;

        public ConversationTask(String workOrderId, String conversationId, String descriptionType, int position) {
            this.conversationId = conversationId;
            this.workOrderId = workOrderId;
            this.position = position;
            this.descriptionType = descriptionType;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            String response = null;
            // Cleared so that a null response with no exception shows no popup.
            failureResponse = null;
            try {
                response = sdpUtil.getConversation(workOrderId, conversationId, descriptionType, false);
            } catch (ResponseFailureException rfe) {
                failureResponse = rfe.getMessage();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            String details = null;
            try {
                progressBar.setVisibility(View.GONE);

                // A null result shows the failure message, if any, and returns from inside the
                // try, so no screen is opened.
                if (result == null) {
                    if (failureResponse != null) {
                        displayMessagePopup(failureResponse);
                    }
                    return;
                } else {
                    JSONObject object = jsonUtil.getResultObject(result);
                    // For any other status, details stays null, and navigation below still runs
                    // with null details.
                    if (object.optString("status").equalsIgnoreCase("success")) {
                        JSONObject detailsObject = object.optJSONObject(getString(R.string.conversationdetails_api_key));
                        // The row's time and sender, the type and the id are added to the server's
                        // details object so the next screen gets them together.
                        detailsObject.put(getString(R.string.time_api_key), time);
                        detailsObject.put(getString(R.string.requester), sender);
                        detailsObject.put(getString(R.string.type_api_key), descriptionType);
                        detailsObject.put(getString(R.string.notify_id_api_key), conversationId);
                        details = detailsObject.toString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Items whose type matches the notes title, ignoring case, reopen the note editor with
            // their details. Every other type opens Reply.
            if (descriptionType.equalsIgnoreCase(getString(R.string.notes_title))) {
                openIntent(details);
            } else {
                Intent intent = new Intent(getBaseContext(), Reply.class);
                // Navigation extras are copied from this activity's intent so Reply can move
                // between work orders. current_position defaults to 0.
                Intent oldIntent = getIntent();
                intent.putExtra("workerOrderId", workerId);
                intent.putExtra("conversation_details", details);
                intent.putExtra("is_display", true);
                intent.putExtra("POSITION", position);
                intent.putExtra("current_account_name_Id", currentAccountNameAndId);
                intent.putExtra("workerorderid_list", oldIntent.getStringArrayListExtra("workerorderid_list"));
                intent.putExtra("current_position", oldIntent.getIntExtra("current_position", 0));
                intent.putExtra("current_account_names", oldIntent.getStringArrayListExtra("current_account_names"));
                intent.putExtra("current_account_ids", oldIntent.getStringArrayListExtra("current_account_ids"));
                startActivity(intent);
            }

        }
    }

    /**
     * Rebuilds RequestView with this screen's extras. currentAccountNameAndId must be non-null and
     * non-empty because of get(0).
     */
    private void openRequestView() {
        Intent intent = new Intent(this, RequestView.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Clears activities above RequestView in the stack
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent oldIntent = getIntent();
        intent.putExtra("workerOrderId", workerId);
        intent.putExtra("current_account_name_Id", currentAccountNameAndId);
        intent.putExtra("current_businessUnit_name", currentAccountNameAndId.get(0));
        intent.putExtra("workerorderid_list", oldIntent.getStringArrayListExtra("workerorderid_list"));
        intent.putExtra("current_position", oldIntent.getIntExtra("current_position", 0));
        intent.putExtra("current_account_names", oldIntent.getStringArrayListExtra("current_account_names"));
        intent.putExtra("current_account_ids", oldIntent.getStringArrayListExtra("current_account_ids"));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // After a note is added, RequestView is started with clear-top first, and then the normal
        // back handling finishes this screen.
        if (isNoteAdded) {
            openRequestView();
        }
        super.onBackPressed();
    }

}
