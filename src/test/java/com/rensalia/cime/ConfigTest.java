/*
 * Robolectric tests for the Config screen reached from a region's list: the phone calendars it
 * lists, the calendar settings it disables when there are none, export and import of the patients
 * file in the Download folder with their error messages, and the mail to the developer.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Arrays;

/** Settings: the calendars, the patients file, the mail to the developer. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	/**
	 * The config menu item of the list opens Config.
	 */
	static Config open(PatientList list) {
		shadowOf(list).clickMenuItem(R.id.config);
		return Screens.next(list, Config.class).get();
	}

	/** A tap on the setting's row; the message that it shows. */
	static String tap(Config config, String key) {
		ListView rows = config.getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i) == config.findPreference(key)) {
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			}
		}
		Screens.idle();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theCalendarListShowsThePhonesCalendars() {
		// Arguments come in id and name pairs, here two calendars.
		PhoneCalendar.register("3", "Personal", "8", "Trabajo");
		Config config = open(Screens.region("Navarra").get());
		ListPreference calendars = (ListPreference) config.findPreference("calendarid");
		assertTrue(calendars.isEnabled());
		String[] names = Arrays.asList(calendars.getEntries()).toArray(new String[0]);
		// Sorted before comparing, so the test does not depend on the order the entries come in.
		Arrays.sort(names);
		assertArrayEquals(new String[] {"Personal", "Trabajo"}, names);
		// Each entry's value is its calendar id: Trabajo maps to 8.
		assertEquals("8", calendars.getEntryValues()[Arrays.asList(calendars.getEntries()).indexOf("Trabajo")]);
	}

	@Test
	public void withNoCalendarsTheCalendarSettingsAreDisabled() {
		// With no arguments the phone has no calendars, and all four calendar settings turn off.
		PhoneCalendar.register();
		Config config = open(Screens.region("Navarra").get());
		for (String key : new String[] {"calendarid", "calendarmode", "calendarminutes", "calendarput"}) {
			assertFalse(key, config.findPreference(key).isEnabled());
		}
	}

	@Test
	public void exportThenImportBringsThePatientsBack() throws Exception {
		// Mounted storage and an existing Download folder let export write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
		ActivityController<PatientList> list = Screens.region("Islas Baleares");
		PatientsTest.add(list, new String[] {"Marta", "IB555", "", "14/07/1962"}, true);
		// The export message names the full path of the written file.
		assertEquals("Los datos se han exportado correctamente al fichero /sdcard/Download/miCitaMedica.dat",
				tap(open(list.get()), "export"));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "miCitaMedica.dat").exists());
		PatientsTest.back(list);
		Screens.mode(list.get(), R.string.l_mode_edition);
		Screens.tapRow(list.get(), 0);
		// In edition mode a tap opens the card; its delete removes the patient, leaving the list
		// empty.
		Screens.next(list.get(), PatientEdition.class).get().findViewById(R.id.delete).performClick();
		PatientsTest.back(list);
		assertEquals(0, list.get().getListAdapter().getCount());

		assertEquals("Los datos se han importado correctamente", tap(open(list.get()), "import"));
		PatientsTest.back(list);
		// The row reads name, card and photo file, the photo named after the card with .jpg.
		assertEquals("Marta|IB555|IB555.jpg", PatientsTest.row(list.get(), 0));
	}

	@Test
	public void importWithNoFileSaysWhereToPutIt() {
		// Without the file, import names where the file must be put.
		assertEquals("No se ha podido importar los datos. Recuerde que debe poner el fichero con los datos en /sdcard/Download/miCitaMedica.dat",
				tap(open(Screens.region("Navarra").get()), "import"));
	}

	@Test
	public void exportWithNoStorageSaysSo() {
		// Unmounted storage makes export fail with its own message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("No se ha podido exportar los datos. Revise que tiene su unidad de almacenamiento activo",
				tap(open(Screens.region("Navarra").get()), "export"));
	}

	@Test
	public void mailToTheDeveloper() {
		Config config = open(Screens.region("Navarra").get());
		tap(config, "mail");
		// Mail goes through a chooser; the SENDTO intent is its EXTRA_INTENT.
		Intent mail = shadowOf(config).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO + " mailto:desarrollo@rensalia.com", mail.getAction() + " " + mail.getData());
		// The subject carries the app name and the region in brackets.
		assertEquals("Sugerencia sobre " + config.getString(R.string.app_name) + " (Navarra)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
