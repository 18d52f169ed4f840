/*
 * Tests two regions whose card Save logs in against one local server that runs both sites: Murcia
 * checks the birth date and La Rioja the NIF. A refused login keeps the card open and shows an
 * alert, with a different message for each region. For Murcia the test also books through Dates,
 * Times and Appmt, and cancels a booking that was made on the server. The server starts once for
 * the class, and after each test every Murcia booking is cancelled; La Rioja's tests book nothing.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.rensalia.cime.model.Patient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import standin.LaRiojaSite;
import standin.MurciaSite;
import standin.SiteServer;

/** Murcia's and La Rioja's sites: the login on the card's Save, and Murcia's booking and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class MurciaTest {

	private static SiteServer server;

	@BeforeClass
	public static void startSites() throws Exception {
		server = SiteServer.start(new MurciaSite(), new LaRiojaSite());
	}

	@AfterClass
	public static void stopSites() {
		server.stop();
	}

	@After
	public void cancelBookings() {
		// Only Murcia patients are cancelled, because only Murcia's tests book.
		for (SiteServer.PatientRecord p : SiteServer.patients("Murcia")) SiteServer.cancel(p);
	}

	/** From the list, a new card with its card number and one more field, saved. */
	private static PatientEdition save(ActivityController<PatientList> list, String ssn, int field, String value) {
		shadowOf(list.get()).clickMenuItem(R.id.add);
		PatientEdition card = Screens.next(list.get(), PatientEdition.class).get();
		((EditText) card.findViewById(R.id.ssn)).setText(ssn);
		((EditText) card.findViewById(field)).setText(value);
		card.findViewById(R.id.save).performClick();
		// Lets the login task's result run, so the caller can check isFinishing or the latest
		// alert.
		Screens.idle();
		return card;
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void murciaSaveLogsInWithThePatientsOwnBirthDate() {
		ActivityController<PatientList> list = Screens.region("Murcia");
		assertTrue(save(list, "MU0987654321", R.id.dob, "18/06/1983").isFinishing());
		assertEquals("DAVID NAVARRO ORTIZ", ((Patient) Screens.back(list).getListAdapter().getItem(0)).getName());
	}

	@Test
	public void murciaRefusesAWrongBirthDate() {
		// The date is one day off the patient's own, so Murcia answers with the validation error
		// rather than the login error.
		PatientEdition card = save(Screens.region("Murcia"), "MU0987654321", R.id.dob, "19/06/1983");
		assertFalse(card.isFinishing());
		assertEquals(card.getString(R.string.l_error_validation), alert());
	}

	@Test
	public void murciaDoctorModeBooksAFreeDayAndTime() {
		ActivityController<PatientList> list = Screens.region("Murcia");
		save(list, "MU0987654321", R.id.dob, "18/06/1983");
		PatientList patients = Screens.back(list);
		Screens.mode(patients, R.string.l_mode_doctor);
		Screens.tapRow(patients, 0);
		Dates dates = Screens.next(patients, Dates.class).get();
		// The server's first free day for this doctor; the first row on Dates must end with it in
		// dd/MM/yyyy form, for example 18/06/1983 style.
		LocalDate day = SiteServer.freeDays("DRA. INÉS PASCUAL VERA", 1).get(0);
		String date = day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
		assertTrue(dates.getListAdapter().getItem(0).toString().endsWith(date));

		Screens.tapRow(dates, 0);
		Times times = Screens.next(dates, Times.class).get();
		// The second row, at index 1, must be 09:10 on that day, and that is the one tapped.
		assertTrue(times.getListAdapter().getItem(1).toString().endsWith(date + " 09:10"));
		Screens.tapRow(times, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Appmt appmt = Screens.next(times, Appmt.class).get();
		assertTrue(Screens.text(appmt, R.id.date).endsWith(date + " 09:10"));
		assertEquals("C.S. Cartagena Oeste (Plaza de la Salud s/n, Cartagena)", Screens.text(appmt, R.id.ubicacion));
		// The server's booking must be exactly the tapped day at 09:10, which ties the screen's
		// text to the site's record.
		assertEquals(day.atTime(9, 10), SiteServer.booking(SiteServer.byCard("Murcia", "MU0987654321")).time);
	}

	@Test
	public void murciaBookedAppointmentOpensStraightAndDeleteCancelsIt() {
		SiteServer.PatientRecord p = SiteServer.byCard("Murcia", "MU1234567890");
		LocalDateTime when = SiteServer.freeDays(p.doctor, 1).get(0).atTime(10, 0);
		// The booking is made on the server before the card is saved, so tapping the row opens
		// Appmt directly.
		SiteServer.book(p, p.centres.get(0), p.doctor, when);
		ActivityController<PatientList> list = Screens.region("Murcia");
		save(list, "MU1234567890", R.id.dob, "31/01/1947");
		PatientList patients = Screens.back(list);
		Screens.tapRow(patients, 0);
		Appmt appmt = Screens.next(patients, Appmt.class).get();
		assertTrue(Screens.text(appmt, R.id.date).endsWith(when.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))));

		appmt.findViewById(R.id.delete).performClick();
		Screens.idle();
		assertEquals("Cita anulada", ShadowToast.getTextOfLatestToast());
		assertTrue(appmt.isFinishing());
		assertNull(SiteServer.booking(p));
	}

	@Test
	public void laRiojaSaveLogsInAndStoresTheSitesName() {
		ActivityController<PatientList> list = Screens.region("La Rioja");
		// The NIF is typed in lowercase and is still accepted.
		assertTrue(save(list, "RI1234567890", R.id.nif, "77777777b").isFinishing());
		assertEquals("PILAR JIMÉNEZ ROMERO", ((Patient) Screens.back(list).getListAdapter().getItem(0)).getName());
	}

	@Test
	public void laRiojaRefusesUnknownData() {
		// The site knows nothing of this NIF, so La Rioja answers with the login error, unlike
		// Murcia's validation error.
		PatientEdition card = save(Screens.region("La Rioja"), "RI1234567890", R.id.nif, "12345678Z");
		assertFalse(card.isFinishing());
		assertEquals(card.getString(R.string.l_error_login), alert());
	}
}
