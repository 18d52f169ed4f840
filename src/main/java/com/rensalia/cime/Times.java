/*
 * Shows the free appointment times held in the patient from the intent extras, and books the one
 * the user taps. A tap copies that slot's id and time into the patient and asks for confirmation.
 * On OK, the Exec task calls Controler.createAppmt off the UI thread and sets the locked flag
 * while it runs. If the reply carries no error message, the activity hands the returned patient to
 * Appmt and closes; otherwise it shows the message and stays open.
 */
package com.rensalia.cime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.control.Controler;
import com.rensalia.cime.control.MyArrayAdapter;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.AndroidTools;

import java.util.ArrayList;

public class Times extends SherlockListActivity {
	private Patient patient;
	/**
	 * Written by Exec on the background thread and read in onPostExecute; an empty string means
	 * the booking succeeded.
	 */
	public String msgError="";
	/**
	 * True from Exec's onPreExecute until its onPostExecute. While set, list taps and back presses
	 * do nothing, and menu items go straight to the superclass.
	 */
	public boolean locked = false;

	private Activity context=this;
	private Patient selPatient = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Times", "onCreate");
		// Barra de progreso indeterminada
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.appmt_selection);
		setSupportProgressBarIndeterminateVisibility (false);
		try{
			Bundle bundle = getIntent().getExtras();
			patient=CimeTools.getPatient(bundle);

			// Inicializamos textos
			TextView msg = (TextView)findViewById(R.id.msg);
			// Only the Madrid community gets the message about found appointments; every other
			// community gets the plain time-selection prompt.
			if (patient.getCommunity().equals("Madrid"))
				msg.setText(R.string.l_select_appmt_founded);
			else msg.setText(R.string.l_select_time);
			
			// mostramos datos usuarios
			CimeTools.fillPatientData(patient, findViewById(android.R.id.content));

			// The list shows the values of the times map in its iteration order, so each row
			// position follows that order.
			ArrayList<String> tAvaliablesStr = new ArrayList<String>(patient.getAppmtTimes().values());
			
			MyArrayAdapter adaptor = new MyArrayAdapter(this,
					android.R.layout.simple_list_item_1,
					tAvaliablesStr );
			setListAdapter(adaptor);
			getListView().setTextFilterEnabled(true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	getSupportMenuInflater().inflate(R.menu.appmt_selection, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Log.d("Times", item.getTitle() + ".onClick");

		boolean retorno = true;
		if (!locked) {
	    
		    switch (item.getItemId()) {
			    case R.id.cancel:
			        Log.d("Times", "btnCancel.onClick");
					context.finish();
		    	break;
			    case R.id.help:
			        Log.d("Times", "btnHelp.onClick");
			        Intent nextIntent=new Intent(this, Help.class);
		    		Bundle b=CimeTools.setUrlHelp(getString(R.string.url_h_times));
					nextIntent.putExtras(b);
					startActivity(nextIntent);
		    	break;
		    default:
		        retorno = super.onOptionsItemSelected(item);
		    }
		} else {
			retorno = super.onOptionsItemSelected(item);
		}

	    return retorno;
	}
	
    protected void onListItemClick(ListView l, View v, int position, long id) {
		Log.d("Times", "lstDates.setOnItemClickListener");
		if (!locked) {
			// The slot id and time are read from the ids map at the tapped position. They match
			// the row only when both maps iterate in the same key order, as when both are built
			// with the same date-time keys.
			ArrayList <String>appmtTimesId = new ArrayList<String>(
					patient.getAppmtTimesId().values());
			patient.setAppmtTimeId(appmtTimesId.get(position));
			ArrayList <Long>appmtTimes = new ArrayList<Long>(
					patient.getAppmtTimesId().keySet());
			// The ids map is keyed by the slot's date-time, so that key becomes the appointment
			// time shown in the confirmation text.
			patient.setAppmtDateTime(appmtTimes.get(position));
			String str = "¿Está seguro de que desea solicitar esta cita?<br/>"+
			patient.getAppmtDateTimeStr();
			AlertDialog ad = AndroidTools.confirm(context, str, context.getString(R.string.l_aviso));
			ad.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which) {
			    	(new Exec()).execute();
			    }
			});
			ad.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which) {
			    }
			});
			ad.show();
			
		}
	}
	

	public void onBackPressed() {
		if (!locked) {
			this.finish();
		}
	}


	private class Exec extends AsyncTask <Void, Void, Void> {

		protected void onPreExecute () {
			Log.d("Times", "Exec.onPreExecute");

			setSupportProgressBarIndeterminateVisibility(true);
			locked = true;
		}

		protected Void doInBackground (Void... empty) {
			Log.d("Times", "Exec.doInBackground");
			selPatient = Controler.createAppmt(context, patient);
			if (selPatient == null)
				msgError= context.getString(R.string.l_errorConexion);
			else {
				// The error is read and then cleared, so the patient passed on to Appmt carries no
				// stale error.
				msgError = selPatient.getProperty("error");
				selPatient.setProperty("error", "");
			}
			return (null);
		}

		protected void onPostExecute (Void foo) {
            Log.d("Times", "Exec.onPostExecute");
            
			setSupportProgressBarIndeterminateVisibility(false);
            locked = false;
            if (!msgError.equals("")) 
            	AndroidTools.alert(context, context.getString(R.string.l_aviso), 
            					   msgError, context.getString(android.R.string.cancel));
            else { 
                Intent intent=new Intent(Times.this, Appmt.class);
    			Bundle b=CimeTools.savePatient(selPatient);
    			intent.putExtras(b);
    			// Finishing before starting Appmt keeps this screen out of the back stack, so
    			// pressing back from Appmt does not return here.
    			context.finish();
    			startActivity(intent);
            }
		}
    }

}
