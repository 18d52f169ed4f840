/*
 * Static helpers shared by activities: filling a patient list row, passing a Patient between
 * screens as JSON in a Bundle, and reading the chosen community. The community is an index stored
 * under "communityId" in the default shared preferences; it selects entries in the
 * communities_texts, communities_imgs and communities_urls resource arrays, and the Sherlock
 * variants also put that community's icon and name on the action bar. getUrlHelp refreshes that
 * bar as a side step while reading the help URL.
 */
package com.rensalia.cime.control;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockListActivity;
import com.rensalia.cime.R;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.ImageLoader;
import com.google.gson.Gson;

public class CimeTools {

    /**
     * Until a doctor is known the row shows the SSN in the doctor line and no mode; once one is
     * known it shows the doctor with the mode label below in parentheses, and a mode other than
     * doctor or nurse gets no label.
     */
    public static View fillPatientData(Patient patient, View item) {
        Patient.typeMode mode;
        String smode = "";

        String name = patient.getName();

        String doctor = patient.getDoctor();
        if (doctor.equals(""))
            doctor = patient.getSsn();
        else {
            mode = patient.getMode();
            if (mode == Patient.typeMode.DOCTOR) smode = item.getContext().getString(R.string.l_mode_doctor);
            else if (mode == Patient.typeMode.NURSE) smode = item.getContext().getString(R.string.l_mode_nurse);
        }

        String photo = patient.getPhoto();

        TextView nombre = (TextView) item.findViewById(R.id.name);
        nombre.setText(name);

        TextView tvDoctor = (TextView) item.findViewById(R.id.doctor);
        if (smode.equals(""))
            tvDoctor.setText(doctor);
        else
            tvDoctor.setText(doctor + "\n(" + smode + ")");

        ImageView ivPhoto = (ImageView) item.findViewById(R.id.photo);
        ImageLoader imageLoader = new ImageLoader(ivPhoto, photo);
        imageLoader.execute();

        return item;
    }

    /**
     * The whole Patient is serialized with Gson under the key "patient"; getPatient reads the same
     * key back.
     */
    public static Bundle savePatient(Patient patient) {
        Bundle b = new Bundle();
        Gson gson = new Gson();
        String json = gson.toJson(patient);
        b.putString("patient", json);
        return b;
    }

    /**
     * A null bundle yields a new empty Patient; a bundle without the key makes Gson return null.
     */
    public static Patient getPatient(Bundle b) {
        Patient p = new Patient();
        if (b!=null ) {
            Gson gson = new Gson();
            p = gson.fromJson(b.getString("patient"), Patient.class);
        }
        return p;
    }

    public static String getCommunity(SherlockActivity context) {
        String community;
        String[] communities;
        TypedArray icons;

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // -1 means no community has been chosen; then "" is returned and the action bar is left as
        // it is.
        int communityId = preferences.getInt("communityId", -1);
        if (communityId > -1) {
            Resources res = context.getResources();
            communities = res.getStringArray(R.array.communities_texts);
            community = communities[communityId];

            // The icons array is read at the same index as the texts, so both arrays must list
            // communities in the same order; recycle releases the TypedArray once the icon id is
            // read.
            icons = context.getResources().obtainTypedArray(
                    R.array.communities_imgs);

            ActionBar bar = context.getSupportActionBar();
            bar.setIcon(icons.getResourceId(communityId, 0));
            bar.setSubtitle(community);

            icons.recycle();
        } else {
            community = "";
        }

        return community;
    }

    /**
     * Same lookup without touching any action bar.
     */
    public static String getCommunity(Activity context) {
        String community;
        String[] communities;

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        int communityId = preferences.getInt("communityId", -1);
        if (communityId > -1) {
            communities = context.getResources().getStringArray(R.array.communities_texts);
            community = communities[communityId];
        } else {
            community = "";
        }

        return community;
    }

    public static String getCommunityUrl(SherlockActivity context) {
        String communityUrl;
        String[] communitiesUrl;

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        int communityId = preferences.getInt("communityId", -1);
            // The stored index is used directly in the urls array, so this expects a community to
            // have been chosen first.
            communitiesUrl = context.getResources().getStringArray(R.array.communities_urls);
            communityUrl = communitiesUrl[communityId];

        return communityUrl;
    }

    public static String getCommunity(SherlockListActivity context) {
        String community;
        String[] communities;
        TypedArray icons;

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        // The stored index is used directly, so this expects a community to have been chosen
        // first.
        int communityId = preferences.getInt("communityId", -1);
        Resources res = context.getResources();
        communities = res.getStringArray(R.array.communities_texts);
        community = communities[communityId];

        icons = context.getResources().obtainTypedArray(
                R.array.communities_imgs);

        ActionBar bar = context.getSupportActionBar();
        bar.setIcon(icons.getResourceId(communityId, 0));
        bar.setSubtitle(community);

        icons.recycle();

        return community;
    }

    public static Bundle setUrlHelp(String urlWeb) {
        Bundle b = new Bundle();
        b.putString("urlHelp", urlWeb);
        return b;
    }

    public static String getUrlHelp(Bundle b, SherlockActivity context) {
        // Actualiza la barra de accion con la comunidad
        CimeTools.getCommunity(context);
        // Stays "" when no bundle is given.
        String urlWeb = "";

        if (b !=null ) {
            urlWeb = b.getString("urlHelp");
        }
        return urlWeb;
    }
}
