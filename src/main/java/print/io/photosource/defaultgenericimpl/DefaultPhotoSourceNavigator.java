/*
 * Browses a photo source in a grid, one folder at a time and one page at a time, and keeps photo
 * selection in step with the holder. loadMedia stores the folder and page, and for page 0 it
 * resets the items and selections and puts a fresh adapter on the grid on the UI thread. A
 * background thread then calls the subclass's onLoadMedia, and loadMediaFinished appends the
 * results on the UI thread. The navigator's own lock guards isPaused and fetchingInProgress, so a
 * result that arrives after pause is dropped. createPreview or showPreview must run first, because
 * loading uses the grid it sets up.
 */
package print.io.photosource.defaultgenericimpl;

import static print.io.photosource.PhotoSourceNavigatorHolder.SelectionButtonMode.DESELECT_ALL;
import static print.io.photosource.PhotoSourceNavigatorHolder.SelectionButtonMode.NONE;
import static print.io.photosource.PhotoSourceNavigatorHolder.SelectionButtonMode.SELECT_ALL;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import print.io.R;
import print.io.photosource.PhotoSource;
import print.io.photosource.PhotoSourceNavigator;
import print.io.photosource.PhotoSourceNavigatorHolder;
import print.io.photosource.defaultgenericimpl.items.BackItem;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Item;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.piopublic.PhotoData;

import unnamed.StringUtils;
import unnamed.ViewUtils;

