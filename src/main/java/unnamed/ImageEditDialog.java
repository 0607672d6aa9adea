/*
 * Full-screen dialog in which the user crops and rotates one layer's photo before saving it back.
 * The caller must call setImageData and setEditListener before showing it. setImageData and
 * onCreateView both push the data into the TouchImageView, so whichever of them runs last finds
 * both the data and the view ready. Work from the image view runs on background threads through a
 * queue that runs one task at a time, and save and info clicks are ignored while any task is
 * queued or running. Saving hands a copy of the cropped container to the listener, and cancelling
 * tells the listener the edit was cancelled.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.List;

import print.io.PIO;
import print.io.PIOConfig;
import print.io.R;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.LayerImageContainer;
import print.io.view.TouchImageView;

public class ImageEditDialog extends FullscreenDialogFragment implements OnClickListener {

	private boolean statusBarHidden;
	
	private TouchImageView imageView;
	private View infoLayout;
	private TextView infoButton;

	/**
	 * Editing inputs from setImageData; all stay unset in a dialog the fragment manager recreates.
	 */
	private Layer layer;
	private Bitmap bitmap;
	private int imageRotation;
	private boolean autoFit;
	private float imageScale;
	private int selectedColor;
	private EditListener editListener;

	// Tasks run one at a time; the next one starts when the current one finishes.
	private List<EditTask> taskQueue = new LinkedList<EditTask>();

	public interface EditListener {
		public void onEditCancelled();
		public void onEditSaved(LayerImageContainer newContainer);
	}
	
	/** For the fragment manager, which recreates the dialog with its screen. */
	public ImageEditDialog() {
	}

	public ImageEditDialog(boolean statusBarHidden) {
		this.statusBarHidden = statusBarHidden;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every caller sets the image data before showing the dialog; a recreated dialog has lost
		// its layer, bitmap and listener, so it closes.
		if (layer == null) {
			dismiss();
		}
	}

	/**
	 * Runs its Runnable and then calls onTaskFinished on the same background thread. The running
	 * task stays at the head of taskQueue until it finishes, which is how the queue knows
	 * something is running.
	 */
	class EditTask extends Thread {

		public EditTask(Runnable runnable) {
			super(runnable);
		}

		@Override
		public void run() {
			super.run();
			onTaskFinished(this);
		}
	}

	private void applyLayerToView() {
		// Does nothing until the view has been inflated and setImageData has run. The view
		// receives its own clone of the layer, and results come back only through
		// getCroppedContainer.
		if (imageView != null && layer != null) {
			infoLayout.setVisibility(View.GONE);
			imageView.setLayer((Layer) layer.clone(), bitmap, imageRotation, imageScale, autoFit, selectedColor);
			imageView.setEnabledForEditing(true);
		}
	}

	/**
	 * Runs on the finishing task's thread. Removing the head and then starting the new head keeps
	 * at most one task running. For example, with A and B queued, A finishes and is removed, then
	 * B starts. If the queue was cleared meanwhile, remove finds nothing and nothing starts.
	 */
	private void onTaskFinished(EditTask task) {
		synchronized (taskQueue) {
			taskQueue.remove(task);
			if (!taskQueue.isEmpty()) {
				taskQueue.get(0).start();	
			}
		}	
	}

	private void enqueueTask(Runnable task) {
		synchronized (taskQueue) {
			taskQueue.add(new EditTask(task));
			// A size of 1 after adding means nothing was running, so this task starts now;
			// otherwise it waits for onTaskFinished to start it.
			if (taskQueue.size() == 1) {
				taskQueue.get(0).start();	
			}
		}
	}

	private void onClickRotate(View v) {
		Analytics.sendEvent(getActivity(), new AnalyticsEvent(
				"Customization Screen Buttons",
				"Customize Screen - Crop - Rotate",
				"Customize Screen - Crop - Rotate",
				0L));
		// While the info panel is open, a rotate click only closes the panel instead of rotating.
		if (!infoLayout.isShown()) {
			enqueueTask(imageView.createRefreshTask());
		} else {
			setInfoPanelVisible(false);
		}
	}

	private void onClickEditText(View v) {
		Analytics.sendEvent(getActivity(), new AnalyticsEvent(
				"Customization Screen Buttons",
				"Customize Screen - Crop - Edit Text",
				"Customize Screen - Crop - Edit Text",
				0L));
		Toast.makeText(getActivity(), R.string.add_text_coming_soon, Toast.LENGTH_SHORT).show();
	}

	private void onClickBack(View v) {
		// Clearing drops tasks that have not started. A running task still finishes, and its
		// onTaskFinished then finds an empty queue.
		synchronized (taskQueue) {
			taskQueue.clear();
		}
		dismiss();
	}

	private void onClickEffects(View v) {
		Analytics.sendEvent(getActivity(), new AnalyticsEvent(
				"Customization Screen Buttons",
				"Customize Screen - Crop - Effects",
				"Customize Screen - Crop - Effects",
				0L));
		Toast.makeText(getActivity(), R.string.effects_coming_soon, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Showing the panel disables editing in the image view and gives the info button its pressed
	 * icon and colours; hiding reverses each of these.
	 */
	private void setInfoPanelVisible(boolean visible) {
		if (visible) {
			imageView.setEnabledForEditing(false);
			infoLayout.setVisibility(View.VISIBLE);
			infoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_edit_image_info_pressed, 0, 0);
			infoButton.setBackgroundColor(getResources().getColor(R.color.edit_image_info_background_highlight));
			infoButton.setTextColor(getResources().getColor(R.color.edit_image_info_text_pressed));
		} else {
			imageView.setEnabledForEditing(true);
			infoLayout.setVisibility(View.GONE);
			infoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_edit_image_info_default, 0, 0);
			infoButton.setBackgroundColor(Color.TRANSPARENT);
			infoButton.setTextColor(getResources().getColor(R.color.edit_image_info_text_default));
		}		
	}

	private void onClickInfo(View v) {
		synchronized (taskQueue) {
			// Ignored while any task is queued or running.
			if (!taskQueue.isEmpty()) {
				return;
			}
			Analytics.sendEvent(getActivity(), new AnalyticsEvent(
					"Customization Screen Buttons",
					"Customize Screen - Crop - Info",
					"Customize Screen - Crop - Info",
					0L));
			if (infoLayout.isShown()) {
				setInfoPanelVisible(false);
			} else {
				setInfoPanelVisible(true);
			}
		}
	}

	private void onClickClose(View v) {
		setInfoPanelVisible(false);
	}

	private void onClickSave(View v) {
		synchronized (taskQueue) {
			// Refuses to save while a task is queued or running, so getCroppedContainer is read
			// only after every queued task has finished.
			if (!taskQueue.isEmpty()) {
				return;
			}
			Analytics.sendEvent(getActivity(), new AnalyticsEvent(
					"Customization Screen Buttons",
					"Customize Screen - Crop - Save",
					"Customize Screen - Crop - Save",
					0L));
			// The listener receives a fresh container copied from the view's cropped one, not the
			// view's own object.
			LayerImageContainer newContainer = new LayerImageContainer();
			newContainer.copyFrom(imageView.getCroppedContainer());
			editListener.onEditSaved(newContainer);
			dismiss();
		}
	}

	public void setEditListener(EditListener listener) {
		this.editListener = listener;
	}

	public void setImageData(Layer layer, Bitmap bitmap, int imageRotation, float imageScale, boolean autoFit, int imageColor) {
		// Stores a clone rather than the caller's layer object.
		this.layer = (Layer) layer.clone();
		this.bitmap = bitmap;
		this.imageRotation = imageRotation;
		this.imageScale = imageScale;
		this.autoFit = autoFit;
		this.selectedColor =  imageColor;
		applyLayerToView();
	}


	@Override
	protected int getStyle() {
		// Uses the theme without a status bar if the constructor flag or the restored config asks
		// to hide the status bar.
		return (statusBarHidden || PIO.getRestoredPIOConfig(getActivity()).isHideStatusBar()) ? R.style.ThemePrintIODialogFullscreenNoStatusBar : R.style.ThemePrintIODialogFullscreen;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Needs editListener to have been set, as saving does.
		editListener.onEditCancelled();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.textview_save) {
			onClickSave(v);
		} else if (id == R.id.imageview_close) {
			onClickClose(v);
		} else if (id == R.id.textview_back) {
			onClickBack(v);
		} else if (id == R.id.textview_info) {
			onClickInfo(v);
		} else if (id == R.id.textview_rotate) {
			onClickRotate(v);
		} else if (id == R.id.textview_abc) {
			onClickEditText(v);
		} else if (id == R.id.textview_effects) {
			onClickEffects(v);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView = inflater.inflate(R.layout.dialog_edit_image, container);
		imageView = (TouchImageView) rootView.findViewById(R.id.touchimageview_edit_image);
		infoLayout = rootView.findViewById(R.id.layout_info);
		infoButton = (TextView)rootView.findViewById(R.id.textview_info);
		rootView.findViewById(R.id.textview_save).setOnClickListener(this);
		rootView.findViewById(R.id.imageview_close).setOnClickListener(this);
		rootView.findViewById(R.id.textview_back).setOnClickListener(this);
		rootView.findViewById(R.id.textview_info).setOnClickListener(this);
		rootView.findViewById(R.id.textview_rotate).setOnClickListener(this);
		rootView.findViewById(R.id.textview_abc).setOnClickListener(this);
		rootView.findViewById(R.id.textview_effects).setOnClickListener(this);
		
		// The rotate, text and effects buttons, with their separators, are shown only when the
		// restored config allows each one in the crop screen.
		PIOConfig pioConfig = PIO.getRestoredPIOConfig(getActivity());
		ViewUtils.setVisibleOrGone(
				pioConfig.isRotateAllowedInCropScreen(), 
				rootView.findViewById(R.id.textview_rotate),
				rootView.findViewById(R.id.separator_2));
		
		ViewUtils.setVisibleOrGone(
				pioConfig.isTextAllowedInCropScreen(), 
				rootView.findViewById(R.id.textview_abc),
				rootView.findViewById(R.id.separator_3));
		
		ViewUtils.setVisibleOrGone(
				pioConfig.isEffectsAllowedInCropScreen(), 
				rootView.findViewById(R.id.textview_effects));
		
		// Covers the case where setImageData ran before the view existed, as when the caller sets
		// the data and then shows the dialog.
		applyLayerToView();		

		return rootView;
	}

}
