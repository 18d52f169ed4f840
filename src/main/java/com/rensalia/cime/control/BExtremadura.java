package com.rensalia.cime.control;

import android.app.Activity;
import android.util.Log;

import com.rensalia.cime.R;
import com.rensalia.cime.model.Patient;
import com.rensalia.cime.model.Preferences;
import com.rensalia.util.DcTools;
import com.rensalia.util.HtmlTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Java business class for Extremadura website.
 */
public class BExtremadura extends Business{
	private Patient appmt;
	
	
	
	/**
	 * Extends abstract class constructor.
	 * @param context
	 */
	public BExtremadura (Activity context, Patient patient){
		super(context, patient);
	}

	/**
	 * Override login method into Extremadura website.
	 * 
	 * @return the same Patient object filled with objects result of overriden methods.
	 */
	@Override
	public Patient login(){
		Log.d("bExtremadura","login");
		try {
			
			//Ejecuta HTTP Get de Login
			DefaultHttpClient httpClient = HtmlTools.getHtmlClient(false);
			StringBuffer url = new StringBuffer("");
	        url.append(context.getString(R.string.url_ext_cmedinicio1));
	        Boolean ok = HtmlTools.llamaHtml(httpClient, url.toString());
	        String html;
	        String tmp;
			if (ok) {
				
				StringBuffer url2 = new StringBuffer("");
		        url2.append(context.getString(R.string.url_ext_cmedinicio2));
		        html = HtmlTools.getHtml(httpClient, url2.toString());
				
				// The session token is scraped from the page's links and has to be sent with each
				// later request, so it is refreshed after every page load.
				tmp = findValue(html, "/inicio?p_auth", "=", "&");
				patient.setProperty("p_auth", tmp);
			
				//Hace el login usando el Codigo personal del paciente
				StringBuffer url3 = new StringBuffer("");
				//1. Obtiene la respuesta de petición HTTP Get (Login)
				if (patient.getProperty("p_auth").equals("")){
					url3.append(context.getString(R.string.url_ext_cmedhorascitaini));
				}else{
					url3.append(context.getString(R.string.url_ext_cmedautenticacion));
					url3.append("&p_auth="+patient.getProperty("p_auth"));
					// An empty SSN selects NIF plus date-of-birth authentication; otherwise the
					// CIP is sent alone.
					if (patient.getSsn().equals("")) {
						//Hay que hacerlo usando el NIF
						url3.append("&tipoDocumento=NIFNIE");
						url3.append("&txtNIF="+ patient.getNif());
						url3.append("&fechaNacimiento="+DcTools.dateToString(patient.getDob(), "dd/MM/yyyy"));
					}else{
						//Hay que hacerlo usando el CIP
						url3.append("&tipoDocumento=CIP");
						url3.append("&txtCip="+ patient.getSsn());
					}
				}
				html = HtmlTools.getHtml(httpClient, url3.toString());
				if (html==null) {
					return null;
				}
				
				tmp = findValue(html, "?p_auth", "=", "&");
				patient.setProperty("p_auth", tmp);
				
				tmp = findValue (html, "Solicitud de cita previa para", "</strong>", "</span>");
				tmp = tmp.replace("\n", "");
				tmp = tmp.replace("&nbsp;", "");
				patient.setName(tmp);
	
				tmp = findValue(html, "<label for=\"radioCentro0\">", "<label for=\"radioCentro0\">", "<");
				patient.setDoctor(tmp);
				// An empty scraped name is treated as a failed login, reported through the "error"
				// property rather than a null return.
				if (patient.getName().equals("")) {
					patient.setProperty("error", context.getString(R.string.l_error_login));
				}else{
					patient.setProperty("error", "");
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return patient;	
	}
		
	/**
	 * Override getDates method into Extremadura website.
	 * @return The Patient object with its appointment if there is one, otherwise with the candidate dates; null on failure.
	 */
	@Override
	public Patient getDates(){
		Log.d("bExtremadura","getDates");
		Patient p = null;
		// Only DOCTOR mode is handled here; other modes get the patient back with an error message
		// rather than null.
		if (!patient.getMode().equals(Patient.typeMode.DOCTOR)) {
			
			patient.setProperty("error", context.getString(R.string.l_doctor_only));
			p = patient;
		}else{
			patient.setProperty("error", "");
			try {
				patient = login();
				if (patient==null) {
					return null;
				}
				
				p = loadAppmt();
				// loadAppmt() can return null when its first page fails, and this dereference
				// would then throw, which is caught below and turns into null.
				if (p.getAppmtDateTime()>0) {
					return p;
				}else {
					// The patient is checked again because login() may have replaced it with null;
					// loadAppmt() also fills appmt, not patient.
					if (patient==null) {
						return null;
					}else if (patient.getAppmtDateTime()>0) {
						return patient;
					}else{
						TreeMap<Long, String> dates = new TreeMap<Long, String>();
						Calendar cal = Calendar.getInstance();
						long now = new Date().getTime();
						// Midnight of the current local day is used as the base for every slot
						// offset.
						long today = new GregorianCalendar
								(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).getTimeInMillis();
						
						// This builds the candidate grid for today plus six more days, every two
						// hours from 08:00 to 20:00, filtered by putTime.
						for(int i=0; i<=6; i++){
							dates = putTime (dates, now, today, i, 8);
							dates = putTime (dates, now, today, i, 10);
							dates = putTime (dates, now, today, i, 12);
							dates = putTime (dates, now, today, i, 14);
							dates = putTime (dates, now, today, i, 16);
							dates = putTime (dates, now, today, i, 18);
							dates = putTime (dates, now, today, i, 20);
						}
						patient.setAppmtDates(dates);
						p = patient;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return p;
	}
	
	/**
	 * Override Extremadura website getTimes method.
	 */
	@Override
	public Patient getTimes(){
		Log.d("bExtremadura","getTimes");
		
		try {
			Log.d("Bussiness", "getTimes");
			String html;
				
			//Paso 1: Inicio.
			StringBuffer url1 = new StringBuffer(context.getString(R.string.url_ext_cmedhorascitaini));
			DefaultHttpClient httpClient = HtmlTools.getHtmlClient(true);
			html = HtmlTools.getHtml(httpClient, url1.toString());
			
			if (html==null) {
				return null;
			}
			
			String tmp = findValue(html, "?p_auth", "=", "&");
			patient.setProperty("p_auth", tmp);
			
			//Paso 2: Selecciona fecha...
			StringBuffer url2 = new StringBuffer(context.getString(R.string.url_ext_cmedhorascita));
			url2.append("&p_auth="+patient.getProperty("p_auth"));
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("radioCentro", "0"));
	        nameValuePairs.add(new BasicNameValuePair("txtFechaInicio", patient.getAppmtDateStr()));

	        //Separa horas y minutos.
	        String hh = patient.getAppmtTimeStr();
	        int iTmp = hh.indexOf(":");
	        // Without a colon in the time string, the search starts at 08:00.
	        if (iTmp<0) {
	        	nameValuePairs.add(new BasicNameValuePair("horas", "8"));
		        nameValuePairs.add(new BasicNameValuePair("minutos", "00"));
			}else{
				tmp = hh.substring(0, iTmp);
				nameValuePairs.add(new BasicNameValuePair("horas", tmp));
				tmp = hh.substring(iTmp+1, hh.length());
				nameValuePairs.add(new BasicNameValuePair("minutos", tmp));
			}
	        nameValuePairs.add(new BasicNameValuePair("radiobusqueda", "2"));
	        nameValuePairs.add(new BasicNameValuePair("resultadoSubmit", "Siguiente"));
	        nameValuePairs.add(new BasicNameValuePair("pagina", "datosServicio"));

	        html = HtmlTools.getHtml(httpClient, url2.toString(), nameValuePairs);
	        if (html==null) {
				return null;
			}
	        
	        tmp = findValue(html, "?p_auth", "=", "&");
			patient.setProperty("p_auth", tmp);
	        
	        TreeMap<Long, String> times = new TreeMap<Long, String>();
			TreeMap<Long, String> ids = new TreeMap<Long, String>();
	        String strTime;
			String strId;
			String strDate = patient.getAppmtDateStr();
			// The results page shows dates with dashes, so the slash form from getAppmtDateStr is
			// converted before it is used in the search markers.
			strDate = strDate.replace("/", "-");
			// At most five slots, huecoId0 to huecoId4, are read from the result page.
			for (int i=0; i<5; i++){
				strId = "huecoId"+i;
				strTime = findValue(html, strId, strDate+"</label> </td> <td class=\"th\"> <label for=\""+strId+"\">", "<");
	        	strId = i+"";
	        	// The date is parsed even for a missing slot, but only slots with a non-empty time
	        	// are stored.
	        	long datetime = DcTools.stringToDate(strDate+" "+strTime, "dd-MM-yyyy kk:mm");
				if (!strTime.equals("")){
					times.put(datetime, strTime);
					// ids maps each slot time to its radio index, which createAppmt later posts as
					// "radioCita".
					ids.put(datetime, strId);
				}
			}

			patient.setAppmtTimes(times);
			patient.setAppmtTimesId(ids);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return patient;
	}
		
	/**
	 * Override Extremadura website createAppmt method.
	 */
	@Override
	public Patient createAppmt(){
		Log.d("bExtremadura","createAppmt");
		try {
			//Paso 4: Seleccion datos de la cita...
			
			//En hora y minuto guardaremos el ID de la cita previa.
			String hora = patient.getAppmtTimeId();
			
			StringBuffer url4 = new StringBuffer(context.getString(R.string.url_ext_cmedsolcita1));
			url4.append("&p_auth="+patient.getProperty("p_auth"));
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("radioCita", hora));
	        nameValuePairs.add(new BasicNameValuePair("resultadoSubmit", "Siguiente"));
	        nameValuePairs.add(new BasicNameValuePair("pagina", "datosSeleccion"));
	        
	        DefaultHttpClient httpClient = HtmlTools.getHtmlClient(true);
	        String html = HtmlTools.getHtml(httpClient, url4.toString(), nameValuePairs);

	        if (html!=null){
	        	String tmp = findValue(html, "?p_auth", "=", "&");
				patient.setProperty("p_auth", tmp);
				
				//Paso 5: Aceptar datos de la cita..
				
				StringBuffer url5 = new StringBuffer(context.getString(R.string.url_ext_cmedsolcita2));
				url5.append("&p_auth="+patient.getProperty("p_auth"));
		        nameValuePairs = new ArrayList<NameValuePair>();
		        nameValuePairs.add(new BasicNameValuePair("resultadoSubmit", "Aceptar"));

		        html = HtmlTools.getHtml(httpClient, url5.toString(), nameValuePairs);
		        if(html==null) {
					return null;
				}

	        	// After the booking is accepted, the appointment is fetched again so the returned
	        	// patient holds the confirmed details; if that page fails, the patient keeps the
	        	// booked time.
	        	Patient booked = loadAppmt();
	        	if (booked != null) patient = booked;
	        	Preferences pref = new Preferences(context);
				boolean calendarPut = pref.isCalendarPut();
	        	if(calendarPut){
		        	addCalendarAppmt();
		        }
	        }else{
	        	return null;
	        }
		        
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return patient;
	}
	
	/**
	 * Override Extremadura website cancelAppmt method.
	 */
	@Override
	public Patient cancelAppmt(){
		Log.d("Bussiness", "cancelAppmt");
		try {
			Log.d("Bussiness", "cancelAppmt");
			// The cancel URL is the one built by loadAppmt(html) and stored in "cancelar_cita", so
			// an appointment must have been loaded first.
			String url = patient.getProperty("cancelar_cita");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("resultadoSubmit", "Aceptar"));

			DefaultHttpClient httpClient = HtmlTools.getHtmlClient(true);
	        String html = HtmlTools.getHtml(httpClient, url, nameValuePairs);
				
			if (html==null) {
				return null;
			}
			removeCalendarAppmt();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return patient;
	}

	/**
	 * Additional method to fill a Patient object with appointment information.
	 * @param html string containing HTML response.
	 * @return Patient object.
	 */
	@Override
	protected Patient loadAppmt(String html) {
		Log.d("bExtremadura","loadAppmt");
		if (html==null) {
			return null;
		}
		//centro...
		String tmp = findValue (html, "Centro:", "<span class=\"span\">", "</span>");
		tmp = tmp.replace("\t", "");
		tmp = tmp.replace("\n", "");
		// Results go into appmt, which only loadAppmt() creates; calling this overload first
		// would dereference a null field.
		appmt.setCenter(tmp);
		
		tmp = findValue (html, "Nombre del profesional para esta cita:", "<span class=\"span\">", "</span>");
		tmp = tmp.replace("\t", "");
		tmp = tmp.replace("\n", "");
		appmt.setDoctor(tmp);
		
		//fecha... <span class=\"span\">Jueves, 03-11-2010</span>";
		//hora... <span class="span">09:35</span>
		String strDate, strTime;
		strDate = findValue (html, "Fecha:", "<span class=\"span\">", "</span>");
		strDate = strDate.replace("\t", "");
		strDate = strDate.replace("\n", "");
		strTime = findValue (html, "Hora:", "<span class=\"span\">", "</span>");
		strTime = strTime.replace("\t", "");
		strTime = strTime.replace("\n", "");
		// The date text includes the weekday name, for example "Jueves, 03-11-2010 09:35", so the
		// pattern starts with EEEE.
		long datetime = DcTools.stringToDate(strDate+" "+strTime, "EEEE, dd-MM-yyyy kk:mm");
		appmt.setAppmtDateTime(datetime);
		
		tmp = findValue(html, "?p_auth", "=", "&");
		appmt.setProperty("p_auth", tmp);
		appmt.setName(patient.getName());
		
		// eliminar cita...
		tmp = context.getString(R.string.url_ext_cmedcancelacioncita)+
				"&p_auth="+appmt.getProperty("p_auth");
		appmt.setProperty("cancelar_cita", tmp);
		return appmt;
	}
	
	
	/**
	 * Additional method that requests the current appointment and fills a Patient object with its information.
	 * @return Patient object.
	 */
	protected Patient loadAppmt() {
		Log.d("bExtremadura","loadAppmt");
		String html;
		appmt = new Patient();
		
		appmt.setCommunity("Extremadura");
		
		StringBuffer url1 = new StringBuffer(context.getString(R.string.url_ext_cmedconsultacita1));
		
		DefaultHttpClient httpClient = HtmlTools.getHtmlClient(true);
		html = HtmlTools.getHtml(httpClient, url1.toString());
		
		if (html==null) {
			return null;
		}
		
		String tmp = findValue(html, "?p_auth", "=", "&");
		appmt.setProperty("p_auth", tmp);
		
		
		StringBuffer url2 = new StringBuffer(context.getString(R.string.url_ext_cmedconsultacita2));
		// The token sent here is the patient's, not the one just read into appmt from the first
		// page.
		url2.append("&p_auth="+patient.getProperty("p_auth"));
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("seleccioncentro", "0"));
        
        html = HtmlTools.getHtml(httpClient, url2.toString(), nameValuePairs);

        // A null html from this request makes loadAppmt(html) return null.
        return loadAppmt(html);
	}
	
	private TreeMap<Long, String> putTime (TreeMap<Long, String> dates, long now, long today, int incDia, int incHora){
		Calendar cal = Calendar.getInstance();
		// The day and the hour are set on the local calendar, so a daylight-saving change keeps
		// the slot's hour; for example, day 1 at hour 10 is tomorrow at 10:00.
		cal.setTimeInMillis(today);
		cal.add(Calendar.DATE, incDia);
		cal.set(Calendar.HOUR_OF_DAY, incHora);
		final long datetime = cal.getTimeInMillis();
		// Slots already in the past are dropped, so on the current day only later hours are
		// offered.
		if(datetime>now){
			final int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			// Weekends are skipped, so the seven-day loop yields at most five days of slots.
			if (weekDay!=Calendar.SATURDAY && weekDay!=Calendar.SUNDAY) {
				final String strDate = DcTools.dateToString(cal.getTimeInMillis(), "E, dd/MM/yyyy kk:mm");
				// The TreeMap key is the slot's epoch millis, which keeps the candidates in time
				// order and makes any repeated slot overwrite itself.
				dates.put(cal.getTimeInMillis(), strDate);
			
			}
		}
		return dates;
	}
}
