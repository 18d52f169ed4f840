/*
 * Shows the community's web page in a WebView and fills its patient form only when the user picks
 * the load menu item. onCreate stores the WebView and the patient read from the intent extras in
 * fields. onOptionsItemSelected then uses those fields to run the fill script, so the load item
 * depends on onCreate having run first.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.AndroidTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserGalicia extends SherlockActivity {

  /**
   * Set in onCreate, and stays null if the layout has no browser view.
   */
  private WebView browser;
  /**
   * Read from the intent extras in onCreate; the load item takes its SSN and NIF from here.
   */
  private Patient patient = null;
  Activity activity = this;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.browser);

    AndroidTools.putToast(activity, "Cargando contenido...");

    CimeTools.getCommunity(this);
    Bundle b = getIntent().getExtras();
    patient = CimeTools.getPatient(b);

    browser = (WebView) findViewById(R.id.browser);
    if (browser != null) {
      WebSettings webSettings = browser.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setBuiltInZoomControls(true);
      // Links keep opening inside this WebView.
      browser.setWebViewClient(new WebViewClient());
      browser.loadUrl(CimeTools.getCommunityUrl(this));
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    // Inflates the browser_options menu, whose items the switch in onOptionsItemSelected handles.
    inflater.inflate(R.menu.browser_options, menu);
    Log.d("browser", "onCreateOptionsMenu");
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Log.d("browser", item.getTitle() + ".onClick");
    switch (item.getItemId()) {
    case R.id.cancel:
      finish();
      break;
    case R.id.load:
      // Puts the SSN into the cip input and the NIF into both the nss and the sns inputs of the
      // page.
      String js =
          "javascript:document.getElementById('j_id1398864375_681b9e05:j_id1398864375_681b9e23:cip_input').value = '"
              + patient.getSsn()
              + "';document.getElementById('j_id1398864375_681b9e05:j_id1398864375_681b9e23:nss_input').value='"
              + patient.getNif()
              + "';document.getElementById('j_id1398864375_681b9e05:j_id1398864375_681b9e23:sns_input').value='"
              + patient.getNif() + "';";
      browser.loadUrl(js);
      break;
    case R.id.help:
      Intent nextIntent = new Intent(this, Help.class);
      Bundle b = CimeTools.setUrlHelp(getString(R.string.url_h_browser_xxx));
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
