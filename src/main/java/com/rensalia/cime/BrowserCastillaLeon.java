/*
 * Fills the login form of the page in the inherited browser WebView with the current patient's
 * data when the user picks the load menu item. The cancel item closes the activity, the help item
 * opens the help screen, and any other item goes to the superclass.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserCastillaLeon extends Browser {

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Log.d("browser", item.getTitle() + ".onClick");
    switch (item.getItemId()) {
    case R.id.cancel:
      finish();
      break;
    case R.id.load:
      // Writes the SSN into the cip field and the name into the ape1 field by running a
      // javascript: URL in the page already loaded.
      String js = "javascript:document.getElementById('cip').value = '"
          + patient.getSsn() + "';" + "document.getElementById('ape1')."
          + "value='" + patient.getName() + "';"
          + "document.getElementById('kk').value = 'kk';";
      browser.loadUrl(js);
      break;
    case R.id.help:
      Intent nextIntent = new Intent(this, Help.class);
      Bundle b = CimeTools.setUrlHelp(getString(R.string.url_h_browser_xxx));
      nextIntent.putExtras(b);
      startActivity(nextIntent);
      break;
    default:
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

}
