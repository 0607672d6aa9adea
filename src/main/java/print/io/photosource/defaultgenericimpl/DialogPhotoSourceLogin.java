/*
 * A login dialog fragment that collects a username and password and passes them to a callback set
 * by the caller. Tapping login checks that both fields are filled in, raises the host activity's
 * progress state, and calls attemptLogin on a background thread. It then reports the outcome
 * unless the dialog was cancelled, and dismisses itself on success. The cancel button, back
 * presses and outside taps all mark the dialog cancelled and notify the callback. setLoginCallback
 * must be called before any click, and setPhotoSourceName before the view is created, since the
 * title uses it.
 */
package print.io.photosource.defaultgenericimpl;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import print.io.ActivitySideMenu;
import print.io.R;

import unnamed.BaseDialogFragment;

public class DialogPhotoSourceLogin extends BaseDialogFragment implements
		OnClickListener {

	public static interface DialogPhotoSourceLoginCallback {
		public boolean attemptLogin(String username, String password);
		public void onCancel();
		public void onLoginComplete(boolean success, String errorMessage);
	}

	/**
	 * Read by the login thread so that no result is reported after the user cancels.
	 */
	private boolean cancelled;

	private EditText editTextPassword;

	private EditText editTextUsername;

	/**
	 * Lets onDismiss end the progress state when the dialog closes during a login attempt.
	 */
	private boolean isProgressDialogShown;

	private DialogPhotoSourceLoginCallback loginCallback;

	private String photoSourceName;
	
	private void onClickCancel() {
		cancelled = true;
		loginCallback.onCancel();
		dismiss();
	}
	
	/**
	 * An empty field reports failure right away with a prompt message and starts no thread.
	 */
	private void onClickLoginPhotobucket() {
		final String username = editTextUsername.getText().toString();
		final String password = editTextPassword.getText().toString();

		if (!username.isEmpty() && !password.isEmpty()) {
			showProgressDialog();
			isProgressDialogShown = true;
			new Thread() {
				public void run() {
					// attemptLogin blocks, so it runs off the UI thread.
					boolean success = loginCallback.attemptLogin(username, password);
					isProgressDialogShown = false;
					dismissProgressDialog();
					// After a cancel the callback has already had onCancel, so neither the result
					// nor a dismiss follows.
					if (!cancelled) {
						String errorMessage = null;
						if(!success) {
							errorMessage = getString(R.string.wrong_username_or_password);
						}
						loginCallback.onLoginComplete(success, errorMessage);
						if(success) {
							dismiss();
						}
					}
				}
				
			}.start();
		} else {
			loginCallback.onLoginComplete(false, getString(R.string.enter_username_and_password));
		}
	}
	
	/**
	 * Does nothing unless the host is an ActivitySideMenu, where it calls release, the counterpart
	 * of acquire in showProgressDialog.
	 */
	protected void dismissProgressDialog() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof ActivitySideMenu) {
			((ActivitySideMenu) activity).release();
		}
	}
	
	public DialogPhotoSourceLoginCallback getLoginCallback() {
		return loginCallback;
	}

	public String getPhotoSourceName() {
		return photoSourceName;
	}

	/**
	 * Back presses and outside taps notify the callback too, and cancel like the cancel button.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		cancelled = true;
		loginCallback.onCancel();
	}

	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.button_login) {
			onClickLoginPhotobucket();
		} else if (viewId == R.id.button_cancel) {
			onClickCancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.dialog_photo_source_login, container);
		((TextView) view.findViewById(R.id.textview_dialog_title))
				.setText(getActivity().getString(R.string.log_in_to, photoSourceName));
		editTextUsername = (EditText) view
				.findViewById(R.id.edittext_username);
		editTextPassword = (EditText) view
				.findViewById(R.id.edittext_password);
		view.findViewById(R.id.button_login).setOnClickListener(
				this);
		view.findViewById(R.id.button_cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Releases only when a login is still running, so acquire and release stay paired.
		if (isProgressDialogShown) {
			dismissProgressDialog();
		}
		super.onDismiss(dialog);
	}

	public void setLoginCallback(DialogPhotoSourceLoginCallback loginCallback) {
		this.loginCallback = loginCallback;
	}

	public void setPhotoSourceName(String photoSourceName) {
		this.photoSourceName = photoSourceName;
	}
	
	protected void showProgressDialog() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof ActivitySideMenu) {
			((ActivitySideMenu) activity).acquire();
		}
	}
}
