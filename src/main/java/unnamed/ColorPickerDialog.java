/*
 * Colour chooser. The stripe reports colours through onIndexChanged, which stores the colour and
 * paints the swatch, and OK passes the stored colour to the listener. Every dismissal ends in
 * onDismiss, which tells the listener.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import print.io.R;
import print.io.view.ColorPickerStripe;
import print.io.view.ColorPreviewView;

/**
 * Lets the user drag a finger along the colour strip; OK hands the colour last touched (or the
 * starting colour) to the listener, which dismisses the dialog.
 */
public class ColorPickerDialog extends BaseDialogFragment implements View.OnClickListener, IndexListener {

	private Listener listener;
	/**
	 * Holds the starting colour until the stripe reports another; with the no-argument constructor
	 * it starts at 0.
	 */
	private int color;
	private View swatchView;

	/**
	 * Android recreates fragments through this constructor; such an instance has no listener and
	 * colour 0.
	 */
	public ColorPickerDialog() {
	}

	public ColorPickerDialog(Listener listener, int initialColor) {
		this.listener = listener;
		this.color = initialColor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_color_picker, container);
		swatchView = result.findViewById(R.id.view_selected_color);
		swatchView.setBackgroundColor(color);
		ColorPickerStripe stripe = (ColorPickerStripe) result.findViewById(R.id.color_picker);
		stripe.setColorPreviewView((ColorPreviewView) result.findViewById(R.id.color_preview));
		stripe.setOnColorChangedListener(this);
		result.findViewById(R.id.button_ok).setOnClickListener(this);
		return result;
	}

	@Override
	public void onIndexChanged(int newColor) {
		color = newColor;
		// Without a swatch view the colour is still stored, and only the repaint is skipped.
		if (swatchView != null)
			swatchView.setBackgroundColor(newColor);
	}

	@Override
	public void onClick(View v) {
		// With a listener, the dialog stays open until the listener dismisses it; without one, OK
		// only closes it.
		if (listener != null)
			listener.onColorSelected(color);
		else
			dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// A listener that dismisses inside onColorSelected then also receives onDismissed.
		if (listener != null)
			listener.onDismissed();
	}

	public interface Listener {
		public void onColorSelected(int color);

		public void onDismissed();
	}
}
