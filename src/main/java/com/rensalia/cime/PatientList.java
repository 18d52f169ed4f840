/*
 * Lists the patients stored for the user's region and decides what a tap on a patient does, based
 * on the mode picked in the action bar's drop-down list. onCreate builds that list of modes from
 * the region name returned by CimeTools. A region outside the supported names is sent to
 * BrowserGeneric. Otherwise the activity loads a banner ad, the patient list and an App Indexing
 * client. Edition and web modes start another activity at once, with the patient packed into a
 * Bundle. Doctor mode chains ExecPreviusData into ExecDate, and nurse mode runs ExecDate alone;
 * the tasks share selPatient, msgError, nextIntent and locked with the activity.
 */
package com.rensalia.cime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.control.Controler;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.AndroidTools;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

public class PatientList 
extends SherlockListActivity 
implements ActionBar.OnNavigationListener 
{

	/**
	 * Set on the task's worker thread and read in onPostExecute; an empty string means the step
	 * succeeded, and any other text is shown in an alert that stops the chain.
	 */
	public String msgError = "";
	/**
	 * True from a task's onPreExecute until its onPostExecute clears it. While true, list taps and
	 * Back are ignored and menu items go straight to the superclass.
	 */
	public boolean locked = false;
	
	/**
	 * Backing array for PatientsAdapter, replaced by a fresh Controler query on each
	 * populatePatientList call.
	 */
	private Patient[] pacientes = null;
	/**
	 * Alias of this so the inner tasks, the adapter and the dialog listeners can use the activity
	 * as a Context.
	 */
	private Activity context = this;
	/**
	 * Starts as the tapped patient, but each background task overwrites it with whatever Controler
	 * returns, so after a task it may be another object or null.
	 */
	private Patient selPatient = null;
	/**
	 * Filled either directly by onListItemClick or by ExecDate on its worker thread, then started
	 * on the UI thread in onPostExecute.
	 */
	private Intent nextIntent = null;
	/**
	 * Region name compared by exact string equality everywhere, accents and spacing included, so
	 * "Aragon" without the accent matches no branch.
	 */
	private String community = "";
	
    /**
     * Labels shown in the navigation list. Their order depends on the region: Madrid gets doctor,
     * nurse, web, edition, while Galicia gets only web, edition.
     */
    private ArrayAdapter<CharSequence> mModes;
    /**
     * Label of the selected mode, compared with the string resources to pick the tap behaviour.
     */
    private String mMode;
    
    /**
     * Built only in the supported-region branch of onCreate; connected in onStart and disconnected
     * in onStop.
     */
    private GoogleApiClient client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d("PatientList","onCreate");
        
    	// Window features must be requested before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    	
    	setContentView(R.layout.patient_list);
    	
    	// The spinner stays hidden until a background task's onPreExecute shows it.
    	setSupportProgressBarIndeterminateVisibility(false);
    	 	
    	community = CimeTools.getCommunity(this);
    	    	
    	mModes = new ArrayAdapter<CharSequence>(context, R.layout.sherlock_spinner_item);
    	
        // Doctor mode where the app books on the region's site, and nurse mode in Madrid alone;
        // getModeSelected falls back to doctor mode when mMode is null. The adapter fills mMode
        // through onNavigationItemSelected once the list navigation is installed.
        if (community.equals("Andalucía") || community.equals("Extremadura") || community.equals("Madrid") || community.equals("Murcia"))
    	{
        	mModes.add(getString(R.string.l_mode_doctor));
    	}
        if (community.equals("Madrid"))
        	mModes.add(getString(R.string.l_mode_nurse));
		// These are the same seventeen names the guard below accepts, so every region that stays
		// on this screen has web mode.
		if (community.equals("Andalucía") || community.equals("Extremadura") || community.equals("Madrid") ||
			community.equals("Comunidad Valenciana") || community.equals("Galicia") || community.equals("Asturias") ||
			community.equals("Murcia") || community.equals("La Rioja") || community.equals("Aragón") || 
			community.equals("Cantabria") || community.equals("Castilla La Mancha") || community.equals("Castilla León") ||
			community.equals("Cataluña") || community.equals("Islas Baleares") || community.equals("Navarra") ||
			community.equals("País Vasco") || community.equals("Islas Canarias")
			)
		{
        	mModes.add(getString(R.string.l_mode_web));
		}
    	// Edition mode is always offered, as the last entry.
    	mModes.add(getString(R.string.l_mode_edition));
        
        mModes.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(mModes, this);
        
        // Any value outside these seventeen names, including an unset region, leaves this screen
        // for the generic browser.
        if (!community.equals("Andalucía") 
    		&& !community.equals("Extremadura") 
    		&& !community.equals("Comunidad Valenciana") 
    		&& !community.equals("Galicia") 
    		&& !community.equals("Asturias") 
    		&& !community.equals("Madrid") 
    		&& !community.equals("Murcia")
    		&& !community.equals("La Rioja")  
    		&& !community.equals("Cantabria")
    		&& !community.equals("Aragón")  
    		&& !community.equals("Castilla La Mancha")
    		&& !community.equals("Castilla León") 
    		&& !community.equals("Cataluña") 
    		&& !community.equals("Islas Baleares")
    	    && !community.equals("Islas Canarias")
    	    && !community.equals("Navarra")
    	    && !community.equals("País Vasco")
    	    
        )
        {
        	// finish() only schedules the close, so the browser still starts below, and this
        	// activity is not left in the back stack to return to.
        	this.finish();
        	
        	nextIntent = new Intent(this, BrowserGeneric.class);
            startActivity(nextIntent);

        }
        else
        {
        	 // putAds needs the llroot view, which exists only after setContentView.
        	 putAds();
             populatePatientList();
             
             client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        }
   }
    
    
  	/*
   ********************************************************
   * ANUNCIOS
   ******************************************************** 
   */
      
    private AdView adView;
    
    private static final String MY_AD_UNIT_ID_B = "ca-app-pub-0000000000000000/0000000000"; 

    /**
     * Initializes the ads SDK, appends a banner AdView as the last child of the root layout, and
     * loads a request that treats the emulator as a test device.
     */
    private void putAds()
    {
    	// Initialize the MobileAds SDK  	
    	MobileAds.initialize(this, MY_AD_UNIT_ID_B);

    	adView = new AdView(this);
    	adView.setAdSize(AdSize.BANNER);
    	adView.setAdUnitId(MY_AD_UNIT_ID_B);
          
    	LinearLayout layoutRoot = (LinearLayout) findViewById(R.id.llroot);
    	layoutRoot.addView(adView);
    	
    	AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
    	adView.loadAd(adRequest);
    }
    

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads when the user returns from another screen, so patients added or edited in
        // PatientEdition show up.
        populatePatientList();
    }
    
    /**
     * Queries the patients for the current region and installs a new adapter over the result,
     * replacing any earlier one.
     */
    private void populatePatientList() {
    	pacientes = Controler.getPatients(context, community);
        
        PatientsAdapter adaptor = new PatientsAdapter(this);
        setListAdapter(adaptor);
        
        // Typing on the list filters it through ArrayAdapter's filter, which matches on each
        // Patient's toString().
        getListView().setTextFilterEnabled(true);
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.patient_list, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        Log.d ("PatientList", item.getTitle() + ".onClick");
       
        // When a task holds the lock, every item falls through to the superclass call at the end.
        if (!locked)
        {
        	Bundle b;
        	
        	switch (item.getItemId()) {
        		case R.id.share:
        		{      
                    String subject = context.getString(R.string.app_name);
                    String body = context.getString(R.string.l_share_content);
                    String title = context.getString(R.string.l_share_title);
                    
                    AndroidTools.share(context, subject, body, title);
                    
        			return true;
        		}
            case R.id.help:
            {
                Log.d ("PatientList", "btnHelp.onClick");

                Intent nextIntent = new Intent(this, Help.class);
                // CimeTools wraps the help page URL resource in the extras that Help reads.
                b = CimeTools.setUrlHelp(getString(R.string.url_h_patient_list));
                nextIntent.putExtras(b);
                startActivity(nextIntent);

                return true;
            }
            case R.id.add:
            {
			    // Opens PatientEdition with no extras, unlike list taps in edition mode, which
			    // pass the patient.
			    Intent intent = new Intent(this, PatientEdition.class);
			    startActivity(intent);
			    
			    return true;
            }
            case R.id.change:
            {
            	// Forzamos la seleccion de comunidad
            	
            	this.finish();
            		
                // Storing -1 marks the region as unchosen; the call item below reads the same key
                // with -1 as its default.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	    	  
                SharedPreferences.Editor editor = preferences.edit(); 
                editor.putInt("communityId",-1);
                // commit() writes synchronously, so the cleared value is on disk before
                // Communities starts.
                editor.commit(); 
          	  
            	Intent nextIntent = new Intent(this, Communities.class);
                startActivity(nextIntent);

            	return true;
            }
	        case R.id.call:
	        {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);      

	        	// The -1 default is used directly as an array index. If no community is stored,
	        	// phones[-1] throws ArrayIndexOutOfBoundsException.
	        	int communityId = preferences.getInt("communityId", -1);
	        	 
	            // The position in communities_tlf must line up with the stored communityId; each
	            // region's phone sits at its own id.
	            String phones[] = context.getResources().getStringArray(R.array.communities_tlf);
	            
	            String msg = phones[communityId];
	            
	           	AndroidTools.alert(
	           			context, 
	           			"Teléfono de interés", 
	           			msg, 
	           			context.getString(android.R.string.yes));
	           		
	           	return true;
	        }
        	case R.id.config:
        	{
        	    Intent intent = new Intent(this, Config.class);
        	    startActivity(intent);
		    
		    	return true;
        	}
        	case R.id.rate:
        		rate_click();
        		return true;
        	}
        }
        return super.onOptionsItemSelected(item);
	}
	
    /**
     * Falls back to the doctor label while no navigation callback has stored a mode yet.
     */
    private String getModeSelected()
	{
		if (mMode == null)
			return getString(R.string.l_mode_doctor);
		return mMode;
	}
	 
	private void setModeSelected(String title)
	{
		mMode = title;
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	
    	if (!locked)
    	{
	    	Log.d ("PatientList", "lstPatients.onListItemClick");
	    	
	    	Bundle b;
	    	
	    	// Reads from the list's adapter by visible position, so a tap on a filtered list gets
	    	// the row that was shown.
	    	selPatient = (Patient) l.getAdapter().getItem(position);
	    	        
	    	// Modes are identified by their displayed label, so two modes with the same translated
	    	// text could not be told apart.
	    	if (getModeSelected().equals(getString(R.string.l_mode_edition)))
	    	{
	    		selPatient.setMode(Patient.typeMode.EDITION);
		    	
		    	nextIntent = new Intent(this, PatientEdition.class);
		        b = CimeTools.savePatient(selPatient);
		        nextIntent.putExtras(b);
		        startActivity(nextIntent);
	    	}
	    	else if (getModeSelected().equals(getString(R.string.l_mode_web)))
	    	{
		    	// The browser is chosen from the patient's own region, not the activity's. A
		    	// patient whose region matches none of these names starts nothing.
		    	if (selPatient.getCommunity().equals("La Rioja"))
		    	{
	    			nextIntent = new Intent(this, BrowserLaRioja.class);
	    		    b = CimeTools.savePatient(selPatient);
	    		    nextIntent.putExtras(b);
	    		    startActivity(nextIntent);
	    		}
	      		else if (selPatient.getCommunity().equals("Cantabria"))
	    		{
	    			nextIntent = new Intent(this, BrowserCantabria.class);
	    		    b = CimeTools.savePatient(selPatient);
	    		    nextIntent.putExtras(b);
	    		    startActivity(nextIntent);
	      		}
	    		else if (selPatient.getCommunity().equals("Comunidad Valenciana"))
		      	{
		    		nextIntent = new Intent(this, BrowserValencia.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
	    		else if (selPatient.getCommunity().equals("Galicia"))
		    	{
		    		nextIntent = new Intent(this, BrowserGalicia.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
		    	else if (selPatient.getCommunity().equals("Asturias"))
		    	{
		    		nextIntent = new Intent(this, BrowserAsturias.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
	    		else if (selPatient.getCommunity().equals("Aragón"))
		    	{
		    		nextIntent = new Intent(this, BrowserAragon.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
	    		else if (selPatient.getCommunity().equals("País Vasco"))
		    	{
		    		nextIntent = new Intent(this, BrowserPaisVasco.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
	    		else if (selPatient.getCommunity().equals("Navarra"))
		    	{
		    		nextIntent = new Intent(this, BrowserNavarra.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
	    		else if (selPatient.getCommunity().equals("Cataluña"))
		    	{
		    		nextIntent = new Intent(this, BrowserCataluna.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
	    		else if (selPatient.getCommunity().equals("Islas Baleares"))
		    	{
		    		nextIntent = new Intent(this, BrowserBaleares.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
	    		else if (selPatient.getCommunity().equals("Castilla León"))
		      	{
		      		nextIntent = new Intent(this, BrowserCastillaLeon.class);
		      		b = CimeTools.savePatient(selPatient);
		      		nextIntent.putExtras(b);
		      		startActivity(nextIntent);
		      	}
		      	else if (selPatient.getCommunity().equals("Castilla La Mancha"))
		      	{
		    		nextIntent = new Intent(this, BrowserCastillaLaMancha.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		      	}
		      	else if (selPatient.getCommunity().equals("Andalucía"))
		    	{
		    		nextIntent = new Intent(this, BrowserAndalucia.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
		    	else if (selPatient.getCommunity().equals("Madrid"))
		    	{
		    		nextIntent = new Intent(this, BrowserMadrid.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);
		    	}
		    	else if (selPatient.getCommunity().equals("Extremadura"))
		    	{
		    		nextIntent = new Intent(this, BrowserExtremadura.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);          
		    	}
	    		else if (selPatient.getCommunity().equals("Murcia"))
		    	{
		    		nextIntent = new Intent(this, BrowserMurcia.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);          
		    	}
		    	else if (selPatient.getCommunity().equals("Islas Canarias"))
		    	{
		    		nextIntent = new Intent(this, BrowserCanarias.class);
		    		b = CimeTools.savePatient(selPatient);
		    		nextIntent.putExtras(b);
		    		startActivity(nextIntent);          
		    	}
	    	}
	    	else if (getModeSelected().equals(getString(R.string.l_mode_nurse)))
	    	{
		      // Nurse mode skips the previous-data step and goes straight to the date lookup.
		      selPatient.setMode(Patient.typeMode.NURSE);
		      new ExecDate().execute();
	    	}
	    	else if (getModeSelected().equals(getString(R.string.l_mode_doctor)))
	    	{
		    	// Doctor mode first fetches previous data; ExecPreviusData then starts ExecDate
		    	// itself on success.
		    	selPatient.setMode(Patient.typeMode.DOCTOR);
		    	new ExecPreviusData().execute();
	    	}
    	}
    }
    
    
  	@Override
  	public void onBackPressed() {

  		if (!locked)
  		{
  			// super is never called, so Back only closes the screen through this dialog's Yes
  			// button; while locked, Back does nothing at all.
  			AlertDialog alertDialog = AndroidTools.confirm(context, "¿Seguro que quieres salir?", "Cerrando...");
  		
  			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.yes), new DialogInterface.OnClickListener() {

  	           public void onClick(DialogInterface dialog, int which) { 
  	          	 
    	          PatientList.this.finish();
  	   	
  	        } }); 
  		
  			// An empty listener: the dialog dismisses itself on a button press, and the screen
  			// stays open.
  			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.no), new DialogInterface.OnClickListener() {

  				public void onClick(DialogInterface dialog, int which) { 

  				} }); 
  		
  			alertDialog.show(); 
  		}
  	}
  	

    @Override
    public void onDestroy() {
   		// adView is null when onCreate sent the user to BrowserGeneric before putAds ran.
   		if (adView != null) {
    	      adView.destroy();
    	}

    	super.onDestroy();
    }
    
      	
	/**
	 * Inflates R.layout.patient rows, reuses convertView when given one, and lets CimeTools fill
	 * each row from its Patient.
	 */
	private class PatientsAdapter 
		extends ArrayAdapter<Patient> 
	{

		Activity context;
		
		PatientsAdapter(Activity context) {
			
			super(context, R.layout.patient, pacientes);
			
			this.context = context;
		}
		
		public View getView (int position, View convertView, ViewGroup parent){
			
			View item = convertView; 
			
			if (item == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				item = inflater.inflate(R.layout.patient, null);
			}
				
			// The adapter's item, as a tap reads it, so a filtered list shows its own rows.
			item = CimeTools.fillPatientData(getItem(position), item); 
		
	        // Rows alternate colours by visible position: even rows, starting at 0, get claro, odd
	        // rows muy_claro.
	        if (position % 2 == 0)
	        {
	        	item.setBackgroundColor(getResources().getColor(R.color.claro));
	        }
	        else
	        {
	        	item.setBackgroundColor(getResources().getColor(R.color.muy_claro));
	        }

			return (item);
		}
	}
	
    
	/**
	 * Fetches a doctor-mode patient's previous data in the background. On success it starts
	 * ExecDate, or for Andalucía with several centres it first asks the user to pick one.
	 */
	private class ExecPreviusData extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
	    	Log.d ("PatientList", "ExecPreviusData.onPreExecute");

	    	PatientList.this.setSupportProgressBarIndeterminateVisibility(true);
	       	
	    	locked = true;	
		}
	
		@Override
		protected Void doInBackground(Void... notUsed)
		{
			Log.d ("PatientList", "ExecPreviusData.doInBackground");
	
	    	// Reset before each run so an error from an earlier tap is not shown again.
	    	msgError = "";
		   	
	    	try
	    	{
	    		selPatient = Controler.getPreviusData(context, selPatient);
	    	}
	    	catch (Exception e)
	    	{
	    		// A thrown exception and a null result both show the same connection message; here
	    		// the task returns before reading the patient's error property.
	    		msgError = context.getString(R.string.l_errorConexion);
	    		 return(null);
	    	}
		   
		   	if (selPatient == null)
			{
		   		msgError = context.getString(R.string.l_errorConexion);
			}
		   	else
		   	{
		   		// Passes on any error the controller stored on the patient; an empty value lets
		   		// onPostExecute continue.
		   		msgError = selPatient.getProperty("error");
		   	}
		   
			return(null);
		}
		
		@Override
		protected void onPostExecute(Void notUsed)
		{
	    	Log.d ("PatientList", "ExecPreviousData.onPostExecute");

		   	setSupportProgressBarIndeterminateVisibility(false);

		   	// The lock is released first: before the centre dialog is answered, and before
		   	// ExecDate, which sets it again when it starts, is started below.
		   	locked = false;
		
		   	if (!msgError.equals(""))
		   	{
		   		AndroidTools.alert(
		   				context, 
		   				context.getString(R.string.l_aviso), 
		   				msgError,
		   				context.getString(android.R.string.cancel));
		   	}
		   	else if (selPatient.getCommunity().equals("Andalucía") && !selPatient.getProperty("previusData").equals(""))
		   	{
		   		// Centres arrive joined by "&&&", so "A&&&B" becomes the two choices "A" and "B".
		   		final String[] items = selPatient.getProperty("previusData").split("&&&");
		   		
		   		// Cleared so a centre picked on an earlier run does not stay on the patient if
		   		// this dialog is dismissed.
		   		selPatient.setProperty("previousDataSelected", "");
		   		
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Seleccione el centro");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int item) {
				    	
				        selPatient.setProperty("previousDataSelected", items[item]);
				        // The mode is set again on the patient object returned by getPreviusData
				        // before the dates are fetched.
				        selPatient.setMode(Patient.typeMode.DOCTOR);
				        new ExecDate().execute();	
				    }
				});
				
				AlertDialog alert = builder.create();
				alert.show();
		   	}
		   	else
		   	{
		   		// Any region other than Andalucía, or an empty centre list, goes straight to the
		   		// dates.
		   		new ExecDate().execute();
		   	}
		}		
	}

	/**
	 * Fetches the patient's dates in the background and picks the next screen: Dates when no
	 * appointment time is set (a value of 0 or less), otherwise Appmt.
	 */
	private class ExecDate extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
	    	Log.d ("PatientList", "Exec.onPreExecute");

	    	PatientList.this.setSupportProgressBarIndeterminateVisibility(true);
	       	
	    	locked = true;	
		}
	
		@Override
		protected Void doInBackground(Void... notUsed)
		{
			Log.d ("PatientList", "Exec.doInBackground");
	
	    	msgError = "";
		   	
	    	try
	    	{
	    		selPatient = Controler.getDates(context, selPatient);
	    	}
	    	catch (Exception e)
	    	{
	    		msgError = context.getString(R.string.l_errorConexion);
	    		 return(null);
	    	}
		   
		   	if (selPatient == null)
			{
		   		msgError = context.getString(R.string.l_errorConexion);
			}
		   	else
		   	{
		   		msgError = selPatient.getProperty("error");
		   		// The error property is cleared after being read, so it is not packed into the
		   		// Bundle passed to the next screen.
		   		selPatient.setProperty("error", "");
		   		
			   	if (msgError.equals(""))
			   	{
			   		if (selPatient.getAppmtDateTime() <= 0)
			   		{
			   			nextIntent = new Intent(PatientList.this, Dates.class);
			   		}
			   		else
			   		{
			   			nextIntent = new Intent(PatientList.this, Appmt.class);
			   		}
			   	}	
		   	}
		   
			return(null);
		}
		
		@Override
		protected void onPostExecute(Void notUsed)
		{
	    	Log.d ("PatientList", "Exec.onPostExecute");

		   	setSupportProgressBarIndeterminateVisibility(false);
		
		   	// On error nextIntent is not used, though it may still hold an intent from an earlier
		   	// tap.
		   	if (!msgError.equals(""))
		   	{
		   		AndroidTools.alert(
		   				context, 
		   				context.getString(R.string.l_aviso), 
		   				msgError,
		   				context.getString(android.R.string.cancel));
		   	}
		   	else
		   	{
    			// The patient returned by getDates is packed into the extras of the intent chosen
    			// in doInBackground.
    			Bundle b = CimeTools.savePatient(selPatient);
    			nextIntent.putExtras(b);
		   		startActivity(nextIntent);
		   	}
	
		   	// Released only after the alert or the next activity is started, so no second tap can
		   	// start another chain meanwhile.
		   	locked = false;

		   	
		}		
	}

	
  	/*
   ********************************************************
   * RATE
   ******************************************************** 
   */
	   
  	private boolean MyStartActivity(Intent aIntent) {
  		// Returns false only when no installed activity can handle the intent; other exceptions
  		// propagate.
  		try
  		{
  			startActivity(aIntent);
  			return true;
  		}
  		catch (ActivityNotFoundException e)
  		{
  			return false;
  		}
  	}

  	/**
  	 * Tries the market: scheme first, then the Play Store web address, and shows a toast only when
  	 * both fail to resolve.
  	 */
  	private void rate_click() {
  		Uri uri = Uri.parse("market://details?id=" + getString(R.string.id_app));
  		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
  		if (MyStartActivity(goToMarket) == false) {
  			uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.id_app));
  			goToMarket = new Intent(Intent.ACTION_VIEW, uri);
  			if (MyStartActivity(goToMarket) == false) {
  				Toast.makeText(this,
  						"Could not open Android market, please install the market app.",
  						Toast.LENGTH_SHORT).show();
  			}
  		}
  	}
  
  	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Stores the label at the chosen position, so the mode follows the order in which mModes
		// was filled.
		setModeSelected(mModes.getItem(itemPosition).toString());
		
		return true;
	}
	
	
	/*
	************************************************************
	* APP INDEXING
	*
	************************************************************
	*/
	
    public Action getIndexApiAction() {
        // A new Thing and view Action are built on every call, so onStart and onStop each pass
        // their own equal instance.
        Thing object = new Thing.Builder()
                .setName("PatientList Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connects before starting the view action, and onStop ends the action before
        // disconnecting, mirroring this order.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
