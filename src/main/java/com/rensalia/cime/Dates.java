/*
 * Lists the appointment dates offered for a patient and, when one is picked, fetches the free
 * times for that date in the background before opening Times. The patient comes from the intent
 * extras via CimeTools, and its date map feeds both the visible list and the lookup done on click.
 * While the background Exec task runs, the locked flag makes menu items, the back key and list
 * clicks do nothing, so a second request cannot start. A failed fetch is shown in an alert and the
 * user stays on this screen.
 */
package com.rensalia.cime;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.control.Controler;
import com.rensalia.cime.control.MyArrayAdapter;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.AndroidTools;

import java.util.ArrayList;

public class Dates extends SherlockListActivity {

	
	/**
	 * Written by Exec.doInBackground and read in onPostExecute; an empty string means the fetch
	 * succeeded.
	 */
	public 	String msgError = "";
	public boolean locked = false;
	private Activity context = this;
	private Patient selPatient = null;
	private Patient patient;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Dates", "onCreate");
    	this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.appmt_selection);    	
        setSupportProgressBarIndeterminateVisibility(false);
    	
    	// Any failure while reading the patient or filling the views is only printed; the activity
    	// stays open with whatever was set up before it.
    	try{
    		Bundle bundle = this.getIntent().getExtras();		
    		patient = CimeTools.getPatient(bundle);
    		TextView msg =  (TextView) findViewById(R.id.msg);
    		// Patients of the Madrid community get a different prompt string from everyone else.
    		if(patient.getCommunity().equals("Madrid")) msg.setText(R.string.l_select_appmt_aprox);
    		else msg.setText(R.string.l_select_date);
    		CimeTools.fillPatientData(patient, findViewById(android.R.id.content));
    		// Only the map's values are shown; onListItemClick turns the clicked position back
    		// into a key, so the list order must match the map's iteration order.
    		ArrayList<String> dAvaliablesStr = new ArrayList<String>(patient.getAppmtDates().values());
    		
    		MyArrayAdapter adaptor = new MyArrayAdapter(this, android.R.layout.simple_list_item_1, dAvaliablesStr);
			setListAdapter(adaptor);
		    getListView().setTextFilterEnabled(true);	    		
		  } catch (Exception e) {
			  	e.printStackTrace();
			  }	  	    	
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.appmt_selection, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("Dates", item.getTitle()+".onClick");
    	if (!locked){
    		switch (item.getItemId()) {		
    	    case R.id.cancel:
    	    	Log.d("Dates", "btnCancel.onClick");
    	        context.finish();
    	        return true;
    		case R.id.help:
    			Log.d("Dates", "btnHelp.onClick");
    			Intent nextIntent = new Intent(this, Help.class);
    			Bundle b = CimeTools.setUrlHelp(getString(R.string.url_h_dates));
    			nextIntent.putExtras(b);
    			startActivity(nextIntent);
    			return true;
    	    default:
    	        return super.onOptionsItemSelected(item);
    	    }
    	}
    	else{
    		return super.onOptionsItemSelected(item);
    	}
    }
	@Override
	public void onBackPressed(){
		// Back is ignored while a fetch is running.
		if (!locked) finish();
	}    

   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
    	
		Log.d("Dates", "lstDates.setOnItemClickListener");
    	if (!locked){
    		// The key list is rebuilt and indexed by position, which matches the displayed values
    		// because keySet and values iterate in the same order. The optional id map is read the
    		// same way, so it must keep its entries in the same order as the date map.
    		ArrayList<Long> dates = new ArrayList<Long>(patient.getAppmtDates().keySet());
    		
    		patient.setAppmtDateTime(dates.get(position));
			if (patient.getAppmtDatesId()!=null){
	    		ArrayList<String> datesId = new ArrayList<String>(patient.getAppmtDatesId().values());
	    		patient.setAppmtDateId(datesId.get(position));
			}    		
			
    		new Exec().execute();
    	}
	}

	
	  private class Exec extends AsyncTask<Void, Void, Void> {
		    protected void onPreExecute() {
				Log.d("Dates", "Exec.onPreExecute");
		    	setSupportProgressBarIndeterminateVisibility(true);
		    	// locked is set on the UI thread before the background work starts, so clicks
		    	// after this point are ignored until onPostExecute clears it.
		    	locked = true;
		    }
		    
		    @Override
		    protected Void doInBackground(Void... notUsed) {
				Log.d("Dates", "Exec.doInBackground");
		    	
				selPatient = Controler.getTimes(context, patient);
		    	if (selPatient==null) msgError = context.getString(R.string.l_errorConexion);
		    	else{
			    	// The error property is moved into msgError and cleared on the patient so it
			    	// is not carried on to Times; an empty times list replaces it with the
			    	// no-appointments message.
			    	msgError = selPatient.getProperty("error");
			    	selPatient.setProperty("error", "");
			    	if (selPatient.getAppmtTimes().isEmpty()) msgError = context.getString(R.string.l_no_hay_citas);  
		    	}
		    	return(null);
		    }
		    
		    protected void onPostExecute(Void notUsed) {
				Log.d("Dates", "Exec.onPostExecute");
		    	setSupportProgressBarIndeterminateVisibility(false);
		    	locked = false;
		        if(!msgError.equals("")){
					AndroidTools.alert(context, context.getString(R.string.l_aviso), msgError, 
						context.getString(android.R.string.cancel));	        	
		        }
		        else{
					Intent intent = new Intent(Dates.this, Times.class);
					Bundle b = CimeTools.savePatient(selPatient);
					intent.putExtras(b);
					// This screen is finished before Times starts, so back from Times does not
					// return here.
					context.finish();
					startActivity(intent);        	
		        }
		    }
		
		}	
        
}
