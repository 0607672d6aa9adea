package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

	/** The host app's activity. */
	public static class HostActivity extends Activity {
	}

	@Test
	public void startsTheSdkAsAHostAppWould() throws Exception {
		String apiUrl = standin.ApiServer.start(0);
		Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();

		PIOConfig config = new PIOConfig();
		config.setApiUrl(apiUrl);
		config.setHostAppActivity(HostActivity.class.getName());
		config.setScreenVersion(ScreenVersion.valueOf(System.getProperty("pio.screenVersion", "V_1")));
		PIO.start(host, config);

		Intent intent = shadowOf(host).getNextStartedActivity();
		assertNotNull("PIO.start opened no screen", intent);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(screenClass, intent).setup().get();
		// The screen loads its data from the stand-in server in the background.
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}

		System.out.println("Opened screen: " + screenClass.getName());
		assertEquals(PIOActivity.getHomeActivityClass(config.getScreenVersion()), screenClass);
		assertEquals("US", ((ActivitySideMenu) screen).getCountry().getCode());

		View decor = screen.getWindow().getDecorView();
		int width = 480;
		int height = 800;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/start-screen.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
