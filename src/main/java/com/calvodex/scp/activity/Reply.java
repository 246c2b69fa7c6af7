/*
 * Shows one mail conversation of a request read-only, or composes a reply or forward for it and
 * sends it to the server. readIntent takes the conversation JSON, a property list and the mode
 * flags from the launching Intent. initScreen then fills the fields from that JSON (display), from
 * the property list (forward) or from a background GetReplyPropertiesTask (reply). In display mode
 * the menu's reply and forward items call openReply and openForward, which unlock the fields and
 * turn the menu into a send item; back then returns to display mode instead of leaving. Sending
 * validates the fields and runs ReplyTask, which on success closes this screen and reopens
 * RequestView.
 */
package com.calvodex.scp.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class Reply extends BaseActivity {
	// UI components
	private EditText descriptionView;
	private TextView toView, ccView, subView;
	private View includeThreadView;
	private ImageView clearTo, clearCc, clearSubject;
	private View thread_view;

	JSONUtil jsonUtil = JSONUtil.INSTANCE;
	// Request Details
	private String createdBy;
	private String toMail = "";
	private String ccMail;
	private String reqSubject;
	/**
	 * type stays null until openReply or openForward reads it from the conversation JSON, and it
	 * is passed unchanged to both network calls. conversationID is set only by setDisplayData.
	 */
	private String workerOrderId, type = null, conversationID=null, details,subject;
	private String description;

	// Action Bar
	private ActionBar ab;
	private Menu menu;
	/**
	 * True while a reply or forward is being composed from display mode; onBackPressed uses it to
	 * go back to the conversation view instead of closing.
	 */
	private boolean isFromDetails = false;
	private ArrayList<HashMap<String, String>> propertyList;
	/**
	 * readIntent replaces this list with the Intent's extra. Element 0 is used as the compose-mode
	 * subtitle and as the business unit passed to RequestView.
	 */
	private ArrayList<String> currentAccountNameAndId = new ArrayList<String>();
	// State
	private boolean isDisplay,isForward;
	/**
	 * Starts true to match the tick drawable set in initScreen; toggleCheckBox flips it and
	 * ReplyTask sends it.
	 */
	private boolean isIncludeThread = true;

	
	private SCPUtil sdpUtil = SCPUtil.INSTANCE;
	private Permissions permissions = Permissions.INSTANCE;
	AppDelegate appDelegate=AppDelegate.delegate;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readIntent must run first, because initScreen branches on isDisplay and isForward and
		// reads workerOrderId and details.
		readIntent();
		initScreen();
	}

	private void readIntent() {
		Intent intent = getIntent();
		// Unchecked cast of a serialized list of maps; setForwardData scans it for the subject
		// entry.
		propertyList = (ArrayList<HashMap<String, String>>) intent
				.getSerializableExtra("result_detail");
		details = intent.getStringExtra("conversation_details");
		workerOrderId = intent
				.getStringExtra("workerOrderId");
		isForward = intent.getBooleanExtra("is_forward", false);
		isDisplay = intent.getBooleanExtra("is_display", false);
		currentAccountNameAndId=intent.getStringArrayListExtra("current_account_name_Id");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem assign;
		MenuItem forward;
		// Reuses a shared menu layout: the menuEdit item serves as reply or send, and the
		// menuDelete item serves as forward.
		getMenuInflater().inflate(R.menu.worklog_modify_menu, menu);
		this.menu = menu;
		assign = menu.findItem(R.id.menuEdit);
		assign.setIcon(R.drawable.ic_reply_icon);
		assign.setTitle(getString(R.string.reply));
		MenuItemCompat.setShowAsAction(assign, MenuItem.SHOW_AS_ACTION_IF_ROOM);

		forward = menu.findItem(R.id.menuDelete);
		forward.setIcon(R.drawable.ic_forward_icon);
		forward.setTitle(getString(R.string.forward));
		MenuItemCompat.setShowAsAction(forward, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		String username = permissions.getUserName().toString().trim();
		// In compose mode the edit item becomes send and forward is hidden, whatever the
		// permissions.
		if (!isDisplay) {
			assign.setIcon(R.drawable.ic_mail_send);
			assign.setTitle(getString(R.string.send));
			forward.setVisible(false);
		} else {
			// When getBuild7944() equals "yes" ignoring case, a user other than "administrator"
			// sees each item only if the matching permission is granted, while "administrator"
			// sees both. Otherwise the items keep their inflated visibility.
			if(!username.equals("administrator")&&(appDelegate.getBuild7944().equalsIgnoreCase("yes"))){

				if(permissions.getForwardingRequest())
					forward.setVisible(true);
				else
					forward.setVisible(false);

				if(permissions.getReplyToRequest())
					assign.setVisible(true);
				else
					assign.setVisible(false);

			} else if(appDelegate.getBuild7944().equalsIgnoreCase("yes")) {
				forward.setVisible(true);
				assign.setVisible(true);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuDelete:
			openForward();
			break;

		case R.id.menuEdit:
			// The same item sends in compose mode and opens reply composing in display mode.
			if (!isDisplay)
				sendReply();
			else
				openReply();
			break;

		// Any other item, the home/up button included, goes through onBackPressed, so compose mode
		// reverts to the conversation instead of finishing.
		default:
			onBackPressed();
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void openForward() {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			isFromDetails = true;
			ab = getSupportActionBar();
			ab.setTitle("#" + workerOrderId + " - "
					+ getString(R.string.forward));
			toView.setLongClickable(true);
			toView.setFocusable(true);
			toView.setFocusableInTouchMode(true);
			toView.setText("");
			toView.requestFocus();
			ccView.setLongClickable(true);
			ccView.setFocusable(true);
			ccView.setFocusableInTouchMode(true);
			ccView.setText("");
			subView.setFocusable(true);
			subView.setLongClickable(true);
			subView.setFocusableInTouchMode(true);

			includeThreadView.setVisibility(View.VISIBLE);

			/* Forward Subject: the first prefix such as "Re:" gives way to "Fwd:" */
			String[] arr = subView.getText().toString().split(":", 2);
			StringBuilder sbuild = new StringBuilder();
			for (int i = arr.length - 1; i < arr.length; i++) {
				sbuild.append(arr[i]);
			}
			subView.setText("Fwd:" + sbuild.toString());
			// Keeps the remainder without the new "Fwd:" prefix.
			subject = arr[arr.length -1];
			descriptionView.setLongClickable(true);
			descriptionView.setFocusable(true);
			descriptionView.setFocusableInTouchMode(true);
			descriptionView.setText("");
			thread_view.setVisibility(View.VISIBLE);
			// The flags must change before updateMenu, which reads isDisplay, and before sending,
			// which reads isForward.
			isDisplay = false;
			isForward = true;
			try {
				// With no conversation JSON this returns after the fields are unlocked but before
				// clearText and updateMenu run.
				if (details == null) {
					sdpUtil.displayMessage(R.string.data_fetch_error);
					return;
				} else {
					JSONObject detailObject = new JSONObject(details);
					type = detailObject.optString(getString(R.string.type_api_key));
					createdBy = detailObject.optString(sdpUtil
							.getString(R.string.createdBy_name_api_key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Attaches the watchers that show or hide the clear icons as the emptied fields are
			// edited.
			clearText();
			updateMenu();
		}
	}

	/**
	 * Unlike forward, this keeps To, Cc and Subject until GetReplyPropertiesTask overwrites them
	 * with server-supplied reply data for this conversation.
	 */
	private void openReply() {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			isFromDetails = true;
			ab = getSupportActionBar();
			ab.setTitle("#" + workerOrderId + " - "
					+ getString(R.string.reply));
			/*TextViews in Enabled mode*/
			toView.setFocusable(true);
			toView.setFocusableInTouchMode(true);
			toView.setLongClickable(true);
			ccView.setFocusable(true);
			ccView.setFocusableInTouchMode(true);
			ccView.setLongClickable(true);
			subView.setFocusable(true);
			subView.setFocusableInTouchMode(true);
			descriptionView.setFocusable(true);
			descriptionView.setFocusableInTouchMode(true);
			descriptionView.setLongClickable(true);
			descriptionView.setText("");
			descriptionView.requestFocus();
			descriptionView.setSelection(0);
			thread_view.setVisibility(View.VISIBLE);
			includeThreadView.setVisibility(View.VISIBLE);

			isDisplay = false;
			isForward = false;
			clearText();
			/* Reply Details */
			try {
				JSONObject detailObject = new JSONObject(details);
				type = detailObject.optString(getString(R.string.type_api_key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The conversationID loaded by setDisplayData and the type read above select the reply
			// data. The watchers added by clearText update the icons when the task later writes
			// the fields.
			setReplyData(conversationID,type);
			updateMenu();

		}
	}

	/**
	 * Uses the menu saved in onCreateOptionsMenu, so it must only run after the menu exists.
	 * Unlike onCreateOptionsMenu, display mode here has no "administrator" exception.
	 */
	private void updateMenu() {
		MenuItem assign;
		MenuItem forward;
		permissions.getUserName().toString().trim();
		if (!isDisplay) {
			assign = menu.findItem(R.id.menuEdit);
			assign.setIcon(R.drawable.ic_mail_send);
			assign.setTitle(getString(R.string.send));
			assign.setVisible(true);
			forward = menu.findItem(R.id.menuDelete);
			forward.setVisible(false);
		} else {
			assign = menu.findItem(R.id.menuEdit);
			assign.setIcon(R.drawable.ic_reply_icon);
			assign.setTitle(getString(R.string.reply));
			assign.setVisible(true);

			forward = menu.findItem(R.id.menuDelete);
			forward.setIcon(R.drawable.ic_forward_icon);
			forward.setTitle(getString(R.string.forward));
			forward.setVisible(true);
			// Both items are first made visible; when getBuild7944() is "yes", each then follows
			// its permission.
			if((permissions.getForwardingRequest())&&(appDelegate.getBuild7944().equalsIgnoreCase("yes")))
				forward.setVisible(true);
			else if(appDelegate.getBuild7944().equalsIgnoreCase("yes"))
				forward.setVisible(false);

			if((permissions.getReplyToRequest())&&(appDelegate.getBuild7944().equalsIgnoreCase("yes")))
				assign.setVisible(true);
			else if(appDelegate.getBuild7944().equalsIgnoreCase("yes"))
				assign.setVisible(false);
		}
	}

	public void initScreen() {
		setContentView(R.layout.layout_reply);
		ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		// In compose mode this subtitle is replaced below with element 0 of
		// currentAccountNameAndId.
		ab.setSubtitle(sdpUtil.getCurrentBusinessUnit());
		getSupportActionBar().show();
		thread_view = findViewById(R.id.thread_view);
		includeThreadView = findViewById(R.id.include_thread);
		descriptionView = (EditText) findViewById(R.id.description);
		subView = (TextView) findViewById(R.id.subject);
		toView = (TextView) findViewById(R.id.to_mail);
		ccView = (TextView) findViewById(R.id.cc_mail);
		// The tick drawable matches the initial isIncludeThread value of true.
		includeThreadView.setBackgroundResource(R.drawable.ic_ra_select_tick);
		clearTo = (ImageView) findViewById(R.id.clear_to);
		clearCc = (ImageView) findViewById(R.id.clear_cc);
		clearSubject = (ImageView) findViewById(R.id.clear_subject);
		
		// Display mode hides the clear icons and the include-thread row because the fields are
		// locked.
		if (isDisplay) {
			setDisplayData();
			ab.setTitle("#" + workerOrderId + " - "
					+ getString(R.string.conversation_details));
			clearCc.setVisibility(clearCc.GONE);
			clearTo.setVisibility(clearTo.GONE);
			clearSubject.setVisibility(clearSubject.GONE);
			thread_view.setVisibility(View.GONE);
		} else {
			ab.setSubtitle(currentAccountNameAndId.get(0));
			if (isForward) {
				setForwardData();
				ab.setTitle("#" + workerOrderId + " - "
						+ getString(R.string.forward));
				clearText();
			} else {
				// A direct reply launch fetches reply data by work order id with a null type.
				setReplyData(workerOrderId);
				ab.setTitle("#" + workerOrderId + " - "
						+ getString(R.string.reply));
				clearText();


			}
		}
	}

	/**
	 * Fills and locks all fields from the conversation JSON. onBackPressed calls it again, which
	 * discards anything typed while composing.
	 */
	private void setDisplayData() {
		try {
			if (details != null) {
				JSONObject object = new JSONObject(details);
				toMail = object.optString(getString(R.string.toaddress_api_key));
				ccMail = object.optString(getString(R.string.ccaddress_api_key));
				reqSubject = object.optString(getString(R.string.title_api_key));
				description = object.optString(getString(R.string.description_mail_api_key));
				// Kept for openReply and ReplyTask, which address the reply to this conversation.
				conversationID = object.optString(getString(R.string.notify_id_api_key));
				toView.setText(toMail);
				ccView.setText(ccMail);
				subView.setText(reqSubject);
				// The stored description is HTML and is shown as styled text; executeReplyTask
				// converts it back with Html.toHtml.
				descriptionView.setText(Html.fromHtml(description));
				toView.setFocusable(false);
				toView.setFocusableInTouchMode(false);
				toView.setLongClickable(false);
				ccView.setFocusable(false);
				ccView.setFocusableInTouchMode(false);
				ccView.setLongClickable(false);
				subView.setFocusable(false);
				subView.setFocusableInTouchMode(false);
				descriptionView.setLongClickable(false);
				descriptionView.setFocusable(false);
				descriptionView.setFocusableInTouchMode(false);
				descriptionView.setLongClickable(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setForwardData() {
		// If several entries match the subject key, the last one wins.
		for (HashMap<String, String> hashMap : propertyList) {
			String propertyName = sdpUtil.getPropertyKey(hashMap);
			if (propertyName.equals(getString(R.string.subject_name_api_key))) {
				subject = hashMap.get(propertyName);

			}
		}
		

		// Builds the subject from the forward_subject format resource, with workerOrderId and the
		// subject as its arguments.
		reqSubject = String.format(getString(R.string.forward_subject),
				workerOrderId, subject);
		subView.setText(reqSubject);
		descriptionView.setText("");

	}

	/**
	 * Reply setup from a work order id; the task gets no type.
	 */
	private void setReplyData(String woID) {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {

			new GetReplyPropertiesTask(woID).execute();
		}
	}
	
	/**
	 * Reply setup for a specific conversation and its type.
	 */
	private void setReplyData(String convID,String type) {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {

			
			new GetReplyPropertiesTask(convID,type).execute();
		}
	}

	/**
	 * Each call adds new watchers to the three fields. Icons use INVISIBLE rather than GONE, so
	 * they keep their layout space.
	 */
	private void clearText() {

		if (toView != null && subView != null) {
			editListener(toView, clearTo);
			editListener(ccView, clearCc);
			editListener(subView, clearSubject);
			if (toView.length() > 0)
				clearTo.setVisibility(View.VISIBLE);
			else
				clearTo.setVisibility(View.INVISIBLE);
			if (ccView.length() > 0)
				clearCc.setVisibility(View.VISIBLE);
			else
				clearCc.setVisibility(View.INVISIBLE);
			if (subView.length() > 0)
				clearSubject.setVisibility(View.VISIBLE);
			else
				clearSubject.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Only afterTextChanged acts, so the icon tracks whether the field is empty after each edit.
	 */
	private void editListener(TextView editView, final ImageView clearView) {
		editView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0)
					clearView.setVisibility(View.VISIBLE);
				else
					clearView.setVisibility(View.INVISIBLE);

			}

		});

	}

	/**
	 * Flips isIncludeThread and swaps the drawable together, so the visual state and the value
	 * sent stay in step.
	 */
	public void toggleCheckBox(View view) {

		if (!isIncludeThread) {
			includeThreadView
					.setBackgroundResource(R.drawable.ic_ra_select_tick);
			isIncludeThread = true;
		} else {
			includeThreadView.setBackgroundResource(R.drawable.ic_ra_select);
			isIncludeThread = false;
		}
	}

	public void clear_to(View view) {
		clearText(toView);

	}

	public void clear_cc(View view) {
		clearText(ccView);

	}

	public void clear_subject(View view) {
		clearText(subView);

	}

	/**
	 * After the text is emptied, the field's watcher, if one was added, hides its clear icon, and
	 * focus moves to the field.
	 */
	public void clearText(TextView editText) {
		editText.setText("");
		editText.requestFocus();

	}

	/**
	 * Copies the fields into the shared fields that ReplyTask reads on its worker thread. To must
	 * hold valid addresses, Cc may be empty or valid, and the subject must be non-empty.
	 */
	public void executeReplyTask() {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {
			toMail = toView.getText().toString().trim();
			reqSubject = subView.getText().toString().trim();
			description = Html.toHtml(descriptionView.getText());
			description = description.trim();
			ccMail = ccView.getText().toString().trim();
			if (!validateEmailIds(toMail)
					|| (!validateEmailIds(ccMail) && !ccMail.equals(""))) {
				sdpUtil.displayMessage(R.string.reply_invalid_email_message);
			 }
			else if(reqSubject.equals("")){
				sdpUtil.displayMessage(R.string.subject_empty_message);
			}
					else {
				new ReplyTask().execute();
			}
		}
	}

	private boolean validateEmailIds(String mailIds) {
		boolean isValid=false;
		for (String id : mailIds.split(",")) {
			isValid=Patterns.EMAIL_ADDRESS.matcher(id.trim()).matches();
			if (!isValid)
				return false;
		}

		return true;
	}

	/**
	 * The network is checked here and again in executeReplyTask.
	 */
	public void sendReply() {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			executeReplyTask();
		}
	}

	/**
	 * Async Task to get the reply properties of a request or conversation
	 */
	private class GetReplyPropertiesTask extends
			AsyncTask<Void, Void, JSONObject> {
		/**
		 * woID holds either a work order id or a conversation id, depending on the constructor
		 * used.
		 */
		private String failureResponse,woID,type=null;

		private GetReplyPropertiesTask(String woID) {
			this.woID = woID;
		}
		private GetReplyPropertiesTask(String woID,String type) {
			this.woID = woID;
			this.type=type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.wait_message);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			failureResponse = null;
			try {
				// A ResponseFailureException leaves object null and keeps its message for
				// onPostExecute.
				object = sdpUtil.getReplyProperties(woID, type);
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			// A null result without a failure message is ignored silently.
			if (result == null) {
				if (failureResponse != null) {
					displayMessagePopup(failureResponse);
				}
			} else {
				String status = result.optString(getString(R.string.status_api_key));
				if (status
						.equalsIgnoreCase(getString(R.string.success_api_key))) {
					// On success the ReplyDetails object overwrites Cc, Subject and To, both in
					// the fields and in the views.
					JSONObject replyObject = result.optJSONObject("ReplyDetails");
					ccMail = replyObject.optString(getString(R.string.ccaddress_small_api_key));
					reqSubject = replyObject.optString(getString(R.string.subject_addrequest_input_key));
					toMail = replyObject.optString(getString(R.string.toaddress_small_api_key));
					toView.setText(toMail);
					ccView.setText(ccMail);
					subView.setText(reqSubject);

				} else {
					// A non-success status shows the server's message in a popup.
					String message = result.optString(getString(R.string.message_api_key));
					displayMessagePopup(message);
				}
			}
		}
	}

	/**
	 * A worker thread which executes reply for the request
	 */
	private class ReplyTask extends AsyncTask<Void, Void, Properties> {
		private String failureResponse;
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(R.string.sending_mail_message);
		}

		@Override
		protected Properties doInBackground(Void... params) {
			Properties properties = null;
			failureResponse = null;
			try {
				// Sends the values gathered by executeReplyTask plus the mode state; isForward
				// decides whether the server treats this as a forward.
				properties = sdpUtil.replyRequest(workerOrderId,
						conversationID, toMail, ccMail, reqSubject, description,
						isIncludeThread, isForward,type);

			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return properties;
		}

		@Override
		protected void onPostExecute(Properties result) {
			super.onPostExecute(result);
			dismissProgressDialog();

			if (result == null) {
				if ((failureResponse != null)) {
					displayMessagePopup(failureResponse);
				}
			} else {
				String status = result.getProperty("status");
				String message = result.getProperty("statusmessage");
				// On success this shows the server message, closes this screen and reopens the
				// request view.
				if (status.equalsIgnoreCase("success")) {
					sdpUtil.displayMessage(message);
					finish();
					openRequestView();
				} else {
					displayMessagePopup(message);
				}

			}

		}

	}

	/**
	 * CLEAR_TOP brings back the request view. The list, position and account extras are copied
	 * from this screen's Intent, so the request view keeps its navigation context;
	 * current_position defaults to 0.
	 */
	private void openRequestView() {
		Intent intent = new Intent(this, RequestView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent oldIntent = getIntent();
		intent.putExtra("workerOrderId", workerOrderId);
		intent.putExtra("current_account_name_Id",
				currentAccountNameAndId);
		intent.putExtra("current_businessUnit_name",
				currentAccountNameAndId.get(0));
		intent.putExtra("workerorderid_list",
				oldIntent.getStringArrayListExtra("workerorderid_list"));
		intent.putExtra("current_position",
				oldIntent.getIntExtra("current_position", 0));
		intent.putExtra("current_account_names",
				oldIntent.getStringArrayListExtra("current_account_names"));
		intent.putExtra("current_account_ids",
				oldIntent.getStringArrayListExtra("current_account_ids"));
		startActivity(intent);

	}

	@Override
	public void onBackPressed() {
		// While composing from display mode, back restores the original conversation, its title,
		// the hidden clear icons and the display menu instead of leaving the screen.
		if (isFromDetails) {
			hideKeyboard();

			isDisplay = true;
			isForward=false;
			isFromDetails = false;
			setDisplayData();
			ab.setTitle("#" + workerOrderId + " - "
					+ getString(R.string.conversation_details));
			clearCc.setVisibility(clearCc.GONE);
			clearTo.setVisibility(clearTo.GONE);
			clearSubject.setVisibility(clearSubject.GONE);
			thread_view.setVisibility(View.GONE);
			updateMenu();
		} else
			super.onBackPressed();
	}
}
