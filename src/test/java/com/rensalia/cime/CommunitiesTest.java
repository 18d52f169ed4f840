/*
 * Robolectric tests for the launcher: its grid of regions, the region it stores so a later launch
 * skips the grid, the modes each region's list offers, and the confirmation asked before leaving.
 */
package com.rensalia.cime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommunitiesTest {

	@Test
	public void theLauncherShowsTheRegionsAndATapOpensTheirPatientList() {
		Communities communities = Screens.launch().get();
		GridView grid = (GridView) communities.findViewById(R.id.gridview);
		// 19 regions; position 12 is La Rioja.
		assertEquals(19, grid.getAdapter().getCount());
		TextView name = (TextView) grid.getAdapter().getView(12, null, grid).findViewById(R.id.name);
		assertEquals("La Rioja", name.getText().toString());

		PatientList list = Screens.region("Andalucía").get();
		// Picking a region stores its index under communityId; Andalucía's is 0.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(list).getInt("communityId", -1));
		assertArrayEquals(new String[] {"Médico", "Web", "Edición"}, Screens.modes(list));
	}

	@Test
	public void aStoredRegionGoesStraightToItsPatientList() {
		// Stores Galicia, so the next launch goes on to its list by itself.
		Screens.region("Galicia");
		Communities again = Screens.launch().get();
		PatientList list = Screens.next(again, PatientList.class).get();
		assertEquals("Galicia", list.getSupportActionBar().getSubtitle());
		// Galicia's list has no doctor mode, only web and edition.
		assertArrayEquals(new String[] {"Web", "Edición"}, Screens.modes(list));
	}

	@Test
	public void backAsksBeforeLeaving() {
		Communities communities = Screens.launch().get();
		communities.onBackPressed();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("¿Seguro que quieres salir?", shadowOf(ask).getMessage().toString());
		// Confirming with the positive button finishes the launcher.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
		assertTrue(communities.isFinishing());
	}
}
