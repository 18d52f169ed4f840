/*
 * Shows one appointment of the patient passed in the intent extras and lets the user share it, put
 * it in the calendar, cancel it or start a new booking. onCreate reads the patient, fillAppmnt
 * picks the entry at index item from the patient's appointment list when there is one and writes
 * it into the layout, and updMenu sets the navigation icons once the menu exists. Two AsyncTasks
 * run the Controler network calls off the UI thread and share locked and msgError with the
 * activity. While a task runs, locked blocks back, delete and this screen's own menu handling, and
 * an empty msgError at the end means success.
 */
package com.rensalia.cime;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.rensalia.cime.control.Business;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.control.Controler;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.AndroidTools;

public class Appmt extends SherlockActivity {
	
	/**
	 * Set true in each task's onPreExecute and false in its onPostExecute; while true, back does
	 * nothing, delete clicks are dropped and menu items go straight to super.
	 */
	public boolean locked = false;
	/**
	 * Starts as the patient from the extras; fillAppmnt may swap in an entry of its appointment
	 * list, and each task swaps in the patient the controller returns.
	 */
	private Patient patient = null;
	
	private Activity context = this;
	private Menu mMenu;
	/**
	 * Index into patient.getAppts() read by fillAppmnt; previous and next change it, and previous
	 * never takes it below 0.
	 */
	private int item = 0;
	
	/**
	 * Written in doInBackground and read in onPostExecute; the empty string means success, any
	 * other text is shown in an alert.
	 */
	public String msgError;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Log.d("Appmt", "onCreate");
		super.onCreate(savedInstanceState);
		
		// Must precede setContentView, as Android requires; it provides the action-bar spinner
		// that both tasks turn on and off.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.appmt);
		setSupportProgressBarIndeterminateVisibility (false);
				
		Bundle extras = getIntent().getExtras();
		patient = CimeTools.getPatient(extras);
		
		// Runs before communityInit, so the community checked there is that of the entry actually
		// displayed.
		this.fillAppmnt();
		
		this.communityInit();
		
