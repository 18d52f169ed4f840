/*
 * Lets the user pick a community from an image grid and remembers the choice, so later launches go
 * straight to the patient list. onCreate reads communityId from the default shared preferences; a
 * stored value sends the user on at once, and otherwise the grid filled by ImageAdapter from two
 * parallel resource arrays is used. Tapping a cell saves its grid position as communityId and
 * continues through goPatientList. The back key and the cancel menu item both ask for confirmation
 * before closing, and help opens Help with this screen's help address.
 */
package com.rensalia.cime;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.util.AndroidTools;

@SuppressLint("SetJavaScriptEnabled")
public class Communities extends SherlockActivity {

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communities);
        
        // Si ya hay una comunidad configurada vamos directamente a PatientList
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 is the default when nothing was saved; grid positions start at 0, so any value of 0
        // or more means a community was chosen before.
        int communityId = config.getInt("communityId", -1);
        if (communityId >= 0){
        	// goPatientList only finishes this activity and starts the next one; onCreate keeps
        	// running, so the grid below is still built.
        	goPatientList();
        }
    	
        GridView gridview = (GridView) findViewById(R.id.gridview);
        gridview.setAdapter(new ImageAdapter(this));
        
        gridview.setOnItemClickListener(new OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        	
				SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(Communities.this);
				SharedPreferences.Editor configEditor = config.edit();		

				TextView nombre = (TextView) v.findViewById(R.id.name);
				
				Log.d("Communities.click", nombre.getText()+""+position);

				// The position is what gets saved, not the text, so the order of entries in
				// communities_texts and communities_imgs defines what each stored id means;
				// reordering those arrays changes the meaning of ids already saved. commit()
				// writes synchronously, so the value is stored before PatientList starts.
				configEditor.putInt("communityId",position);
				configEditor.commit();
				goPatientList();
				
            }
			
        });		
    }

    private void goPatientList(){
        // Finishing first removes this screen from the back stack, so back from PatientList does
        // not return to the grid.
        finish();
        Intent nextIntent = new Intent(this, PatientList.class);
        startActivity(nextIntent);    	
    }
    

    
    public class ImageAdapter extends BaseAdapter {


		private String[] mTexts = null;
    	private Integer[] mThumbs = null;
  
        /**
         * The image ids are copied out of the TypedArray before it is recycled. The number of
         * images sets the grid size, and getView indexes mTexts with the same position, so
         * communities_texts needs at least as many entries as communities_imgs.
         */
        public ImageAdapter(Context c){
            Resources res = getResources();
            mTexts = res.getStringArray(R.array.communities_texts);
            TypedArray ar = res.obtainTypedArray(R.array.communities_imgs);            
            int len = ar.length();
            mThumbs = new Integer[len];
            
            for (int i = 0; i < len; i++) mThumbs[i]=ar.getResourceId(i, 0);
            ar.recycle();        	
        }
         

        public int getCount() {
            return mThumbs.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View item = convertView;
            // A recycled view is returned untouched only when its name already equals this
            // position's text; in every other case a new community layout is inflated instead of
            // rebinding the old one.
            if (item!=null){
            	TextView nombre = (TextView) item.findViewById(R.id.name);
            	if (nombre.getText().equals(mTexts[position])) return(item);
            }
            item = getLayoutInflater().inflate(R.layout.community, null);

            TextView nombre = (TextView) item.findViewById(R.id.name);
            nombre.setText(mTexts[position]);

            ImageView ivPhoto = (ImageView) item.findViewById(R.id.photo);
            ivPhoto.setTag(mThumbs[position]);		
            ivPhoto.setContentDescription(mTexts[position]);
            ivPhoto.setImageResource(mThumbs[position]);

            return(item);									
        }

    }
    
	@Override
	public void onBackPressed(){
		// Yes closes the activity; No has an empty listener, so the dialog just closes and the
		// user stays here.
		AlertDialog alertDialog = AndroidTools.confirm(this,
				"¿Seguro que quieres salir?", "Cerrando...");
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}	    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.appmt_selection, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("Communities", item.getTitle()+".onClick");
		switch (item.getItemId()) {		
		case R.id.cancel:
			Log.d("Communities", "btnCancel.onClick");
			// Cancel goes through the same path as the back key, so it also asks for confirmation.
			onBackPressed();
		    return true;
		case R.id.help:
			Log.d("Communities", "btnHelp.onClick");
			Intent nextIntent = new Intent(this, Help.class);
			Bundle b = CimeTools.setUrlHelp(getString(R.string.url_h_communities));
			nextIntent.putExtras(b);
			startActivity(nextIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}	

}
