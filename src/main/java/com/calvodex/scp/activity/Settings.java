/*
 * Shows the signed-in user, the server URL and the app version, and offers feedback by email, a
 * privacy policy page, an acknowledgement drawer and logout. Logout runs in a fixed order: submit
 * checks connectivity, callConfirmation asks the user, and the positive button starts LogoutTask.
 * That task shows a progress dialog, calls the server off the UI thread, then either logs out
 * locally or shows the server's message. Feedback, privacy policy and logout each check
 * connectivity before they act. Back and menu presses close an open drawer before they leave the
 * screen.
 */
package com.calvodex.scp.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.RobotoTextView;

import org.json.JSONObject;

/**
 * The activity itself is the click listener only for the feedback view, wired in initScreen; the
 * privacy policy link has its own anonymous listener.
 */
public class Settings extends BaseActivity implements View.OnClickListener {

	private TextView versionView, feedbackView, ackHandleView;
	private TextView userView, serverView;
	private RobotoTextView privacyPolicy;
	private LogoutTask logoutTask;
	private SlidingDrawer ackDrawer;

	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	JSONUtil jsonUtil = JSONUtil.INSTANCE;
	Permissions permissions = Permissions.INSTANCE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initScreen();
	}

	/**
	 * Both branches do the same thing, so every menu item, the up arrow included, goes through
	 * onBackPressed and therefore closes an open drawer first.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.home:
			onBackPressed();
			result = super.onOptionsItemSelected(item);
			break;
		default:
			onBackPressed();
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	private void initScreen() {
		setContentView(R.layout.layout_settings);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.login_details);
		userView = (TextView) findViewById(R.id.user);
		serverView = (TextView) findViewById(R.id.server);
		versionView = (TextView) findViewById(R.id.version);
		feedbackView = (TextView) findViewById(R.id.send_feedback);
		feedbackView.setOnClickListener(this);

		versionView.setText(getString(R.string.version) + " "
				+ sdpUtil.getVersionName());
		userView.setText(permissions.getUserName());
		userView.setSelected(true);
		serverView.setText(sdpUtil.getServerUrl());
		serverView.setSelected(true);

		privacyPolicy = (RobotoTextView) findViewById(R.id.p_privacy_policy);
		privacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPrivacyPolicyActivity();
			}
		});

		ackHandleView  = (TextView) findViewById(R.id.ack_handle);
		ackDrawer = (SlidingDrawer) findViewById(R.id.acknowledgement);

		// The handle's right-hand arrow is swapped on open and close so the icon follows the
		// drawer's state.
		ackDrawer
		.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				ackHandleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_show_arrow, 0);
			}
		});

		ackDrawer
		.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				ackHandleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_hide_arrow, 0);
			}
		});

	}

	/**
	 * Takes a View so it can serve as a click handler; with no network it shows a message and
	 * never opens the confirmation dialog.
	 */
	public void submit(View view) {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {
			callConfirmation();
		}
	}

	public void callConfirmation() {
		AlertDialog.Builder confirmation = getAlertDialog(R.string.logout,
				R.string.confirmation_message);
		confirmation.setPositiveButton(R.string.logout,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runLogoutTask();
			}
		});
		confirmation.setNegativeButton(R.string.cancel, null);
		showDialog(confirmation);
	}

	/**
	 * A new task starts only if none has run yet or the last one has FINISHED, so repeated
	 * confirmations while a logout is pending or running do not start a second request.
	 */
	private void runLogoutTask() {
		if (logoutTask == null
				|| logoutTask.getStatus() == AsyncTask.Status.FINISHED) {
			logoutTask = new LogoutTask();
			logoutTask.execute();
		}
	}

	/**
	 * When the acknowledgement drawer is open, back only animates it shut; a second back then
	 * leaves the activity.
	 */
	@Override
	public void onBackPressed() {
		if (ackDrawer.isOpened()) {
			 ackDrawer.animateClose();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * responseFailure is written in doInBackground and read in onPostExecute; AsyncTask runs these
	 * in that order, so the UI thread sees the stored message.
	 */
	private class LogoutTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog logoutProgressDialog;
		private String responseFailure;

		@Override
		protected void onPreExecute() {
			logoutProgressDialog = ProgressDialog.show(Settings.this, null,
					sdpUtil.getString(R.string.logout_string));
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			responseFailure = null;
			try {
				result = sdpUtil.logoutServer();
			} catch (ResponseFailureException rfe) {
				responseFailure = rfe.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			logoutProgressDialog.dismiss();
			// A ResponseFailureException message wins first. Otherwise a non-null result that does
			// not contain "Failed" counts as success and logs out locally. Any other result is
			// parsed for its message field, and any exception during parsing, such as from a null
			// result, falls back to the generic failure text.
			if (responseFailure != null) {
				displayMessagePopup(responseFailure);
			} else {
				if (result != null && !result.contains("Failed")) {
					sdpUtil.logout(Settings.this);
				} else {
					try {
						JSONObject resultObj = jsonUtil
								.getResultDetailObject(result);
						displayMessagePopup(resultObj
								.optString(getString(R.string.message_api_key)));
					} catch (Exception e) {
						displayMessagePopup(getString(R.string.logout_failed_message));
					}
				}
			}
		}

	}

	/**
	 * Builds a mailto SENDTO intent to the support address. The body starts with blank lines for
	 * the user's text, followed by device details and the app version, and it is offered through a
	 * chooser.
	 */
	@Override
	public void onClick(View v) {
		if (!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {
			Intent intent = new Intent(Intent.ACTION_SENDTO,Uri.fromParts("mailto", getString(R.string.support_mail), null));
			intent.putExtra(Intent.EXTRA_SUBJECT,"SupportCenter Plus Android feedback");
			String sdk = Build.VERSION.SDK;
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			String os = Build.VERSION.RELEASE;
			String buildno = Build.ID;
			// Starts empty so the body is still built when the package lookup throws
			// NameNotFoundException.
			String versionno = "";
			try {
				versionno = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			String content = "\n\n\n\n\n-----------------\nDevice Info:\nManufacturer :"+ manufacturer+ "\nAPI Version : " + sdk+ "\nDevice Model : " + model+ "\nAndroid Version : " + os+ "\nBuild ID : " + buildno+ "\n\n\nApplication Details:\n SupportCenter Plus Version: "+ versionno;
			intent.putExtra(Intent.EXTRA_TEXT, content);
			try {
				// If no activity can handle the intent, the exception is only printed and nothing
				// appears to the user.
				startActivity(Intent.createChooser(intent, "Complete action using"));
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Opens PrivacyPolicy only when a network connection is reported; otherwise it shows the
	 * no-connectivity message.
	 */
	public void startPrivacyPolicyActivity(){
		if(!sdpUtil.checkNetworkConnection()){
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		}else{
		Intent intent = new Intent(Settings.this, PrivacyPolicy.class);
		startActivity(intent);}
	}
}
