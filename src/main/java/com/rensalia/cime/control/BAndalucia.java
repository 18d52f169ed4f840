/*
 * Drives the Andalusian online appointment pages: it builds request URLs, fetches pages through
 * HtmlTools and scrapes values out of the HTML with findValue. Scraped values are kept in the
 * shared patient object, both as fields and as named properties, and later requests read them
 * back. The steps therefore run in order: login; then getPreviusData or getDates; then getTimes
 * with a chosen date; then createAppmt with a chosen slot. cancelAppmt works only after loadAppmt
 * has stored a cancel address. Each public step returns null when its main page fetch gives null,
 * and otherwise returns the patient.
 */
package com.rensalia.cime.control;

import android.app.Activity;
import android.util.Log;

import com.rensalia.cime.R;
import com.rensalia.cime.model.Patient;
import com.rensalia.cime.model.Preferences;
import com.rensalia.util.DcTools;
import com.rensalia.util.HtmlTools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeMap;

import org.apache.http.impl.client.DefaultHttpClient;

public class BAndalucia extends Business {
    public BAndalucia(Activity context, Patient patient) {
        super(context, patient);
    }


    /**
     * Builds the login query from the SSN, the NIF and the date of birth, which is read as epoch
     * milliseconds and split up by Calendar. Calendar months start at zero, hence the +1: a March
     * birth date gives MONTH 2 and sends mes as 3, passed through rellenaCeros with width 2.
     */
    public static String getUrlParamLogin(Patient patient) {
        Calendar cal = Calendar.getInstance(); 
        cal.setTime(new Date(patient.getDob()));
        return "?id_us=" + patient.getSsn() + "&dia=" + 
        		rellenaCeros(cal.get(Calendar.DAY_OF_MONTH), 2) + "&mes=" +
        		rellenaCeros(cal.get(Calendar.MONTH) + 1, 2) + "&anio=" +
        		rellenaCeros(cal.get(Calendar.YEAR), 4) + "&dni=" + patient.getNif() + "&Tipo_Id=1&origen=0&x=1";	
    }
	

    /**
     * Devuelve los datos del usuario (en el objeto patient) y el error si lo hay.
     */
	@Override
    public Patient login() {
		Log.d("bAndalucia", "login");
        String html = getHtmlLogin();
        if (html == null) {
        	return (null);
		} else {
	        // The name comes from the administrative-data page. idIntersas comes from the link
	        // that starts an appointment, and getHtmlPreviusData and getHtmlDates later send it to
	        // reach the booking pages.
	        String tmp = findValue(html, "CONSULTA DE DATOS ADMINISTRATIVOS", "letra_negrita_adm\">", "<");
			patient.setName(tmp);
	        tmp = findValue(html, "servicios.citaprimaria_iniciotramite", "=", "\"");
	        patient.setProperty("idIntersas", tmp);
	        // An empty scraped name is taken as a failed login and reported through the error
	        // property.
	        if (patient.getName().equals("")) 
	        	patient.setProperty("error", context.getString(R.string.l_error_login));
	        else 
	        	patient.setProperty("error", "");
        }
        return (patient);
    }

    
	/**
	 * Recoge los centros entre los que puede elegir el usuario
	 */
	@Override
	public Patient getPreviusData () {
		Log.d("bAndalucia", "getPreviusData");
		StringBuffer centros = new StringBuffer("");
        // Centres are only fetched for doctor appointments. In any other mode the error is set and
        // the patient is returned without a request.
        if (!patient.getMode().equals(Patient.typeMode.DOCTOR)) 
        	patient.setProperty("error", context.getString(R.string.l_doctor_only));
        else { 
        	patient.setProperty("error", "");
			String html = getHtmlPreviusData();
	        if (html == null) 
	        	return (null);
	        else {
	        	// The first input is searched as cap00, and the following ones with this counter
	        	// starting at 1, until a search comes back empty. The values are joined with &&&.
	        	// For example, centres A and B give A&&&B&&&, and cutting the last three
	        	// characters leaves A&&&B.
	        	int i = 1;
				String tmp = findValue(html, "input id=\"cap00", "value=\"", "\"");
				while (!tmp.equals("")) {
					centros.append(tmp);
					centros.append("&&&");
					tmp = findValue(html, "input id=\"cap" + rellenaCeros(i, 2), "value=\"", "\"");
					i += 1;
				}
				int tam = centros.length(); 
				// The length check leaves an empty result as an empty string instead of setting a
				// negative length.
				if ( tam > 0)
					centros.setLength(tam - 3);
				patient.setProperty("previusData", centros.toString());
	        }
        }
        return (patient); 
	}
	

