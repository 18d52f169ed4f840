/*
 * Stores patients in a local SQLite table and moves them to and from a JSON file in the public
 * Downloads folder. Each public static method opens its own writable database through a new helper
 * and closes it before returning, so no connection is shared between calls. Saving chooses between
 * update and insert by looking up the id. Export serializes all rows with photos embedded as
 * Base64 JPEG. Import reads the same file back, writes photos into app storage and inserts each
 * record as a new row.
 */
package com.rensalia.cime.control;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import com.rensalia.cime.model.Patient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbTools extends SQLiteOpenHelper {

	/**
	 * getFilename uses this name for both exportDb and importDb, so an import reads whatever the
	 * last export wrote.
	 */
	public static final String EXPORT_FILE_NAME = "miCitaMedica.dat";
	
	public DbTools(Context context) {
		// Database file "cime" at schema version 1; onCreate runs only when no database exists
		// yet.
		super(context, "cime", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// dob is declared TEXT but written as a long, so SQLite keeps its digits as text and
		// readers turn it back with Long.parseLong; photo holds a file path, not image data.
		String sqlCreate = "CREATE TABLE IF NOT EXISTS patients (" +
							  "id INTEGER PRIMARY KEY, " +
							  "name TEXT, " +
							  "ssn TEXT, " +
							  "dob TEXT, " +
							  "nif TEXT, " +
							  "photo TEXT, " +
							  "community TEXT" +
						   ");";
		db.execSQL(sqlCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
	}

	/**
	 * Returns only the rows whose community equals the argument.
	 */
	public static Patient[] getPatients(Context context, String community){
		SQLiteDatabase db = getDb(context);
		Cursor c = db.query("patients", 
						    new String[]{"id", //0
	        						 	 "name", //1
	        							 "ssn", //2
	        							 "dob", //3
	        							 "nif", //4
	        							 "photo", //5
	        							 "community" //6
	        							 }, 
	        				"community = ?", new String[]{community}, null, null, null);
		
		// The array is sized to the row count, so no match gives an empty array rather than null.
		Patient[] patients = new Patient[c.getCount()];
		Patient patient;
		if (c.getCount() > 0){
			c.moveToFirst();
			for (int i=0; i<c.getCount(); i++){
				patient = new Patient();
				patient.setId(c.getInt(0));
				patient.setName(c.getString(1));
				patient.setSsn(c.getString(2));
				// A dob that is not a plain number throws NumberFormatException here and ends the
				// call.
				patient.setDob(Long.parseLong(c.getString(3)));
				patient.setNif(c.getString(4));
				patient.setPhoto(c.getString(5));
				patient.setCommunity(c.getString(6));
				
				patients[i] = patient;
				c.moveToNext();
			}
		}
		c.close();
		closeDb(db);
		return patients;
	}
	
	/**
	 * Any failure while closing is caught, so callers still reach their return.
	 */
	private static void closeDb(SQLiteDatabase db){
		try{
			db.close();
		} catch(Exception err){
			
		}
	}
	
	public static void delPatient(Context context, Patient patient){
		SQLiteDatabase db = getDb(context);
		db.delete("patients", "id = " + patient.getId(), null);
		closeDb(db);
	}
	
	/**
	 * A patient whose id matches a stored row is updated and any other patient is inserted.
	 * Example: a new Patient has id 0, the lookup for id 0 finds no row, and fillRegValues leaves
	 * id out, so SQLite picks the next key.
	 */
	public static void savePatient(Context context, Patient patient) {
		
		SQLiteDatabase db = getDb(context);
		try {
			String[] campos = new String[] {"name"};
			Cursor c = db.query("patients", campos, "id = " + patient.getId(), null, null, null, null);
			
			if (c.getCount() != 0) updPatient(context, patient, db);
			else insertPatient(context, patient, db);
			c.close();
		} catch (Exception err){
			// The failure is only printed; the database is still closed below and the caller gets
			// no signal.
			err.printStackTrace();
		} 
		closeDb(db);
	}
	
	private static ContentValues fillRegValues(Patient patient){
		ContentValues regVal = new ContentValues();
		
		regVal.put("name", patient.getName());
		regVal.put("ssn", patient.getSsn());
		regVal.put("dob", patient.getDob());
		regVal.put("nif", patient.getNif());
		regVal.put("photo", patient.getPhoto());
		regVal.put("community", patient.getCommunity());
		// Id 0 marks an unsaved patient; leaving the column out lets the INTEGER PRIMARY KEY take
		// a generated value instead of 0.
		if (patient.getId() != 0) regVal.put("id", patient.getId()); 
		return regVal;
	}
	
	/**
	 * Builds a new helper on each call; the first getWritableDatabase creates the file and table
	 * through onCreate.
	 */
	private static SQLiteDatabase getDb(Context context){
		DbTools dbTools = new DbTools(context);
		return dbTools.getWritableDatabase();
	}

	private static void insertPatient(Context context, Patient patient, SQLiteDatabase db) {
		ContentValues newReg = fillRegValues(patient);
		db.insert("patients", null, newReg);
	}

	private static void updPatient(Context context, Patient patient, SQLiteDatabase db) {
		ContentValues regVal = fillRegValues(patient);
		db.update("patients", regVal, "id = " + patient.getId(), null);
	}

	/**
	 * Returns the written path on success, or null when external storage is not mounted or when
	 * serializing or writing fails.
	 */
	public static String exportDb(Context context) {
		String ret = getFilename();
		if (isExternalStorageWritable()){
			String data = "";
			FileOutputStream outputStream = null;
			try{
				data = getPatientsJSON(context);
			    outputStream = new FileOutputStream(ret);
			    // Writes the whole JSON text at once in the platform default charset, which
			    // importDb also uses to read it back.
			    outputStream.write(data.getBytes());
			    outputStream.close();
			} catch (Exception e){
				e.printStackTrace();
				ret = null;
				try {
					// Closes a stream left open when the write failed partway.
					if (outputStream != null) outputStream.close();
				} catch (IOException ignored) {
				}
			}
		} else ret = null;
		return ret;
	}

	private static String getFilename() {
		String ret;
		File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		ret = documentsDir.getPath();
		ret += "/" + EXPORT_FILE_NAME;
		return ret;
	}

	/**
	 * Serializes every patient of every community into a JSON array of objects with name, ssn,
	 * dob, nif, photo and community; the id is left out, so imported rows get fresh ids. An empty
	 * table yields "[]".
	 */
	public static String getPatientsJSON(Context context) throws JSONException, IOException{
		SQLiteDatabase db = getDb(context);
		JSONArray resultSet = new JSONArray();
		Cursor c = db.query("patients", 
						    new String[]{"id", //0
	        						 	 "name", //1
	        							 "ssn", //2
	        							 "dob", //3
	        							 "nif", //4
	        							 "photo", //5
	        							 "community" //6
	        							 }, 
	        				null, null, null, null, null);
		
		String item;
		if (c.getCount() > 0){
			c.moveToFirst();
			for (int i=0; i<c.getCount(); i++){
				JSONObject rowObject = new JSONObject();
				
				// [1]) name
				rowObject.put("name", c.getString(1));
				// [2]) ssn
				rowObject.put("ssn", c.getString(2));
				// [3]) dob
				rowObject.put("dob", Long.parseLong(c.getString(3)));
				// [4]) nif
				rowObject.put("nif", c.getString(4));
									
				// [5]) photo
				item = "";
				// The photo is re-read from its stored path and re-encoded as full-quality JPEG in
				// Base64; an empty path or a file that does not decode leaves "" in the JSON.
				if (!c.getString(5).equals("")) {
					Bitmap bm = BitmapFactory.decodeFile(c.getString(5));
					if (bm != null){
						ByteArrayOutputStream baos = new ByteArrayOutputStream();  
						bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
						byte[] b = baos.toByteArray();
						item = Base64.encodeToString(b, Base64.DEFAULT);
					}
				}
				rowObject.put("photo", item);
		
				// [6]) community
				rowObject.put("community", c.getString(6));
				
				resultSet.put(rowObject);
				c.moveToNext();
			}
		}
		c.close();
		closeDb(db);
		
		return resultSet.toString();
	}

	/**
	 * Parses the export file as a JSON array and inserts one new row per object, returning the
	 * file path on success or null on any failure. Ids are never read, so importing the same file
	 * twice stores each patient twice, and a failure partway keeps the rows already inserted.
	 */
	public static String importDb(Context context) {
		String ret;
		String data = "";
		SQLiteDatabase db = getDb(context);
		ret = getFilename();
		try{
		    InputStream in = new BufferedInputStream(new FileInputStream(ret));
		    // Reads byte by byte through the buffer until end of stream, collecting the whole file
		    // in memory.
		    int byteRead = in.read();
		    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		    while(byteRead != -1){
		        byteArrayOutputStream.write(byteRead);
		        byteRead = in.read();
		    }
		    in.close();
		    // Decoded with the platform default charset, matching how exportDb wrote it.
		    data = byteArrayOutputStream.toString();
		    
		    JSONArray jsonArray = new JSONArray(data);
		    for (int i=0; i<jsonArray.length(); i++){
		    	JSONObject rowObject = jsonArray.getJSONObject(i);
		    	Patient patient = new Patient();
		    	data = rowObject.getString("name");
		    	patient.setName(data);
		    	data = rowObject.getString("ssn");
		    	patient.setSsn(data);
		    	data = rowObject.getString("dob");
		    	// dob arrives as a string and is parsed; a non-numeric value aborts the rest of
		    	// the import.
		    	patient.setDob(Long.parseLong(data));
		    	data = rowObject.getString("nif");
		    	patient.setNif(data);
		    	data = rowObject.getString("community");
		    	patient.setCommunity(data);
		    	data = rowObject.getString("photo");
		    	String photo = "";
		    	if (!data.equals("")){
		    		byte[] b = Base64.decode(data, Base64.DEFAULT);
		    		Bitmap bm = BitmapFactory.decodeByteArray(b, 0, b.length);
		    		// Data that is no image leaves the patient without a photo, as on export.
		    		if (bm != null) {
			    		// The decoded image is saved as a JPEG file in app storage, and that path
			    		// becomes the patient's photo.
			    		photo = getPhotoPath(context, patient.getSsn());
			    		FileOutputStream out = new FileOutputStream(photo);
			    	       bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			    	       out.flush();
			    	       out.close();
		    		}
		    	}
		    	patient.setPhoto(photo);
		    	// Uses this call's open db, so all rows go through one connection that is closed
		    	// at the end.
		    	insertPatient(context, patient, db);
		    }
	    } catch (Exception e){
	       e.printStackTrace();
	       ret = null;
	    }
		closeDb(db);
		return ret;
	}
	
	/**
	 * Names the file after the ssn when that file would sit directly in the app files directory;
	 * otherwise, and for an empty ssn, it uses the current time in milliseconds. Example: ssn
	 * "123" gives "<files>/123.jpg", while "a/b" resolves to a parent "<files>/a", fails the check
	 * and gets "<files>/<millis>.jpg". The same ssn always maps to the same file, so a later
	 * import overwrites it.
	 */
	private static String getPhotoPath(Context context, String ssn) throws IOException {
		File dir = context.getFilesDir();
		String base = dir.getAbsolutePath() + "/";
		if (!ssn.equals("")) {
			File file = new File(base + ssn + ".jpg");
			if (dir.getCanonicalPath().equals(file.getCanonicalFile().getParent())) return base + ssn + ".jpg";
		}
		return base + new Date().getTime() + ".jpg";
	}
	
	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable(){
	    // Only MEDIA_MOUNTED counts; on a read-only mount exportDb returns null without writing.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    } else return false;
	}

}
