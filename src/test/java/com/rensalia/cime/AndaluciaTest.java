/*
 * Robolectric tests for the Andalucía flow, run against a site served by SiteServer with
 * AndaluciaSite. Saving a card logs in and stores the name the site returns. In doctor mode a tap
 * leads through the centre dialog, Dates and Times to a booking that Appmt shows and that goes
 * into the phone calendar. A patient already booked goes straight to Appmt, whose delete cancels
 * on the site. The site is shared by every test, so each booking made here is cancelled again
 * before the test ends.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import standin.AndaluciaSite;
import standin.SiteServer;
import standin.SiteServer.Booking;
import standin.SiteServer.PatientRecord;

/** Andalucía: the login on the card's save, the booking through the centres, days and times, and the cancelling. */
@RunWith(RobolectricTestRunner.class)
public class AndaluciaTest {

	/**
	 * Day, month and four-digit year, the form in which the Dates list shows each day.
	 */
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	/**
	 * Started once for the class. The third test stops it and reassigns a new one, so stopSite
	 * always stops the server that is running.
	 */
	private static SiteServer site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = SiteServer.start(new AndaluciaSite());
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	@Test
	public void savingTheCardLogsInAndStoresThePatientWithTheSiteName() {
		// Screens.region goes from the launcher to the region's PatientList; the add menu item
		// opens an empty card.
		ActivityController<PatientList> list = Screens.region("Andalucía");
		shadowOf(list.get()).clickMenuItem(R.id.add);
		PatientEdition card = Screens.next(list.get(), PatientEdition.class).get();
		// A card the site does not know: the site's message is shown and the card stays open for
		// correction.
		save(card, "AN0000000000", "12345678Z", "05/03/1980");
		assertEquals("Los datos del paciente no son correctos.", message());
		assertFalse(card.isFinishing());

		// The NIF's final letter is typed in lower case here and the login still succeeds, so the
		// card closes.
		save(card, "AN0123456789", "12345678z", "05/03/1980");
		assertTrue(card.isFinishing());
		// Back on the list, the stored row carries the name the site sent, not anything typed on
		// the card.
		Screens.back(list);
		assertEquals(1, list.get().getListAdapter().getCount());
		assertEquals("MARÍA GARCÍA LÓPEZ", Screens.text(row(list.get(), 0), R.id.name));
	}

	@Test
	public void aTapBooksAFreeTimeAtTheChosenCentreAndPutsItInTheCalendar() {
		// Calendar 7 exists on the phone, and the preferences select it with calendarput on, so
		// the booking itself adds the event; the test never taps an add-to-calendar button.
		PhoneCalendar.register("7", "Personal");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("calendarput", true)
				.putString("calendarid", "7").putString("calendarmode", "1").putString("calendarminutes", "30").commit();
		// The site's own record of the patient, used to compare what the app shows with what the
		// site holds.
		PatientRecord maria = SiteServer.byCard("Andalucía", "AN0123456789");
		ActivityController<PatientList> list = withPatient("AN0123456789", "12345678Z", "05/03/1980");
		// Only doctor mode makes a row tap start a booking.
		Screens.mode(list.get(), R.string.l_mode_doctor);

		Screens.tapRow(list.get(), 0);
		AlertDialog centres = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Seleccione el centro", shadowOf(centres).getTitle());
		// Item 1 is the second centre the site lists for this patient.
		assertEquals("C.S. Polígono Norte", shadowOf(centres).getItems()[1]);
		pickCentre(centres, 1);
		Dates dates = Screens.next(list.get(), Dates.class).get();
		// The first row of Dates must match the doctor's first free day on the site.
		LocalDate day = SiteServer.freeDays(maria.doctor, 1).get(0);
		assertEquals(day.format(DAY), dates.getListAdapter().getItem(0));

		Screens.tapRow(dates, 0);
		Times times = Screens.next(dates, Times.class).get();
		assertEquals("09:00", times.getListAdapter().getItem(0));
		Screens.tapRow(times, 0);
		// The positive button of the confirm dialog books the chosen time; idle then runs the
		// booking's result on the main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		Appmt appmt = Screens.next(times, Appmt.class).get();

		Booking booked = SiteServer.booking(maria);
		assertEquals(day.atTime(9, 0), booked.time);
		assertEquals("C.S. Polígono Norte", booked.centre);
		assertShows(appmt, maria, booked);
		Cursor event = appmt.getContentResolver().query(Events.CONTENT_URI, new String[] {"title", "dtstart", "calendar_id", "description"}, null, null, null);
		assertTrue(event.moveToFirst());
		assertEquals("Cita médica de MARÍA GARCÍA LÓPEZ", event.getString(0));
		// dtstart in the calendar equals the booked time converted in the system zone by millis.
		assertEquals(millis(booked.time), event.getLong(1));
		assertEquals(7, event.getInt(2));
		assertEquals("Cita médica de MARÍA GARCÍA LÓPEZ, con DR. JUAN PÉREZ RUIZ (Médico)", event.getString(3));
		event.close();
		// Frees the slot again, since the site outlives this test.
		SiteServer.cancel(maria);
	}