	/**
	 * Devuelve las fecha de las siguientes citas
	 */
	@Override
	public Patient getDates () {
		Log.d("bAndalucia", "getDates");
        // Same doctor-only rule as getPreviusData, applied before any page is fetched.
        if (!patient.getMode().equals(Patient.typeMode.DOCTOR)) 
        	patient.setProperty("error", context.getString(R.string.l_doctor_only));
        else { 
        	patient.setProperty("error", "");
			String html = getHtmlDates();
	        if (html == null) 
	        	return (null);
	        else {
				TreeMap <Long, String> dates =  new TreeMap<Long, String>();
				// Pasamos las fechas de String a long para ordenarlas fácilmente
				String strDate = findValue(html, "diacita", "value=\"", "\"");
				// Each later search starts from the previous date's value, so the scan moves forward
				// through the page even where a date also shows as text before its input.
				while (!strDate.equals("")) {
	                dates.put(DcTools.stringToDate(strDate), strDate);
	                strDate = findValue(html, "value=\"" + strDate + "\"", "diacita\" value=\"", "\"");
				}
				// Miro si ya tiene la cita, y si no almaceno los doctores.
				if (dates.isEmpty()) 
					patient = loadAppmt(html);
				else {
					// Reached only when free dates were found. With none, the page is read as a
					// confirmation of an appointment the patient already holds, and loadAppmt
					// parses it instead.
					patient.setAppmtDates(dates);
					// Recojo los parámetros necesarios para el calculo de las horas.
					String tmp = findValue(html, "nombre_profesional", "value=\"", "\"");
					// Line breaks inside the professional's name become spaces, so it shows on one
					// line.
					tmp = tmp.replace("\n", " ");
					patient.setDoctor(tmp);
					tmp = findValue(html, "actividad_agenda", "value=\"", "\"");
					// These hidden form values are sent back unchanged by getHtmlTimes, and some
					// of them again by createAppmt, so their property keys must stay as written.
					patient.setProperty("actividad_agenda", tmp);
					tmp = findValue(html, "codigo_agenda", "value=\"", "\"");
					patient.setProperty("codigo_agenda", tmp);
					tmp = findValue(html, "codigo_profesional", "value=\"", "\"");
					patient.setProperty("codigo_profesional", tmp);
					tmp = findValue(html, "centro_codigo", "value=\"", "\"");
					patient.setProperty("centro_codigo", tmp);
					tmp = findValue(html, "centro_desc", "value=\"", "\"");
					patient.setProperty("centro_desc", tmp);
					tmp = findValue(html, "desplazado", "value=\"", "\"");
					patient.setProperty("desplazado", tmp);
					tmp = findValue(html, "domicilio_usuario", "value=\"", "\"");
					patient.setProperty("domicilio_usuario", tmp);
					tmp = findValue(html, "modalidad_agenda", "value=\"", "\"");
					patient.setProperty("modalidad_agenda", tmp);
					tmp = findValue(html, "nombre_usuario", "value=\"", "\"");
					patient.setProperty("nombre_usuario", tmp);
					tmp = findValue(html, "nuss_usuario", "value=\"", "\"");
					patient.setProperty("nuss_usuario", tmp);
					tmp = findValue(html, "tarea_desc", "value=\"", "\"");
					patient.setProperty("tarea_desc", tmp);
					tmp = findValue(html, "telefonos_usuario", "value=\"", "\"");
					patient.setProperty("telefonos_usuario", tmp);
					tmp = findValue(html, "tipocita", "value=\"", "\"");
					patient.setProperty("tipocita", tmp);
				}
				Log.d("BAndalucia", "getDates: fin");
		    }	
        }
        return (patient); 
	}


