/*
 * Exercises the SDK's shell from the activity startHost returns. Each test starts the SDK through
 * startSdk or PIO.start with hostConfig, clicks side-menu entries and checks which activity each
 * one starts. Countries and currencies are picked with choose, which waits for the list to fill
 * and clicks the row whose code matches. clearStatics runs after every test, and two tests also
 * call it midway to imitate process death, so the config and choices must come back without the
 * static state.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static print.io.SdkTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.piopublic.SideMenuButton;

import unnamed.BugReportSender;
import unnamed.CrashReport;
import unnamed.ReportStorage;
import unnamed.ResultDialogs;

/**
 * The start and the shell, driven as a host app and a shopper would: PIO's start, the side menu
 * and its screens, country and currency, exit, the config coming back after process death, and
 * the what's-new dialog and crash reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	private Activity host;

	@Before
	public void setUp() throws Exception {
		host = startHost();
	}

	@After
	public void tearDown() throws Exception {
		clearStatics();
	}

	@Test
	public void sideMenuOpensAndCloses() throws Exception {
		ActivitySideMenu home = startSdk(host, hostConfig());
		// The menu starts closed, and the same menu icon both opens and closes it.
		assertFalse(home.getSlidingMenu().isMenuShowing());

		home.findViewById(R.id.imageview_menu).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		assertEquals(View.VISIBLE, home.findViewById(R.id.scroll_view_side_menu).getVisibility());

		home.findViewById(R.id.imageview_menu).performClick();
		assertFalse(home.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void sideMenuButtonsOpenTheInfoScreens() throws Exception {
		ActivitySideMenu home = startSdk(host, hostConfig());
		home.findViewById(R.id.imageview_menu).performClick();

		home.findViewById(R.id.side_menu_about).performClick();
		assertEquals(ActivityAbout.class.getName(), nextStarted(home).getComponent().getClassName());

		home.findViewById(R.id.side_menu_how_it_works).performClick();
		assertEquals(ActivityHowItWorks.class.getName(), nextStarted(home).getComponent().getClassName());

		home.findViewById(R.id.side_menu_help).performClick();
		Intent help = nextStarted(home);
		assertEquals(ActivityHelp.class.getName(), help.getComponent().getClassName());
		// Only the help screen is actually opened, to check that it holds a web view.
		ActivityHelp helpScreen = open(help);
		assertNotNull(helpScreen.findViewById(R.id.webview));

		home.findViewById(R.id.imageview_menu).performClick();
		home.findViewById(R.id.layout_change_country).performClick();
		assertEquals(ActivityCountry.class.getName(), nextStarted(home).getComponent().getClassName());

		home.findViewById(R.id.layout_change_currency).performClick();
		assertEquals(ActivityCurrency.class.getName(), nextStarted(home).getComponent().getClassName());

		// The About screen is opened directly, and its back button must finish it.
		ActivityAbout about = open(new Intent(home, ActivityAbout.class));
		about.findViewById(R.id.layout_back_button).performClick();
		assertTrue(about.isFinishing());
	}

	private static int positionOf(ListAdapter adapter, String code) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The adapter holds either Country or Currency items. Any other item fails the cast to
			// Currency.
			String itemCode = item instanceof Country ? ((Country) item).getCode() : ((Currency) item).getCode();
			if (code.equals(itemCode)) {
				return i;
			}
		}
		// A code missing from the list fails the test with that code in the message.
		throw new AssertionError(code + " not in the list");
	}

	static void choose(final ListView list, String code) throws Exception {
		waitFor("list filled", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		int position = positionOf(list.getAdapter(), code);
		// A real row view is built and the position is passed as the id, as a tap on the list
		// would do.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void choosingCanadaAndCadChangesTheMenuAndSurvivesARestart() throws Exception {
		ActivitySideMenu home = startSdk(host, hostConfig());
		// Read before the change so the test can show that the label changed afterwards.
		String currencyShownBefore = ((TextView) home.findViewById(R.id.text_view_change_currency)).getText().toString();

		ActivityCountry countryScreen = open(new Intent(home, ActivityCountry.class));
		choose((ListView) countryScreen.findViewById(R.id.listview_choose_country), "CA");
		assertTrue(countryScreen.isFinishing());

		ActivityCurrency currencyScreen = open(new Intent(home, ActivityCurrency.class));
		choose((ListView) currencyScreen.findViewById(R.id.listview_choose_currency), "CAD");
		assertTrue(currencyScreen.isFinishing());
		// Choosing finishes both screens; settle lets the choices take effect before the config is
		// read.
		settle();

		assertEquals("CA", PIO.getConfig().getCountryCode());
		assertEquals("CAD", PIO.getConfig().getCurrencyCode());

		// The process is killed and the host starts the SDK again with its own config.
		clearStatics();
		ActivitySideMenu again = startSdk(host, hostConfig());
		assertEquals("CA", again.getCountry().getCode());
		assertEquals("CAD", again.getCurrency().getCode());
		String currencyShown = ((TextView) again.findViewById(R.id.text_view_change_currency)).getText().toString();
		// The menu's currency label is the currency's format with its "{1}" placeholder removed.
		// For CAD this label differs from the one shown at the start.
		assertEquals(again.getCurrency().getFormat().replace("{1}", ""), currencyShown);
		assertNotEquals(currencyShownBefore, currencyShown);
	}

	@Test
	public void exitReturnsToTheHostActivity() throws Exception {
		PIOConfig config = hostConfig();
		// Listing EXIT among the top buttons is what puts an exit entry in the menu.
		config.setSideMenuButtonsTop(Arrays.asList(SideMenuButton.PRODUCTS, SideMenuButton.EXIT));
		ActivitySideMenu home = startSdk(host, config);
		home.findViewById(R.id.imageview_menu).performClick();

		home.findViewById(R.id.side_menu_exit).performClick();

		Intent back = nextStarted(home);
		assertEquals(HostActivity.class.getName(), back.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP removes the SDK's screens above the host activity when it is
		// brought back.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void configComesBackAfterTheStaticStateIsCleared() throws Exception {
		PIOConfig config = hostConfig();
		config.setHelpUrl("http://127.0.0.1/help.html");
		config.setCountryCode("CA");
		PIO.start(host, config);

		clearStatics();
		// Fields set before PIO.start, the host activity, and the API url from hostConfig all
		// survive clearing the statics.
		PIOConfig restored = PIO.getRestoredPIOConfig(host);

		assertEquals("http://127.0.0.1/help.html", restored.getHelpUrl());
		assertEquals("CA", restored.getCountryCode());
		assertEquals(HostActivity.class.getName(), restored.getHostAppActivity());
		assertEquals(apiUrl(), restored.getApiUrl());
	}

	@Test
	public void whatsNewIsShownAndACrashReportIsKeptWhileTheReportHostCantBeReached() throws Exception {
		// A handler left installed by an earlier test's screens would report to that test's app.
		Thread.setDefaultUncaughtExceptionHandler(null);
		ActivitySideMenu home = startSdk(host, hostConfig());

		ResultDialogs whatsNew = dialog(home, ResultDialogs.class);
		// The dialog text is HTML, so it is compared after converting it with Html.fromHtml.
		assertEquals(Html.fromHtml(home.getString(R.string.whats_new_dialog_text)).toString(), text(whatsNew, R.id.dialog_message));
		whatsNew.getView().findViewById(R.id.button_ok).performClick();

		// A crash on any thread while the SDK is shown is stored and sent; the report host can't
		// be reached from here, so the report stays stored for a later run.
		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("worker crashed");
			}
		});
		worker.start();
		// Joining makes sure the uncaught-exception handler has stored the crash before the sender
		// runs.
		worker.join();
		// The sender runs on this thread. Because the report host can't be reached, the report
		// stays in storage.
		new BugReportSender(home).run();

		CrashReport crash = null;
		for (CrashReport report : ReportStorage.loadReports(home)) {
			// Keeps the last report whose title starts with "[CRASH]" and ignores every other
			// report.
			crash = report.getTitle().startsWith("[CRASH]") ? report : crash;
		}
		assertNotNull("no crash report stored", crash);
		assertTrue(crash.getDescription().contains("worker crashed"));
	}
}
