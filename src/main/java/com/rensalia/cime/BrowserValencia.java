/*
 * Fills the request form in the inherited browser's page with the patient's SSN and birth date
 * when the load item is picked. Cancel closes the activity, help opens the help screen, and other
 * items go to the superclass.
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
public class BrowserValencia extends Browser {

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Log.d("browser", item.getTitle() + ".onClick");
    switch (item.getItemId()) {
    case R.id.cancel:
      finish();
      break;
    case R.id.load:
      // Unlike the other regions, day and month use the d and M patterns, so they carry no leading
      // zero: a birth date of 9 April 2001 gives SOL_DIA 9, SOL_MES 4 and SOL_ANYO 2001.
      String js =
          "javascript:document.getElementById('SOL_SIP').value = '"
              + patient.getSsn()
              + "';document.getElementById('SOL_DIA').value='"
              + DcTools.dateToString(patient.getDob(), "d")
              + "';document.getElementById('SOL_MES').value='"
              + DcTools.dateToString(patient.getDob(), "M")
              + "';document.getElementById('SOL_ANYO').value='"
              + DcTools.dateToString(patient.getDob(), "yyyy") + "';"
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
