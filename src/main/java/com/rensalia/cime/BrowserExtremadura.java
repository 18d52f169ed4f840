/*
 * Shows the community's web page in a WebView and fills its identification form automatically each
 * time a page finishes loading, so there is no load menu item. onCreate reads the patient from the
 * intent extras, clears cookies, and enables JavaScript and zoom. It then installs a WebViewClient
 * whose onPageFinished runs the fill script, while certificate errors stop the load. The menu
 * handles only cancel and help.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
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
import com.rensalia.util.DcTools;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserExtremadura extends SherlockActivity {

  /**
   * Kept so the anonymous WebViewClient can build its alert dialog on this activity.
   */
  Activity activity = this;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.browser);

    AndroidTools.putToast(activity, "Cargando contenido...");

    CimeTools.getCommunity(this);
    Bundle b = getIntent().getExtras();
    // Final so the WebViewClient below can read it each time a page finishes.
    final Patient patient = CimeTools.getPatient(b);

    WebView browser = (WebView) findViewById(R.id.browser);
    // If the layout has no browser view, nothing is loaded.
    if (browser != null) {
      // Clears every cookie held by the app's WebViews, so the page starts with no session from an
      // earlier visit.
      CookieManager.getInstance().removeAllCookie();
      WebSettings webSettings = browser.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setBuiltInZoomControls(true);
      WebViewClient webViewClient = new WebViewClient() {
        // An invalid certificate ends the page load at once, so the patient's data is never
        // filled into a page that can't be trusted; the dialog tells the user why.
        @Override
        public void onReceivedSslError(final WebView view,
            final SslErrorHandler handler, SslError error) {
          handler.cancel();
          AlertDialog.Builder builder = new AlertDialog.Builder(
              BrowserExtremadura.this.activity);
          builder.setMessage("El certificado no es válido.");
          builder.setNegativeButton("cancel", null);
          final AlertDialog dialog = builder.create();
          dialog.show();
        }

        // Runs after each page the WebView finishes, so the form is filled again on every
        // navigation. getSsn() must not return null here, because equals is called on it.
        public void onPageFinished(WebView view, String url) {
          String js;
          // A non-empty SSN fills txtCip2 and ticks tipoDocu1. An empty one falls back to the NIF
          // and the dd/MM/yyyy birth date in txtNIF2 and fechaNacimiento2, and ticks tipoDocu0
          // instead.
          if (!patient.getSsn().equals("")) {
            js = "javascript:document.getElementById('txtCip2').value='" + 
                patient.getSsn() + "';"
                + "document.getElementById('tipoDocu0').checked = false;"
                + "document.getElementById('tipoDocu1').checked = true;";

          } else {
            js =
                "javascript:document.getElementById('txtNIF2').value = '"
                    + patient.getNif() + "';"
                    + "document.getElementById('fechaNacimiento2').value='"
                    + DcTools.dateToString(patient.getDob(),
                        "dd/MM/yyyy") + "';"
                    + "document.getElementById('tipoDocu0').checked = true;"
                    + "document.getElementById('tipoDocu1').checked = false;";

          }

          // Running the javascript: URL in the same view sets the fields of the page that just
          // loaded.
          view.loadUrl(js);
        }
      };

      browser.setWebViewClient(webViewClient);
      browser.loadUrl(CimeTools.getCommunityUrl(this));
    }
  }

  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    // Returning true lets the inflated menu be shown.
    inflater.inflate(R.menu.appmt_selection, menu);
    Log.d("browser", "onCreateOptionsMenu");
    return true;
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    Log.d("browser", item.getTitle() + ".onClick");
    // The form is filled on page load, so only cancel and help are handled here, and any other
    // item goes to the superclass.
    switch (item.getItemId()) {
    case R.id.cancel:
      finish();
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