	/**
	 * Devuelve las horas disponibles para una cita
	 */
	@Override
	public Patient getTimes () {
		Log.d("bAndalucia", "getTimes");
		// getTimes does not check the mode. It relies on getDates having stored the agenda
		// parameters and on the patient already holding a chosen date.
		String html = getHtmlTimes();
        if (html == null)
        	return (null);
        else { 
        	TreeMap <Long, String> ids =  new TreeMap<Long, String>();
        	TreeMap <Long, String> times =  new TreeMap<Long, String>();
        	// A non-empty nuss_usuario on this page replaces the stored SSN, which createAppmt
        	// then sends.
        	String strAppmt = findValue(html, "nuss_usuario", "value=\"", "\"");
        	if (!strAppmt.equals(""))
        		patient.setSsn(strAppmt);
        	strAppmt = findValue(html, "horacita", "value=\"", "\"");
        	while (!strAppmt.equals("")) {
        		// Each slot's label is the text right after its horacita value. Characters 18 to
        		// 27 of that value, joined with the label, are parsed as dd/MM/yyyy kk:mm to give
        		// the slot's key.
        		String strTime = findValue(html, strAppmt, "\">", "<");
        		long dateTime = DcTools.stringToDate(strAppmt.substring(18, 28) + " " + strTime, "dd/MM/yyyy kk:mm");
                // ids and times get the same date-time keys, so their iteration orders line up. A
                // caller that lists the times and reads ids by the same position relies on that.
                ids.put(dateTime, strAppmt);
				times.put(dateTime, strTime);
        		// The next search starts at the current value, which moves the scan forward
        		// through the page. The loop ends when no later horacita value is found.
        		strAppmt = findValue(html, strAppmt, "horacita\" value=\"", "\"");
			}
			patient.setAppmtTimesId(ids);
			patient.setAppmtTimes(times);

			// The booking parameters are only read when at least one slot was found.
			if (!times.isEmpty()) {
				// Recojo los parámetros necesarios para pedir la cita
				String tmp = findValue(html, "centro_ubicacion_agenda", "value=\"", "\"");
				patient.setProperty("centro_ubicacion_agenda", tmp);
				tmp = findValue(html, "codigo_tarea_agenda", "value=\"", "\"");
				patient.setProperty("codigo_tarea_agenda", tmp);
				tmp = findValue(html, "profesional_agenda", "value=\"", "\"");
				patient.setProperty("profesional_agenda", tmp);
			} 
		}
        return (patient);
	}


