/*
 * Checks, screen by screen, that the help action opens the Help activity on the page that belongs
 * to that screen. Each screen is reached through Screens, its help menu item or button is tapped,
 * and the helper reads the URL that the Help screen's WebView last loaded. One chain of screens is
 * walked in order: the Navarra list is reused to open the settings and the add card, and the
 * card's two help buttons are checked in turn.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each screen's help item opens Help on that screen's page. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	/** The page that the Help screen, opened from this screen, loads. */
	private static String help(Activity from) {
		// Screens.next asserts that the activity last started from `from` is Help and then shows
		// it, so this call must come right after the tap that started it.
		Help help = Screens.next(from, Help.class).get();
		// The shadowed WebView records the URL instead of rendering it, so the last loaded URL is
		// the page Help picked.
		return shadowOf((WebView) help.findViewById(R.id.browser)).getLastLoadedUrl();
	}

	private static String menuHelp(Activity from) {
		shadowOf(from).clickMenuItem(R.id.help);
		return help(from);
	}

	@Test
	public void eachScreensHelpOpensItsPage() throws Exception {
		// Local pages come from the app's assets; the two external pages are compared by their
		// full URLs.
		String pages = "file:///android_asset/help/";
		assertEquals(pages + "communities.html", menuHelp(Screens.launch().get()));
		PatientList list = Screens.region("Navarra").get();
		assertEquals(pages + "patient_list.html", menuHelp(list));
		assertEquals(pages + "config.html", menuHelp(ConfigTest.open(list)));
		assertEquals(pages + "appmt.html", menuHelp(AppmtTest.open()));
		shadowOf(list).clickMenuItem(R.id.add);
		PatientEdition card = Screens.next(list, PatientEdition.class).get();
		// The card has two help buttons, and each one starts a new Help, so help(card) reads the
		// one started by the latest tap.
		card.findViewById(R.id.help).performClick();
		assertEquals(pages + "edition.html", help(card));
		card.findViewById(R.id.help2).performClick();
		assertEquals("https://administracionelectronica.navarra.es/CAR/LoginCipna.aspx?id=50097", help(card));

		ActivityController<PatientList> catalonia = Screens.region("Cataluña");
		PatientsTest.add(catalonia, new String[] {"JORDI", "CT123"}, false);
		Screens.mode(catalonia.get(), R.string.l_mode_web);
		Screens.tapRow(catalonia.get(), 0);
		assertEquals("http://www.gencat.cat/ics/media-programacio/demostracio.html",
				menuHelp(Screens.next(catalonia.get(), BrowserCataluna.class).get()));
		// Ceuta's patient list starts the generic browser itself, so the browser is taken as the
		// next screen of the list.
		Activity generic = Screens.next(Screens.region("Ceuta").get(), BrowserGeneric.class).get();
		assertEquals(pages + "browser.html", menuHelp(generic));
	}
}
