/*
 * Retained dialog fragment that builds an AlertDialog from fields the caller sets before showing
 * it: title, a message or a custom view, button labels and listeners, and cancel flags.
 * onCreateDialog reads these fields through SCPUtil's builder, and show adds the fragment in a
 * plain transaction. Because the instance is retained, the settings survive activity re-creation.
 * onDestroyView detaches the custom view so the next onCreateDialog can reuse it. Cancelling the
 * dialog runs the negative listener, and a back listener, when set, takes over the back key in
 * onResume.
 */
package com.calvodex.scp.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.calvodex.scp.R;
import com.calvodex.scp.util.SCPUtil;

/**
 * Custom dialog fragment
 */
public class CustomDialogFragment extends DialogFragment {
	/**
	 * Returned by the getDialog override and cleared in onDestroyView.
	 */
	protected AlertDialog dialog;
	private boolean cancelOnTouchOutside = true;
	private String title;
	private View customView;
	private String message;
	private boolean showNegative = true;
	private boolean showPositive = true;
	/**
	 * Defaults to false, so the builder dialog is not cancelable unless setCancelable(true) is
	 * called.
	 */
	private boolean cancelable;
	/**
	 * When null, getPositiveMsg and getNegativeMsg fall back to the OK and Cancel strings.
	 */
	private CharSequence positiveMsg;
	private CharSequence negativeMsg;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnClickListener positiveListener;
	/**
	 * When set before onResume, a key listener is installed that handles the back key.
	 */
	OnBackButtonListener onBackButtonListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and so all the configured fields, across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		/*
		 * Hack to make dialog not dismiss
		 */
		if (getDialog() != null && getRetainInstance()) {
			// Clearing the dismiss message stops the dialog's dismissal during view teardown from
			// notifying the fragment, so a retained fragment is not removed on rotation.
			getDialog().setDismissMessage(null);
		}

		/*
		 * Hack to prevent duplicate dialog creation
		 */
		if (getCustomView() != null) {
			// A view can have only one parent, so it is removed from the old dialog's hierarchy;
			// otherwise setView with the same view would fail when the dialog is rebuilt.
			ViewParent parent = getCustomView().getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(getCustomView());
			}
		}

		// Between view destruction and the next creation getDialog returns null, which onResume
		// checks.
		dialog = null;

		super.onDestroyView();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = SCPUtil.INSTANCE.getBuilder(title,
				getActivity());
		// The button settings are read only here, so setters called after the dialog exists take
		// effect only when it is rebuilt. Cancelable is also handed to the base fragment.
		b.setCancelable(cancelable);

		if (showPositive) {
			b.setPositiveButton(getPositiveMsg(), getPositiveListener());
		}
		if (showNegative) {
			b.setNegativeButton(getNegativeMsg(), getNegativeListener());
		}

		// A custom view takes precedence, and the message is ignored when one is set.
		if (getCustomView() == null) {
			b.setMessage(getMessage());
		} else {
			b.setView(getCustomView());
		}

		dialog = b.create();
		// Applied to the created dialog because AlertDialog.Builder has no outside-touch setter.
		dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
		dialog.show();
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		// Replaces the base show with a bare add-and-commit; commit is asynchronous, so the dialog
		// is built once the transaction executes.
		ft.add(this, tag);
		ft.commit();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The negative listener runs when the dialog is cancelled (back or a touch outside) and
		// receives BUTTON_NEGATIVE; the buttons call their own listeners.
		if (negativeListener != null) {
			negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
		}

		super.onCancel(dialog);
	}

	@Override
	public Dialog getDialog() {
		// Returns the AlertDialog built here instead of the base class's dialog, so every caller
		// in this class sees this field.
		return dialog;
	}

	public CharSequence getTitle() {
		return this.title;
	}

	public View getCustomView() {
		return customView;
	}

	public void setCustomView(View customView) {
		this.customView = customView;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setShowNegative(boolean showNegative) {
		this.showNegative = showNegative;
	}

	public void setShowPositive(boolean showPositive) {
		this.showPositive = showPositive;
	}

	@Override
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		// The field feeds the builder in onCreateDialog, while the super call records the flag in
		// DialogFragment too.
		super.setCancelable(cancelable);
	}

	public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
		this.cancelOnTouchOutside = cancelOnTouchOutside;
	}

	public CharSequence getPositiveMsg() {
		// Called from onCreateDialog while the fragment is attached, so the resource lookup has a
		// context.
		return positiveMsg != null ? positiveMsg : getString(R.string.ok);
	}

	public void setPositiveMsg(CharSequence positiveMsg) {
		this.positiveMsg = positiveMsg;
	}

	public CharSequence getNegativeMsg() {
		return negativeMsg != null ? negativeMsg : getString(R.string.cancel);
	}

	public void setNegativeMsg(CharSequence negativeMsg) {
		this.negativeMsg = negativeMsg;
	}

	public DialogInterface.OnClickListener getPositiveListener() {
		return positiveListener;
	}

	public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	public DialogInterface.OnClickListener getNegativeListener() {
		return negativeListener;
	}

	public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public void setonBackButtonListener(
			OnBackButtonListener onBackButtonListener) {
		this.onBackButtonListener = onBackButtonListener;
	}

	@Override
	public void onResume() {
		super.onResume();
		final Dialog dialog = getDialog();

		// Setting a back listener after this point has no effect until the next resume.
		if (onBackButtonListener != null && dialog != null) {

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
						KeyEvent event) {
					boolean handled = false;

					// Once a back listener is set, every back key event is consumed, so the
					// default cancel never runs. The listener is called and the dialog cancelled,
					// which also fires the negative listener through onCancel.
					if ((keyCode == KeyEvent.KEYCODE_BACK)) {
						if (onBackButtonListener != null) {
							onBackButtonListener.onBackButtonPressed();
							dialogInterface.cancel();
						}
						handled = true;
					}

					return handled;
				}
			});
		}
	}

	/**
	 * Called before the dialog is cancelled on a back key press.
	 */
	public interface OnBackButtonListener {
		void onBackButtonPressed();
	}
}
