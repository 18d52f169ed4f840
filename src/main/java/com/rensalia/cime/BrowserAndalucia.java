/*
 * Browser screen whose load item fills a form with the social security number, the birth date
 * split into zero-padded day, month and year, and the NIF, then sets field 'kk' to 'kk'. Cancel
 * and help behave as in the base class, and rellenaCeros does the padding.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserAndalucia extends Browser {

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
			
			// Calendar.getInstance uses the device's default time zone, so the day, month and year
			// follow local time.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(patient.getDob()));
			String script = "javascript:";
			script += "document.getElementById('nuss').value = '" + escapeJs(patient.getSsn()) + "';";
			script += "document.getElementById('dia_id').value='" + rellenaCeros(cal.get(Calendar.DAY_OF_MONTH), 2) + "';";
			// Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; March gives 2 + 1 = 3,
			// padded to "03".
			script += "document.getElementById('mes_id').value='" + rellenaCeros(cal.get(Calendar.MONTH)+1, 2) + "';";
			script += "document.getElementById('anio_id').value='" + rellenaCeros(cal.get(Calendar.YEAR), 4) + "';";
			script += "document.getElementById('dni').value='" + escapeJs(patient.getNif()) + "';";
			script += "document.getElementById('kk').value='kk';";
			browser.loadUrl(script);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Left-pads the decimal form of i with zeros up to tam characters; longer values stay as they
	 * are, for example (7, 2) gives "07" and (123, 2) gives "123".
	 */
	protected static String rellenaCeros(int i, int tam) {
		String cifra = "" + i;
		while (cifra.length() < tam) {
			cifra = "0" + cifra;
		}
		return cifra;
	}
}
