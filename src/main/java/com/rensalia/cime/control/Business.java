/*
 * Base of the per-community scrapers, holding the Activity and the Patient that every operation
 * reads and updates. By default login and getPreviusData return the patient as is, while getDates,
 * getTimes, createAppmt, cancelAppmt and loadAppmt return null. Patient storage goes through
 * DbTools, calendar events through AndroidTools with settings from Preferences, and findValue is
 * the text-extraction helper the scrapers build on.
 */
package com.rensalia.cime.control;

import android.app.Activity;
import android.util.Log;

import com.rensalia.cime.R;
import com.rensalia.cime.model.Patient;
import com.rensalia.cime.model.Preferences;
import com.rensalia.util.AndroidTools;

public class Business {

    protected Activity context;
    protected Patient patient;

    public Business(Activity context, Patient patient) {
        this.context = context;
        this.patient = patient;
    }

    /**
     * Left-pads with zeros up to tam characters: (7, 3) gives "007"; a number already tam digits
     * or longer comes back unchanged.
     */
    protected static String rellenaCeros(int i, int tam) {
        String cifra = "" + i;
        while (cifra.length()< tam) cifra = "0"+cifra;
        return cifra;
    }

    public Patient login() {
        return patient;
    }

    public Patient getPreviusData() {
        return patient;
    }

    public Patient getDates() {
        return null;
    }

    public Patient getTimes() {
        return null;
    }

    public Patient createAppmt() {
        return null;
    }

    public Patient cancelAppmt() {
        return null;
    }

    protected Patient loadAppmt(String html) {
        return null;
    }

    public Patient[] getPatients(String community) {
        Log.d("Bussiness", "getPatients");
        return DbTools.getPatients(context, community);
    }

    public void savePatient() {
        DbTools.savePatient(context, patient);
    }

    public void delPatient() {
        DbTools.delPatient(context, patient);
    }

    /**
     * Builds a 30-minute event, 1000*60*30 = 1,800,000 ms after the appointment start, titled with
     * the patient's name and described with the doctor and mode.
     */
    public void addCalendarAppmt() {
		try {		
			Log.d("Bussiness", "addCalendarAppmt");
			
			Preferences preferences = new Preferences(context);
			String calendarId = preferences.getCalendarId();
			String strMinutesReminder = preferences.getCalendarMinutes();
			String strMethod = preferences.getCalendarMode();
			
			String title = context.getString(R.string.l_event_title) + patient.getName();
			
			String desc;
			if (patient.getMode()==Patient.typeMode.DOCTOR)
				desc = context.getString(R.string.l_mode_doctor);
			else
				desc = context.getString(R.string.l_mode_nurse);
			desc = title + context.getString(R.string.l_with_doctor) + patient.getDoctor() + " (" + desc + ")";
			
			String location = patient.getCenter();
			long timeFrom = patient.getAppmtDateTime();
			long timeTo = timeFrom + 1000L*60*30;
			
			// Reminder minutes and method are stored as text in preferences; a non-numeric value
			// throws here and ends in the same alert as a failed insert.
			int minutesReminder = Integer.parseInt(strMinutesReminder); 
			int method = Integer.parseInt(strMethod);		
			
			boolean res = AndroidTools.addCalendarAppmt(context, calendarId, title, desc, location, timeFrom, timeTo, minutesReminder, method);
			if (res) {
				AndroidTools.putToast(context, context.getString(R.string.l_appmnt_updated));
			} else {
				AndroidTools.alert(context, context.getString(R.string.l_aviso), context.getString(R.string.l_appmnt_error), context.getString(android.R.string.ok));
			}			
		} catch(NumberFormatException e) {
			e.printStackTrace();
			AndroidTools.alert(context, context.getString(R.string.l_aviso), context.getString(R.string.l_appmnt_error), context.getString(android.R.string.ok));			 
		}
    }

    /**
     * Looks the event up by the same title and 30-minute window used when adding; a toast appears
     * only on success, and failure is silent.
     */
    public void removeCalendarAppmt() {
        Log.d("Bussiness", "removeCalendarAppmt");

        Preferences preferences = new Preferences(context);
        String calendarId = preferences.getCalendarId();

        String title = context.getString(R.string.l_event_title) + patient.getName();
        long timeFrom = patient.getAppmtDateTime();
        long timeTo = timeFrom + 1000L*60*30;

        boolean res = AndroidTools.removeCalendarAppmt(context, calendarId, title, timeFrom, timeTo);
        if (res) {
            AndroidTools.putToast(context, context.getString(R.string.l_appmnt_updated));
        }
    }

    /**
     * Finds the first strId, then the first strFrom after it, and returns the text up to the next
     * strTo. For "<td id=d5>12</td>" with "d5", ">", "<" the result is "12". A null input or any
     * marker not found gives "", which callers treat as absent.
     */
    protected String findValue(String cad, String strId, String strFrom, String strTo) {
        if (cad==null) return "";
        int iFrom = cad.indexOf(strId, 0);
        if (iFrom<0) return "";

        iFrom = iFrom + strId.length();
        iFrom = cad.indexOf(strFrom, iFrom);
        if (iFrom<0) return "";

        iFrom = iFrom + strFrom.length();
        int iTo = cad.indexOf(strTo, iFrom);
        if (iTo<0) return "";

        return cad.substring(iFrom, iTo);
    }
}
