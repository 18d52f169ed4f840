/*
 * Drives the patient list and the patient card for regions without a site login. A Galicia patient
 * is added with a photo picked through a gallery intent, then listed, edited in edition mode and
 * deleted, and the Islas Canarias card is checked to show only its name row. A second test walks
 * the list's menu: modes, call, settings, share, rate, help and change of region. The helpers
 * fillAndSave, add, back and row are package-visible, so other tests such as HelpTest can use them
 * to add a patient first.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

/** The patient list and the patient's card, and the list's menu. */
@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

	/** On the card: types the rows given (name, card number, NIF, birth date), picks a photo, saves. */
	static void fillAndSave(PatientEdition card, String[] rows, boolean photo) throws Exception {
		// The ids follow the order of the rows array, so a shorter array fills only the first
		// fields; for example {"Ana María"} changes only the name.
		int[] ids = {R.id.etname, R.id.ssn, R.id.nif, R.id.dob};
		for (int i = 0; i < rows.length; i++) ((EditText) card.findViewById(ids[i])).setText(rows[i]);
		if (photo) {
			// The gallery app hands back a content URI of a small image.
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Encodes a blank 8×8 PNG that the app reads as the picked image.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			// The URI ends with the card number, so each patient gets its own image; the content
			// resolver shadow then serves the PNG bytes for it.
			Uri uri = Uri.parse("content://media/external/images/media/" + rows[1]);
			shadowOf(card.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
			card.findViewById(R.id.gallery).performClick();
			// The gallery tap must start an ACTION_PICK; its result comes back as if the picker
			// returned the URI.
			Intent pick = shadowOf(card).getNextStartedActivity();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		}
		card.findViewById(R.id.save).performClick();
		Screens.idle();
		// The save has to close the card; a login refusal or a validation error would fail here.
		assertTrue(card.isFinishing());
	}

	/** From the list's add item, a new patient saved; the list is back in front. */
	static void add(ActivityController<PatientList> list, String[] rows, boolean photo) throws Exception {
		shadowOf(list.get()).clickMenuItem(R.id.add);
		fillAndSave(Screens.next(list.get(), PatientEdition.class).get(), rows, photo);
		back(list);
	}

	/** The list comes back to the front, as after the screen it opened closes. */
	static void back(ActivityController<PatientList> list) {
		Screens.back(list);
		Screens.idle();
	}

	/** The list's row: its name, its doctor or card number, and the file its photo came from. */
	static String row(PatientList list, int position) {
		ListView view = list.getListView();
		// Builds a fresh row view from the adapter, then idles so that work the row posted to the
		// main looper runs before its views are read.
		View row = view.getAdapter().getView(position, null, view);
		Screens.idle();
		// Joins the name and the second line with "|"; for a patient with no doctor the second
		// line is the card number, as in "Luis|GA333".
		String text = ((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.doctor)).getText();
		Object photo = ((ImageView) row.findViewById(R.id.photo)).getDrawable();
		// When the photo is a bitmap, the file it was decoded from is appended, as in "Ana|GA111|"
		// plus the stored file name; with no bitmap only the text is returned.
		return photo instanceof BitmapDrawable
				? text + "|" + new File(shadowOf(((BitmapDrawable) photo).getBitmap()).getCreatedFromPath()).getName() : text;
	}

	@Test
	public void patientsAreAddedListedEditedAndDeletedOnTheirCards() throws Exception {
		ActivityController<PatientList> list = Screens.region("Galicia");
		shadowOf(list.get()).clickMenuItem(R.id.add);
		PatientEdition card = Screens.next(list.get(), PatientEdition.class).get();
		// A new card has nothing to delete, so its delete button starts disabled.
		assertFalse(card.findViewById(R.id.delete).isEnabled());
		assertArrayEquals(new int[] {View.VISIBLE, View.VISIBLE, View.VISIBLE}, rows(card));
		assertEquals("Nº tarjeta 2:", ((TextView) card.findViewById(R.id.textViewNif)).getText().toString());
		fillAndSave(card, new String[] {"Ana", "GA111", "GA222", "05/03/1980"}, true);
		assertTrue(((ImageView) card.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
		String photo = card.getFilesDir().list()[0];
		back(list);
		// The list is laid out under the ad banner with its row on the screen.
		ListView shown = list.get().getListView();
		// A height above zero shows the list was really laid out, not just given an adapter.
		assertTrue(shown.getHeight() > 0);
		assertEquals("Ana", Screens.text(shown.getChildAt(0), R.id.name));
		add(list, new String[] {"Luis", "GA333", "GA444", "21/11/1975"}, false);
		assertEquals(2, list.get().getListAdapter().getCount());
		assertEquals("Ana|GA111|" + photo, row(list.get(), 0));
		assertEquals("Luis|GA333", row(list.get(), 1));

		Screens.mode(list.get(), R.string.l_mode_edition);
		Screens.tapRow(list.get(), 0);
		card = Screens.next(list.get(), PatientEdition.class).get();
		assertEquals("Ana GA111 GA222 05/03/1980", Screens.text(card, R.id.etname) + " " + Screens.text(card, R.id.ssn) + " "
				+ Screens.text(card, R.id.nif) + " " + Screens.text(card, R.id.dob));
		fillAndSave(card, new String[] {"Ana María"}, false);
		back(list);
		Screens.tapRow(list.get(), 1);
		card = Screens.next(list.get(), PatientEdition.class).get();
		// Delete closes the card at once, with no confirmation, and the list then holds one
		// patient.
		card.findViewById(R.id.delete).performClick();
		assertTrue(card.isFinishing());
		back(list);
		assertEquals(1, list.get().getListAdapter().getCount());
		assertEquals("Ana María|GA111|" + photo, row(list.get(), 0));

		PatientList canarias = Screens.region("Islas Canarias").get();
		shadowOf(canarias).clickMenuItem(R.id.add);
		// In Islas Canarias only the name row shows, while the NIF and birth date rows are GONE.
		assertArrayEquals(new int[] {View.VISIBLE, View.GONE, View.GONE}, rows(Screens.next(canarias, PatientEdition.class).get()));
	}

	/** Whether the card shows its name, NIF and birth date rows. */
	private static int[] rows(PatientEdition card) {
		int[] ids = {R.id.llname, R.id.llnif, R.id.lldob};
		// Reuses the ids array to hold each row's visibility, so the result lines up with {name,
		// NIF, birth date}.
		for (int i = 0; i < ids.length; i++) ids[i] = card.findViewById(ids[i]).getVisibility();
		return ids;
	}

	@Test
	public void theListMenuChangesRegionCallsSettingsSharesRatesAndHelps() {
		assertArrayEquals(new String[] {"Médico", "Enfermería", "Web", "Edición"}, Screens.modes(Screens.region("Madrid").get()));
		PatientList list = Screens.region("Asturias").get();
		// Asturias offers only the web and edition modes, while Madrid also has doctor and nurse.
		assertArrayEquals(new String[] {"Web", "Edición"}, Screens.modes(list));

		shadowOf(list).clickMenuItem(R.id.call);
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Teléfono de interés", shadowOf(call).getTitle().toString());
		assertEquals("Cita previa: 985 108 500", shadowOf(call).getMessage().toString());

		shadowOf(list).clickMenuItem(R.id.config);
		Screens.next(list, Config.class);
		shadowOf(list).clickMenuItem(R.id.share);
		// Share starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
		Intent share = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(list.getString(R.string.l_share_content), share.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(list).clickMenuItem(R.id.rate);
		Intent market = shadowOf(list).getNextStartedActivity();
		// Rate opens the store's details page for the app's own package.
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.rensalia.cime", market.getAction() + " " + market.getData());
		shadowOf(list).clickMenuItem(R.id.help);
		Screens.next(list, Help.class);

		shadowOf(list).clickMenuItem(R.id.change);
		assertTrue(list.isFinishing());
		// Changing the region finishes the list and stores -1 as the chosen community, so the
		// launcher screen stays open instead of opening a region's list again.
		assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(list).getInt("communityId", 0));
		assertFalse(Screens.next(list, Communities.class).get().isFinishing());
	}
}
