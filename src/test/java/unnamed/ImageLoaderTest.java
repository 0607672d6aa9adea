/*
 * Tests the image loader over real http against a JDK HttpServer bound to a free port on
 * 127.0.0.1. The server serves /image.png, a 300x300 PNG encoded with Bitmap, and /missing.png,
 * which answers 404. recorder resets the shared loaded and done fields and returns a callback that
 * sets them, and each test waits on done before checking loaded. The last test checks where
 * ImageStorage places a product preview when the context has no external files directory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static print.io.SdkTestSupport.waitFor;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import print.io.imageloader.MyImageView;

/**
 * Image loading over http (a server on 127.0.0.1), as the product screens load their images, which
 * no screen test looks at: a failure reported as null, views bound through the memory cache; and
 * where a product preview is kept without shared storage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	private HttpServer server;
	/**
	 * Built from the port the server actually got, since it binds to port 0.
	 */
	private String baseUrl;
	private Context context;

	private RecyclableBitmapDrawable loaded;
	/**
	 * Set by the callbacks and polled by waitFor.
	 */
	private boolean done;

	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF336699);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Before
	public void setUp() throws IOException {
		context = RuntimeEnvironment.getApplication();
		final byte[] image = png(300, 300);
		// Port 0 lets the system pick a free port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/image.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, image.length);
				OutputStream body = exchange.getResponseBody();
				body.write(image);
				body.close();
			}
		});
		server.createContext("/missing.png", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A length of -1 sends the 404 with no body.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private BitmapLoadCallback recorder() {
		// Resetting the fields first keeps a previous result from satisfying the next wait.
		loaded = null;
		done = false;
		return new BitmapLoadCallback() {
			@Override
			public void onBitmapLoaded(RecyclableBitmapDrawable bitmap) {
				loaded = bitmap;
				done = true;
			}
		};
	}

	@Test
	public void loadsOverHttpAndReportsFailureAsNull() throws Exception {
		ImageLoader.loadBitmap(context, baseUrl + "/image.png", 0, 0, recorder());
		waitFor("the callback ran", () -> done);
		// The served image is 300 pixels wide, and the loaded bitmap keeps that width.
		assertEquals(300, loaded.getBitmap().getWidth());

		ImageLoader.loadBitmap(context, baseUrl + "/missing.png", 0, recorder());
		waitFor("the callback ran", () -> done);
		// A 404 still runs the callback, with null instead of a drawable.
		assertNull(loaded);
	}

	@Test
	public void bindsToViewsThroughTheMemoryCache() throws Exception {
		MyImageView view = new MyImageView(context);
		final boolean[] success = { false };
		done = false;
		ImageLoader.load(context, baseUrl + "/image.png", view, 0, 150, new ImageLoader.ImageLoadCallback() {
			@Override
			public void onImageLoaded(boolean ok, RecyclableBitmapDrawable drawable) {
				success[0] = ok;
				done = true;
			}
		});
		waitFor("the callback ran", () -> done);
		assertTrue(success[0]);
		assertTrue(view.getDrawable() instanceof RecyclableBitmapDrawable);
		// MyImageView records the cache key of the image bound to it.
		assertNotNull(view.getCacheKey());

		// The second view gets the cached image at once.
		ImageView other = new ImageView(context);
		done = false;
		success[0] = false;
		ImageLoader.load(context, baseUrl + "/image.png", other, 0, 150, new ImageLoader.ImageLoadCallback() {
			@Override
			public void onImageLoaded(boolean ok, RecyclableBitmapDrawable drawable) {
				success[0] = ok;
				done = true;
			}
		});
		// Checked with no wait: a memory-cache hit completes during the load call.
		assertTrue(done && success[0]);
		// Both views get the same cached drawable instance.
		assertSame(view.getDrawable(), other.getDrawable());
	}

	@Test
	public void previewPathWithoutSharedStorageLiesInTheAppsOwnFiles() {
		Context noSharedStorage = new ContextWrapper(context) {
			@Override
			public File getExternalFilesDir(String type) {
				// Returning null makes this context look as if it has no shared storage.
				return null;
			}
		};
		String path = ImageStorage.getProductPreviewPath(noSharedStorage, "canvas");
		assertTrue(path, path.startsWith(new File(context.getFilesDir(), "ProductV2Preview").getAbsolutePath()));
		// The preview's parent directory exists once the path is returned.
		assertTrue(new File(path).getParentFile().isDirectory());
	}
}
