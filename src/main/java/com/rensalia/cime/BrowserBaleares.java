/*
 * Browser screen whose load item puts the escaped social security number in 'cip' and the birth
 * date in 'birthDate', then sets 'kk' to 'kk'; cancel and help behave as in the base class.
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
public class BrowserBaleares extends Browser {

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
			script += "document.getElementById('cip').value = '" + escapeJs(patient.getSsn()) + "';";
			// Unlike the Asturias screen, a single dd/MM/yyyy pattern formats the whole date in
			// one DcTools call.
			script += "document.getElementById('birthDate').value='" + 
					DcTools.dateToString(patient.getDob(), "dd/MM/yyyy") + 
					"';";
			script += "document.getElementById('kk').value='kk';";
			browser.loadUrl(script);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

}
