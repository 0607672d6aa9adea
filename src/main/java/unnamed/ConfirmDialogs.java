package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;

/**
 * Yes/No dialog with a title and message; the answer goes to the callback (back counts as no).
 */
public class ConfirmDialogs extends BaseHelpDialog implements View.OnClickListener {

	private Callback callback;

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	private void answer(boolean confirmed) {
		dismiss();
		if (callback != null)
			callback.onResult(this, confirmed);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.dialog_confirm, container);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		result.findViewById(R.id.button_yes).setOnClickListener(this);
		result.findViewById(R.id.button_no).setOnClickListener(this);
		return result;
	}

	@Override
	public void onClick(View v) {
		answer(v.getId() == R.id.button_yes);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (callback != null)
			callback.onResult(this, false);
	}

	public interface Callback {
		public void onResult(BaseHelpDialog dialog, boolean confirmed);
	}
}