		ImageButton btnDel = (ImageButton) findViewById(R.id.delete);
		btnDel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dropped while a task holds locked, so a second cancel cannot start from this
				// button during one.
				if (!locked) new ExecBorra().execute();
			}
		});
		ImageButton btnSha = (ImageButton) findViewById(R.id.share);
		btnSha.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Title and body come from the displayed entry's name, date, time and doctor,
				// joined with the literal " con ", and go to AndroidTools.share together with a
				// chooser title.
				String contentTitle = context.getString(R.string.l_eventtitle) + patient.getName();
				String contentText = patient.getAppmtDateTimeStr() + ".\n"; 
				contentText += context.getString(R.string.l_eventtitle) + patient.getName() + " con " + patient.getDoctor() + "\n";
				contentText += context.getString(R.string.l_share_content);
				String shareChooserTitle = context.getString(R.string.l_share_title);
				AndroidTools.share(context, contentTitle, contentText, shareChooserTitle);
			}
		});
		ImageButton btnCal = (ImageButton) findViewById(R.id.addcalendar);
		btnCal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap makes a new Business for the displayed entry and calls remove before
				// add.
				Business business = new Business(context, patient);
				business.removeCalendarAppmt();
				business.addCalendarAppmt();
			}
		});
		
	} // onCreate

	private void communityInit() {

    	if (!patient.getCommunity().equals("Andaluc\u00eda")) {
    		LinearLayout llOrder = (LinearLayout) findViewById(R.id.llOrder);
    		llOrder.setVisibility(View.GONE);
    	}
		
	} // communityInit

	/**
	 * Copies the shared patient fields into the root content view through
	 * CimeTools.fillPatientData, then fills date, the "orden" property and center into their own
	 * TextViews.
	 */
	private void fillAppmnt() {
		
		if (patient.getAppts() != null) {
			// For example, item 1 with a three-entry list shows the second entry; later calls then
			// read getAppts() from that entry, not from the original patient.
			patient = patient.getAppts().get(item);
		}
		CimeTools.fillPatientData(patient, findViewById(android.R.id.content));
		TextView tv;
		tv = (TextView) findViewById(R.id.date);
		tv.setText(patient.getAppmtDateTimeStr());
		// orden
		tv = (TextView) findViewById(R.id.order);
		tv.setText(patient.getProperty("orden")); 
		// Ubicacion
		tv = (TextView) findViewById(R.id.ubicacion);
		tv.setText(patient.getCenter()); // Ubicacion
		
	} // fillAppmnt

	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.appmt, menu); 
		// Kept so updMenu can change the items; updMenu returns early until this is set.
		mMenu = menu;
		updMenu();
		return true;
	} // onCreateOptionsMenu
	
	/**
	 * Hides previous, next and add, then sets enabled state and icons: previous only when item is
	 * above 0, next when a list exists and item is at most its size. The last line sets next's
	 * enabled state again to item != 0, so at item 0 next shows the enabled icon but is disabled.
	 */
	private void updMenu(){

		if(mMenu == null) return;
		
		MenuItem previous = mMenu.findItem(R.id.previous);
		mMenu.findItem(R.id.previous).setVisible(false);
		mMenu.findItem(R.id.next).setVisible(false);
		mMenu.findItem(R.id.add).setVisible(false);
		
		Boolean isPrevious = true;
		if(item == 0){
			isPrevious = false;
		}
		if (isPrevious){
			previous.setEnabled( true );
			previous.setIcon(R.drawable.ic_action_previous);
		}else{
			previous.setEnabled( false ); 
			previous.setIcon(R.drawable.ic_action_previousdis);
		}
		
		Boolean isNext = false;
		if(patient.getAppts() != null){
			if(item <= patient.getAppts().size()) isNext = true;
		}
		MenuItem mmNext = mMenu.findItem(R.id.next);
		if (isNext){
			mmNext.setEnabled( true );
			mmNext.setIcon(R.drawable.ic_action_next);
		}else{
			mmNext.setEnabled( false ); 
			mmNext.setIcon(R.drawable.ic_action_nextdis);
		}
		
		Boolean isBorrar = true;
		if(item == 0){
			isBorrar = false;
		}
		mmNext.setEnabled( isBorrar );
	} // updMenu
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("Appmt", item.getTitle() + ".onClick");
        // When locked, every item goes straight to super, so none of the cases below run.
        if (!locked){
			switch (item.getItemId()) {
			case R.id.cancel:
				finish();
				return true;
			case R.id.help:
				Log.d("Appmt", "btnHelp.onClick");
				Intent helpIntent = new Intent(this, Help.class);
				// The help bundle is built by CimeTools.setUrlHelp from the url_h_appmt string and
				// passed to Help as extras.
				Bundle bundleHelp = CimeTools.setUrlHelp(getString(R.string.url_h_appmt));
				helpIntent.putExtras(bundleHelp);
				startActivity(helpIntent);
				return true;
			case R.id.previous:
				// Decrements only above 0 and then refills the screen; it does not call updMenu.
				if(this.item != 0) this.item--;
				this.fillAppmnt();
				return true;
			case R.id.next:
				this.item++;
				this.fillAppmnt();
				return true;
			case R.id.add:
				Log.d("Appmt", "btnAdd.onClick");
				new ExecNewAppmt().execute();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
        } else {
        	return super.onOptionsItemSelected(item);
        }
		
	} // onOptionsItemSelected
	
	public void onBackPressed(){
		// While a task runs, back is swallowed and the screen stays until onPostExecute unlocks
		// it.
		if (!locked){
			finish();
		}
	} // onBackPressed 

	
	/**
	 * Asks Controler.getDates for the patient's dates. On success it finishes this screen and
	 * opens Dates with the returned patient saved into the extras; otherwise it alerts.
	 */
	private class ExecNewAppmt extends AsyncTask<Void,Void,Void> {
		
		Intent nextIntent;

		protected void onPreExecute() {
			Log.d("PatientList", "Exec.onPreExecute");
			setSupportProgressBarIndeterminateVisibility (true);
			locked = true;
		}

		protected Void doInBackground(Void... param) {
			Log.d("PatientList", "Exec.doInBackground");
			
			// Reset on every run so that an earlier task's message cannot decide this run's
			// outcome.
			msgError = "";
			
			try {
				patient = Controler.getDates(context, patient);
			} catch (Exception e) {
				// Any exception becomes the connection-error text and returns early, leaving
				// nextIntent null; onPostExecute then takes the alert branch.
				msgError = context.getString(R.string.l_errorConexion);
				return null;
			} 
			
			if (patient == null) {
				msgError = context.getString(R.string.l_errorConexion);
			} else {
				// The server's error text comes in the patient's "error" property and is cleared
				// before the patient is passed on.
				msgError = patient.getProperty("error");
				patient.setProperty("error", "");
				if (msgError.equals("")) {
					// Created only when the message is empty, the same condition under which
					// onPostExecute uses it.
					nextIntent = new Intent(Appmt.this, Dates.class);
				}
			}
			
			return null;
		}
		
		protected void onPostExecute(Void param) {
			Log.d("PatientList", "Exec.onPostExecute");
			setSupportProgressBarIndeterminateVisibility (false);
			
			if (!msgError.equals("")) {
    			AndroidTools.alert(context, context.getString(R.string.l_aviso), msgError, context.getString(android.R.string.cancel));
			} else {
				
				// The screen finishes first, and the Dates activity is still started from it
				// afterwards.
				context.finish();

				// Pasar el paciente al siguiente
				Bundle b = CimeTools.savePatient(patient);
				nextIntent.putExtras(b);
				startActivity(nextIntent);
			}
			// Unlocks only after the alert or the navigation.
			locked = false;
		}
		
	} // ExecNewAppmt
	

	/**
	 * Cancels the displayed appointment through Controler.cancelAppmt; on success it shows a toast
	 * and finishes, otherwise it alerts.
	 */
	private class ExecBorra extends AsyncTask<Void,Void,Void> {

		protected void onPreExecute() {
			Log.d("Appmt", "Exec.onPreExecute");
			setSupportProgressBarIndeterminateVisibility (true);
			locked = true;
		}

		protected Void doInBackground(Void... param) {
			Log.d("Appmt", "Exec.doInBackground");
			// Unlike ExecNewAppmt, exceptions from cancelAppmt are not caught here. A failed
			// cancellation keeps the appointment on the screen, to share or cancel again.
			Patient cancelled = Controler.cancelAppmt(context, patient);
			if (cancelled == null) {
				msgError = context.getString(R.string.l_errorConexion);
			} else {
				// Only a non-null result replaces patient, so a null reply leaves the shown
				// appointment in place.
				patient = cancelled;
				msgError = patient.getProperty("error");
				patient.setProperty("error", "");
			}
			return null;
		}
		
		protected void onPostExecute(Void param) {
			Log.d("Appmt", "Exec.onPostExecute");
			setSupportProgressBarIndeterminateVisibility (false);
			// Unlocks before the alert or toast, whereas ExecNewAppmt unlocks last.
			locked = false;
			if (!msgError.equals("")) {
    			AndroidTools.alert(context, context.getString(R.string.l_aviso), msgError, context.getString(android.R.string.cancel));
			} else {
				AndroidTools.putToast(context, context.getString(R.string.l_appmt_deleted));
				context.finish();
			}
		}
		
	} // ExecBorra
	
	
}
