/*
 * Tests web mode, where tapping a patient opens a browser activity on the region's appointment
 * page. The first test writes one patient per region into a patients file in the public Downloads
 * folder and imports it once. For each row of PAGES it then switches that region's list to web
 * mode, taps row 0, checks the activity class and first URL, triggers the fill, and compares the
 * fields set by the last javascript: URL with the expected string. Ceuta and Melilla are tested
 * apart, because their list finishes at once and opens the generic page.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Web mode: the region's own page, filled with the patient's data. */
@RunWith(RobolectricTestRunner.class)
public class WebModeTest {

	/** Region, its page class, and the fields that the load item fills (the dummy field kk aside). */
	private static final String[][] PAGES = {
		{"Andalucía", "BrowserAndalucia", "nuss=CIP12 dia_id=05 mes_id=03 anio_id=1980 dni=12345678Z"},
		{"Aragón", "BrowserAragon", "cia=CIP12 ape1=PÉREZ"},
		{"Asturias", "BrowserAsturias", "solicitanteForm.cip=CIP12 fechaNacimiento=05/03/1980"},
		{"Islas Baleares", "BrowserBaleares", "cip=CIP12 birthDate=05/03/1980"},
		{"Islas Canarias", "BrowserCanarias", "Text1=CIP12"},
		{"Cantabria", "BrowserCantabria", "cip=CIP12 fdia=05 fmes=03 fanno=1980"},
		{"Castilla La Mancha", "BrowserCastillaLaMancha", "codigoCipForm=codigoCipForm codigoCipForm:username=CIP12"},
		{"Castilla León", "BrowserCastillaLeon", "cip=CIP12 ape1=PÉREZ"},
		{"Cataluña", "BrowserCataluna", "ctl00_Contenido1_tb_pv_CIP=CIP12"},
		{"Comunidad Valenciana", "BrowserValencia", "SOL_SIP=CIP12 SOL_DIA=5 SOL_MES=3 SOL_ANYO=1980"},
		{"Extremadura", "BrowserExtremadura", "txtCip2=CIP12"},
		{"Galicia", "BrowserGalicia", "j_id1398864375_681b9e05:j_id1398864375_681b9e23:cip_input=CIP12"
				+ " j_id1398864375_681b9e05:j_id1398864375_681b9e23:nss_input=12345678Z"
				+ " j_id1398864375_681b9e05:j_id1398864375_681b9e23:sns_input=12345678Z"},
		{"La Rioja", "BrowserLaRioja", "cip=CIP12 nif=12345678Z"},
		{"Madrid", "BrowserMadrid", "ctl00_cphPrincipal_ctrlAcceso_txtTarjeta=CIP12 ctl00_cphPrincipal_ctrlAcceso_txtDia=05"
				+ " ctl00_cphPrincipal_ctrlAcceso_txtMes=03 ctl00_cphPrincipal_ctrlAcceso_txtAño=1980"
				+ " ctl00_cphPrincipal_ctrlAcceso_txtDocumento=12345678Z"},
		{"Murcia", "BrowserMurcia", "id_input=CIP12 fechaNacimientoDia_input=05 fechaNacimientoMes_input=03 fechaNacimientoAnyo_input=1980"},
		{"Navarra", "BrowserNavarra", "ctl00_txtCipna=CIP12 ctl00_txtDia=05 ctl00_txtMes=03 ctl00_txtAno=1980"},
		{"País Vasco", "BrowserPaisVasco", "codnumerico=CIP12 fechaNacDia=05 fechaNacMes=03 fechaNacAnyo=1980"},
	};

	/** The fields that a javascript: URL fills, as id=value. */
	private static String fields(String script) {
		// "javascript:" is exactly 11 characters, so a plain page URL fails here and a missing
		// fill never reads as an empty field list.
		assertEquals("javascript:", script.substring(0, 11));
		// Captures the id and the single-quoted value of each getElementById('id').value='value'
		// assignment, with at most one space on each side of the equals sign.
		Matcher field = Pattern.compile("getElementById\\('([^']*)'\\)\\.value ?= ?'([^']*)'").matcher(script);
		StringBuilder filled = new StringBuilder();
		while (field.find()) {
			// Fields keep the script's order, so PAGES lists them in the order they are set; e.g.
			// cip set to CIP12 then kk set to anything gives "cip=CIP12".
			if (!field.group(1).equals("kk")) filled.append(" ").append(field.group(1)).append("=").append(field.group(2));
		}
		// trim drops the space before the first field; a script that sets nothing gives an empty
		// string.
		return filled.toString().trim();
	}

