package unnamed;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import print.io.PIO;
import print.io.R;

/**
 * Full-screen pager over the product images, opened at a given image. Swiping tells the listener
 * which image is shown; a tap on an image closes the preview.
 */
public class ImagePreviewDialog extends FullscreenDialogFragment {

	private List<String> imageUrls;
	private int startIndex;
	private Listener listener;
	private ViewPager pager;

	/** For the fragment manager, which recreates the dialog from its arguments. */
	public ImagePreviewDialog() {
	}

	public ImagePreviewDialog(List<String> imageUrls, int startIndex) {
		Bundle arguments = new Bundle();
		arguments.putStringArrayList("imageUrls", new ArrayList<String>(imageUrls));
		arguments.putInt("startIndex", startIndex);
		setArguments(arguments);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected int getStyle() {
		return PIO.getRestoredPIOConfig(getActivity()).isHideStatusBar() ? R.style.ThemePrintIODialogFullscreenNoStatusBar : R.style.ThemePrintIODialogFullscreen;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageUrls = getArguments().getStringArrayList("imageUrls");
		startIndex = getArguments().getInt("startIndex");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.dialog_image_preview, container, false);
		pager = (ViewPager) result.findViewById(R.id.viewpager_image_preview);
		setAdapter(startIndex);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (listener != null)
					listener.onImageSelected(position);
			}
		});
		return result;
	}

	private void setAdapter(int index) {
		pager.setAdapter(new ProductImagePagerAdapter(getActivity(), imageUrls, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		}));
		pager.setCurrentItem(index);
	}

	/**
	 * Loads the pages again, e.g. once an image file that was still being made exists; the shown
	 * image stays.
	 */
	public void reloadImages() {
		if (pager != null)
			setAdapter(pager.getCurrentItem());
	}

	public interface Listener {
		public void onImageSelected(int index);
	}
}
