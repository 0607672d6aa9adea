package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

/**
 * Error dialog offering Retry or Cancel (back counts as cancel).
 */
public class RetryDialog extends BaseHelpDialog implements View.OnClickListener {

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_retry, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		result.findViewById(R.id.button_retry).setOnClickListener(this);
		result.findViewById(R.id.button_cancel).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		dismiss();
		if (callback == null)
			return;
		if (v.getId() == R.id.button_retry)
			callback.onRetry();
		else
			callback.onCancel();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (callback != null)
			callback.onCancel();
	}

	public interface Callback {
		public void onRetry();
		public void onCancel();
	}
}