	@Test
	public void aTapOnAPatientOpensTheRegionsPageAndLoadFillsIt() throws Exception {
		// A patient of every region, from the patients file that Settings imports.
		StringBuilder file = new StringBuilder();
		// The patients differ only in community, so row 0 of any region's list yields the same
		// values; the NIF is written lower-case, while PAGES expects 12345678Z.
		long dob = com.rensalia.util.DcTools.stringToDate("05/03/1980");
		for (String[] page : PAGES) {
			// "[" opens the array before the first object and "," separates the rest; the closing
			// bracket is added on writing.
			file.append(file.length() == 0 ? "[" : ",").append("{\"name\":\"PÉREZ\",\"ssn\":\"CIP12\",\"dob\":").append(dob)
					.append(",\"nif\":\"12345678z\",\"photo\":\"\",\"community\":\"").append(page[0]).append("\"}");
		}
		File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		download.mkdirs();
		// UTF-8 keeps the accents of names such as PÉREZ and Andalucía.
		Files.write(new File(download, "miCitaMedica.dat").toPath(), (file + "]").getBytes("UTF-8"));
		PatientList list = Screens.region("Galicia").get();
		// The import runs once, from the Galicia list, and must report success before any region
		// is opened.
		assertEquals("Los datos se han importado correctamente", ConfigTest.tap(ConfigTest.open(list), "import"));

		// A region's index in communities_texts picks its URL in communities_urls, so both arrays
		// must keep the same order.
		List<String> regions = Arrays.asList(list.getResources().getStringArray(R.array.communities_texts));
		for (String[] page : PAGES) {
			list = Screens.region(page[0]).get();
			Screens.mode(list, R.string.l_mode_web);
			Screens.tapRow(list, 0);
			// A class named in PAGES that is missing or is not an Activity throws and fails the
			// test.
			Activity browser = Screens.next(list, Class.forName("com.rensalia.cime." + page[1]).asSubclass(Activity.class)).get();
			WebView web = (WebView) browser.findViewById(R.id.browser);
			assertEquals(list.getResources().getStringArray(R.array.communities_urls)[regions.indexOf(page[0])],
					shadowOf(web).getLastLoadedUrl());
			// Extremadura is filled when its page finishes loading, so onPageFinished is fired
			// instead of the load menu item.
			if (page[0].equals("Extremadura")) shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
			else shadowOf(browser).clickMenuItem(R.id.load);
			// The region name is the failure message, telling which page got the wrong fields.
			assertEquals(page[0], page[2], fields(shadowOf(web).getLastLoadedUrl()));
			if (page[0].equals("Extremadura")) certificateRefused(web);
		}
	}

	/** A page with an invalid certificate is not loaded, whatever the user taps in the dialog. */
	private static void certificateRefused(WebView web) {
		// Holds each handler call in order, so the check below also fails if proceed comes along
		// with cancel.
		final List<String> calls = new ArrayList<String>();
		shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
			public void proceed() {
				calls.add("proceed");
			}

			public void cancel() {
				calls.add("cancel");
			}
		}, null);
		// Even the positive button of the latest dialog must end in cancel, never proceed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Arrays.asList("cancel"), calls);
	}

	@Test
	public void ceutaAndMelillaOpenTheGenericPage() {
		for (String region : new String[] {"Ceuta", "Melilla"}) {
			PatientList list = Screens.region(region).get();
			assertTrue(list.isFinishing());
			WebView web = (WebView) Screens.next(list, BrowserGeneric.class).get().findViewById(R.id.browser);
			// The lower-cased region name is the path segment before cita-previa, e.g. Ceuta gives
			// ceuta.
			assertEquals("https://ingesa.sanidad.gob.es/" + region.toLowerCase() + "/cita-previa", shadowOf(web).getLastLoadedUrl());
		}
	}
}
