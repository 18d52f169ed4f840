package com.rensalia.cime;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndaluciaSite;
import standin.ExtremaduraSite;
import standin.LaRiojaSite;
import standin.MadridSite;
import standin.MurciaSite;
import standin.SiteServer;

/**
 * The app's start in its host, Robolectric: launches the manifest's launcher activity as Android
 * would and prints the regions that its screen shows, with the regions' sites' stand-in running.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The sites are stopped in finally, so a failing show() does not leave the server running
		// for later tests.
		SiteServer sites = SiteServer.start(new AndaluciaSite(), new ExtremaduraSite(), new MadridSite(), new MurciaSite(), new LaRiojaSite());
		try {
			show();
		} finally {
			sites.stop();
		}
	}

	private void show() throws Exception {
		// setPackage limits the lookup to this app's launcher activity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// The intent names the resolved activity explicitly, as the launcher's intent does.
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		// The class is looked up by the manifest's name, so a renamed launcher activity needs no
		// change here.
		android.app.Activity screen = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(android.app.Activity.class), main).setup().get();

		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		System.out.println(screen.getTitle());
		// Prints one line per grid cell, taken from the cell's name view.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			TextView name = (TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.name);
			System.out.println(name.getText());
		}
	}
}
