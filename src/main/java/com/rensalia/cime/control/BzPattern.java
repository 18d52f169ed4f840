/*
 * Business variant that makes no network calls: login only reports an error when the patient has
 * no name, getDates applies the doctor-only rule and clears the error, and the remaining
 * operations log and return the patient unchanged, with no dates, times or booking performed.
 */
package com.rensalia.cime.control;

import android.app.Activity;
import android.util.Log;

import com.rensalia.cime.R;
import com.rensalia.cime.model.Patient;

public class BzPattern extends Business {

    public BzPattern(Activity context, Patient patient) {
        super(context, patient);
    }

    @Override
    public Patient login() {
        Log.d("BCommunity", "login");

        // A nameless patient still comes back, with the error property set, rather than null.
        if (patient.getName().equals("")) {
            //No cargada y no es el campo error
            patient.setProperty("error", context.getString(R.string.l_error_login));
            return patient;
        } else {
            //Cargada y campo error vacio
            patient.setProperty("error", "");
            return patient;
        }
    }

    @Override
    public Patient getDates() {
        Log.d("BCommunity", "getDates");

        if (!patient.getMode().equals(Patient.typeMode.DOCTOR)) {
            patient.setProperty("error", context.getString(R.string.l_doctor_only));
            return patient;
        }
        patient.setProperty("error", "");
        return patient;
    }

    @Override
    public Patient getTimes() {
        Log.d("BCommunity", "getTimes");
        return patient;
    }

    @Override
    public Patient createAppmt() {
        Log.d("Bussiness", "createAppmt");
        return patient;
    }

    @Override
    public Patient cancelAppmt() {
        Log.d("Bussiness", "cancelAppmt");
        return patient;
    }

    @Override
    protected Patient loadAppmt(String html) {
        Log.d("BCommunity", "loadAppmt");
        return patient;
    }

}
