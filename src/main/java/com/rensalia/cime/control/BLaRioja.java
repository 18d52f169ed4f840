package com.rensalia.cime.control;

import android.app.Activity;
import android.util.Log;

import com.rensalia.cime.R;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.HtmlTools;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Java business class for La Rioja website.
 */
public class BLaRioja extends Business{

	/**
	 * Extends abstract class constructor.
	 * @param context
	 */
	public BLaRioja (Activity context, Patient patient){
		super(context, patient);
	}

	/**
	 * Override login method into La Rioja website.
	 * 
	 * @return the same Patient object filled with objects result of overriden methods.
	 */
	@Override
	public Patient login(){
		Log.d("BLaRioja","login");
		String html = getHtmlLogin();
		if (html==null) {
			return null;
		}
		
        // The name is the text right after the first ">" that follows the "Nombre:" label.
        String tmp = findValue(html, "Nombre:", ">", "<");
        patient.setName(tmp);
        
        // An empty scraped name means the login failed; this is reported through "error" while the
        // patient is still returned.
        if (patient.getName().equals("")) {
        	patient.setProperty("error", context.getString(R.string.l_error_login));
        }else{
        	patient.setProperty("error", "");
        }

		return patient;
	}
	
	/**
	 * 
	 * @return Html string response.
	 */
	public String getHtmlLogin() {
		
		StringBuffer url = new StringBuffer(context.getString(R.string.url_rio_cmedautenticacion));
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("cip", patient.getSsn()));
        nameValuePairs.add(new BasicNameValuePair("nif", patient.getNif()));
        nameValuePairs.add(new BasicNameValuePair("Enviar", "Enviar"));
        // The form asks for the mobile version of the site, whose markup the "Nombre:" lookup
        // expects.
        nameValuePairs.add(new BasicNameValuePair("version", "movil"));

    	DefaultHttpClient httpClient = HtmlTools.getHtmlClient(true);
        return HtmlTools.getHtml(httpClient, url.toString(), nameValuePairs);
	}
	 
}
