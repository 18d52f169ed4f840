/*
 * Browser screen whose load item puts the escaped social security number in 'cip' and the birth
 * date split across 'fdia', 'fmes' and 'fanno', then sets 'kk' to 'kk'; cancel and help behave as
 * in the base class.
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
public class BrowserCantabria extends Browser {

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
			// Each part comes from its own DcTools pattern, so day and month arrive two digits
			// wide and the year four.
			script += "document.getElementById('fdia').value='" + 
					DcTools.dateToString(patient.getDob(), "dd") + 
					"';";
			script += "document.getElementById('fmes').value='" + 
					DcTools.dateToString(patient.getDob(), "MM") + 
					"';";
			script += "document.getElementById('fanno').value='" + 
					DcTools.dateToString(patient.getDob(), "yyyy") + 
					"';";
			script += "document.getElementById('kk').value = 'kk';";
			browser.loadUrl(script);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}


}