	/**
	 * Crea una cita con los datos del objeto patient
	 */
	@Override
	public Patient createAppmt () {
		Log.d("bAndalucia", "createAppmt");
		StringBuffer url = new StringBuffer(context.getString(R.string.url_and_cmedsolcita));
		try {
			// The slot id comes from the ids map filled by getTimes. Free-text fields are
			// URL-encoded as ISO-8859-1, while codes and the SSN are appended as they are.
			url.append("?horacita=" + patient.getAppmtTimeId());
			url.append("&codigo_agenda=" + patient.getProperty("codigo_agenda"));
			url.append("&modalidad_agenda=" + patient.getProperty("modalidad_agenda"));
			url.append("&actividad_agenda=" + patient.getProperty("actividad_agenda"));
			url.append("&centro_ubicacion_agenda=" + patient.getProperty("centro_ubicacion_agenda"));
			url.append("&codigo_tarea_agenda=" + patient.getProperty("codigo_tarea_agenda"));
			url.append("&profesional_agenda=" + patient.getProperty("profesional_agenda"));
			url.append("&nombre_usuario=" + URLEncoder.encode(patient.getName(), "ISO-8859-1"));
			url.append("&domicilio_usuario=" + URLEncoder.encode(patient.getProperty("domicilio_usuario"), "ISO-8859-1"));
			url.append("&telefonos_usuario=" + URLEncoder.encode(patient.getProperty("telefonos_usuario"), "ISO-8859-1"));
			url.append("&nuss_usuario=" + patient.getSsn());
			url.append("&tarea_desc=" + URLEncoder.encode(patient.getProperty("tarea_desc"), "ISO-8859-1"));
			url.append("&modalidad_agenda_servicio=1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);
		String html = HtmlTools.getHtml(client, url.toString());
		if (html == null)
			return (null);
		else {
			// The reply is the booking confirmation. loadAppmt parses it like an existing
			// appointment, which also stores the cancel address.
			patient = loadAppmt(html);
			Preferences preferences = new Preferences(context);
			// A calendar entry is added only when the user's preference asks for it.
			boolean calendarPut = preferences.isCalendarPut();
			if (calendarPut)
				addCalendarAppmt();
			
		} 
		return (patient);
	}

	
	/**
	 * Cancela la cita del usuario
	 */
	@Override
	public Patient cancelAppmt () {
		Log.d("bAndalucia", "cancelAppmt");
		// The address is the one loadAppmt stored, so cancelling needs an earlier getDates or
		// createAppmt that loaded an appointment.
		String url = patient.getProperty("cancelacionCita");
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);
		String html = HtmlTools.getHtml(client, url);
		if (html == null)
			return (null);
		else
			removeCalendarAppmt();
		return (patient);
	}


	protected Patient loadAppmt (String html) {
		String url = "";
		
		// When the page carries an appointment-button link, the linked page is fetched and parsed
		// instead of the one passed in.
		String tmp = findValue(html, "wrap_btn_cita", "href=\"", "\"");
		if (!tmp.equals("")) {
			DefaultHttpClient client = HtmlTools.getHtmlClient(true);
			html = HtmlTools.getHtml(client, "https://ws003.juntadeandalucia.es/citaInternet/" + tmp);
		}
		Log.d("bAndalucia", "loadAppmt");
		tmp = findValue(html, "Usuario:", ">&nbsp;", "</span>");
		patient.setName(tmp);
		// The date is taken from under the family-medicine heading, or from under the paediatrics
		// heading when the first yields nothing.
		String strFecha = findValue(html, "Consulta de medicina familia", "letra_justificante_cita_negrita_big\">", "<");
		if (strFecha.equals(""))
			strFecha = findValue(html, "Consulta de pediatría", "letra_justificante_cita_negrita_big\">", "<");
		// Bajamos la fecha y la hora de la cita
		String strHora = findValue(html, "Hora:", "\">", "<");
		// Date and time are joined and parsed as dd/MM/yyyy kk:mm, where kk is the hour field that
		// runs from 1 to 24.
		patient.setAppmtDateTime(DcTools.stringToDate(strFecha + " " + strHora, "dd/MM/yyyy kk:mm"));
		
		tmp = findValue(html, "Orden:", "\">", "<");
		patient.setProperty("orden", tmp);
		
		tmp = findValue(html, "Profesional:", "\">", "<");
		patient.setDoctor(tmp);

		// Centre and location are joined with a dash, and non-breaking-space entities are then
		// removed from the result.
		tmp = findValue(html, "Centro:", "\">", "<") + " - " + 
  	  	      findValue(html, "Ubicación:", "\">", "<");
		tmp = tmp.replace("&nbsp;", "");
		patient.setCenter(tmp);

		// Every HTML-escaped ampersand in the query string is unescaped, and the repeats also undo
		// double and triple escaping. For example, "a=1&amp;b=2" becomes "a=1&b=2".
		url = findValue(html, "cancelar_cita.jsp", "?", "\"").replace("&amp;", "&").replace("&amp;", 
				"&").replace("&amp;", "&");
		// The scraped query is appended to the cancel page address taken from resources, and the
		// full URL is kept for cancelAppmt.
		url = context.getString(R.string.url_and_cmedcancelacioncita) + "?" + url;
		patient.setProperty("cancelacionCita", url);
        return (patient);
	}


    /**
     * Empleado para recoger los datos del usuario, que también salen con el código de citas.
     */
    private String getHtmlLogin() {
        // Makes two requests on one client. The first page yields an id_us value, and the second
        // page, fetched with that value, holds the patient's administrative data.
        String url = context.getString(R.string.url_and_autenticacion);
        url += getUrlParamLogin(patient);
        
	    // Recogemos los datos del usuario y su código de usuario
		HtmlTools.CHARSET = "ISO-8859-1";
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);
		String html = HtmlTools.getHtml(client, url);	
		// Subimos el código id_us que necesitaremos para subir los datos en la siguiente petición
		url = findValue(html, "servicios.datos_usuario_consulta?", "id_us=", "\"");
		
		// Subimos la página con los datos del paciente
		return(HtmlTools.getHtml(client, context.getString(R.string.url_and_autenticacion2) + url));
    }

