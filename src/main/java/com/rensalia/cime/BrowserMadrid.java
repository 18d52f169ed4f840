/*
 * Fills the access form in the inherited browser's page from the current patient when the load
 * item is picked, splitting the birth date into separate day, month and year fields. Cancel closes
 * the activity, help opens the help screen, and other items go to the superclass.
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
public class BrowserMadrid extends Browser {

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Log.d("browser", item.getTitle() + ".onClick");
    switch (item.getItemId()) {
    case R.id.cancel:
      finish();
      break;
    case R.id.load:
      // Each date part is formatted on its own from getDob(): for a birth date of 7 January 1975,
      // the dd, MM and yyyy patterns give 07, 01 and 1975. The SSN fills txtTarjeta and the NIF
      // fills txtDocumento.
      String js =
          "javascript:document.getElementById('ctl00_cphPrincipal_ctrlAcceso_txtTarjeta').value = '"
              + patient.getSsn()
              + "';document.getElementById('ctl00_cphPrincipal_ctrlAcceso_txtDia').value='"
              + DcTools.dateToString(patient.getDob(), "dd")
              + "';document.getElementById('ctl00_cphPrincipal_ctrlAcceso_txtMes').value='"
              + DcTools.dateToString(patient.getDob(), "MM")
              + "';document.getElementById('ctl00_cphPrincipal_ctrlAcceso_txtAño').value='"
              + DcTools.dateToString(patient.getDob(), "yyyy")
              + "';document.getElementById('ctl00_cphPrincipal_ctrlAcceso_txtDocumento').value='"
              + patient.getNif()
              + "';"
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
