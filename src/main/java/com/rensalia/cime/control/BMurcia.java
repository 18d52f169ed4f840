/*
 * Scrapes an appointment web site to log a patient in, read their pending appointment, list free
 * days and times, book and cancel. login sends the SSN and birth date with the form's ViewState,
 * then loadAppmt fills name, appointment, doctor, center and cancel link into the shared Patient.
 * getDates and getTimes walk chains of day and hour ids embedded in page scripts, using findValue
 * to hop from each id to the next, and store them in TreeMaps keyed by time. createAppmt sends ids
 * taken from those maps, then logs in again to confirm the booking.
 */
package com.rensalia.cime.control;

import android.app.Activity;
import android.util.Log;

import com.rensalia.cime.R;
import com.rensalia.cime.model.Patient;
import com.rensalia.cime.model.Preferences;
import com.rensalia.util.DcTools;
import com.rensalia.util.HtmlTools;

import java.util.TreeMap;

import org.apache.http.impl.client.DefaultHttpClient;

public class BMurcia extends Business {

    /**
     * Pattern of the pending appointment text read in loadAppmt: full weekday name, then day,
     * month, year, a 1–24 hour (kk) and minutes.
     */
    private static final String DATETIME_FORMAT = "EEEE dd/MM/yyyy kk:mm";

    public BMurcia(Activity context, Patient patient) {
        super(context, patient);
    }

    @Override
    public Patient login() {
        Log.d(BMurcia.class.getSimpleName(), "login");

        // CHARSET is a static field of HtmlTools, so this value stays in effect for later requests
        // until changed elsewhere, including getTimes, which does not set it.
        HtmlTools.CHARSET = "ISO-8859-1";
        DefaultHttpClient client = HtmlTools.getHtmlClient(false);

    	/*
         * Obtener ViewState y luego hacer login
         */
        StringBuffer url = new StringBuffer(context.getString(R.string.url_mur_cmedautenticacion));
        String html = HtmlTools.getHtml(client, url.toString());
        // The ViewState token is read from the login form and sent back with the credentials; it
        // is also kept on the patient as a property.
        String tmp = findValue(html, "j_id1:javax.faces.ViewState:0", "value=\"", "\"");
        patient.setProperty("javax.faces.ViewState", tmp);

        url.append("?id_input=" + patient.getSsn());
        // Slashes are percent-encoded, so dd/MM/yyyy is sent as dd%2FMM%2Fyyyy.
        url.append("&fechaNacimiento_input=" + DcTools.dateToString(patient.getDob(), "dd/MM/yyyy").replace("/", "%2F"));
        url.append("&j_idt40=Aceptar");
        url.append("&javax.faces.ViewState=" + tmp);

        html = HtmlTools.getHtml(client, url.toString());
        // A null response is swapped for a string lacking the marker below, so a failed request
        // ends in a null return just like wrong credentials.
        if (html == null) html = "d";

        // Only a page containing this text counts as logged in.
        if (html.indexOf("Datos usuario") < 0) {
            return null;
        }

        //Obtenemos los datos de la cita
        html = HtmlTools.getHtml(client, "https://sms.carm.es/cmap/proponerReserva.do");

        // loadAppmt fills the same patient object with scraped data; an empty name after that is
        // reported through the "error" property instead of a null return, so callers must check
        // both.
        patient = loadAppmt(html);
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
        Log.d(BMurcia.class.getSimpleName(), "getDates");

        // Only the doctor mode is offered here; other modes get an error message and the patient
        // back without dates.
        if (!patient.getMode().equals(Patient.typeMode.DOCTOR)) {
            patient.setProperty("error", context.getString(R.string.l_doctor_only));
            return patient;
        }
        patient.setProperty("error", "");

        // login replaces the patient with freshly scraped data and returns null on failure.
        patient = login();
        if (patient == null) {
            return null;
        }
        // A pending appointment has a time above zero, and then no free dates are listed.
        if (patient.getAppmtDateTime() > 0) {
            return patient;
        }

        HtmlTools.CHARSET = "ISO-8859-1";
        DefaultHttpClient client = HtmlTools.getHtmlClient(true);

        Log.d("Bussines", "getDates: obteniendo HTML");

    	/*
		 * Obteniendo página con fechas
		 */
        String tmp = context.getString(R.string.url_mur_cmediniciocita);
        String html = HtmlTools.getHtml(client, tmp);
        if (html == null) {
            return null;
        }

        // Both maps share the same keys, the parsed day in milliseconds: dates holds the display
        // text and datesId the diaOMI id later read by getTimes and createAppmt. TreeMap keeps
        // them in day order.
        TreeMap<Long, String> dates = new TreeMap<Long, String>();
        TreeMap<Long, String> datesId = new TreeMap<Long, String>();

        String mes = primerMes(html);
        // The first day id comes from the first script assignment; the text of the cell after that
        // id is the day number.
        String diaOMI = findValue(html, "document.forms[0].diaOMI.value = ", "'", "'");
        int iDia = 0;
        // If the day number is missing, findValue gives "" and parseInt throws, so iDia stays 0,
        // the loop is skipped and both maps come out empty.
        try {
            tmp = findValue(html, diaOMI, ">", "<");
            tmp = limpia(tmp);
            iDia = Integer.parseInt(tmp);
        } catch (NumberFormatException nfe) {
        }

        // Recorre los dias; cuando el dia decrece se pasa al mes siguiente
        while (iDia != 0) {
            int iDia0 = iDia;

            long date = DcTools.stringToDate(iDia + " " + mes, "d MMMM yyyy");
            dates.put(date, DcTools.dateToString(date, "E, dd/MM/yyyy"));
            datesId.put(date, diaOMI);

            // The next id is the next script assignment after the current id in the page, so the
            // walk follows document order.
            diaOMI = findValue(html, diaOMI, "document.forms[0].diaOMI.value = '", "'");
            try {
                tmp = findValue(html, diaOMI, ">", "<");
                tmp = limpia(tmp);
                iDia = Integer.parseInt(tmp);
                // A drop in the day number, such as 30 followed by 1, means the calendar moved on
                // a month, so the title becomes the next month header found after the current
                // title.
                if (iDia < iDia0) mes = findValue(html, mes, "td align=\"center\" colspan=\"7\">", "<");
            } catch (NumberFormatException nfe) {
                // A missing next id or day text ends the walk, since findValue returns "" and
                // parseInt rejects it.
                iDia = 0;
            }
        }

        patient.setAppmtDates(dates);
        patient.setAppmtDatesId(datesId);

        return patient;
    }

