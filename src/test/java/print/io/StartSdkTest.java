/*
 * Starts the SDK as a host app would, taking the screen version from the pio.screenVersion
 * property (V_1 when unset). It checks that the home screen class matches that version and that
 * the country defaults to US. It then lays out and draws the window into a PNG file under target.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import print.io.piopublic.ScreenVersion;

/**
 * The start command: a host app builds a PIOConfig pointing at the stand-in API server and starts
 * the SDK through PIO; the screen that opened is printed and its screenshot saved as
 * target/start-screen.png. -Dpio.screenVersion=V_2 starts the second screen flow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSdkTest {

	@After
	public void tearDown() throws Exception {
		clearStatics();
	}

	@Test
	public void startsTheSdkAsAHostAppWould() throws Exception {
		Activity host = startHost();
		PIOConfig config = hostConfig();
		// ScreenVersion.valueOf throws IllegalArgumentException for a name that isn't one of the
		// enum's constants.
		config.setScreenVersion(ScreenVersion.valueOf(System.getProperty("pio.screenVersion", "V_1")));
		ActivitySideMenu screen = startSdk(host, config);
		// The screen loads its products and their images from the stand-in server in the background.
		settle();

		System.out.println("Opened screen: " + screen.getClass().getName());
		assertEquals(PIOActivity.getHomeActivityClass(config.getScreenVersion()), screen.getClass());
		assertEquals("US", screen.getCountry().getCode());

		View decor = screen.getWindow().getDecorView();
		int width = screen.getResources().getDisplayMetrics().widthPixels;
		int height = screen.getResources().getDisplayMetrics().heightPixels;
		// The decor view is laid out at display size so draw has a size to render into. Native
		// graphics mode makes the drawn pixels real.
		layOut(decor, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/start-screen.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 is ignored.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