    /**
     * Obtiene la página con los centros que puede elegir el usuario
     */
	private String getHtmlPreviusData() {
		HtmlTools.CHARSET = "ISO-8859-1";
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);
		Log.d("Bussines", "getHtmlPreviusData: obteniendo HTML");
        // Obtenemos el idIntersas de la ps
        patient = login();
        // login makes its own requests and replaces patient. A null result stops here, before any
        // appointment page is fetched.
        if (patient == null)
        	return (null);

        // The start page is opened with idIntersas, and the id scraped from its link opens the
        // first appointment page.
        StringBuffer url = new StringBuffer("https://ws003.juntadeandalucia.es/pls/intersas/" + 
                "servicios.citaprimaria_iniciotramite");
        url.append("?id_us=" + patient.getProperty("idIntersas"));
        String html = HtmlTools.getHtml(client, url.toString());
        url = new StringBuffer("https://ws003.juntadeandalucia.es/citaInternet/inicio_citamedico.jsp?id=" + 
		    findValue(html, "inicio_citamedico.jsp", "id=", "="));
		return (HtmlTools.getHtml(client, url.toString()));
	}
	
	/** 
	 * Solicita todos los datos necesarios (centro y médicos) para la cita 
	 */
	private String getHtmlDates() {
		HtmlTools.CHARSET = "ISO-8859-1";
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);
		Log.d("Bussines", "getDates: obteniendo HTML");
		// Obtenemos el idIntersas de la ps
        patient = login();
        if (patient == null)
        	return (null);

        StringBuffer url = new StringBuffer("https://ws003.juntadeandalucia.es/pls/intersas/" + 
                "servicios.citaprimaria_iniciotramite");
        url.append("?id_us=" + patient.getProperty("idIntersas"));
        String html = HtmlTools.getHtml(client, url.toString());
        url = new StringBuffer("https://ws003.juntadeandalucia.es/citaInternet/inicio_citamedico.jsp?id=" + 
                findValue(html, "inicio_citamedico.jsp", "id=", "="));
        html = HtmlTools.getHtml(client, url.toString());
        
        // Si el usuario ha elegido centro, se selecciona
        String tmp = patient.getProperty("previousDataSelected");
		// This extra request is only made when the user has already picked a centre.
		if (!tmp.equals("")) {
			// The chosen centre is URL-encoded as ISO-8859-1 and sent to the selection page, whose
			// reply replaces the page returned.
			try {
				url = new StringBuffer("https://ws003.juntadeandalucia.es/citaInternet/seleccion_previa.jsp?" + 
                  "centroCAPElegido=" + URLEncoder.encode(tmp, "ISO-8859-1"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			html = HtmlTools.getHtml(client, url.toString());
		}
        return (html);
	}
	
	/** 
	 * Solicita las horas disponibles para el día elegido
	 */
	private String getHtmlTimes() {
        // Every parameter comes either from getDates (the hidden form values and the name) or from
        // the chosen date, so getDates must have run on this patient first.
        StringBuffer url = new StringBuffer(context.getString(R.string.url_and_cmedhorascita));
		try {
	        url.append("?diacita=" + patient.getAppmtDateStr()); 
	        url.append("&actividad_agenda=" + patient.getProperty("actividad_agenda"));
	        url.append("&codigo_agenda=" + patient.getProperty("codigo_agenda"));
	        url.append("&codigo_profesional=" + patient.getProperty("codigo_profesional"));
	        url.append("&centro_codigo=" + patient.getProperty("centro_codigo"));
	        url.append("&tipocita=" + patient.getProperty("tipocita"));
	        url.append("&domicilio_usuario=" + URLEncoder.encode(patient.getProperty("domicilio_usuario"), "ISO-8859-1"));
	        url.append("&modalidad_agenda=" + patient.getProperty("modalidad_agenda"));
            url.append("&nombre_usuario=" + URLEncoder.encode(patient.getName(), "ISO-8859-1"));
            url.append("&nuss_usuario=" + patient.getProperty("nuss_usuario"));
		    url.append("&telefonos_usuario=" + URLEncoder.encode(patient.getProperty("telefonos_usuario"), "ISO-8859-1"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    DefaultHttpClient client = HtmlTools.getHtmlClient(true);
        String html = HtmlTools.getHtml(client, url.toString());
        return (html);
	}
	
}