    /**
     * Picks the month title for the first listed day. The title comes from the TIT_MES script; if
     * another month header follows it and the first diaOMI script sits at or after that header,
     * the first day belongs to that later month and its header is used. With no later header the
     * TIT_MES text is kept.
     */
    private String primerMes(String html) {
        //<td align="center" colspan="7">SEPTIEMBRE 2013</td>
        //SEPTIEMBRE 2013
        String mes = findValue(html, "document.getElementById('TIT_MES').innerHTML", "'", "'");

        String mes1 = findValue(html, mes, "td align=\"center\" colspan=\"7\">", "<");
        if (!mes1.equals("")) {
            int posMes1 = html.indexOf(mes1);
            int posMes = html.indexOf("document.forms[0].diaOMI.value = ");
            if (posMes >= posMes1) mes = mes1;
        }

        return mes;
    }

    @Override
    public Patient getTimes() {
        Log.d(BMurcia.class.getSimpleName(), "getTimes");

        //<script type="text/javascript"> 
        //document.forms[0].horaOMI.value = 'SIGHO082000'; 
        //var el = document.getElementById('TR_HORAS');
        //document.forms[0].horaOMI.value = 'SIGHO083000'; 

        StringBuffer url = new StringBuffer(context.getString(R.string.url_mur_cmedhorascita));
        // The chosen day's id and time are read from the patient, so a date picked from getDates
        // must be set on it before this call.
        String tmp = patient.getAppmtDateId();
        url.append("&diaOMI=" + tmp);

        DefaultHttpClient client = HtmlTools.getHtmlClient(true);
        String html = HtmlTools.getHtml(client, url.toString());
        if (html == null) {
            return null;
        }

        TreeMap<Long, String> appmtTimes = new TreeMap<Long, String>();
        TreeMap<Long, String> appmtIds = new TreeMap<Long, String>();

        // Same id-chain walk as getDates, over horaOMI ids; each cell text is an hour and minute.
        String horaOMI = findValue(html, "document.forms[0].horaOMI.value = ", "'", "'");
        String strTime = findValue(html, horaOMI, ">", "<");
        strTime = limpia(strTime);

        // An empty time text, from a missing id or cell, ends the loop.
        while (!strTime.equals("")) {
            // The day is reformatted as "E, dd/MM/yyyy", joined with the cell time and parsed back
            // with " kk:mm" added, giving the key; the joined text is stored for display.
            String strDateTime = DcTools.dateToString(patient.getAppmtDateTime(), "E, dd/MM/yyyy") + " " + strTime;
            Long dateTime = DcTools.stringToDate(strDateTime, "E, dd/MM/yyyy kk:mm");
            appmtTimes.put(dateTime, strDateTime);
            appmtIds.put(dateTime, horaOMI);

            horaOMI = findValue(html, horaOMI, "document.forms[0].horaOMI.value = '", "'");
            strTime = findValue(html, horaOMI, ">", "<");
            strTime = limpia(strTime);
        }

        patient.setAppmtTimes(appmtTimes);
        patient.setAppmtTimesId(appmtIds);

        return patient;
    }

