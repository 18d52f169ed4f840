/*
 * Robolectric tests for the Extremadura flow against a site served by SiteServer with
 * ExtremaduraSite. A card logs in either by card number alone or by NIF and birth date; refused
 * data shows the login error on save and again on a doctor-mode tap. A tap runs its background
 * tasks in turn and keeps the list locked until the dates arrive; a day and a time then book the
 * appointment. A patient booked on the site opens Appmt, whose delete cancels it there. The site
 * is shared by all tests, so bookings are cancelled before a test ends.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.ExtremaduraSite;
import standin.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class ExtremaduraTest {

	/**
	 * Started once for the class; the first test stops it and reassigns a new one, so stopSite
	 * stops the one running.
	 */
	private static SiteServer site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = SiteServer.start(new ExtremaduraSite());
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	@Test
	public void saveLogsInWithTheSitesNameAndRefusedDataShowTheLoginErrorOnSaveAndOnTap() throws Exception {
		ActivityController<PatientList> list = Screens.region("Extremadura");
		// Card number alone, and NIF with birth date alone, both log in and close the card.
		assertTrue(save(list, "EX1234567890", "", "").isFinishing());
		assertTrue(save(list, "", "22222222J", "30/01/1990").isFinishing());
		// A card the site refuses keeps its screen open with the login error.
		PatientEdition wrong = save(list, "EX0000000000", "", "");
		assertFalse(wrong.isFinishing());
		assertEquals(wrong.getString(R.string.l_error_login), message());
		// Only the two accepted patients are listed, under the names the site returned.
		assertArrayEquals(new String[] {"JOSÉ SÁNCHEZ DÍAZ", "LUCÍA MARTÍN GIL"}, rows(list.get(), R.id.name));

		// Saved while the site could not be reached, the card keeps data the site refuses.
		site.stop();
		// Unreachable site: the save cannot validate and shows the validation error.
		save(list, "EX5555555555", "", "");
		assertEquals(wrong.getString(R.string.l_error_validation), message());
		site = SiteServer.start(new ExtremaduraSite());
		Screens.mode(list.get(), R.string.l_mode_doctor);
		// Row 2 is the card saved while the site was down; logging in with it now fails.
		Screens.tapRow(list.get(), 2);
		assertEquals(wrong.getString(R.string.l_error_login), message());
		// After the failed login the tap starts no activity.
		assertNull(shadowOf(list.get()).getNextStartedActivity());
	}

	@Test
	public void aDayAndATimeOfTheSiteBookTheAppointment() {
		ActivityController<PatientList> list = Screens.region("Extremadura");
		save(list, "EX1234567890", "", "");
		Screens.mode(list.get(), R.string.l_mode_doctor);
		// The tap's tasks, one after the other: the list stays locked until the dates are in.
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Each task the tap starts is collected instead of run, so the test decides when it runs.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		Screens.tapRow(list.get(), 0);
		// After the first batch of tasks, and what they post, the list is still locked.
		run(tasks);
		assertTrue(list.get().locked);
		// The second batch brings the dates and unlocks the list.
		run(tasks);
		assertFalse(list.get().locked);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Dates dates = Screens.next(list.get(), Dates.class).get();
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		String[] days = rows(dates, android.R.id.text1);
		int day = 0;
		while (days[day].contains(today) || !days[day].endsWith(" 10:00")) day++;
		Screens.tapRow(dates, day);

		Times times = Screens.next(dates, Times.class).get();
		// Five times ten minutes apart from 10:00.
		assertArrayEquals(new String[] {"10:00", "10:10", "10:20", "10:30", "10:40"}, rows(times, android.R.id.text1));
		Screens.tapRow(times, 0);
		// The positive button confirms the chosen time and books it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();

		Appmt appmt = Screens.next(times, Appmt.class).get();
		// Appmt shows the date exactly as the chosen day's row showed it.
		assertEquals(days[day], Screens.text(appmt, R.id.date));
		assertEquals("JOSÉ SÁNCHEZ DÍAZ", Screens.text(appmt, R.id.name));
		assertEquals("DR. LUIS CASTRO NÚÑEZ\n(Médico)", Screens.text(appmt, R.id.doctor));
		assertEquals("C.S. Mérida Urbano I", Screens.text(appmt, R.id.ubicacion));
		// Cancels on the site so the slot is free for the other tests.
		SiteServer.cancel(SiteServer.byCard("Extremadura", "EX1234567890"));
	}

	@Test
	public void aBookedPatientGoesToTheAppointmentAndDeleteCancelsItOnTheSite() {
		SiteServer.PatientRecord lucia = SiteServer.byCard("Extremadura", "EX0987654321");
		LocalDate day = SiteServer.freeDays(lucia.doctor, 1).get(0);
		// Booked directly on the site at 12:30, before the patient is added to the app.
		SiteServer.book(lucia, "C.S. Cáceres Centro", lucia.doctor, day.atTime(12, 30));
		ActivityController<PatientList> list = Screens.region("Extremadura");
		// Added by NIF and birth date, without card number.
		save(list, "", "22222222J", "30/01/1990");
		Screens.mode(list.get(), R.string.l_mode_doctor);
		Screens.tapRow(list.get(), 0);

		Appmt appmt = Screens.next(list.get(), Appmt.class).get();
		assertTrue(Screens.text(appmt, R.id.date).endsWith(day.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 12:30"));
		assertEquals("DRA. ANA BRAVO RÍOS\n(Médico)", Screens.text(appmt, R.id.doctor));
		assertEquals("C.S. Cáceres Centro", Screens.text(appmt, R.id.ubicacion));

		appmt.findViewById(R.id.delete).performClick();
		Screens.idle();
		assertEquals("Cita anulada", ShadowToast.getTextOfLatestToast());
		assertTrue(appmt.isFinishing());
		assertNull(SiteServer.booking(lucia));
		// Without an appointment the tap now leads to Dates.
		Screens.tapRow(list.get(), 0);
		Screens.next(list.get(), Dates.class);
	}

	/** From the list, the add item, the card filled in and saved; back to the list. */
	private static PatientEdition save(ActivityController<PatientList> list, String card, String nif, String dob) {
		shadowOf(list.get()).clickMenuItem(R.id.add);
		PatientEdition edition = Screens.next(list.get(), PatientEdition.class).get();
		((EditText) edition.findViewById(R.id.ssn)).setText(card);
		((EditText) edition.findViewById(R.id.nif)).setText(nif);
		((EditText) edition.findViewById(R.id.dob)).setText(dob);
		edition.findViewById(R.id.save).performClick();
		Screens.idle();
		Screens.back(list);
		return edition;
	}

	/** Runs the background tasks started so far, then what they hand to the main looper. */
	private static void run(List<Runnable> tasks) {
		// Copied and cleared first: tasks started while these run wait for the next call, which is
		// what splits the tap into two steps.
		List<Runnable> started = new ArrayList<Runnable>(tasks);
		tasks.clear();
		for (Runnable task : started) task.run();
		// Delivers to the main looper what the tasks posted.
		Screens.idle();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The text of each row of the screen's list. */
	private static String[] rows(Activity activity, int id) {
		ListView view = (ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = view.getAdapter();
		String[] texts = new String[adapter.getCount()];
		// Reads the text view with the given id in each row, built straight from the adapter.
		for (int i = 0; i < texts.length; i++) texts[i] = Screens.text(adapter.getView(i, null, view), id);
		return texts;
	}
}
