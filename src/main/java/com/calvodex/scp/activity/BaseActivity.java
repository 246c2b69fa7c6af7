/*
 * Shared activity base that shows blocking message dialogs, one progress dialog and soft-keyboard
 * helpers. displayMessagePopup builds a dialog through getAlertDialog and getBuilder, attaches an
 * OK handler from getOnClickListener and shows it through showDialog, which does nothing while the
 * activity is finishing. The OK handler acts on the message text: a message containing the
 * no-request-found string reopens the request list, first deleting the cached row when a work
 * order id follows a colon, and the INVALID_TICKET code logs the user out.
 */
package com.calvodex.scp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.persistence.DBContract;
import com.calvodex.scp.util.SCPUtil;

/**
 * Base activity providing message dialogs, progress dialog and keyboard helpers.
 */

public class BaseActivity extends ActionBarActivity {
	SCPUtil sdpUtil = SCPUtil.INSTANCE;

	/**
	 * Only the latest dialog is kept; dismissProgressDialog closes only that one.
	 */
	private ProgressDialog progressDialog = null;

	public void upButtonClicked(View v) {
		onBackPressed();
	}

	public void displayMessagePopup(String message) {
		displayMessagePopup(R.string.error, message, false);
	}

	public void displayMessagePopup(String message, boolean finish) {
		displayMessagePopup(R.string.error, message, finish);
	}

 	public void showProgressDialog(int resourceId){
 		// Skipped while finishing; progressDialog then keeps its previous value.
 		if(!isFinishing()){
 			progressDialog = ProgressDialog.show(this, "", getString(resourceId));
 			progressDialog.show();
 		}
 	}

 	public void dismissProgressDialog(){
 		if(progressDialog != null){
 			progressDialog.dismiss();
 		}
 	}
 	
 	public void hideKeyboard(){
 		View view = getCurrentFocus();
 		// Acts only when an EditText holds focus; otherwise the keyboard is left as is.
 		if(view != null && (view instanceof EditText)){
 			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
 		    mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
 		}
 	}
 	
 	public void showKeyboard(){
 		View view = getCurrentFocus();
 		if(view != null && (view instanceof EditText)){
 			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
 		    mgr.showSoftInput(view, 0);
 		}
 	}
 	
 	public void showKeyboard(View view){
 		if(view != null ){
 			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
 		    // Unlike the no-argument form, this requests the keyboard with SHOW_FORCED for the
 		    // given view, which need not be an EditText.
 		    mgr.showSoftInput(view, InputMethodManager.SHOW_FORCED);
 		}
 	}
 	
	/**
	 * With finish true the activity closes after OK is pressed.
	 */
	public void displayMessagePopup(int title, String message, boolean finish) {
		AlertDialog.Builder confirmation = getAlertDialog(title, message);
		confirmation.setIcon(R.drawable.ic_dialog_alert);
		confirmation.setPositiveButton(R.string.ok, getOnClickListener(message, finish));
		showDialog(confirmation);
	}

	/**
	 * Hides any custom navigation view and shows the given title in its place.
	 */
	public void hideCustomView(ActionBarActivity activity, String title) {
		ActionBar actionBar = getSupportActionBar();
		View customNavigationView = actionBar.getCustomView();
		if(customNavigationView != null){
			customNavigationView.setVisibility(View.GONE);
		}
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	public AlertDialog.Builder getAlertDialog(int title, String message){
		// The raw INVALID_TICKET code is swapped for readable text only for display; the click
		// handler gets the unchanged message, so it can still match the code.
		if(message.equalsIgnoreCase("INVALID_TICKET")){
			message = getString(R.string.INVALID_TICKET);
		}
		AlertDialog.Builder builder = getBuilder(title); 
		builder.setMessage(message);
		return builder;
	}

	public AlertDialog.Builder getAlertDialog(int title, int message){
			AlertDialog.Builder builder = getBuilder(title); 
			builder.setMessage(message);
			return builder;
		}
	
	@SuppressLint("NewApi") private AlertDialog.Builder getBuilder(int title){
		AlertDialog.Builder builder;
		
		// Holo light theme on Honeycomb and later; older systems get the default theme.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		}else{
			builder = new AlertDialog.Builder(this);
		}

		builder.setIcon(R.drawable.ic_dialog_alert);
		builder.setTitle(title);
		
		return builder;
	}
	
	private DialogInterface.OnClickListener getOnClickListener(final String message, final boolean finish){
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Example: a message holding the no-request-found text plus ": 42" splits into two
				// parts, deletes cached row 42 and reopens the list; with no colon or more than
				// one, the list opens without deleting.
				if(message.contains(getString(R.string.no_request_found))){
					String[] splitted = message.split(":");
					if(splitted.length == 2){
						String workOrderId = splitted[1].trim();
						openRequests(workOrderId);
					}else{
						openRequests();
					}
				}else if(message.equalsIgnoreCase("INVALID_TICKET")){
					sdpUtil.logout(BaseActivity.this);
				}
				// Finishing comes after any navigation or logout started above.
				if(finish){
					finish();
				}
			}
		};
	}
	
	public void showDialog(AlertDialog.Builder confirmation){
		// Not cancelable by back or outside taps, so only OK closes it and its handler always
		// runs.
		if(!isFinishing()){
			AlertDialog cmDialog = confirmation.show();
			cmDialog.setCanceledOnTouchOutside(false);
			cmDialog.setIcon(R.drawable.ic_dialog_alert);
			cmDialog.setCancelable(false);
			TextView message=(TextView)cmDialog.findViewById(android.R.id.message);
			// android.R.id.message is the AlertDialog's standard message view; its text is
			// centered.
			message.setGravity(Gravity.CENTER);
			cmDialog.show();
		}
	}
	
	public void openRequests(){
		Intent intent = new Intent(BaseActivity.this, Requests.class);
		// Brings an existing Requests activity to the front, clearing activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	public void openRequests(String workOrderId){
		String where = "WORKORDERID=?";
		// Removes the cached row for that work order before reopening the list, so the list no
		// longer shows it.
		sdpUtil.deleteTableRows(DBContract.REQUEST_URI, where, new String[]{workOrderId});
		Intent intent = new Intent(BaseActivity.this, Requests.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       	// This overload uses SINGLE_TOP where the other uses NEW_TASK.
       	intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}
}
