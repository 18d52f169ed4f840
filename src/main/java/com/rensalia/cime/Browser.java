/*
 * Base screen that loads a community's web page in a WebView and fills its form for the patient by
 * running JavaScript. onCreate shows a loading toast, calls CimeTools.getCommunity, reads the
 * patient from the extras, enables JavaScript and zoom, and loads the URL from
 * CimeTools.getCommunityUrl. Subclasses override onOptionsItemSelected to target their own field
 * ids, and escapeJs quotes every text value they inject.
 */
package com.rensalia.cime;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.AndroidTools;

public abstract class Browser extends SherlockActivity {
	
	/**
	 * Alias of the activity so the anonymous WebViewClient can reach it for alerts and strings.
	 */
	Activity activity = this;

	/**
	 * Read from the extras in onCreate; the load item of each subclass reads its fields later.
	 */
	protected Patient patient = null;

	protected WebView browser;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		AndroidTools.putToast(activity, "Cargando contenido...");
		
		CimeTools.getCommunity(this);

		Bundle extras = getIntent().getExtras();
		patient = CimeTools.getPatient(extras);
	
		this.browser = (WebView) this.findViewById(R.id.browser);

		// Set up only when the layout has the view; otherwise nothing loads and browser stays
		// null.
		if (browser != null) { 
			browser.getSettings().setJavaScriptEnabled(true);
			browser.getSettings().setBuiltInZoomControls(true);
			browser.setWebViewClient(new WebViewClient(){
				@Override
				public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
					String msgErrorSsl = "";
					switch (error.getPrimaryError()) {
					case SslError.SSL_DATE_INVALID:
						msgErrorSsl = "La fecha del certificado no es válida";
						break;
					case SslError.SSL_EXPIRED:
						msgErrorSsl = "El certificado ha caducado";
						break;
					case SslError.SSL_IDMISMATCH:
						break;
					case SslError.SSL_INVALID:
						msgErrorSsl = "El certificado no es válido";
						break;
					case SslError.SSL_NOTYETVALID:
						msgErrorSsl = "El certificado no es válido";
						break;
					case SslError.SSL_UNTRUSTED:
						break;
					default:
						break;
					}
					
					handler.cancel();
					if (!msgErrorSsl.equals("")){
						AndroidTools.alert(activity, activity.getString(R.string.l_aviso), msgErrorSsl, activity.getString(android.R.string.cancel));
					} 
				}

			});
			// Runs after the client is set, so the SSL handling above also covers this first load.
			browser.loadUrl(CimeTools.getCommunityUrl(this));
		}

		

	}


	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.browser_options, menu); 
		Log.d("browser", "onCreateOptionsMenu");
		return true;
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("browser", item.getTitle() + ".onClick");
		switch (item.getItemId()) {
		case R.id.cancel:
			finish();
			return true;
		case R.id.help:
			Intent helpIntent = new Intent(this, Help.class);
			Bundle bundleHelp = CimeTools.setUrlHelp(getString(R.string.url_h_browser_xxx));
			helpIntent.putExtras(bundleHelp);
			startActivity(helpIntent);
			break;
		case R.id.load:
			// The fields are set by id in one javascript: URL, which loadUrl runs inside the
			// current page; quotes in the values are escaped first.
			String script = "javascript:";
			script += "document.getElementById('uno').value = '" + escapeJs(patient.getSsn()) + "';";
			script += "document.getElementById('tds').value='" + escapeJs(patient.getNif()) + "';";
			script += "document.getElementById('tres').value='" + escapeJs(patient.getNif()) + "';";
			browser.loadUrl(script);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	protected static String escapeJs(String value) {
		// Null passes through, and string concatenation then writes the text null into the field.
		if (value == null) return null;
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again; for example a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

}
