/*
 * Fills the page's CIP field with the patient's SSN from the load menu item and opens a fixed help
 * page from the help item. The cancel item closes the activity, and other items are passed to the
 * superclass.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserCataluna extends Browser {

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Log.d("browser", item.getTitle() + ".onClick");
    switch (item.getItemId()) {
    case R.id.cancel:
      finish();
      break;
    case R.id.load:
      // Sets the CIP field, and the kk field, to the patient's SSN. The value is placed unescaped
      // between single quotes.
      String js = "javascript:document.getElementById('"
          + "ctl00_Contenido1_tb_pv_CIP" + "').value = '" + patient.getSsn()
          + "';document.getElementById('kk').value = '" + patient.getSsn() + "';";
      browser.loadUrl(js);
      break;
    case R.id.help:
      Intent nextIntent = new Intent(this, Help.class);
      // Unlike the other region screens, the help address here is given directly rather than read
      // from a string resource.
      Bundle b = CimeTools
          .setUrlHelp("http://www.gencat.cat/ics/media-programacio/demostracio.html");
      nextIntent.putExtras(b);
      startActivity(nextIntent);
      break;
    default:
      // Items not handled above take their result from the superclass.
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

}
