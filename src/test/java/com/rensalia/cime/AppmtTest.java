/*
 * Robolectric tests for Appmt opened as Times opens it, with a patient bundle built by
 * CimeTools.savePatient. One test checks the fields shown, the share intent and the calendar event
 * with its reminder; the other checks that adding without calendar preferences shows an error and
 * inserts nothing.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;

import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.DcTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The appointment screen: what it shows, share, add to calendar. */
@RunWith(RobolectricTestRunner.class)
public class AppmtTest {

	/**
	 * The appointment time in millis, as DcTools parses that pattern in local time; it feeds both
	 * the patient and the expected calendar values.
	 */
	static final long AT = DcTools.stringToDate("15/06/2030 10:30", "dd/MM/yyyy HH:mm");

	/** Appmt as Times starts it, with a patient who carries an appointment. */
	static Appmt open() {
		Patient patient = new Patient();
		patient.setName("ROSA VIDAL");
		patient.setCommunity("Cantabria");
		patient.setDoctor("DR. LUIS MORA");
		patient.setCenter("C.S. Centro");
		patient.setAppmtDateTime(AT);
		// setup takes the activity through create, start and resume, so its views are filled
		// before any lookup.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Appmt.class).putExtras(CimeTools.savePatient(patient));
		return Robolectric.buildActivity(Appmt.class, intent).setup().get();
	}

	@Test
	public void itShowsTheAppointmentSharesItAndAddsItToTheCalendar() {
		PhoneCalendar calendar = PhoneCalendar.register("4", "Personal");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("calendarid", "4").putString("calendarmode", "1").putString("calendarminutes", "30").commit();
		Appmt appmt = open();
		// The four fields are joined with bars to compare in one assert; the doctor line adds the
		// role below the name.
		assertEquals("ROSA VIDAL|DR. LUIS MORA\n(Médico)|" + DcTools.dateToString(AT, Patient.DATETIME_FORMAT) + "|C.S. Centro",
				Screens.text(appmt, R.id.name) + "|" + Screens.text(appmt, R.id.doctor) + "|" + Screens.text(appmt, R.id.date) + "|" + Screens.text(appmt, R.id.ubicacion));
		// The patient has no order number set, and the order row is hidden.
		assertEquals(View.GONE, appmt.findViewById(R.id.llOrder).getVisibility());

		appmt.findViewById(R.id.share).performClick();
		// Sharing goes through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
		Intent share = shadowOf(appmt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Cita médica de ROSA VIDAL", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				DcTools.dateToString(AT, Patient.DATETIME_FORMAT) + ".\nCita médica de ROSA VIDAL con DR. LUIS MORA\n"));

		appmt.findViewById(R.id.addcalendar).performClick();
		Screens.idle();
		assertEquals("Calendario actualizado", ShadowToast.getTextOfLatestToast());
		Cursor event = calendar.query(Events.CONTENT_URI, new String[] {"_id", "calendar_id", "title", "dtstart", "dtend", "eventLocation", "description"}, null, null, null);
		assertEquals(1, event.getCount());
		event.moveToFirst();
		// The event lasts 30 minutes: dtend is AT plus 30 × 60000 ms, so a 10:30 start ends at
		// 11:00.
		assertEquals("4|Cita médica de ROSA VIDAL|" + AT + "|" + (AT + 30 * 60000) + "|C.S. Centro|Cita médica de ROSA VIDAL, con DR. LUIS MORA (Médico)", event.getString(1) + "|"
				+ event.getString(2) + "|" + event.getLong(3) + "|" + event.getLong(4) + "|" + event.getString(5) + "|" + event.getString(6));
		Cursor reminder = calendar.query(Reminders.CONTENT_URI, new String[] {"event_id", "minutes", "method"}, null, null, null);
		reminder.moveToFirst();
		assertEquals(1, reminder.getCount());
		// The reminder points at the inserted event's id, with minutes from calendarminutes and
		// method from calendarmode.
		assertEquals(event.getLong(0) + "|30|1", reminder.getLong(0) + "|" + reminder.getInt(1) + "|" + reminder.getInt(2));
	}

	@Test
	public void withNoCalendarSettingsAddingSaysSo() {
		// A calendar exists but no preference names it, so the add fails.
		PhoneCalendar calendar = PhoneCalendar.register("4", "Personal");
		Appmt appmt = open();
		appmt.findViewById(R.id.addcalendar).performClick();
		Screens.idle();
		assertEquals(appmt.getString(R.string.l_appmnt_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failed add leaves the calendar with no events.
		assertEquals(0, calendar.query(Events.CONTENT_URI, null, null, null, null).getCount());
	}
}
