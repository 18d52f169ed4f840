/*
 * Runs Madrid's flows against a local site server that is started once for the class. Saving a
 * card logs in and stores the name the site returns. Doctor and nurse modes book through the
 * Dates, Times and Appmt screens, and a booked patient opens the appointment directly, where
 * delete cancels it. Each test runs with the default time zone set to Madrid's. Afterwards the
 * zone is restored and every Madrid booking on the server is cancelled, so tests never see each
 * other's appointments.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rensalia.cime.model.Patient;
import com.rensalia.util.DcTools;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import standin.MadridSite;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MadridTest {

	/**
	 * The field is static because it spans the class, and the cancel test replaces it after a
	 * restart, so stop() always stops the server that is running.
	 */
	private static SiteServer site;
	/**
	 * Holds the zone that was in force before each test, so that cancelBookings can put it back.
	 */
	private static TimeZone zone;
	/**
	 * Set by save(); the test methods use it afterwards to bring the list back to the front.
	 */
	private ActivityController<PatientList> list;

	@BeforeClass
	public static void start() throws Exception {
		site = SiteServer.start(new MadridSite());
	}

	@AfterClass
	public static void stop() {
		site.stop();
	}

	@Before
	public void onMadridsTime() {
		// The phone is on Madrid's time, as BMadrid's count of the calendar's day number expects
		// (set for each test, as the host resets the default time zone between tests).
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
	}

	@After
	public void cancelBookings() {
		TimeZone.setDefault(zone);
		for (SiteServer.PatientRecord p : SiteServer.patients("Madrid")) SiteServer.cancel(p);
	}

	private static String shown(LocalDateTime time) {
		// Formats a server time the way the app shows it: the local time is placed in the default
		// zone (Madrid, set before each test), turned into epoch milliseconds and formatted with
		// the patient's pattern. A comparison with screen text therefore depends on that zone.
		return DcTools.dateToString(time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), Patient.DATETIME_FORMAT);
	}

	/** From the start: Madrid's list, its add item, the card filled in and saved. */
	private PatientEdition save(String card, String dob, String nif) {
		list = Screens.region("Madrid");
		shadowOf(list.get()).clickMenuItem(R.id.add);
		PatientEdition edition = Screens.next(list.get(), PatientEdition.class).get();
		((EditText) edition.findViewById(R.id.ssn)).setText(card);
		((EditText) edition.findViewById(R.id.dob)).setText(dob);
		((EditText) edition.findViewById(R.id.nif)).setText(nif);
		edition.findViewById(R.id.save).performClick();
		// Runs the login's result on the main looper; until this runs, neither the card's state
		// nor the alert is settled.
		Screens.idle();
		return edition;
	}

	/** The card saved; in this mode a tap on it, the last approximate day, the first time found, confirmed. */
	private Appmt book(int mode, String card, String dob, String nif) {
		save(card, dob, nif);
		// The card has closed, so the list is resumed before its mode is changed.
		Screens.back(list);
		Screens.mode(list.get(), mode);
		Screens.tapRow(list.get(), 0);
		Dates dates = Screens.next(list.get(), Dates.class).get();
		assertEquals(dates.getString(R.string.l_select_appmt_aprox), Screens.text(dates, R.id.msg));
		int last = dates.getListAdapter().getCount() - 1;
		String asked = dates.getListAdapter().getItem(last).toString();
		Screens.tapRow(dates, last);

		Times times = Screens.next(dates, Times.class).get();
		assertEquals(times.getString(R.string.l_select_appmt_founded), Screens.text(times, R.id.msg));
		assertTrue(times.getListAdapter().getCount() > 0);
		Screens.tapRow(times, 0);
		// Confirms the time in the dialog; the booking and the move to Appmt happen only after the
		// idle that follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();

		Appmt appmt = Screens.next(times, Appmt.class).get();
		SiteServer.Booking booked = SiteServer.booking(SiteServer.byCard("Madrid", card));
		assertTrue(shown(booked.time).startsWith(asked.substring(0, asked.lastIndexOf(' '))));
		assertEquals(shown(booked.time), Screens.text(appmt, R.id.date));
		// The doctor line starts with the name the server booked, followed by a line break (a
		// second line comes after it, as the mode tests show).
		assertTrue(Screens.text(appmt, R.id.doctor).startsWith(booked.doctor + "\n"));
		return appmt;
	}

	@Test
	public void madridOffersDoctorAndNurseModes() {
		assertArrayEquals(new String[] {"Médico", "Enfermería", "Web", "Edición"}, Screens.modes(Screens.region("Madrid").get()));
	}

	@Test
	public void saveLogsInAndStoresThePatientWithTheSiteName() {
		// The site rejects this NIF, so the login fails, an alert shows, and the card stays open.
		PatientEdition edition = save("MA1234567890", "09/09/1985", "12345678Z");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(edition.getString(R.string.l_error_login), shadowOf(alert).getMessage().toString());
		assertFalse(edition.isFinishing());

		alert.dismiss();
		((EditText) edition.findViewById(R.id.nif)).setText("33333333p");
		edition.findViewById(R.id.save).performClick();
		Screens.idle();
		assertTrue(edition.isFinishing());
		Screens.back(list);
		ListView rows = list.get().getListView();
		// The row's name comes from the site's reply, not from anything typed on the card.
		assertEquals("CARMEN LÓPEZ SORIA", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void doctorModeBooksOneOfTheSiteFreeTimes() {
		Appmt appmt = book(R.string.l_mode_doctor, "MA1234567890", "09/09/1985", "33333333P");
		assertEquals("DR. PABLO IGLESIAS MATA\n(Médico)", Screens.text(appmt, R.id.doctor));
	}

	@Test
	public void nurseModeBooksWithTheNurse() {
		Appmt appmt = book(R.string.l_mode_nurse, "MA0987654321", "12/12/1955", "44444444A");
		assertEquals("ENF. JORGE CANO PEÑA\n(Enfermería)", Screens.text(appmt, R.id.doctor));
	}

	@Test
	public void aBookedPatientGoesStraightToTheAppointmentAndDeleteCancelsIt() throws Exception {
		save("MA1234567890", "09/09/1985", "33333333P");
		Screens.back(list);
		SiteServer.PatientRecord p = SiteServer.byCard("Madrid", "MA1234567890");
		// The record's doctor field holds entries separated by ";", and only the first is used.
		String doctor = p.doctor.split(";")[0];
		LocalDateTime time = SiteServer.freeTimes(doctor, SiteServer.freeDays(doctor, 1).get(0)).get(0);
		// Books directly on the server without the app, so the appointment already exists when the
		// list row is tapped.
		SiteServer.book(p, p.centres.get(0), doctor, time);

		// With a booking on the site, the tap opens Appmt straight away instead of Dates.
		Screens.tapRow(list.get(), 0);
		Appmt appmt = Screens.next(list.get(), Appmt.class).get();
		assertEquals(shown(time), Screens.text(appmt, R.id.date));
		assertEquals("DR. PABLO IGLESIAS MATA\n(Médico)", Screens.text(appmt, R.id.doctor));

		// While the site can't be reached, the cancelling fails and the appointment stays.
		site.stop();
		appmt.findViewById(R.id.delete).performClick();
		Screens.idle();
		// Restarts the server before the asserts and stores it in the static field, so that stop()
		// later stops this new server.
		site = SiteServer.start(new MadridSite());
		assertFalse(appmt.isFinishing());
		assertNotNull(SiteServer.booking(p));
		assertEquals(appmt.getString(R.string.l_errorConexion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Now that the site is back, the second delete succeeds: a toast shows, the screen closes
		// and the server has no booking.
		appmt.findViewById(R.id.delete).performClick();
		Screens.idle();
		assertEquals(appmt.getString(R.string.l_appmt_deleted), ShadowToast.getTextOfLatestToast());
		assertTrue(appmt.isFinishing());
		assertNull(SiteServer.booking(p));
	}
}
