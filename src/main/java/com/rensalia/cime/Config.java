/*
 * Shows the app's preference screen, fills its calendar list from the device calendar provider and
 * wires three action entries: mail to the developer, import and export of the data file. onCreate
 * loads the preferences XML first, because rellenaCalendarios and desactivaCalendario look up
 * entries by key and those exist only after it. If filling the calendar list throws or finds
 * nothing, desactivaCalendario disables every calendar preference. Import and export call DbTools
 * and report the outcome in an alert, treating a null result as failure.
 */
package com.rensalia.cime;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.util.Log;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.control.DbTools;
import com.rensalia.util.AndroidTools;

import java.util.HashMap;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class Config extends SherlockPreferenceActivity {

	/**
	 * Holds the activity so the anonymous listeners below can pass it as a Context and call finish
	 * on it.
	 */
	Activity context = this;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// An exception here, including one from the calendar query, is printed and the calendar
		// options are disabled; the click listeners after the try are set up either way.
		try {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		Log.d("Config", "onCreate");
			rellenaCalendarios();
		}
		catch(Exception e){
			e.printStackTrace();
			desactivaCalendario();
		}		
         
			 Preference mail = findPreference("mail");  
			 Preference exportdb = findPreference("export");
			 Preference importdb = findPreference("import");

			 mail.setOnPreferenceClickListener(  
			            new OnPreferenceClickListener() {  
			        public boolean onPreferenceClick(Preference preference) {  
			        	Log.d("Config", "mail.onClick");
			        	String body = "";
			        	String subject = getString(R.string.l_advice) + getString(R.string.app_name)+" ("+CimeTools.getCommunity(context)+")";
			        	String chooseTitle = getString(R.string.l_sento_developper);
			        	String mail_developper = getString(R.string.l_developper_mail);
				        AndroidTools.mailto(context, subject, body, chooseTitle, mail_developper);			        	
			            return true;  
			        }  
			    });			 
		
			 importdb.setOnPreferenceClickListener(  
			            new OnPreferenceClickListener() {  
			        public boolean onPreferenceClick(Preference preference) {  
		        		Log.d("Config", "importdb.onClick");
		        		
		        		String msg = null;
		        		
		        		// A null return from importDb counts as failure and any other value as
		        		// success; the failure text tells the user where the data file must be
		        		// placed.
		        		if (DbTools.importDb(context)==null){
		        			msg = "No se ha podido importar los datos. Recuerde que debe poner el fichero con los datos en /sdcard/Download/miCitaMedica.dat";
		        		}
		        		else{
		        			msg = "Los datos se han importado correctamente";
		        		}
		        		AndroidTools.alert(context, context.getString(R.string.l_aviso), msg, 
		    					context.getString(android.R.string.ok));
		        		
                        return true;  
                }  
			    });			 
			 exportdb.setOnPreferenceClickListener(  
			            new OnPreferenceClickListener() {  
			        public boolean onPreferenceClick(Preference preference) {  
		        		Log.d("Config", "exportdb.onClick");
		        		
		        		String msg = null;
		        		
		        		// Same rule as import: null from exportDb means failure, and the success
		        		// text names the file that was written.
		        		if (DbTools.exportDb(context)==null){
		        			msg = "No se ha podido exportar los datos. Revise que tiene su unidad de almacenamiento activo";
		        		}
		        		else{
		        			msg = "Los datos se han exportado correctamente al fichero /sdcard/Download/miCitaMedica.dat";
		        		}
		        		AndroidTools.alert(context, context.getString(R.string.l_aviso), msg, 
		    					context.getString(android.R.string.ok));
		        		
                        return true;  			        	
			        }  
			    });			 
	}
			

	 private void rellenaCalendarios() {         
		 ContentResolver cr = getContentResolver(); 					 
		 Uri calendars = Uri.parse("content://com.android.calendar/calendars");          
		 String[] projection;
		 String selection;
		 String[] selectionArgs;
		 Cursor cursor;
			 
		 // Before Ice Cream Sandwich the calendar table offered a name column and a selected flag;
		 // from that version on, the query asks only for visible calendars of Google accounts,
		 // with both values passed as selection arguments.
		 if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			 projection = new String[] { "_id", "name"};
			 selection = "selected=1";
			 selectionArgs = null;
			 cursor=cr.query(calendars, projection, selection, selectionArgs, null);                     
		 }
		 else {
			projection = new String[] { "_id", "calendar_displayName", "visible", "account_type"};         			
			selection = "((account_type = ?) AND (visible = ?))";
			selectionArgs = new String[] {"com.google", "1"};
			cursor=cr.query(calendars,projection, selection, selectionArgs, null);
		 }
		 // A null cursor is handled the same way as finding no calendars.
		 if (cursor == null){  
			 desactivaCalendario();
		 }
		 else{
			 HashMap<String,String> values = new HashMap<String,String>();
			 if (cursor.getCount() > 0) {   
				 while (cursor.moveToNext()) {   
					 // Rows with a null name are skipped; keys are calendar ids, so each calendar
					 // appears once.
					 if ( cursor.getString(1)!=null){
						 values.put(cursor.getString(0), cursor.getString( 1));
					 }
				 } 
			 }
			 cursor.close();
			 if (values.isEmpty()){
				 desactivaCalendario();
			 }
			 else{
				 ListPreference lp = (ListPreference) findPreference("calendarid");	
				    // Entries and entry values come from the same HashMap with no change in
				    // between, so values() and keySet() iterate in matching order and each shown
				    // name lines up with its id, although the overall order is arbitrary.
				    lp.setEntries(values.values().toArray(new String[0]));
				    lp.setEntryValues(values.keySet().toArray(new String[0]));				
			 }				
		 }      
	 }

	/**
	 * Disables the calendar id, mode and minutes lists and the calendarput checkbox; unchecking
	 * that checkbox also stores false, so the saved setting agrees with a control that can no
	 * longer be changed.
	 */
	private void desactivaCalendario(){
		 ListPreference lp = (ListPreference) findPreference("calendarid");	
		 lp.setEnabled(false);
		 lp = (ListPreference) findPreference("calendarmode");
		 lp.setEnabled(false);
		 lp = (ListPreference) findPreference("calendarminutes");
		 lp.setEnabled(false);
		 CheckBoxPreference cb = (CheckBoxPreference)findPreference("calendarput");
		 cb.setEnabled(false);
		 cb.setChecked(false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.appmt_selection, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("Config", item.getTitle()+".onClick");
		switch (item.getItemId()) {		
		case R.id.cancel:
			Log.d("Config", "btnCancel.onClick");
		    // Cancel only closes the screen; preferences are saved as they change, so nothing is
		    // undone.
		    context.finish();
			return true;
		case R.id.help:
			Log.d("Config", "btnHelp.onClick");
			Intent nextIntent = new Intent(this, Help.class);
			Bundle b = CimeTools.setUrlHelp(getString(R.string.url_h_config));
			nextIntent.putExtras(b);
			startActivity(nextIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	 }			
	 
}
