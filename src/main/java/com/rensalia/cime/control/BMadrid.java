/*
 * Drives a web appointment site for one patient by sending a chain of form requests and scraping
 * values out of the HTML replies. It can log in, read an existing appointment, offer candidate
 * days, list free times for the chosen day, book one of them, or cancel. Each request sends back
 * the page's __VIEWSTATE, read from the previous reply and kept as a patient property, so the
 * steps must run in order on the same patient. The patient's mode, DOCTOR or NURSE, selects which
 * form fields are read and sent. Results go into the shared patient object, which most methods
 * also return.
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
import java.util.GregorianCalendar;
import java.util.TreeMap;

import org.apache.http.impl.client.DefaultHttpClient;

public class BMadrid extends Business {

	/**
	 * Pattern used by loadAppmt and getTimes to turn scraped appointment text into milliseconds.
	 * The quoted parts are literal words, and kk is the hour of day counted 1 to 24.
	 */
	private final static String DATETIME_FORMAT = "EEEE' día 'dd' de 'MMMM' de 'yyyy' a las 'kk:mm";
				
	public BMadrid(Activity context, Patient patient) {
		super(context, patient);
	}

	// Días transcurridos desde el 01/01/2000, usados como argumento del calendario web
	private static long dateToInt(long appmtDate) {
		// Both values become whole days by integer division of milliseconds, so the result is a
		// day count. For example, if lDate is 5 days after lOffSet, the method returns 4.
		final long lOffSet = DcTools.stringToDate("01/01/2000")/1000/60/60/24;
		long lDate = appmtDate/1000/24/60/60;
		return (lDate - lOffSet - 1);
	}
	
	@Override
	public Patient login() {
		Log.d("bMadrid", "login");
		
		// Recuperar datos del servidor
		String html = getHtmlLogin();
		
		// loadAppmt fills and returns the same patient field, so appmt and patient are one
		// object. The fields set below land in the returned value.
		Patient appmt = loadAppmt(html);
		// A positive date-time means loadAppmt found a booked appointment, and the patient is
		// returned as it is. Otherwise the page is taken as the logged-in form, and its view
		// state, name, professional and center are saved for later requests.
		if (appmt.getAppmtDateTime() <= 0L) {
			String tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\"");
			// Stored under "state", which getHtmlLogin sends on the next login, unlike the
			// "VIEWSTATE" key used by the booking pages.
			patient.setProperty("state", tmp);
			
			tmp = findValue(html, "ctl00_cphPrincipal_InfoUsuario1_lblNombrePaciente", ">", "<");
			patient.setName(tmp);
			
			// Modes other than DOCTOR and NURSE leave the doctor and center as loadAppmt set them.
			if (patient.getMode() == Patient.typeMode.DOCTOR) {
				tmp = findValue(html, "ctl00$cphPrincipal$txtTitularMedico", "value=\"", "\"");
				patient.setDoctor(tmp);
				
				tmp = findValue(html, "ctl00$cphPrincipal$txtCentroMedico", "value=\"", "\"");
				patient.setCenter(tmp);
			} else if (patient.getMode() == Patient.typeMode.NURSE) {
				tmp = findValue(html, "ctl00$cphPrincipal$txtTitularEnfermera", "value=\"", "\"");
				patient.setDoctor(tmp);
				
				tmp = findValue(html, "ctl00$cphPrincipal$txtCentroEnfermera", "value=\"", "\"");
				patient.setCenter(tmp);
			}
			
			// An empty scraped name is treated as a failed login: "error" gets the localized
			// message, and otherwise it is cleared.
			if (patient.getName().equals(""))
				patient.setProperty("error", context.getString(R.string.l_error_login));
			else
				patient.setProperty("error", "");
		}
		
		return appmt;
	}

	@Override
	public Patient getDates() {
		Log.d("bMadrid", "getDates");
	
		// Login
		patient = login();
		if (patient == null)
			return null;
		// When an appointment already exists, no slots are generated. The caller can tell this
		// case apart by getAppmtDateTime being positive.
		if (patient.getAppmtDateTime() > 0L)
			return patient;
		
		TreeMap<Long, String> dates = new TreeMap<Long, String>();
		Calendar cal = Calendar.getInstance();
		
		// Generar fechas a las 8:00, 11:00, 14:00, 17:00 y 20:00
		cal.setTime(new Date());
		long now = new Date().getTime();
		// Midnight of the current local day, built from only year, month and day, so putTime can
		// add whole days and set an hour.
		long today = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 
				cal.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
		// Offsets 0 to 14 give 15 days of five hours each, so at most 75 candidates. putTime drops
		// past and weekend slots, and the TreeMap keys keep the rest in time order.
		for (int i = 0; i <= 14; i++) {
			dates = putTime(dates, now, today, i, 8);
			dates = putTime(dates, now, today, i, 11);
			dates = putTime(dates, now, today, i, 14);
			dates = putTime(dates, now, today, i, 17);
			dates = putTime(dates, now, today, i, 20);
		}
		
		patient.setAppmtDates(dates);
		
		return patient;
	}

	/**
	 * Adds at most one entry and returns the same map it was given.
	 */
	private TreeMap<Long, String> putTime(TreeMap<Long, String> dates, 
			long now, long today, int incDia, int incHora) {
		
		Calendar				cal					= Calendar.getInstance();
		
		// For example, incDia 1 and incHora 8 give tomorrow at 8:00, also across a daylight-saving
		// change.
		cal.setTimeInMillis(today);
		cal.add(Calendar.DATE, incDia);
		cal.set(Calendar.HOUR_OF_DAY, incHora);
		long newTime = cal.getTimeInMillis();
		// Only slots strictly after now are kept, so the current day offers just the later hours.
		// For example, at 12:30 only 14:00, 17:00 and 20:00 remain.
		if (newTime > now) {
			// Saltar fines de semana
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			if ((weekDay != Calendar.SUNDAY) && (weekDay != Calendar.SATURDAY)) {
				// The label shows weekday, date and 24-hour time, and is keyed by the same
				// milliseconds.
				String strDate = DcTools.dateToString(cal.getTimeInMillis(), "E, dd/MM/yyyy kk:mm");
				dates.put(cal.getTimeInMillis(), strDate);
			}
		}
		return dates;
	}

	@Override
	public Patient getTimes() {
		Log.d("bMadrid", "getTimes");
		
		// Recuperar datos del servidor
		String html = getHtmlTimes();
		
		// Obtener "__VIEWSTATE"
		String tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\"");
		// This view state, from the final times page, overwrites the one saved by getHtmlTimes and
		// is what createAppmt sends.
		patient.setProperty("VIEWSTATE", tmp);
		
		// Almacenar las horas de cita disponibles
		TreeMap<Long, String> timesId = new TreeMap<Long, String>();
		TreeMap<Long, String> times = new TreeMap<Long, String>();
		long i = 0;
		// Probes radio labels 0, 1, 2 and so on until one yields empty text. If no view state was
		// found, tmp is null and the loop does not run.
		while (tmp != null) {
			tmp = findValue(html, "for=\"ctl00_cphPrincipal_rblCitas_" + i, "> El ", " horas<");
			// The text is parsed before the emptiness check, but the result is only stored for
			// non-empty text.
			long ldatetime = DcTools.stringToDate(tmp, DATETIME_FORMAT);
			
			if (tmp.equals(""))
				tmp = null;
			else {
				times.put(ldatetime, tmp);
				// The index i, as text, is the radio value that createAppmt later sends as
				// rblCitas. Two labels that parse to the same time keep only the later index.
				timesId.put(ldatetime, i + "");
			}
			i++;
		}
		patient.setAppmtTimes(times);
		patient.setAppmtTimesId(timesId);
		// -1 marks that the day has no free times.
		if (times.isEmpty())
			patient.setAppmtDateTime(-1);
		
		return patient;
	}

	@Override
	public Patient createAppmt() {		
		Log.d("Bussiness", "createAppmt");
		
		// Confirmar la cita en el servidor
		try {
			// Booking is one GET to the request page. It carries the view state, the mode's
			// professional fields, the year and month of the chosen date, the button click
			// coordinates and the chosen radio index.
			StringBuffer url = new StringBuffer(context.getString(R.string.url_mad_cmedsolcita));
			url.append("?ctl00$ScriptManager1=" + URLEncoder.encode("ctl00$cphPrincipal$upMain|ctl00$cphPrincipal$btnConfirmarCita", "utf-8"));
			url.append("&__EVENTTARGET=&__EVENTARGUMENT=&__LASTFOCUS=&__VIEWSTATE=" +
					URLEncoder.encode(patient.getProperty("VIEWSTATE"), "utf-8"));
			if (patient.getMode() == Patient.typeMode.DOCTOR)
				url.append("&ctl00$cphPrincipal$txtTitularMedico=" + URLEncoder.encode(patient.getDoctor(),"utf-8") + 
						"&ctl00$cphPrincipal$txtCentroMedico=" + URLEncoder.encode(patient.getCenter(),"utf-8") +
						"&ctl00$cphPrincipal$rblProfesional=" + URLEncoder.encode(getRblProfesional(),"utf-8") +
						"&ctl00$cphPrincipal$hfrblProfesional=" + URLEncoder.encode(getHfrblProfesional(),"utf-8"));
			else
				url.append("&ctl00$cphPrincipal$txtTitularEnfermera=" + URLEncoder.encode(patient.getDoctor(),"utf-8") +
						"&ctl00$cphPrincipal$txtCentroEnfermera=" + URLEncoder.encode(patient.getCenter(),"utf-8") +
						"&ctl00$cphPrincipal$hfTipoProf=1");
			url.append("&ctl00$cphPrincipal$Calendario1$ddlA%C3%83%C2%B1o=" + URLEncoder.encode(patient.getAppmtDateTimeStr("yyyy"),"utf-8"));
			url.append("&ctl00$cphPrincipal$Calendario1$ddlMes=" + URLEncoder.encode(patient.getAppmtDateTimeStr("M"),"utf-8"));
			url.append("&ctl00$cphPrincipal$btnConfirmarCita.x=1&ctl00$cphPrincipal$btnConfirmarCita.y=1");

			// Appended without URL encoding; the value is the decimal index stored by getTimes.
			url.append("&ctl00$cphPrincipal$rblCitas=" + patient.getAppmtTimeId());
			
			DefaultHttpClient client = HtmlTools.getHtmlClient(true);
			String html = HtmlTools.getHtml(client, url.toString());
			// Success is judged only by getting a non-null reply, whose content is not inspected.
			// A calendar entry is added only when the preference asks for it.
			if (html != null) {
				Preferences p = new Preferences(context);
				boolean calendarPut = p.isCalendarPut();
				if (calendarPut)
					addCalendarAppmt();
				return patient;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached on an encoding error or when no reply came back.
		return null;
	}
	
	@Override
	public Patient cancelAppmt() {
		Log.d("Bussiness", "cancelAppmt");
		// The same client is reused for the page load and both cancel steps.
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);
		
		// Cargar la página de cancelación
		StringBuffer url = new StringBuffer(context.getString(R.string.url_mad_cmedcancelacioncita));
		// The first load only supplies the initial view state for step 1.
		String html = HtmlTools.getHtml(client, url.toString());
		if (html == null)
			return null;
		String tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\"");
		patient.setProperty("VIEWSTATE", tmp);
		
		// Paso 1
		try {
			url = new StringBuffer(context.getString(R.string.url_mad_cmedcancelacioncita));
			// Step 1 presses the cancel button of the ctl01 row in the list for the mode, and step
			// 2 confirms it. Each reply's view state is fed into the next request.
			if (patient.getMode() == Patient.typeMode.DOCTOR)
				url.append("?ctl00$ScriptManager1=" + 
						URLEncoder.encode("ctl00$cphPrincipal$upMain|ctl00$cphPrincipal$dtlCitasMedico$ctl01$btnAnularCitaMedico$btnBoton","utf-8") + 
						"&ctl00$cphPrincipal$dtlCitasMedico$ctl01$btnAnularCitaMedico$btnBoton=Anular");
			else
				url.append("?ctl00$ScriptManager1=" + 
						URLEncoder.encode("ctl00$cphPrincipal$upMain|ctl00$cphPrincipal$dtlCitasEnfermera$ctl01$btnAnularCitaEnfermera$btnBoton","utf-8") + 
						"&ctl00$cphPrincipal$dtlCitasEnfermera$ctl01$btnAnularCitaEnfermera$btnBoton=Anular");
			
			url.append("&__VIEWSTATE=" + URLEncoder.encode(patient.getProperty("VIEWSTATE"),"utf-8"));
			url.append("&__VIEWSTATEENCRYPTED=");
			html = HtmlTools.getHtml(client, url.toString());
			if (html == null)
				return null;
			tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\"");
			patient.setProperty("VIEWSTATE", tmp);

			// Paso 2
			url = new StringBuffer(context.getString(R.string.url_mad_cmedcancelacioncita));
			url.append("?ctl00$ScriptManager1=" + 
					URLEncoder.encode("ctl00$cphPrincipal$upMain|ctl00$cphPrincipal$btnConfirmarAnularCita$btnBoton","utf-8") + 
					"&ctl00$cphPrincipal$btnConfirmarAnularCita$btnBoton=Confirmar%20anulaci%C3%B3n%20de%20cita");
			url.append("&__EVENTTARGET=&__EVENTARGUMENT=&__LASTFOCUS=&__VIEWSTATE=" + 
					URLEncoder.encode(patient.getProperty("VIEWSTATE"),"utf-8") + 
					"&__VIEWSTATEENCRYPTED=&ctl00$cphPrincipal$btnConfirmarAnularCita$btnBoton=Confirmar%20anulaci%C3%B3n%20de%20cita");
			html = HtmlTools.getHtml(client, url.toString());
			if (html == null)
				return null;
			tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\"");
			patient.setProperty("VIEWSTATE", tmp);
			// The local calendar entry is removed once the site has answered every step.
			removeCalendarAppmt();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An encoding failure, like a step the site doesn't answer, returns null.
			return null;
		}

		return patient;
	}
	
	@Override
	protected Patient loadAppmt(String html) {
		Log.d("bMadrid", "loadAppmt");
		
		// Extraer datos
		String tmp = "";
		// For each mode, reads the professional, the center with its address, and the appointment
		// text. For other modes tmp stays empty before parsing.
		if (patient.getMode() == Patient.typeMode.DOCTOR) {
			tmp = findValue(html, "ctl00_cphPrincipal_dtlCitasMedico_ctl00_lblCitaMedico2", ">", "<");
			patient.setDoctor(tmp);
			// Center "X" and address "Y" give "X (Y)".
			tmp = findValue(html, "ctl00_cphPrincipal_dtlCitasMedico_ctl01_lblCentro", "b>", "</") + " (" +
					findValue(html, "ctl00_cphPrincipal_dtlCitasMedico_ctl01_lblInfoDireccionCentro", "b>", "</") +
					")";
			patient.setCenter(tmp);
			tmp = findValue(html, "ctl00_cphPrincipal_dtlCitasMedico_ctl01_lblFechaFinal", ">El ", " horas, <");
		} else if (patient.getMode() == Patient.typeMode.NURSE) {
			tmp = findValue(html, "ctl00_cphPrincipal_dtlCitasEnfermera_ctl00_lblCitaEnfermera2", ">", "<");
			patient.setDoctor(tmp);
			tmp = findValue(html, "ctl00_cphPrincipal_dtlCitasEnfermera_ctl01_lblCentro", "b>", "</") + " (" +
					findValue(html, "ctl00_cphPrincipal_dtlCitasEnfermera_ctl01_lblInfoDireccionCentroEnfermera", "b>", "</") +
					")";
			patient.setCenter(tmp);
			tmp = findValue(html, "ctl00_cphPrincipal_dtlCitasEnfermera_ctl01_lblFechaFinalEnfermera", ">El ", " horas, <");
		}

		// The parsed value is stored as it is; login treats zero or less as no appointment.
		long lDate = DcTools.stringToDate(tmp, DATETIME_FORMAT);
		patient.setAppmtDateTime(lDate);
		
		return patient;
	}
	
	// Descarga html logeandose en la web
	private String getHtmlLogin() {
		Calendar	cal = Calendar.getInstance();
		// The birth date in milliseconds; day, month and year are sent as separate fields.
		cal.setTime(new Date(patient.getDob()));
		
		// HtmlTools.CHARSET is a shared static, set before each download sequence; getHtmlTimes
		// sets it again.
		HtmlTools.CHARSET = "utf-8";
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);
		
		StringBuffer url = new StringBuffer(context.getString(R.string.url_mad_autenticacion));
		url.append("?__LASTFOCUS=&__EVENTTARGET=&__EVENTARGUMENT=");
		// The view state is sent URL-encoded, like in the later requests.
		try {
			url.append("&__VIEWSTATE=" + URLEncoder.encode(patient.getProperty("state"), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		// Card number and document are appended without URL encoding.
		url.append("&ctl00%24cphPrincipal%24ctrlAcceso%24txtTarjeta=" + patient.getSsn());
		url.append("&ctl00%24cphPrincipal%24ctrlAcceso%24txtDia=" + rellenaCeros(cal.get(Calendar.DAY_OF_MONTH), 2));
		// Calendar months start at zero, hence the +1; day, month and year are padded to widths 2,
		// 2 and 4.
		url.append("&ctl00%24cphPrincipal%24ctrlAcceso%24txtMes=" + rellenaCeros(cal.get(Calendar.MONTH) + 1, 2));
		url.append("&ctl00%24cphPrincipal%24ctrlAcceso%24txtA%C3%B1o=" + rellenaCeros(cal.get(Calendar.YEAR), 4));
		url.append("&ctl00%24cphPrincipal%24ctrlAcceso%24txtDocumento=" + patient.getNif());
		url.append("&ctl00%24cphPrincipal%24ctrlAcceso%24btnEntrar%24btnBoton=Acceder");
		
		return HtmlTools.getHtml(client, url.toString());
	}
	
	// Descarga HTML con las hora de cita disponibles
	private String getHtmlTimes() {
		String				s		= null;
		
		HtmlTools.CHARSET = "UTF-8";
		DefaultHttpClient client = HtmlTools.getHtmlClient(true);

		// Cargar
		StringBuffer url = new StringBuffer(context.getString(R.string.url_mad_cmedsolcita));
		String html = HtmlTools.getHtml(client, url.toString());
		// The end marker here includes " />", unlike the other view state reads in this class.
		String tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\" />");
		patient.setProperty("VIEWSTATE", tmp);
		tmp = findValue(html, "ctl00$cphPrincipal$txtContacto", "value=\"", "\"");
		patient.setProperty("txtContacto", tmp);
		
		// Paso 1: Seleccionar fecha 11/03/2001 (Hack 1)
		try {
			url = new StringBuffer(context.getString(R.string.url_mad_cmedsolcita));
			// Steps 1 and 2 encode the view state as ISO-8859-1, and step 3 encodes it as UTF-8.
			url.append("?__VIEWSTATE=" + URLEncoder.encode(patient.getProperty("VIEWSTATE"),"ISO-8859-1"));
			url.append("&ctl00$cphPrincipal$rblProfesional=0");
			url.append("&ctl00$cphPrincipal$txtFecha=11%2F03%2F2001");
			url.append("&ctl00$cphPrincipal$Calendario1$ddlAño=2001");
			url.append("&ctl00$cphPrincipal$Calendario1$ddlMes=1");
			url.append("&ctl00$cphPrincipal$ibFecPres$ibtnSeleccionable.x=1");
			url.append("&ctl00$cphPrincipal$ibFecPres$ibtnSeleccionable.y=1");
			
			// The replies of steps 1 and 2 are not checked for null; only their view state is
			// kept.
			html = HtmlTools.getHtml(client, url.toString());
			tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\" />");
			patient.setProperty("VIEWSTATE", tmp);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return s;
		}
				
		// Paso 2: Seleccionar fecha
		try {
			url = new StringBuffer(context.getString(R.string.url_mad_cmedsolcita));
			url.append("?__EVENTTARGET=ctl00%24cphPrincipal%24Calendario1%24cldCalendario&__LASTFOCUS=");
			// The event argument is the dateToInt day number of the chosen date, so
			// getAppmtDateTime must already hold the picked day before getTimes runs.
			url.append("&__EVENTARGUMENT=" + dateToInt(patient.getAppmtDateTime()));
			url.append("&__VIEWSTATE=" + URLEncoder.encode(patient.getProperty("VIEWSTATE"),"ISO-8859-1"));
			url.append("&ctl00%24cphPrincipal%24txtContacto=" + URLEncoder.encode(patient.getProperty("txtContacto"), "utf-8"));
			
			html = HtmlTools.getHtml(client, url.toString());
			tmp = findValue(html, "id=\"__VIEWSTATE\"", "\"", "\" />");
			patient.setProperty("VIEWSTATE", tmp);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}

		// Paso 3: Descargar horas disponibles
		try {
			url = new StringBuffer(context.getString(R.string.url_mad_cmedsolcita));
			// Step 3 submits the search with the mode's fields and the chosen date, time and
			// month. Its reply is the page that getTimes scans for radio labels.
			url.append("?__VIEWSTATE=" + URLEncoder.encode(patient.getProperty("VIEWSTATE"), "utf-8"));
			if (patient.getMode() == Patient.typeMode.DOCTOR) {
				url.append("&ctl00%24cphPrincipal%24txtTitularMedico=" + 
						URLEncoder.encode(patient.getDoctor(), "utf-8"));
				url.append("&ctl00%24cphPrincipal%24txtCentroMedico=" + 
						URLEncoder.encode(patient.getCenter(), "utf-8"));
			} else {
				url.append("&ctl00%24cphPrincipal%24txtTitularEnfermera=" + 
						URLEncoder.encode(patient.getDoctor(), "utf-8"));
				url.append("&ctl00%24cphPrincipal%24txtCentroEnfermera=" + 
						URLEncoder.encode(patient.getCenter(), "utf-8"));
			}
			url.append("&ctl00%24cphPrincipal%24rblProfesional=" + 
					URLEncoder.encode(getRblProfesional(), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24hfrblProfesional=" + 
					URLEncoder.encode(getHfrblProfesional(), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24txtFecha=" + 
					URLEncoder.encode(patient.getAppmtDateTimeStr("dd/MM/yyyy"), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24vceFecha_ClientState=" + 
					URLEncoder.encode(patient.getProperty("vceFecha_ClientState"), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24ddlHora=" + 
					URLEncoder.encode(patient.getAppmtTimeStr(), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24hfddlHora=" + 
					URLEncoder.encode(patient.getAppmtTimeStr(), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24txtContacto=" + 
					URLEncoder.encode(patient.getProperty("txtContacto"), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24Calendario1%24ddlA%C3%83%C2%B1o=" + 
					URLEncoder.encode(patient.getAppmtDateTimeStr("yyyy"), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24Calendario1%24ddlMes=" + 
					URLEncoder.encode(patient.getAppmtDateTimeStr("M"), "utf-8"));
			url.append("&ctl00%24cphPrincipal%24btnBuscar$btnBoton=Busca");

			s = HtmlTools.getHtml(client, url.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}

		
		return s;
	}
	
	/**
	 * Radio value for the professional type: "0" for DOCTOR, "1" for NURSE, and empty for any
	 * other mode.
	 */
	private String getRblProfesional() {
		String s;
		switch (patient.getMode()) {
		case DOCTOR:
			s = "0";
			break;
		case NURSE:
			s = "1";
			break;
		default:
			s = "";
			break;
		}
		return s;
	}
	
	/**
	 * Text sent in the hidden field next to the radio value, chosen by the same mode switch.
	 */
	private String getHfrblProfesional() {
		String s;
		switch (patient.getMode()) {
		case DOCTOR:
			s = "Medicina de Familia/Pediatría";
			break;
		case NURSE:
			s = "Enfermería";
			break;
		default:
			s = "";
			break;
		}
		return s;
	}
}
