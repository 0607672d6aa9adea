package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import print.io.beans.cart.CartItem;
import print.io.beans.producttemplate.Font;
import print.io.beans.producttemplate.Layer;
import print.io.beans.producttemplate.Space;
import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.view.CustomizeProductView;
import print.io.view.TouchImageView;

import unnamed.ArrangeDialog;
import unnamed.ImageEditDialog;
import unnamed.PhotoStorage;

/**
 * The customize screens driven as a shopper drives them, with photos already chosen, against the
 * stand-in API server: a single-photo product, a card, a photobook, a list product and the background
 * colour screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizeTest {

	private static final int CANVAS_WRAPS = 12;
	private static final String CANVAS_WRAPS_SKU = "CNV-8x10-ImageWrap";
	private static final int MINIBOOKS = 7;
	private static final String MINIBOOKS_SKU = "MNB-20";
	private static final int PRINTS = 1;
	private static final String PRINTS_SKU = "PRT-4x6-Glossy";
	private static final int FLAT_CARDS = 24;
	private static final String FLAT_CARDS_SKU = "FLC-5x7-Matte-10";
	private static final int PHONE_CASES = 17;
	private static final String PHONE_CASES_SKU = "PHC-iPhone6-Slim";
	private static final int COASTERS = 10;
	private static final String COASTERS_SKU = "CST-4";

	@Before
	public void setUp() throws Exception {
		Activity host = startHost();
		PhotoStorage.clearPhotos(RuntimeEnvironment.getApplication());
		PIOConfig config = hostConfig();
		config.setPhotoSources(Arrays.<PhotoSource> asList(new PhonePhotoSource()));
		PIO.start(host, config);
		settle();
	}

	@After
	public void tearDown() throws Exception {
		clearStatics();
	}

	@Test
	public void productIsArrangedRotatedAndAddedToTheCartThenReopened() throws Exception {
		choosePhotos(2);
		final ActivityCustomizeProduct screen = open(customizeIntent(ActivityCustomizeProduct.class, CANVAS_WRAPS, CANVAS_WRAPS_SKU));
		final CustomizeProductView view = screen.getCustomizeView();
		// One photo spot: the photos are arranged without asking.
		waitFor("photo placed", new Callable<Boolean>() {
			public Boolean call() {
				return isFull(view);
			}
		});
		settle();
		final Layer layer = view.getSpace().getFirstImageLayer();

		// Double tap on the photo opens the crop / rotate editor; rotating and saving turns it.
		Matrix before = new Matrix(layer.getContainer().matrix);
		new unnamed.CustomizeViewFactory().onLayerDoubleTap(view, layer.getId());
		ImageEditDialog editor = dialog(screen, ImageEditDialog.class);
		settle();
		TouchImageView image = (TouchImageView) editor.getView().findViewById(R.id.touchimageview_edit_image);
		assertNotNull(image);
		editor.getView().findViewById(R.id.textview_rotate).performClick();
		settle();
		editor.getView().findViewById(R.id.textview_save).performClick();
		settle();
		float[] values = new float[9];
		layer.getContainer().matrix.getValues(values);
		assertFalse("rotation left the matrix unchanged", layer.getContainer().matrix.equals(before));
		// A quarter turn puts the scale into the skew terms.
		assertTrue(Math.abs(values[Matrix.MSKEW_X]) > Math.abs(values[Matrix.MSCALE_X]));

		// Add to cart: the design goes into the cart at the server's price.
		screen.onClickOrder(null);
		waitFor("cart item added", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(1, cart().size());
		CartItem item = cart().get(0);
		assertEquals(CANVAS_WRAPS, item.getProductId());
		assertEquals(CANVAS_WRAPS_SKU, item.getProductVariant().getSku());
		assertTrue("no price", item.getPrice() > 0);
		final Matrix saved = item.getCustomizeProduct().getSpaces().get(0).getFirstImageLayer().getContainer().matrix;

		// Editing the item from the cart shows the same design, rotation included.
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), ActivityCustomizeProduct.class);
		edit.putExtra("CART_ITEM_POSITION", 0);
		ActivityController<ActivityCustomizeProduct> editing = Robolectric.buildActivity(ActivityCustomizeProduct.class, edit).setup();
		final ActivityCustomizeProduct again = editing.get();
		waitFor("design shown again", new Callable<Boolean>() {
			public Boolean call() {
				return isFull(again.getCustomizeView());
			}
		});
		Layer shown = again.getCustomizeView().getSpace().getFirstImageLayer();
		assertEquals(layer.getContainer().photoData.getImageUrl(), shown.getContainer().photoData.getImageUrl());
		assertEquals(saved, shown.getContainer().matrix);

		// An editor open when the screen is recreated closes, and the screen shows the design.
		new unnamed.CustomizeViewFactory().onLayerDoubleTap(again.getCustomizeView(), shown.getId());
		dialog(again, ImageEditDialog.class);
		editing.recreate();
		final ActivityCustomizeProduct recreated = editing.get();
		waitFor("design shown after recreation", new Callable<Boolean>() {
			public Boolean call() {
				return isFull(recreated.getCustomizeView());
			}
		});
		settle();
		assertNull(shownDialog(recreated, ImageEditDialog.class));
	}

	@Test
	public void dragSwapsTwoPhotos() throws Exception {
		choosePhotos(2);
		Intent intent = customizeIntent(ActivityCustomizeProduct.class, CANVAS_WRAPS, CANVAS_WRAPS_SKU);
		intent.putStringArrayListExtra("PRODUCT_BUILD_OPTION_NAMES", new java.util.ArrayList<String>(Arrays.asList("Collage")));
		final ActivityCustomizeProduct screen = open(intent);
		final CustomizeProductView view = screen.getCustomizeView();

		// Two photo spots: the shopper is asked how to arrange, and auto arrange fills both.
		ArrangeDialog arrange = dialog(screen, ArrangeDialog.class);
		arrange.getView().findViewById(R.id.button_auto_arrange).performClick();
		waitFor("photos placed", new Callable<Boolean>() {
			public Boolean call() {
				return isFull(view);
			}
		});
		settle();
		final List<Layer> layers = view.getSpace().getLayers(Layer.LayerType.IMAGE);
		assertEquals(2, layers.size());
		final String first = layers.get(0).getContainer().photoData.getImageUrl();
		final String second = layers.get(1).getContainer().photoData.getImageUrl();
		assertFalse(first.equals(second));

		// Dragging the first photo onto the second spot swaps the two.
		drag(view, layers.get(0), layers.get(1));
		waitFor("photos swapped", new Callable<Boolean>() {
			public Boolean call() {
				// The swapped photos are loaded again at their new spots before the view shows them.
				return isFull(view) && layers.get(0).getContainer().photoData.getImageUrl().equals(second)
						&& layers.get(1).getContainer().photoData.getImageUrl().equals(first);
			}
		});

		// Dragging a photo off the design takes it off its spot.
		drag(view, layers.get(1), null);
		settle();
		assertEquals(null, layers.get(1).getContainer());
	}

	/** A finger put down on one layer, moved to another (null: off the design) and lifted. */
	private static void drag(CustomizeProductView view, Layer from, Layer to) throws Exception {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		float scale = view.getGlobalScale();
		float fromX = (from.getX1() + from.getX2()) / 2f * scale;
		float fromY = (from.getY1() + from.getY2()) / 2f * scale;
		float toX = to == null ? -40 : (to.getX1() + to.getX2()) / 2f * scale;
		float toY = to == null ? -40 : (to.getY1() + to.getY2()) / 2f * scale;
		touch(view, android.view.MotionEvent.ACTION_DOWN, location, fromX, fromY);
		touch(view, android.view.MotionEvent.ACTION_MOVE, location, (fromX + toX) / 2, (fromY + toY) / 2);
		touch(view, android.view.MotionEvent.ACTION_MOVE, location, toX, toY);
		touch(view, android.view.MotionEvent.ACTION_UP, location, toX, toY);
	}

	private static void touch(android.view.View view, int action, int[] location, float x, float y) throws Exception {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent event = android.view.MotionEvent.obtain(now, now, action, location[0] + x, location[1] + y, 0);
		// Local coordinates within the view; the raw ones stay on the screen.
		event.offsetLocation(-location[0], -location[1]);
		view.onTouchEvent(event);
		event.recycle();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	@Test
	public void cardTakesTextAndAFontOnItsFrontAndBack() throws Exception {
		choosePhotos(2);
		// Photo selection's Next opens the card page by page: front, then back.
		ActivitySelectPhotos selection = open(customizeIntent(ActivitySelectPhotos.class, FLAT_CARDS, FLAT_CARDS_SKU));
		settle();
		selection.findViewById(R.id.textview_next).performClick();
		settle();
		final ActivityCustomizePhotobook screen = open(nextStarted(selection));
		final CustomizeProductView view = screen.getCustomizeView();
		waitFor("card shown", new Callable<Boolean>() {
			public Boolean call() {
				return isFull(view) && hasTextEditors(view);
			}
		});
		settle();

		// The card's text is open for typing; typing changes it.
		Layer front = view.getTextLayers().get(0);
		assertTrue(screen.findViewById(R.id.layout_text_editor).isShown());
		front.getEditText().setText("Happy days");
		assertEquals("Happy days", front.getText());

		// Tapping a font in the editor's font list sets it on the text.
		android.widget.LinearLayout fonts = (android.widget.LinearLayout) screen.findViewById(R.id.container_fonts);
		assertTrue("no fonts listed", fonts.getChildCount() > 1);
		android.view.View second = fonts.getChildAt(1);
		second.performClick();
		assertEquals(second.getTag(), front.getFont());
		assertNotSame(Font.values()[0], front.getFont());

		// Next turns to the back, which takes its own text; the card goes into the cart with both.
		screen.onClickTextClose(null);
		screen.findViewById(R.id.layout_forward_button).performClick();
		waitFor("back shown", new Callable<Boolean>() {
			public Boolean call() {
				return screen.getCurrentPageIndex() == 1 && isFull(view) && hasTextEditors(view);
			}
		});
		settle();
		view.getTextLayers().get(0).getEditText().setText("See you soon");
		screen.findViewById(R.id.textview_save_to_cart).performClick();
		waitFor("card in the cart", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		List<Space> sides = cart().get(0).getCustomizeProduct().getSpaces();
		assertEquals("Happy days", sides.get(0).getLayers(Layer.LayerType.TEXT).get(0).getText());
		assertEquals("See you soon", sides.get(1).getLayers(Layer.LayerType.TEXT).get(0).getText());
	}

	private static boolean hasTextEditors(CustomizeProductView view) {
		for (Layer text : view.getTextLayers()) {
			if (text.getEditText() == null) {
				return false;
			}
		}
		return !view.getTextLayers().isEmpty();
	}

	@Test
	public void photobookTurnsPagesAndRefusesTheCartUntilEveryPageIsFull() throws Exception {
		choosePhotos(3);
		final ActivityCustomizePhotobook screen = open(customizeIntent(ActivityCustomizePhotobook.class, MINIBOOKS, MINIBOOKS_SKU));
		final CustomizeProductView view = screen.getCustomizeView();
		// A new book is filled at random, page by page.
		waitFor("book filled", new Callable<Boolean>() {
			public Boolean call() {
				if (screen.getCustomizeProduct() == null) {
					return false;
				}
				for (Space space : screen.getCustomizeProduct().getSpaces()) {
					if (!space.isFull()) {
						return false;
					}
				}
				return isFull(view);
			}
		});
		settle();
		assertTrue(screen.getTotalPages() > 2);

		// Next turns the page.
		screen.onClickNext(null);
		waitFor("second page", new Callable<Boolean>() {
			public Boolean call() {
				return screen.getCurrentPageIndex() == 1 && view.getSpace() == screen.getCustomizeProduct().getSpaces().get(1);
			}
		});
		settle();

		// With a photo taken off the last page, "save to cart" asks to arrange instead of saving.
		Space last = screen.getCustomizeProduct().getSpaces().get(screen.getTotalPages() - 1);
		last.getFirstImageLayer().setContainer(null);
		screen.onClickSaveToCart(null);
		ArrangeDialog arrange = dialog(screen, ArrangeDialog.class);
		assertEquals(0, cart().size());
		assertFalse(screen.isFinishing());

		// Auto arrange fills the empty page and the book goes into the cart.
		arrange.getView().findViewById(R.id.button_auto_arrange).performClick();
		waitFor("book in the cart", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(1, cart().size());
		assertEquals(MINIBOOKS, cart().get(0).getProductId());
		assertTrue(cart().get(0).getCustomizeProduct().getSpaces().get(screen.getTotalPages() - 1).isFull());
	}

	@Test
	@Config(qualifiers = "h1000dp") // rows are as tall as the print: three on screen
	public void listChangesQuantitiesRemovesAPrintAndAddsToTheCart() throws Exception {
		choosePhotos(3);
		final ActivityCustomizeList screen = open(customizeIntent(ActivityCustomizeList.class, PRINTS, PRINTS_SKU));
		final ListView list = (ListView) screen.findViewById(R.id.listview_stickerbook);
		// One row per photo (after the header); the title counts the prints.
		waitFor("rows shown", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == 4 && list.getChildCount() >= 4;
			}
		});
		settle();
		// The screen's loading is over: its progress is gone.
		assertFalse("progress left showing", screen.getProgressDialog().isShowing());
		// Each print's photo is rendered at the size of its row's photo view, so it fills the print.
		unnamed.SpaceRowHolder row = (unnamed.SpaceRowHolder) list.getChildAt(1).getTag();
		assertEquals(row.pageImage.getHeight(), row.pageImage.getDrawable().getIntrinsicHeight());
		final TextView total = (TextView) screen.findViewById(R.id.textview_quantity);
		assertEquals("3 Photos", total.getText().toString());

		// Plus on the first print: two copies of it.
		list.getChildAt(1).findViewById(R.id.button_plus).performClick();
		settle();
		assertEquals("4 Photos", total.getText().toString());

		// Minus on a print with one copy asks, then removes it.
		list.getChildAt(2).findViewById(R.id.button_minus).performClick();
		unnamed.ConfirmDialogs confirm = dialog(screen, unnamed.ConfirmDialogs.class);
		confirm.getView().findViewById(R.id.button_yes).performClick();
		settle();
		assertEquals("3 Photos", total.getText().toString());
		assertEquals(2, PhotoStorage.loadPhotos(screen).size());

		screen.onClickOrder(null);
		waitFor("prints in the cart", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		assertEquals(1, cart().size());
		assertEquals(PRINTS, cart().get(0).getProductId());
		assertEquals(3, cart().get(0).getQuantity());
		assertEquals(2, cart().get(0).getCustomizeProduct().getSpaces().size());
	}

	@Test
	public void coastersOfOneDesignGoIntoTheCartAsOneDesignOnFour() throws Exception {
		choosePhotos(1);
		Intent intent = customizeIntent(ActivityCustomizeProduct.class, COASTERS, COASTERS_SKU);
		intent.putExtra("PRODUCT_COASTERS_TYPE", 1);
		final ActivityCustomizeProduct screen = open(intent);
		waitFor("photo placed", new Callable<Boolean>() {
			public Boolean call() {
				return isFull(screen.getCustomizeView());
			}
		});
		assertEquals(1, screen.getTotalPages());
		screen.onClickOrder(null);
		waitFor("coasters in the cart", new Callable<Boolean>() {
			public Boolean call() {
				return screen.isFinishing();
			}
		});
		List<Space> spaces = cart().get(0).getCustomizeProduct().getSpaces();
		assertEquals(1, spaces.size());
		assertEquals(4, spaces.get(0).getQuantity());
	}

	@Test
	public void backgroundScreenReturnsThePickedColour() throws Exception {
		Intent intent = customizeIntent(ActivityOptionBackground.class, PHONE_CASES, PHONE_CASES_SKU);
		intent.putExtra("PRODUCT_COLOR", -2);
		final ActivityOptionBackground screen = open(intent);
		final TextView step = (TextView) screen.findViewById(R.id.textview_step_choose_color);
		waitFor("product loaded", new Callable<Boolean>() {
			public Boolean call() {
				return step.getText().length() > 0;
			}
		});
		screen.findViewById(R.id.image_view_icon_case_blue).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(-15030339, shadowOf(screen).getResultIntent().getIntExtra("PRODUCT_COLOR", -2));
	}
}
