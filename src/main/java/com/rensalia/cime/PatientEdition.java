package com.rensalia.cime;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.rensalia.cime.control.CimeTools;
import com.rensalia.cime.control.Controler;
import com.rensalia.cime.model.Patient;
import com.rensalia.util.AndroidTools;
import com.rensalia.util.DcTools;

import java.io.InputStream;
import java.util.Date;

/**
 * @brief PatientEdition: Actividad para la edición del titular de la tarjeta sanitaria.
 * 
 *        Los datos personales se introducen / modifican en esta pantalla, desde aquí se dispone de un botón para obtener una foto desde tu cámara o
 *        desde la galería.
 * 
 *        <br>
 *        IMPORTANTE: los datos requeridos para obtener la cita previa dependen de la comunidad en la que nos encontremos, por lo que los campos
 *        visibles se ajustan en función de ella.
 * 
 */

public class PatientEdition extends SherlockActivity {

	// Variables
	public String msgError = "";
	/**
	 * Set by UpdDatos from onPreExecute to onPostExecute.
	 */
	public boolean locked = false; // bloquea la pantalla mientras se guardan los datos
	private Patient patient = null;
	/**
	 * Kept as a field so the anonymous listeners and the inner task can reach the activity without
	 * PatientEdition.this.
	 */
	private Activity context = this; // para usar dentro de clases

	/**
	 * Request codes that onActivityResult uses to tell which source returned the photo.
	 */
	private static final int PHOTO_FROM_CAMERA = 1;
	private static final int PHOTO_FROM_GALLERY = 2;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Progress bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The progress feature is requested before this call because window features can't be
		// added once the content view is set; the spinner then starts hidden until a save runs.
		setContentView(R.layout.patient_edition);
		setSupportProgressBarIndeterminateVisibility(false);

		Log.d("PatientEdition", "onCreate");
		// Obtenemos de los extras o consultamos la pref. la comunidad activa, trabajamos por ella siempre.
		String comunidad = CimeTools.getCommunity(this);

		// Recibimos el paciente y establecemos la comunidad.
		Bundle extras = getIntent().getExtras();
		patient = CimeTools.getPatient(extras);
		// The community from CimeTools always replaces whatever community the received patient
		// carried, so every later field and help decision follows the active one.
		patient.setCommunity(comunidad);

		// Activa los campos de introducción de datos
		communityActivate(comunidad);

