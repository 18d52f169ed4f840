/*
 * Static entry point that turns each request into a call on a fresh Business object chosen from
 * the patient's community. No state is kept between calls, so everything an operation needs, such
 * as chosen date and time ids or the cancel link, travels inside the Patient passed in and
 * returned; ids picked from one call's results must be set on the patient before the next.
 */
package com.rensalia.cime.control;

import android.app.Activity;
import android.util.Log;

import com.rensalia.cime.model.Patient;

public class Controler {

    public Controler() {
    }

    public static Patient[] getPatients(Activity context, String community) {
        Log.d(Controler.class.getSimpleName(), "getPatients");
        // With no patient the base Business is enough, since listing patients only goes through
        // DbTools.
        Business b = Controler.getBusinessObject(context, null);
        return b.getPatients(community);
    }

    public static Patient getDates(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "getDates");
        Business b = Controler.getBusinessObject(context, patient);
        return b.getDates();
    }

    public static Patient getTimes(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "getTimes");
        Business b = Controler.getBusinessObject(context, patient);
        return b.getTimes();
    }

    public static void delPatient(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "delPatient");
        Business b = Controler.getBusinessObject(context, patient);
        b.delPatient();
    }

    /**
     * Returns what the chosen implementation gives: the base class returns the patient unchanged,
     * while BMurcia returns null when the login page check fails.
     */
    public static Patient login(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "login");
        Business b = Controler.getBusinessObject(context, patient);
        return b.login();
    }

    public static void savePatient(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "savePatient");
        Business b = Controler.getBusinessObject(context, patient);
        b.savePatient();
    }

    /**
     * The base Business returns null here, so unmatched communities always get null.
     */
    public static Patient cancelAppmt(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "cancelAppmt");
        Business b = Controler.getBusinessObject(context, patient);
        return b.cancelAppmt();
    }

    public static Patient getPreviusData(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "getPreviusData");
        Business b = Controler.getBusinessObject(context, patient);
        return b.getPreviusData();
    }

    /**
     * Chooses the implementation by the community text, which must match exactly including the
     * accent. Any other community gets the no-op Business.
     */
    private static Business getBusinessObject(Activity context, Patient patient) {
        Business b;

        // A null patient has no community to read, so it always gets the base Business.
        if (patient==null) {
            b = new Business(context, patient);
        } else {
            // The community must not be null here, since equals is called on it.
            String community = patient.getCommunity();
            if (community.equals("Madrid"))
                b = new BMadrid(context, patient);
            else if (community.equals("Andaluc\u00eda"))
                b = new BAndalucia(context, patient);
            else if (community.equals("Extremadura"))
                b = new BExtremadura(context, patient);
            else if (community.equals("Murcia"))
                b = new BMurcia(context, patient);
            else if (community.equals("La Rioja"))
                b = new BLaRioja(context, patient);
            else
                b = new Business(context, patient);
        }

        return b;
    }

    public static Patient createAppmt(Activity context, Patient patient) {
        Log.d(Controler.class.getSimpleName(), "createAppmt");
        Business b = Controler.getBusinessObject(context, patient);
        return b.createAppmt();
    }

}
