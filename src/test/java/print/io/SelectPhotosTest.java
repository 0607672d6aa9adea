package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ApiServer;

import print.io.photosource.PhotoSource;
import print.io.photosource.defaultgenericimpl.DialogPhotoSourceLogin;
import print.io.photosource.defaultgenericimpl.items.BackItem;
import print.io.photosource.defaultgenericimpl.items.Folder;
import print.io.photosource.defaultgenericimpl.items.Photo;
import print.io.photosource.impl.facebook.FacebookPhotoSource;
import print.io.photosource.impl.instagram.Instagram;
import print.io.photosource.impl.instagram.InstagramPhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.photosource.impl.photobucket.PhotobucketPhotoSource;
import print.io.photosource.impl.picasa.PicasaPhotoSource;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;

import unnamed.ConfirmDialogs;
import unnamed.PhotoStorage;
import unnamed.ResultDialogs;

/**
 * Photo selection driven as a shopper drives it: the photo sources' buttons, the phone's folders
 * and photos, selecting and unselecting, select all up to the product's maximum, Next, and the
 * sign-in of online sources that can't be reached here.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectPhotosTest {

	/**
	 * The device's media store: images in two folders ("Camera" with 12, "Screenshots" with 2).
	 */
	public static class FakeMediaStore extends ContentProvider {
		/**
		 * Static, so setUp must clear it before refilling. Each row follows the six columns built
		 * in query: id, file path, bucket id, bucket name, width, height.
		 */
		static final List<Object[]> ROWS = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			// Returning true marks the provider as created.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The uri, projection, selection and sort order are ignored, so every query returns
			// all rows. The phone source's folders therefore come only from the bucket columns.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.WIDTH,
					MediaStore.Images.Media.HEIGHT });
			for (Object[] row : ROWS) {
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as a PNG image.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: insert returns null, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** A photo product (minibooks, a photobook of 10 photos) with a single variant. */
	private static final int MINIBOOKS = 7;
	/**
	 * Expected in the PRODUCT_VARIANT_SKU extra of both the selection intent and the customize
	 * intent.
	 */
	private static final String MINIBOOKS_SKU = "MNB-20";
	/**
	 * The counter's suffix ("/10") and the count at which select all and further taps stop.
	 */
	private static final int MAX_PHOTOS = 10;

	/** The smallest valid PNG (1x1). */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0,
			1, 8, 2, 0, 0, 0, (byte) 0x90, 'w', 'S', (byte) 0xde, 0, 0, 0, 12, 'I', 'D', 'A', 'T', 8, (byte) 0xd7, 99, (byte) 0xf8,
			(byte) 0xcf, (byte) 0xc0, 0, 0, 3, 1, 1, 0, 0x18, (byte) 0xdd, (byte) 0x8d, (byte) 0xb0, 0, 0, 0, 0, 'I', 'E', 'N', 'D',
			(byte) 0xae, 'B', 0x60, (byte) 0x82 };

	private Activity host;
	private List<String> preselected;

	@Before
	public void setUp() throws Exception {
		host = startHost();
		// Photos stored by an earlier test are removed, so the saved count checked after Next
		// covers only this test's selection.
		PhotoStorage.clearPhotos(RuntimeEnvironment.getApplication());

		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dcim");
		dir.mkdirs();
		// ROWS is static, so without this each test would add another fourteen rows and a second
		// test would see 28.
		FakeMediaStore.ROWS.clear();
		for (int i = 0; i < 14; i++) {
			File image = new File(dir, "image" + i + ".png");
			FileOutputStream out = new FileOutputStream(image);
			out.write(PNG);
			out.close();
			// Files 0 to 11 go to bucket "1" (Camera) and 12 and 13 to bucket "2" (Screenshots),
			// giving the 12 and 2 photos that openCameraFolder checks. Ids run from 1 to 14.
			boolean camera = i < 12;
			FakeMediaStore.ROWS.add(new Object[] { i + 1, image.getAbsolutePath(), camera ? "1" : "2", camera ? "Camera" : "Screenshots", 3000, 3000 });
		}
		// Registered under MediaStore.AUTHORITY, so the SDK's media-store queries reach
		// FakeMediaStore.
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);

		File preselectedDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "host");
		preselectedDir.mkdirs();
		preselected = new ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			File image = new File(preselectedDir, "preselected" + i + ".png");
			FileOutputStream out = new FileOutputStream(image);
			out.write(PNG);
			out.close();
			preselected.add("file://" + image.getAbsolutePath());
		}
	}

	@After
	public void tearDown() throws Exception {
		clearStatics();
	}

	/**
	 * Starts the SDK with the phone, preselected and three online sources, opens the product's
	 * details and taps "Create it"; returns the photo selection it opened once its product is in.
	 */
	private ActivitySelectPhotos openSelection() throws Exception {
		PIOConfig config = hostConfig();
		config.setImageUris(preselected);
		InstagramPhotoSource instagram = new InstagramPhotoSource();
		instagram.setClientId("client");
		instagram.setCallbackUri("sdkhost://instagram");
		// Six sources are set up. sourceButton looks buttons up by label, so the tests don't
		// depend on this order.
		config.setPhotoSources(Arrays.<PhotoSource> asList(new PhonePhotoSource(), new PreselectedPhotoSource(), instagram,
				new FacebookPhotoSource(), new PicasaPhotoSource(), new PhotobucketPhotoSource()));
		PIO.start(host, config);
		nextStarted(host);

		// MINIBOOKS is the product id. The same number is later expected in the customize intent's
		// PRODUCT_ID extra.
		ActivityProductDetails details = openDetails(ActivityProductDetails.class, MINIBOOKS);
		details.findViewById(R.id.button_create_it).performClick();
		settle();
		// Photobooks first say how many photos they take.
		Fragment info = details.getSupportFragmentManager().findFragmentByTag("PIO_DIALOG");
		// The dialog is found under the tag "PIO_DIALOG". The selection intent is read from
		// details only after its OK is tapped.
		assertTrue(info instanceof ResultDialogs);
		info.getView().findViewById(R.id.button_ok).performClick();
		settle();
		Intent intent = nextStarted(details);
		assertEquals(ActivitySelectPhotos.class.getName(), intent.getComponent().getClassName());
		assertEquals(MINIBOOKS_SKU, intent.getStringExtra("PRODUCT_VARIANT_SKU"));

		final ActivitySelectPhotos selection = open(intent);
		// The product loads asynchronously, so this waits until the counter carries "/10", e.g.
		// "2/10 Images" with the two preselected photos.
		waitFor("product in", new Callable<Boolean>() {
			public Boolean call() {
				return count(selection).contains("/" + MAX_PHOTOS);
			}
		});
		settle();
		return selection;
	}

	/**
	 * Counter text in the form "<selected>/<max> Images".
	 */
	private static String count(ActivitySelectPhotos selection) {
		return ((TextView) selection.findViewById(R.id.textview_pic_num)).getText().toString();
	}

	/** The source button whose label is the given name. */
	private static View sourceButton(ActivitySelectPhotos selection, String name) {
		// Source buttons are spread over two rows. Both rows are scanned, and each child's
		// textview_photo_text must equal the name exactly. An AssertionError follows if none does.
		for (int row : new int[] { R.id.dummy_1, R.id.dummy_2 }) {
			LinearLayout layout = (LinearLayout) selection.findViewById(row);
			for (int i = 0; i < layout.getChildCount(); i++) {
				View button = layout.getChildAt(i);
				if (name.equals(((TextView) button.findViewById(R.id.textview_photo_text)).getText().toString())) {
					return button;
				}
			}
		}
		throw new AssertionError("no source button " + name);
	}

	private static GridView grid(ActivitySelectPhotos selection) {
		return (GridView) selection.findViewById(R.id.gridview_photos);
	}

	/** Waits until the grid shows the items of a load (its first item of the given kind). */
	private static void waitForItems(final ActivitySelectPhotos selection, final Class<?> firstKind) throws Exception {
		waitFor("items shown", new Callable<Boolean>() {
			public Boolean call() {
				GridView grid = grid(selection);
				// Checking the first item's kind tells one load from the one before, since the
				// grid can still hold the previous items. Folder is expected at the phone source's
				// top level, BackItem inside a folder and Photo for the preselected source. The
				// empty view must also be hidden.
				return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0
						&& firstKind.isInstance(grid.getAdapter().getItem(0)) && selection.findViewById(R.id.textview_empty).getVisibility() != View.VISIBLE;
			}
		});
		settle();
	}

	private static void tap(GridView grid, int position) throws Exception {
		// The item is chosen by position alone: no view and an id of 0 are passed.
		grid.performItemClick(null, position, 0);
		settle();
	}

	/** Opens the phone source and its "Camera" folder; returns the grid. */
	private static GridView openCameraFolder(ActivitySelectPhotos selection) throws Exception {
		sourceButton(selection, selection.getString(R.string.phone)).performClick();
		waitForItems(selection, Folder.class);
		GridView grid = grid(selection);
		// The phone source shows one Folder per bucket, so two here, Camera first.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Camera", ((Folder) grid.getAdapter().getItem(0)).getTitle());
		assertEquals(12, ((Folder) grid.getAdapter().getItem(0)).getPhotosCount());
		assertEquals("Screenshots", ((Folder) grid.getAdapter().getItem(1)).getTitle());
		// Opening Camera yields a grid that starts with a BackItem followed by its 12 photos.
		tap(grid, 0);
		waitForItems(selection, BackItem.class);
		return grid(selection);
	}

	private static Fragment dialog(ActivitySelectPhotos selection) {
		// Result and confirm dialogs share the tag "PIO_DIALOG".
		return selection.getSupportFragmentManager().findFragmentByTag("PIO_DIALOG");
	}

	@Test
	public void createItOpensSelectionWithThePreselectedPhotos() throws Exception {
		ActivitySelectPhotos selection = openSelection();
		// The preselected photos count as selected from the start.
		assertEquals("2/" + MAX_PHOTOS + " Images", count(selection));

		sourceButton(selection, selection.getString(R.string.preselected)).performClick();
		waitForItems(selection, Photo.class);
		GridView grid = grid(selection);
		assertEquals(2, grid.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			Photo photo = (Photo) grid.getAdapter().getItem(i);
			assertEquals(preselected.get(i), photo.getImageUrl());
			assertTrue(photo.isSelected());
			// getIndexOfPhoto is the zero-based selection order. The preselected photos take 0 and
			// 1 in the order of setImageUris.
			assertEquals(i, photo.getIndexOfPhoto());
		}
	}

	@Test
	public void phoneSourceListsFoldersAndSelectionKeepsCountAndOrder() throws Exception {
		ActivitySelectPhotos selection = openSelection();
		GridView grid = openCameraFolder(selection);
		// Position 0 is the BackItem, so photo n of the folder sits at position n.
		assertEquals(1 + 12, grid.getAdapter().getCount());

		tap(grid, 3);
		Photo third = (Photo) grid.getAdapter().getItem(3);
		assertTrue(third.isSelected());
		// Indexes 0 and 1 are held by the preselected photos, so this first new pick gets 2.
		assertEquals(2, third.getIndexOfPhoto());
		tap(grid, 1);
		Photo first = (Photo) grid.getAdapter().getItem(1);
		// Selected after the third photo, so it gets the next index, 3, and the count becomes 2 +
		// 2 = 4.
		assertEquals(3, first.getIndexOfPhoto());
		assertEquals("4/" + MAX_PHOTOS + " Images", count(selection));

		// Unselecting moves the later photos up by one.
		tap(grid, 3);
		// Tapping a selected photo unselects it. The photo with index 3 moves to 2, and the count
		// drops to 3.
		assertTrue(!third.isSelected());
		assertEquals(2, first.getIndexOfPhoto());
		assertEquals("3/" + MAX_PHOTOS + " Images", count(selection));

		// Back item, then back to the folders.
		tap(grid, 0);
		waitForItems(selection, Folder.class);
	}

	@Test
	public void selectAllStopsAtTheMaximumAndNextOpensCustomize() throws Exception {
		ActivitySelectPhotos selection = openSelection();

		// Fewer photos than the product takes: Next asks first; "No" stays here.
		selection.findViewById(R.id.textview_next).performClick();
		settle();
		Fragment question = dialog(selection);
		assertTrue(question instanceof ConfirmDialogs);
		question.getView().findViewById(R.id.button_no).performClick();
		settle();
		// "No" starts no activity.
		assertEquals(null, shadowOf(selection).getNextStartedActivity());

		GridView grid = openCameraFolder(selection);
		TextView selectAll = (TextView) selection.findViewById(R.id.textview_select_all_button);
		assertEquals(View.VISIBLE, selectAll.getVisibility());
		assertEquals(selection.getString(R.string.select_all), selectAll.getText().toString());
		// Two photos are already selected, so select all takes only eight of the folder's twelve,
		// and the counter reaches 10/10.
		selectAll.performClick();
		settle();
		assertEquals(MAX_PHOTOS + "/" + MAX_PHOTOS + " Images", count(selection));
		int selected = 0;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object item = grid.getAdapter().getItem(i);
			if (item instanceof Photo && ((Photo) item).isSelected()) {
				selected++;
			}
		}
		// Two preselected photos plus eight of this folder.
		assertEquals(MAX_PHOTOS - 2, selected);
		// Once everything allowed is selected, the button's label switches to deselect all.
		assertEquals(selection.getString(R.string.deselect_all), selectAll.getText().toString());

		// A photo past the maximum is refused.
		tap(grid, 12);
		// Position 12 is the folder's last photo. It must be among the four that select all left
		// out, and tapping it changes neither its state nor the counter.
		assertTrue(!((Photo) grid.getAdapter().getItem(12)).isSelected());
		assertEquals(MAX_PHOTOS + "/" + MAX_PHOTOS + " Images", count(selection));

		selection.findViewById(R.id.textview_next).performClick();
		settle();
		// At 10/10, Next opens the photobook customize screen directly, with no question this
		// time.
		Intent customize = nextStarted(selection);
		assertEquals(ActivityCustomizePhotobook.class.getName(), customize.getComponent().getClassName());
		assertEquals(MINIBOOKS, customize.getIntExtra("PRODUCT_ID", -1));
		assertEquals(MINIBOOKS_SKU, customize.getStringExtra("PRODUCT_VARIANT_SKU"));
		// All ten selected photos, preselected ones included, have been saved to PhotoStorage.
		assertEquals(MAX_PHOTOS, PhotoStorage.loadPhotos(selection).size());
	}

	@Test
	public void onlineSourcesShowTheirLoginOrErrorAndTheScreenStillWorks() throws Exception {
		final ActivitySelectPhotos selection = openSelection();

		// Instagram signs in in its own web screen.
		sourceButton(selection, selection.getString(R.string.instagram)).performClick();
		settle();
		Intent login = nextStarted(selection);
		// Instagram's sign-in is an activity of its own rather than a dialog.
		assertEquals(Instagram.class.getName(), login.getComponent().getClassName());

		// Facebook: nobody is signed in; Picasa: no Google account on the device.
		for (int name : new int[] { R.string.facebook, R.string.picasa }) {
			final String source = selection.getString(name);
			sourceButton(selection, source).performClick();
			settle();
			Fragment error = dialog(selection);
			assertTrue(error instanceof ResultDialogs);
			String message = ((TextView) error.getView().findViewById(R.id.dialog_message)).getText().toString();
			// The message is the failed_to_login_to_photo_source string with the source's own name
			// filled in.
			assertEquals(selection.getString(R.string.failed_to_login_to_photo_source, source), message);
			error.getView().findViewById(R.id.button_ok).performClick();
			settle();
		}

		// Photobucket asks for a user name and password; the server turns them down.
		sourceButton(selection, selection.getString(R.string.photobucket)).performClick();
		settle();
		// The login dialog has its own tag, so it stays findable while a "PIO_DIALOG" result
		// dialog is shown over it.
		final Fragment loginDialog = selection.getSupportFragmentManager().findFragmentByTag("DialogPhotoSourceLogin");
		assertTrue(loginDialog instanceof DialogPhotoSourceLogin);
		((EditText) loginDialog.getView().findViewById(R.id.edittext_username)).setText("shopper");
		((EditText) loginDialog.getView().findViewById(R.id.edittext_password)).setText("secret");
		loginDialog.getView().findViewById(R.id.button_login).performClick();
		// The login request runs asynchronously, so this waits until a result dialog exists and
		// has its view.
		waitFor("login refused", new Callable<Boolean>() {
			public Boolean call() {
				return dialog(selection) instanceof ResultDialogs && dialog(selection).getView() != null;
			}
		});
		settle();
		String refused = ((TextView) dialog(selection).getView().findViewById(R.id.dialog_message)).getText().toString();
		assertEquals(selection.getString(R.string.failed_to_login_to_photo_source, selection.getString(R.string.photobucket)), refused);
		// The password went in the request's body, not in its URL.
		assertFalse(ApiServer.getCurrent().getLastQuery("photobucketv2").contains("secret"));
		dialog(selection).getView().findViewById(R.id.button_ok).performClick();
		// The login dialog outlives the result dialog's OK and is closed by its own cancel.
		loginDialog.getView().findViewById(R.id.button_cancel).performClick();
		settle();

		// Backed out with Back while the server is still answering: the late answer is dropped.
		sourceButton(selection, selection.getString(R.string.photobucket)).performClick();
		settle();
		final DialogPhotoSourceLogin pending = (DialogPhotoSourceLogin) selection.getSupportFragmentManager().findFragmentByTag("DialogPhotoSourceLogin");
		// The real callback is kept so the wrapper below can forward to it after its delay.
		final DialogPhotoSourceLogin.DialogPhotoSourceLoginCallback callback = pending.getLoginCallback();
		// Holds the login thread inside attemptLogin until the dialog has been cancelled. This
		// makes the real login answer arrive only after the dialog is gone.
		final CountDownLatch answer = new CountDownLatch(1);
		// Written from the login thread and read from the test thread, hence a concurrent list.
		// Any entry fails the check below.
		final List<Object> lateResults = new CopyOnWriteArrayList<Object>();
		// A one-element array, so the anonymous callback can hand its thread to the test for join.
		final Thread[] loginThread = new Thread[1];
		pending.setLoginCallback(new DialogPhotoSourceLogin.DialogPhotoSourceLoginCallback() {
			public boolean attemptLogin(String username, String password) {
				loginThread[0] = Thread.currentThread();
				// An exception on the login thread is recorded as a late result instead of being
				// lost, so a crash on the late answer fails the test.
				loginThread[0].setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
					public void uncaughtException(Thread thread, Throwable failure) {
						lateResults.add(failure);
					}
				});
				try {
					answer.await();
				} catch (InterruptedException e) {
					// If interrupted, the wait reports failure without calling the real login.
					return false;
				}
				return callback.attemptLogin(username, password);
			}

			public void onCancel() {
				callback.onCancel();
			}

			public void onLoginComplete(boolean success, String errorMessage) {
				// Every onLoginComplete call is recorded, so a late answer that still reaches the
				// callback shows up here.
				lateResults.add(String.valueOf(errorMessage));
				callback.onLoginComplete(success, errorMessage);
			}
		});
		((EditText) pending.getView().findViewById(R.id.edittext_username)).setText("shopper");
		((EditText) pending.getView().findViewById(R.id.edittext_password)).setText("secret");
		pending.getView().findViewById(R.id.button_login).performClick();
		// Cancelled right after the click, while the login thread is still held at the latch.
		pending.getDialog().cancel();
		settle();
		// Releasing the latch lets the real login run now that the dialog is cancelled. The join
		// then waits up to ten seconds for that thread to finish.
		answer.countDown();
		loginThread[0].join(10000);
		settle();
		// Neither a completion call nor an uncaught exception came from the late answer.
		assertEquals(new ArrayList<Object>(), lateResults);
		// No result dialog was shown for the late answer.
		assertFalse(dialog(selection) instanceof ResultDialogs);

		// The phone source still opens.
		openCameraFolder(selection);
	}
}