public abstract class DefaultPhotoSourceNavigator<S extends PhotoSource>
		implements PhotoSourceNavigator<S> {

	/**
	 * Page size passed to onLoadMedia by default; subclasses change it by overriding
	 * getItemsPerPage.
	 */
	private static final int DEFAULT_ITEMS_PER_PAGE = 40;

	protected Activity activity;

	private DefaultPhotoSourceAdapter<S> adapter;

	private Folder currentFolder;

	private List<Item> currentMediaItems = new ArrayList<>();

	private int currentPage;

	private boolean fetchingInProgress;

	/**
	 * Ancestors of currentFolder, with the nearest parent on top; currentFolder itself is not on
	 * the stack, and a null folder means the root.
	 */
	protected Stack<Folder> folderPath = new Stack<>();

	private GridView gridView;

	protected PhotoSourceNavigatorHolder holder;

	protected boolean isPaused;

	/**
	 * Back items go up a level, folders are opened at page 0, and photos toggle their selection.
	 */
	private AdapterView.OnItemClickListener itemOnClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			Item item = (Item) adapterView.getItemAtPosition(position);
			if (item instanceof BackItem) {
				// With no ancestors left, the back item leads to the root (null).
				loadMedia(folderPath.isEmpty() ? null : folderPath.pop(), 0);
			} else if (item instanceof Folder) {
				// The root is never pushed, so going back from a top-level folder empties the
				// stack and lands on the root.
				if (currentFolder != null) {
					folderPath.push(currentFolder);
				}
				loadMedia((Folder) item, 0);
			} else if (item instanceof Photo) {
				Photo photo = (Photo) item;
				if (!photo.isSelected()) {
					onPhotoSelected(photo);
				} else {
					onPhotoUnselected(photo);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Asks for the next page once the last visible row is within one of the end. For
			// example, with 41 items, 30 as the first visible row and 10 rows visible, 40 >= 40
			// triggers page currentPage + 1. fetchingInProgress stops repeated requests while that
			// page is loading.
			if (totalItemCount > 0
					&& firstVisibleItem + visibleItemCount >= totalItemCount - 1
					&& !fetchingInProgress) {
				loadMedia(currentFolder, currentPage + 1);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
	};

	protected S photoSource;

	private List<Photo> selectedPhotos = new LinkedList<>();

	public DefaultPhotoSourceNavigator(S photoSource,
			PhotoSourceNavigatorHolder holder) {
		super();
		this.photoSource = photoSource;
		this.holder = holder;
		activity = holder.getActivity();
	}

	private int getPhotosCount() {
		int count = 0;
		for (Item item : currentMediaItems) {
			if (item instanceof Photo) {
				count++;
			}
		}
		return count;
	}

	private boolean hasSelectableMedia() {
		for (Item item : currentMediaItems) {
			if (item instanceof Photo) {
				return true;
			}
		}
		return false;
	}

	private void loadMedia(final Folder folder, final int page) {
		synchronized (this) {
			holder.showProgressDialog();
			fetchingInProgress = true;
			currentFolder = folder;
			currentPage = page;

			// Checks for pause before fetching, so no fetch starts on a paused screen, then runs
			// onLoadMedia off the UI thread.
			final Thread loadMedia = new Thread() {
				public void run() {
					synchronized (DefaultPhotoSourceNavigator.this) {
						if (isPaused) {
							return;
						}
					}
					LoadMediaResult result = onLoadMedia(folder, page,
							getItemsPerPage());
					loadMediaFinished(result);
				}
			};

			// Page 0 starts a new listing: earlier selections and items are dropped, and a back
			// item goes first inside any folder. The thread starts only after the grid holds the
			// new adapter, so the results are appended to the list that adapter shows. Paging is
			// switched off until the first page arrives.
			if (page == 0) {
				selectedPhotos.clear();
				currentMediaItems.clear();
				if (folder != null) {
					currentMediaItems.add(createBackItem());
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter = createAdapter(activity, photoSource);
						adapter.setItems(currentMediaItems);
						gridView.setAdapter(adapter);
						gridView.setOnScrollListener(null);
						loadMedia.start();
					}
				});
			} else {
				// Later pages append to the current list, so the fetch can start at once.
				loadMedia.start();
			}
		}
	}

	private void loadMediaFinished(final LoadMediaResult result) {
		// A null result only ends the progress state; the items and the paging listener stay as
		// they are.
		if (result == null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (DefaultPhotoSourceNavigator.this) {
						if (!isPaused) {
							holder.dismissProgressDialog();
							fetchingInProgress = false;
						}
					}
				}
			});
			return;
		}
		// The pause flag is checked again on the UI thread, because pause can happen between here
		// and the posted runnable.
		synchronized (this) {
			if (isPaused) {
				return;
			}
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (DefaultPhotoSourceNavigator.this) {
					if (!isPaused) {
						// The list is changed on the UI thread, under the lock, just before the
						// grid is told about it.
						List<? extends Item> newItems = result.getItems();
						// Selections the holder already has are applied before the items become
						// visible, so photos chosen earlier show as selected.
						if (ViewUtils.isNotEmpty(newItems)) {
							updateSelectedPhotos(newItems);
							setResolutionWarnings(newItems);
							currentMediaItems.addAll(newItems);
						}
						// The paging listener stays on only while the source reports more media,
						// which ends infinite scrolling after the last page.
						gridView.setOnScrollListener(result.hasMoreMedia() ? onScrollListener
								: null);
						updateSelectionButtonMode();
						adapter.notifyDataSetChanged();
						holder.onPreviewChanged();
						holder.dismissProgressDialog();
						fetchingInProgress = false;

						if (StringUtils.isNotBlank(result.getMessage())) {
							holder.showInformationDialog(result.getMessage());
						}
					}
				}
			}
		});
	}

	/**
	 * The holder returns the photo's position in the selection, or -1 to refuse it. Returning
	 * false lets select-all stop at the first refusal.
	 */
	private boolean onPhotoSelected(Photo photo) {
		PhotoData photoData = createPhotoData(photo);
		int indexOfPhoto = holder.onPhotoSelected(photoData);
		
		if (indexOfPhoto != -1) {
			photo.setSelected(true);
			photo.setIndexOfPhoto(indexOfPhoto);
			selectedPhotos.add(photo);
			updateSelectionButtonMode();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The old index is read before it is reset, so later photos move down one place. For example,
	 * with indices 0, 1 and 2, unselecting 1 turns 2 into 1.
	 */
	private void onPhotoUnselected(Photo photo) {
		int indexOfPhoto = photo.getIndexOfPhoto();
		holder.onPhotoUnselected(photo.getImageUrl());
		photo.setSelected(false);
		photo.setIndexOfPhoto(-1);
		selectedPhotos.remove(photo);
		updateSelectionButtonMode();
		for (Photo selectedPhoto : selectedPhotos) {
			if (selectedPhoto.getIndexOfPhoto() > indexOfPhoto) {
				selectedPhoto
						.setIndexOfPhoto(selectedPhoto.getIndexOfPhoto() - 1);
			}
		}
	}

	private void setResolutionWarnings(List<? extends Item> items) {
		for (Item item : items) {
			if (item instanceof Photo) {
				Photo photo = (Photo) item;
				photo.setShowResolutionWarning(holder
						.hasResolutionWarning(photo.getWidth(),
								photo.getHeight()));
			}
		}
	}

	/**
	 * Matches newly loaded photos to the holder's selection by image URL and takes over the
	 * holder's index for each match.
	 */
	private void updateSelectedPhotos(List<? extends Item> newItems) {
		List<PhotoData> selectedPhotos = holder.getSelectedPhotos();
		for (Item item : newItems) {
			if (item instanceof Photo) {
				Photo photo = (Photo) item;
				PhotoData matchingPhotoData = PhotoData.findByImageUrl(
						selectedPhotos, photo.getImageUrl());
				if (matchingPhotoData != null) {
					photo.setSelected(true);
					photo.setIndexOfPhoto(matchingPhotoData.getIndexOfPhoto());
					this.selectedPhotos.add(photo);
				}
			}
		}
	}

	/**
	 * With no photos the button is hidden (NONE). When the holder is at its maximum, the button
	 * offers deselect if anything is selected. Otherwise it offers deselect once every photo in
	 * the current listing is selected, and select-all before that.
	 */
	private void updateSelectionButtonMode() {
		if (hasSelectableMedia()) {
			if (holder.isMaxPhotosSelected()) {
				holder.setSelectionButtonMode(selectedPhotos.isEmpty() ? NONE
						: DESELECT_ALL);
			} else {
				holder.setSelectionButtonMode(selectedPhotos.size() == getPhotosCount()
						|| holder.isMaxPhotosSelected() ? DESELECT_ALL
						: SELECT_ALL);
			}
		} else {
			holder.setSelectionButtonMode(NONE);
		}
	}

	protected DefaultPhotoSourceAdapter<S> createAdapter(Activity context,
			S photoSource) {
		return new DefaultPhotoSourceAdapter<S>(context, photoSource);
	}

	protected BackItem createBackItem() {
		return new BackItem();
	}

	public PhotoData createPhotoData(Photo photo) {
		return new PhotoData(photo.getImageUrl(), photo.getImageUrl(),
				photo.getWidth(), photo.getHeight());
	}

	/**
	 * Must run before any load, since loadMedia and loadMediaFinished use gridView.
	 */
	protected void createPreview(ViewGroup viewGroup) {
		activity.getLayoutInflater().inflate(
				R.layout.item_photosource_preview_grid, viewGroup, true);
		gridView = (GridView) viewGroup.findViewById(R.id.gridview_photos);
		gridView.setOnItemClickListener(itemOnClickListener);
	}

	protected int getItemsPerPage() {
		return DEFAULT_ITEMS_PER_PAGE;
	}

	@Override
	public boolean hasPrintableMedia() {
		for (Item item : currentMediaItems) {
			if (item instanceof Photo || item instanceof Folder) {
				return true;
			}
		}
		return false;
	}

	protected abstract LoadMediaResult onLoadMedia(Folder folder, int page,
			int itemsPerPage);

	@Override
	public boolean onNavigateBack() {
		if (!folderPath.isEmpty()) {
			loadMedia(folderPath.pop(), 0);
			return true;
		} else if (currentFolder != null) {
			loadMedia(null, 0);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void pause() {
		synchronized (this) {
			isPaused = true;

			if (fetchingInProgress) {
				holder.dismissProgressDialog();
				fetchingInProgress = false;
			}
		}
	}

	protected void reloadNavigator() {
		loadMedia(null, 0);
	}

	@Override
	public void resume() {
		synchronized (this) {
			isPaused = false;
		}
	}

	@Override
	public void selectionButtonOnClick() {
		if (selectedPhotos.size() == getPhotosCount()
				|| holder.isMaxPhotosSelected()) {
			for (Photo selectedPhoto : selectedPhotos) {
				holder.onPhotoUnselected(selectedPhoto.getImageUrl());
				selectedPhoto.setSelected(false);
				selectedPhoto.setIndexOfPhoto(-1);
			}
			selectedPhotos.clear();
			adapter.notifyDataSetChanged();
			holder.setSelectionButtonMode(SELECT_ALL);
		} else {
			for (Item item : currentMediaItems) {
				if (!(item instanceof Photo)) {
					continue;
				}
				Photo photo = (Photo) item;
				if (!photo.isSelected() && !onPhotoSelected(photo)) {
					break;
				}
			}
			adapter.notifyDataSetChanged();
			holder.setSelectionButtonMode(DESELECT_ALL);
		}
	}

	@Override
	public void showPreview(ViewGroup viewGroup) {
		createPreview(viewGroup);
		loadMedia(folderPath.isEmpty() ? null : folderPath.pop(), 0);
	}

	@Override
	public void updateSelectedPhotos() {
		boolean selectedPhotoRemoved = false;
		List<PhotoData> selectedPhotos = holder.getSelectedPhotos();
		Iterator<Photo> it = this.selectedPhotos.iterator();
		while (it.hasNext()) {
			Photo photo = it.next();
			PhotoData matchingPhotoData = PhotoData.findByImageUrl(
					selectedPhotos, photo.getImageUrl());
			if (matchingPhotoData != null) {
				photo.setIndexOfPhoto(matchingPhotoData.getIndexOfPhoto());
			} else {
				selectedPhotoRemoved = true;
				photo.setSelected(false);
				photo.setIndexOfPhoto(-1);
				it.remove();
			}
		}
		if (selectedPhotoRemoved) {
			updateSelectionButtonMode();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * {@link LoadMediaResult} contains the results of loading a page of media
	 * from the {@link PhotoSource}.
	 * 
	 * 
	 */
	public static interface LoadMediaResult {
		public List<? extends Item> getItems();

		/**
		 * Shown to the user in an information dialog when it is not blank.
		 */
		public String getMessage();

		/**
		 * Decides whether scrolling near the end asks for another page.
		 */
		public boolean hasMoreMedia();
	}}
