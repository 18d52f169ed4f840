/*
 * Fills the page in the inherited browser with the current patient's SSN and NIF when the load
 * menu item is picked. Cancel closes the activity, help opens the help screen, and other items go
 * to the superclass.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserLaRioja extends Browser {

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Log.d("browser", item.getTitle() + ".onClick");
    switch (item.getItemId()) {
    case R.id.cancel:
      finish();
      break;
    case R.id.load:
      // The SSN goes into cip and the NIF into nif, and the kk field is set to the literal 'kk'.
      String js = "javascript:document.getElementById('cip').value = '"
          + patient.getSsn() + "';" + "document.getElementById('nif')."
          + "value='" + patient.getNif() + "';"
          + "document.getElementById('kk').value='kk';";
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
