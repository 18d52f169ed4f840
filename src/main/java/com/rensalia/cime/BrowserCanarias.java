/*
 * Browser screen whose load item fills only the escaped social security number into field 'Text1'
 * and then sets 'kk' to 'kk'. Cancel and help behave as in the base class, and every other item
 * goes to super.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserCanarias extends Browser {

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
			// No birth date is sent here, unlike the screens for Asturias, Baleares and Cantabria.
			script += "document.getElementById('Text1').value = '" + escapeJs(patient.getSsn()) + "';";
			script += "document.getElementById('kk').value='kk';";
			browser.loadUrl(script);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
}
