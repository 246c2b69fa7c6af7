/*
 * Base class for the app's fragments that keeps the hosting activity from onCreate and gives
 * subclasses helpers for the action bar, the soft keyboard and alert dialogs. The dialog path runs
 * from displayMessagePopup through getAlertDialog and getBuilder, which make a titled builder, to
 * showDialog, which shows it as a non-cancelable dialog with a centred message. The OK button's
 * listener sends the user to the requests screen when the message contains the no-request text.
 * The dialog helpers read fragmentActivity, which is set in onCreate, so they must not be called
 * before it.
 */
package com.calvodex.scp.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.activity.BaseActivity;
import com.calvodex.scp.activity.NavigationDrawerActivity;
import com.calvodex.scp.util.SCPUtil;

public abstract class BaseFragment extends Fragment {

	/**
	 * Set in onCreate and used as the context for every builder, string lookup and intent here.
	 */
	private BaseActivity fragmentActivity;
	SCPUtil sdpUtil = SCPUtil.INSTANCE;

	/**
	 * keeps a reference to the hosting activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast throws ClassCastException if the host activity is not a BaseActivity.
		fragmentActivity = (BaseActivity) getActivity();
	}

	/**
	 * override method on back button pressed for sub fragment to
	 * handle back button event
	 */
	public abstract boolean backPressed();

	/**
	 * to hide customView from actionbar
	 */
	public void hideCustomView(BaseActivity activity, String title) {
		// Works on the activity that is passed in, not the stored one. The custom view is hidden
		// and custom display turned off before the title is enabled, so the plain title takes its
		// place.
		ActionBar actionBar = activity.getSupportActionBar();

		View customView = actionBar.getCustomView();

		if (customView != null) {
			customView.setVisibility(View.GONE);
		}

		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
	}

	/**
	 * Hide keyboard on fragment
	 */
	public void hideKeyboard(BaseActivity activity) {
		View view = activity.getCurrentFocus();
		// Only a focused EditText causes the keyboard to be hidden; with no focus, or focus on
		// another view, nothing happens.
		if (view != null && (view instanceof EditText)) {
			/* Hide keyboard */
			InputMethodManager mgr = (InputMethodManager) activity.getSystemService(BaseActivity.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Show error message dialog
	 */
	public void displayMessagePopup(String message) {
		// Uses the error string as the title.
		displayMessagePopup(R.string.error, message);
	}

	public void displayMessagePopup(int title, String message) {
		AlertDialog.Builder confirmation = getAlertDialog(title, message);

		confirmation.setIcon(android.R.drawable.ic_dialog_alert);
		// The listener is given the message so the OK click can decide whether to navigate.
		confirmation.setPositiveButton(R.string.ok, getOnClickListener(message));
		showDialog(confirmation);
	}

	/**
	 * methods for creating alert dialog
	 */
	public AlertDialog.Builder getAlertDialog(int title, String message) {
		return getBuilder(fragmentActivity.getString(title))
				.setMessage(message);
	}

	public AlertDialog.Builder getAlertDialog(int title, int message) {
		return getBuilder(fragmentActivity.getString(title))
				.setMessage(message);
	}

	public AlertDialog.Builder getAlertDialog(String title, int message) {
		return getBuilder(title).setMessage(message);
	}

	@SuppressLint("NewApi")
	public AlertDialog.Builder getBuilder(String title) {
		AlertDialog.Builder dialogBuilder;
		// The two-argument themed constructor exists only from HONEYCOMB onward, so older devices
		// get the default-themed builder; the lint suppression covers this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {/*
																	  * 2 = Holo
																	  * dark
																	  * dialog
																	  * theme
																	  */
			dialogBuilder = new AlertDialog.Builder(fragmentActivity, AlertDialog.THEME_HOLO_DARK);
		} else {
			dialogBuilder = new AlertDialog.Builder(fragmentActivity);
		}

		dialogBuilder.setTitle(title); /*
									  * setTitle should be called after opening
									  * the builder's constructor
									  */
		return dialogBuilder;
	}

	/**
	 * on click listener for message popup
	 */
	private DialogInterface.OnClickListener getOnClickListener(final String message) {
		return new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This is a substring match, so any message that embeds the no-request text opens
				// the requests screen; any other message only closes the dialog.
				if (message.contains(fragmentActivity
						.getString(R.string.no_request_found))) {
					openRequests();
				}
			}
		};
	}
	
	/**
	 * Unlike the builder overload, this leaves the dialog cancelable by back and by an outside
	 * touch.
	 */
	public void showDialog(Dialog dialog) {
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * show dialog
	 */
	public void showDialog(AlertDialog.Builder confirmation) {
		// When the activity is finishing, no dialog is shown and the call does nothing.
		if (!fragmentActivity.isFinishing()) {/*
											  * Check whether activity is alive
											  * before creating dialog
											  */
			AlertDialog cmDialog = confirmation.show();
			// Builder dialogs can only be closed with a button.
			cmDialog.setCanceledOnTouchOutside(false);
			cmDialog.setCancelable(false);
			((TextView) cmDialog.findViewById(android.R.id.message))
					.setGravity(Gravity.CENTER);
			cmDialog.show();
		}
	}

	/**
	 * To go for request section
	 */
	public void openRequests() {
		Intent intent = new Intent(fragmentActivity,
				NavigationDrawerActivity.class);
		// CLEAR_TOP removes the activities above an existing NavigationDrawerActivity in the task
		// instead of stacking a new copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