		// Seleccionar la foto de la galería
		ImageView ivPhoto = (ImageView) findViewById(R.id.photo);
		ivPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getGalleryPhoto();
			}
		});

		// Ayuda a cerca de la tarjeta sanitaria
		ImageButton btnHelpSsn = (ImageButton) findViewById(R.id.helpssn);
		btnHelpSsn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCardHelp();
			}
		});
		
		// Borrar datos
		ImageButton btnDelete = (ImageButton) findViewById(R.id.delete);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				populatePatient();
				// The record to delete is built from what is on screen right now, not only from
				// the data received in the intent.
				Controler.delPatient(context, patient);
				context.finish();
			}
		});

		// Camara
		ImageButton btnCamera = (ImageButton) findViewById(R.id.camera);
		btnCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no output location given, the camera returns its picture as a small bitmap
				// in the "data" extra, which saveCameraPhoto reads.
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				try {
					startActivityForResult(intent, PHOTO_FROM_CAMERA);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Galería
		ImageButton btnGallery = (ImageButton) findViewById(R.id.gallery);
		btnGallery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getGalleryPhoto();
			}
		});

		// Guardar datos
		ImageButton btnSave = (ImageButton) findViewById(R.id.save);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked == false) {
					// The screen values are copied into the model on the UI thread before the task
					// starts, so doInBackground only reads the patient object.
					populatePatient();
					new UpdDatos().execute();
				}
			}
		});

		// Cancelar datos
		ImageButton btnCancel = (ImageButton) findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked == false) {
					Log.d("PatientEdition", "btnCancel.onClick");
					context.finish();
				}
			}
		});

		// help
		ImageButton btnHelp = (ImageButton) findViewById(R.id.help);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked == false) {
					Log.d("PatientEdition", "btnHelp.onClick");
					Intent nextIntent = new Intent(PatientEdition.this, Help.class);
					Bundle b = CimeTools.setUrlHelp(getString(R.string.url_h_edition));
					nextIntent.putExtras(b);
					startActivity(nextIntent);
				}
			}
		});
		
		// help2
		ImageButton btnCardHelp = (ImageButton) findViewById(R.id.help2);
		btnCardHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked == false) {
					Log.d("PatientEdition", "btnHelp2.onClick");
					onClickCardHelp();
				}
			}
		});
	}

	/**
	 * Al crear el menú de opciones se cargan en pantalla los datos del paciente, si los hubiere.
	 * 
	 * @param menu
	 * @return boolean 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Si no hay cámara disponible se desactiva su botón
		if (!AndroidTools.isIntentAvailable(context, MediaStore.ACTION_IMAGE_CAPTURE)) {
			// The camera button is disabled when no app can handle the capture intent, because
			// starting it would fail.
			findViewById(R.id.camera).setEnabled(false);
		}

		// Si están vacíos los datos, no se permite borrar
		if (patient.getNif().equals("") && patient.getDob() == 0 && patient.getSsn().equals("")) {
			// A patient counts as empty only when the NIF and card number are both "" and the
			// birth date is 0; only then is deleting disabled.
			ImageButton btnDelete = (ImageButton) findViewById(R.id.delete);
			btnDelete.setEnabled(false);
			// Si hay datos, cargarlos en pantalla
		} else {
			EditText etSsn = (EditText) findViewById(R.id.ssn);
			etSsn.setText(patient.getSsn());
			EditText etName = (EditText) findViewById(R.id.etname);
			etName.setText(patient.getName());
			EditText etNif = (EditText) findViewById(R.id.nif);
			etNif.setText(patient.getNif());
			EditText etDob = (EditText) findViewById(R.id.dob);
			long dob = patient.getDob();
			// A birth date of 0 means none was set, so the field is left blank instead of showing
			// a formatted epoch date.
			if (dob == 0) {
				etDob.setText("");
			} else {
				etDob.setText(DcTools.dateToString(dob, "dd/MM/yyyy"));
			}

			// Rellenamos los editText's
			CimeTools.fillPatientData(patient, this.findViewById(android.R.id.content));
		}
		return true;
	}

	/**
	  * Registra la opción de menú seleccionada.
	  * 
	  * @param item MenuItem
	  * @return boolean 
	  */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("PatientEdition", item.getTitle() + ".onClick");
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ayuda gráfica para conseguir algunos datos médicos necesarios para la consulta.
	 * 
	 * @return true si se abrió la ayuda
	 */
	public boolean onClickCardHelp() {
		// Stays false when building or starting the help screen throws.
		boolean ok = false;
		try {
			String url = getUrlCardHelp(patient.getCommunity());
			Intent nextIntent = new Intent(PatientEdition.this, Help.class);
			Bundle b = CimeTools.setUrlHelp(url);
			nextIntent.putExtras(b);
			startActivity(nextIntent);
			ok = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * URL de ayuda sobre la tarjeta sanitaria de la comunidad.
	 * 
	 * @param community String
	 * @return String con la URL
	 */
	private String getUrlCardHelp(String community) {
		// Communities not listed below return an empty string, which is still passed to the help
		// screen.
		String url = "";
		if (community.equals("Andalucía")) {
			url = "http://www.juntadeandalucia.es/salud/sites/csalud/galerias/imagenes/c_2_c_6_tarjeta_sanitaria_individual/tarjetas_sanitarias.jpg";
		} else if (community.equals("Extremadura")) {
			url = "http://www.saludextremadura.com/web/portalsalud/login?param=citaprevia";
		} else if (community.equals("Madrid")) {
			url = "http://www.madrid.org/cs/Satellite?cid=1142655207178&language=es&pagename=PortalSalud%2FPage%2FPTSA_pintarContenidoFinal&vest=1142652304545";
		} else if (community.equals("Murcia")) {
			url = "https://sms.carm.es/telemed/img/tarjet.gif";
		} else if (community.equals("La Rioja")) {
			url = "https://www.riojasalud.es/tarjeta_online/public/img/tarjeta.png";
		} else if (community.equals("Aragón")) {
			url = "https://www.saludinforma.es/CitaPreviaWeb/imagenes/tarjetaSanitaria/tarjetaSanitariaNueva.jpg";
		} else if (community.equals("Cantabria")) {
			url = "https://citaprevia.scsalud.es/img/ts.gif";
		} else if (community.equals("Castilla La Mancha")) {
			url = "https://sescam.jccm.es/web1/images/images_ciudadanos/tarjeta2_cita2.gif";
		} else if (community.equals("Castilla León")) {
			url = "http://cita.saludcastillayleon.es/CitaPreviaWeb/infocip.html";
		} else if (community.equals("Islas Baleares")) {
			url = "https://porpac.ibsalut.es/services/images/imgscita/popup12.png";
		} else if (community.equals("Navarra")) {
			url = "https://administracionelectronica.navarra.es/CAR/LoginCipna.aspx?id=50097";
		} else if (community.equals("Comunidad Valenciana")) {
			url = "https://www.tramita.gva.es/ctt-att-atr/resources/PRO/Tramites/2320/30201/86703.JPG";
		} else if (community.equals("Galicia")) {
			url = "http://health-card-guide.example/2015/04/tarjeta-sanitaria-gallega_25.html";
		} else if (community.equals("Asturias")) {
			url = "https://www28.asturias.es/solicitudCitaPrevia/pages/images/ayuda/tarjetaSNS.gif";
		} else if (community.equals("País Vasco")) {
			url = "https://www.osanet.euskadi.net/appcont/eskura/imgs/imgTISLoginCita.jpg";
		}
		return url;
	}

	/**
	* Solo se permite volver atrás si la pantalla no está bloqueada.
	*/
	@Override
	public void onBackPressed() {
		if (locked == false) {
			// Matar la activity al pulsar hacia atrás
			finish();
		}
	}

	/**
	* Obtenemos la foto de la galería.
	*/
	private void getGalleryPhoto() {
		Log.d("PatientEdition", "iPhoto.onClick");
		// Selección de foto de la galería
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		try {
			startActivityForResult(intent, PHOTO_FROM_GALLERY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	* Recogemos los datos de pantalla y almacenamos en el model.
	*/
	private void populatePatient() {
		// Datos del usuario
		EditText etSsn = (EditText) findViewById(R.id.ssn); // Número tarjeta
		patient.setSsn(etSsn.getText().toString());

		EditText etName = (EditText) findViewById(R.id.etname);
		patient.setName(etName.getText().toString());

		EditText etNif = (EditText) findViewById(R.id.nif); // Número nif/dni/nie
		patient.setNif(etNif.getText().toString());

		EditText etDob = (EditText) findViewById(R.id.dob); // Fecha de nacimiento
		long dob = DcTools.stringToDate(etDob.getText().toString());
		patient.setDob(dob);
	}

	/**
	 * Gestionamos los datos obtenidos por los request.
	 * 
	 * @param requestCode int
	 * @param resultCode int
	 * @param i Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Only RESULT_CANCELED is filtered out; any other result code is treated as a delivered
		// photo.
		if (resultCode != RESULT_CANCELED) {
			// Desde la camara
			if (requestCode == PHOTO_FROM_CAMERA) {
				saveCameraPhoto(i);
			}
			// De la galería
			if (requestCode == PHOTO_FROM_GALLERY) {
				saveGalleryPhoto(i);
			}
		}
	}

	/**
	 * Almacenar la foto de la cámara y guardarla.
	 * 
	 * @param i Intent
	 */
	private void saveCameraPhoto(Intent i) {
		// CAMARA
		try {
			// Recuperar la Imagen
			Bitmap bm = (Bitmap) i.getExtras().get("data");
			// Guardar imagen y almacenar en la BD(objeto persona)
			savePhoto(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Almacenar la foto de la galería y guardarla.
	 * 
	 * @param i Intent
	 */
	private void saveGalleryPhoto(Intent i) {
		try {
			// Recuperar el path interno de la imagen elegida
			Uri uri = i.getData();
			// The picked image is read through the content resolver, because the gallery returns a
			// content URI rather than a file path.
			InputStream in = getContentResolver().openInputStream(uri);
			Bitmap bm = BitmapFactory.decodeStream(in);
			in.close();
			// Guardar imagen y almacenar en la BD(objeto persona)
			savePhoto(bm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Guardar la foto en el directorio interno de la app y mostrarla.
	 * 
	 * @param bm imagen a guardar
	 */
	private void savePhoto(Bitmap bm) {
		// Ruta del fichero de la foto
		String filename = this.getFilesDir().getAbsolutePath() + "/";

		// Si el paciente no tiene tarjeta
		if (patient.getSsn().equals("")) {
			// Without a card number the file gets a millisecond timestamp name, e.g.
			// 1400000000000.jpg, and keeps that name even if a card number is entered later.
			long date = new Date().getTime();
			filename += date + ".jpg";
			// Si tiene tarjeta, tomamos el número como nombre del fichero
		} else {
			// Naming the file after the card number makes a new photo for the same card replace
			// the previous file.
			filename += patient.getSsn() + ".jpg";
		}

		ImageView ivPhoto = (ImageView) findViewById(R.id.photo);
		// The photo is saved scaled to the current size of the photo view, and the returned bitmap
		// is what gets displayed.
		Bitmap bitmap = AndroidTools.savePhotoFile(bm, filename, ivPhoto.getWidth(), ivPhoto.getHeight());

		// Establecemos el valor de la foto al paciente
		patient.setPhoto(filename);

		ivPhoto.setImageBitmap(bitmap);
	}

	/**
	 * El userTask encargado de realizar el logueo, (depende de la comunidad seleccionada).
	 */
	private class UpdDatos extends AsyncTask<Void, Void, Void> {
		/**
		 * onPreExecute, establecemos progressBar y locked.
		 */
		@Override
		protected void onPreExecute() {
			Log.d("PatientEdition", "UpdDatos.onPreExecute");
			setSupportProgressBarIndeterminateVisibility(true);
			// While locked, back, cancel, help and help2 do nothing, so the screen can't be left
			// mid-save.
			locked = true;
		}

		/**
		 * doInBackground, localiza patient desde el controler.
		 */
		@Override
		protected Void doInBackground(Void... unused) {
			Log.d("PatientEdition", "UpdDatos.doInBackground");
			Patient myPatient = Controler.login(context, patient);
			if (myPatient != null) {
				msgError = myPatient.getProperty("error");
				// The login result reports failure through its "error" property, with an empty
				// string meaning success; it is cleared here so the message is not stored with the
				// patient.
				myPatient.setProperty("error", "");

				// On a login error nothing is saved, and the message is shown in onPostExecute
				// while the screen stays open for corrections.
				if (msgError.equals("")) {
					Controler.savePatient(context, myPatient);
				}
				// Sin respuesta del login: se guarda el paciente igualmente
			} else {

				// When login returns null, the patient as typed is still stored, but msgError is
				// set, so the user sees the validation warning and the activity does not close.
				Controler.savePatient(context, patient);
				msgError = context.getString(R.string.l_error_validation);
			}
			return null;
		}

		/**
		 * onPostExecute, qutamos progressBar, locked a false y finalizamos activity. todo_bien -> PatientEdition cerrada todo_mal -> mensaje
		 * error.
		 */
		@Override
		protected void onPostExecute(Void unused) {
			Log.d("PatientEdition", "UpdDatos.onPostExecute");
			setSupportProgressBarIndeterminateVisibility(false);
			locked = false;
			// Devolver el control al flujo principal o mostrar el error.
			if (msgError.equals("") == false) {
				AndroidTools.alert(context, context.getString(R.string.l_aviso), msgError, context.getString(android.R.string.ok));
			} else {
				context.finish();
			}
		}
	}

	/**
	* Mostrar solo los campos necesarios para la comunidad, ocultando el resto, y ajustar sus etiquetas.
	* 
	* @param community String
	*/
	private void communityActivate(String community) {

		
		// The NIF row is hidden for these communities; every other community keeps it visible.
		if ((community.equals("Murcia")) ||
				(community.equals("Cantabria")) ||
				(community.equals("Comunidad Valenciana")) ||
				(community.equals("Asturias")) ||
				(community.equals("Aragón")) ||
				(community.equals("Castilla La Mancha")) ||
				(community.equals("Castilla León")) ||
				(community.equals("Cataluña")) ||
				(community.equals("Islas Baleares")) ||
				(community.equals("Islas Canarias")) ||
				(community.equals("Navarra")) ||
				(community.equals("País Vasco"))) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.llnif);
			ll.setVisibility(View.GONE);
		}
		
		// The birth date row is hidden for these communities.
		if ((community.equals("La Rioja")) ||
				(community.equals("Castilla La Mancha")) ||
				(community.equals("Aragón")) ||
				(community.equals("Castilla León")) ||
				(community.equals("Islas Canarias")) ||
				(community.equals("Cataluña"))) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.lldob);
			ll.setVisibility(View.GONE);
		}

		// The name row is shown only for the communities listed here and hidden for all others.
		if (!((community.equals("Cantabria")) ||
				(community.equals("Castilla La Mancha")) ||
				(community.equals("Aragón")) ||
				(community.equals("Comunidad Valenciana")) ||
				(community.equals("Asturias")) ||
				(community.equals("Galicia")) ||
				(community.equals("Castilla León")) ||
				(community.equals("Cataluña")) ||
				(community.equals("Murcia")) ||
				(community.equals("Islas Canarias")) ||
				(community.equals("Islas Baleares")) ||
				(community.equals("País Vasco")) ||
				(community.equals("Navarra")))) {
			LinearLayout ll = (LinearLayout) findViewById(R.id.llname);
			ll.setVisibility(View.GONE);
		}

		// In these two communities the name field holds the first surname, so its label is changed
		// to match.
		if (community.equals("Castilla León") || community.equals("Aragón")) {
			TextView name = (TextView) this.findViewById(R.id.textViewName);
			name.setText("Apellido 1:");
		}

		// Galicia asks for two card numbers, so the SSN and NIF fields are relabelled as card
		// number 1 and card number 2.
		if (community.equals("Galicia")) {
			TextView nif = (TextView) this.findViewById(R.id.textViewNif);
			nif.setText("Nº tarjeta 2:");
			TextView ssn = (TextView) this.findViewById(R.id.textViewSsn);
			ssn.setText("Nº tarjeta 1:");
		}
	}
}
