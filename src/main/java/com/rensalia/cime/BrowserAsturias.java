/*
 * Browser screen whose load item puts the escaped social security number in 'solicitanteForm.cip'
 * and the birth date, as dd/MM/yyyy, in 'fechaNacimiento', then sets 'kk'; cancel and help behave
 * as in the base class.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.util.DcTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserAsturias extends Browser {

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
			String script = "javascript:";
			// getElementById matches the literal id, so the dot is part of the name and not a
			// property path.
			script += "document.getElementById('solicitanteForm.cip').value = '" + escapeJs(patient.getSsn()) + "';";
			// The date is built from three DcTools.dateToString calls, one per pattern, joined
			// with slashes.
			script += "document.getElementById('fechaNacimiento').value='" + 
					DcTools.dateToString(patient.getDob(), "dd") + "/" +
					DcTools.dateToString(patient.getDob(), "MM") + "/" +					
					DcTools.dateToString(patient.getDob(), "yyyy")+ "';";
			script += "document.getElementById('kk').value='kk';";
			browser.loadUrl(script);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

}