	@Test
	public void aBookedPatientGoesToItsAppointmentWhoseDeleteCancelsIt() throws Exception {
		PatientRecord antonio = SiteServer.byCard("Andalucía", "AN0987654321");
		LocalDateTime time = SiteServer.freeDays(antonio.doctor, 1).get(0).atTime(10, 30);
		// Booked directly on the site, so the app finds an existing appointment on its first tap.
		Booking booked = SiteServer.book(antonio, antonio.centres.get(0), antonio.doctor, time);
		ActivityController<PatientList> list = withPatient("AN0987654321", "87654321X", "21/11/1975");

		// With an appointment on the site, the tap opens Appmt instead of the centre dialog.
		Screens.tapRow(list.get(), 0);
		Appmt appmt = Screens.next(list.get(), Appmt.class).get();
		assertShows(appmt, antonio, booked);
		appmt.findViewById(R.id.delete).performClick();
		Screens.idle();
		assertNull(SiteServer.booking(antonio));
		assertEquals("Cita anulada", ShadowToast.getTextOfLatestToast());
		assertTrue(appmt.isFinishing());

		Screens.back(list);
		Screens.tapRow(list.get(), 0);
		pickCentre(ShadowAlertDialog.getLatestAlertDialog(), 0);
		Dates dates = Screens.next(list.get(), Dates.class).get();
		// After the cancel, the freed day is the first the Dates list offers again.
		assertEquals(time.format(DAY), dates.getListAdapter().getItem(0));

		dates.onBackPressed();
		Screens.back(list);
		// With the site stopped, the tap cannot reach it; the site is restarted before the assert
		// so later tests and stopSite find it running.
		site.stop();
		Screens.tapRow(list.get(), 0);
		site = SiteServer.start(new AndaluciaSite());
		// The connection error dialog was already shown during the tap and stays the latest
		// dialog.
		assertEquals(list.get().getString(R.string.l_errorConexion), message());
	}

	/** From the launcher, the region's list with this patient added through its card and saved. */
	private static ActivityController<PatientList> withPatient(String ssn, String nif, String dob) {
		ActivityController<PatientList> list = Screens.region("Andalucía");
		shadowOf(list.get()).clickMenuItem(R.id.add);
		save(Screens.next(list.get(), PatientEdition.class).get(), ssn, nif, dob);
		Screens.back(list);
		return list;
	}

	/**
	 * Fills the three fields and saves; idle lets the login task finish and post its result.
	 */
	private static void save(PatientEdition card, String ssn, String nif, String dob) {
		((EditText) card.findViewById(R.id.ssn)).setText(ssn);
		((EditText) card.findViewById(R.id.nif)).setText(nif);
		((EditText) card.findViewById(R.id.dob)).setText(dob);
		card.findViewById(R.id.save).performClick();
		Screens.idle();
	}

	private static void assertShows(Appmt appmt, PatientRecord p, Booking booked) {
		assertEquals(p.name, Screens.text(appmt, R.id.name));
		// startsWith, as the doctor view also carries the role after the name.
		assertTrue(Screens.text(appmt, R.id.doctor).startsWith(p.doctor));
		assertTrue(Screens.text(appmt, R.id.date).endsWith(booked.time.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))));
		assertEquals(String.valueOf(booked.order), Screens.text(appmt, R.id.order));
		// The location text is the centre, then " - Consulta " and the room.
		assertTrue(Screens.text(appmt, R.id.ubicacion).startsWith(booked.centre + " - Consulta "));
	}

	/**
	 * Builds the row view straight from the adapter, so no layout pass is needed.
	 */
	private static android.view.View row(Activity list, int position) {
		ListView view = (ListView) list.findViewById(android.R.id.list);
		return view.getAdapter().getView(position, null, view);
	}

	/**
	 * The centre chosen in the dialog, and the days read; the days page shows the first day before
	 * its choice, and reading it must end.
	 */
	private static void pickCentre(AlertDialog centres, int item) {
		// Only the task started by this choice runs on its own thread; idle then delivers what it
		// posts.
		ShadowPausedAsyncTask.overrideExecutor(AndaluciaTest::withinAMinute);
		shadowOf(centres).clickOnItem(item);
		Screens.idle();
		// Restored so later tasks run inline again, in the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Runs the task on a thread of its own, as Android does, and fails if it has not ended within a minute. */
	private static void withinAMinute(Runnable task) {
		Thread thread = new Thread(task);
		// A daemon thread cannot keep the test JVM alive if the task hangs.
		thread.setDaemon(true);
		thread.start();
		try {
			// 60000 ms is the one-minute limit; join returns sooner if the task ends.
			thread.join(60000);
		} catch (InterruptedException e) {
			// An interrupt while waiting fails the test instead of being ignored.
			throw new AssertionError(e);
		}
		// Still alive after join means the limit passed.
		assertFalse("still running after a minute", thread.isAlive());
	}

	private static String message() {
		// Reads the latest dialog; there must be one, or getMessage is called on null.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static long millis(LocalDateTime time) {
		// Uses the system zone, the same zone in which the app's times turn into calendar millis.
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}
}
