/*
 * Browser screen whose load item sets the element with id 'codigoCipForm' to its own id, puts the
 * escaped social security number in 'codigoCipForm:username', then sets 'kk' to 'kk'; cancel and
 * help behave as in the base class.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserCastillaLaMancha extends Browser {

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
			script += "document.getElementById('codigoCipForm').value = 'codigoCipForm';";			
			// getElementById takes the id literally, so the colon needs no escaping, as it would
			// in a CSS selector.
			script += "document.getElementById('codigoCipForm:username').value = '" + escapeJs(patient.getSsn()) + "';";
			script += "document.getElementById('kk').value = 'kk';";
			browser.loadUrl(script);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

}