    @Override
    public Patient createAppmt() {
        Log.d("BMurcia", "createAppmt");

        // Booking takes two requests on one client: the first sends the chosen day and hour ids
        // and returns the form fields idCita and origen, the second sends those back.
        StringBuffer url = new StringBuffer(context.getString(R.string.url_mur_cmedsolcita1));

        url.append("&diaOMI=" + patient.getAppmtDateId());
        url.append("&horaOMI=" + patient.getAppmtTimeId());

        DefaultHttpClient client = HtmlTools.getHtmlClient(true);
        String html = HtmlTools.getHtml(client, url.toString());
        if (html == null) {
            return null;
        }

        String idCita = findValue(html, "idCita\" value=", "\"", "\"");
        String origen = findValue(html, "origen\" value=", "\"", "\"");

        // save cita Id
        patient.setAppmtTimeId(idCita);

        url = new StringBuffer(context.getString(R.string.url_mur_cmedsolcita2));
        url.append("&idCita=" + idCita);
        url.append("&origen=" + origen);

        html = HtmlTools.getHtml(client, url.toString());
        if (html == null) {
            return null;
        }

        // Success is checked by logging in again: only a reloaded patient with a pending
        // appointment time counts, and only then is a calendar event added if the preferences ask
        // for it. Any failed step returns null.
        patient = login();
        if (patient != null && patient.getAppmtDateTime() > 0) {
            Preferences preferences = new Preferences(context);
            boolean calendarPut = preferences.isCalendarPut();
            if (calendarPut) addCalendarAppmt();
            return patient;
        } else {
            return null;
        }
    }

    @Override
    public Patient cancelAppmt() {
        Log.d("BMurcia", "cancelAppmt");
        // The URL is the one built by loadAppmt, so a prior login must have stored it on the
        // patient.
        String url = patient.getProperty("cancelar_cita");

        DefaultHttpClient client = HtmlTools.getHtmlClient(true);
        String html = HtmlTools.getHtml(client, url);
        if (html == null) return null;

        // The calendar event is found by the patient's name and appointment time, which must still
        // match the values used when it was added; the patient's appointment fields are not
        // cleared here.
        removeCalendarAppmt();

        return patient;
    }

    @Override
    protected Patient loadAppmt(String html) {
        Log.d("BMurcia", "loadAppmt");
        String tmp;

        // Each field is the first h5 text after its label; findValue gives "" when a label is
        // missing, so an unknown page leaves an empty name, which login reports as an error.
        tmp = findValue(html, "Usuario", "<h5>", "</h5>");
        tmp = limpia(tmp);
        patient.setName(tmp);

        tmp = findValue(html, "CitaWebPendiente", ">", "<");
        tmp = limpia(tmp);
        try {
            // A missing or unparsable appointment text gives 0: no pending appointment.
            Long dateTime = DcTools.stringToDate(tmp, DATETIME_FORMAT);
            patient.setAppmtDateTime(dateTime);
        } catch (Exception ex) {
        }

        tmp = findValue(html, "<td><h4>M&eacute;dico</h4></td>", "<h5>", "</h5>");
        tmp = limpia(tmp);
        patient.setDoctor(tmp);

        // Center and address are joined as "center (address)"; with both missing the result is "
        // ()".
        String lugar = findValue(html, "Centro", "<h5>", "</h5>");
        String dir = findValue(html, "Direcci&oacute;n", "<h5>", "</h5>");
        tmp = lugar + " (" + dir + ")";
        tmp = limpia(tmp);
        patient.setCenter(tmp);

        tmp = findValue(html, "document.forms[0].idCita.value = ", "'", "'");
        // The appointment id replaces the stored one only when the page has it, so an id saved by
        // createAppmt survives a page without it.
        if (!tmp.equals("")) {
            patient.setAppmtTimeId(tmp);
        }

        // The cancel link is rebuilt from the current time id on every call, even when no
        // appointment was found.
        tmp = context.getString(R.string.url_mur_cmedcancelacioncita) + "?idCita=" + patient.getAppmtTimeId();
        patient.setProperty("cancelar_cita", tmp);

        return patient;
    }

    // Quita saltos de linea y tabuladores, y reduce dobles espacios
    private String limpia(String tmp) {
        // Each replaceAll makes one pass with patterns that have no regex special characters; four
        // spaces in a row become two, not one.
        tmp = tmp.replaceAll("\n", "");
        tmp = tmp.replaceAll("\t", "");
        tmp = tmp.replaceAll("  ", " ");

        return tmp;
    }
}
