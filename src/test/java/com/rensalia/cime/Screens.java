package com.rensalia.cime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Drives the app's screens as a user would, from the launcher on. Background tasks run as soon as
 * they are started, so a tap's whole work is done once the main looper is idle.
 */
public final class Screens {

	private Screens() {
	}

	/** The launcher activity, started as Android starts it. */
	public static ActivityController<Communities> launch() {
		// Tasks run on the calling thread when executed, leaving only their posted results for
		// idle(). launch() is the first step of every path, so this is set before the app starts
		// any task.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(Communities.class, main).setup();
	}

	/** From the launcher, a tap on the region: the patient list that opens. */
	public static ActivityController<PatientList> region(String name) {
		Communities communities = launch().get();
		GridView grid = (GridView) communities.findViewById(R.id.gridview);
		// The position is found by the region's label in communities_texts. An unknown name gives
		// -1.
		int position = Arrays.asList(communities.getResources().getStringArray(R.array.communities_texts)).indexOf(name);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
		return next(communities, PatientList.class);
	}

	/**
	 * The activity that from started last, which must be of the given class, started; as on
	 * Android, one that finishes in onCreate goes no further.
	 */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails if the last started activity is of another class. It throws if nothing was
		// started.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> started = Robolectric.buildActivity(type, intent).create();
		// An activity that finishes in onCreate is not taken further, as on Android.
		return started.get().isFinishing() ? started : started.start().postCreate(null).resume().visible();
	}

	/** Runs what the main looper holds: the end of the background tasks, the posted work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The labels of the patient list's mode spinner. */
	public static String[] modes(PatientList list) {
		// Reads the private mModes field by reflection, so renaming that field breaks these tests.
		ArrayAdapter<?> modes = ReflectionHelpers.getField(list, "mModes");
		String[] labels = new String[modes.getCount()];
		for (int i = 0; i < labels.length; i++) labels[i] = modes.getItem(i).toString();
		return labels;
	}

	/** Chooses the mode of this label in the spinner. */
	public static void mode(PatientList list, int label) {
		// A label missing from the spinner gives index -1.
		list.onNavigationItemSelected(Arrays.asList(modes(list)).indexOf(list.getString(label)), 0);
	}

	/** The list comes back to the front, as after a screen that it opened closes. */
	public static PatientList back(ActivityController<PatientList> list) {
		// Runs the lifecycle the list goes through when a screen over it closes.
		return list.pause().stop().restart().resume().get();
	}

	/** The text of the TextView id on the screen. */
	public static String text(Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	/** The text of the TextView id in the view, such as a list's row. */
	public static String text(android.view.View in, int id) {
		return ((android.widget.TextView) in.findViewById(id)).getText().toString();
	}

	/** A tap on the list's row. */
	public static void tapRow(Activity activity, int position) {
		android.widget.ListView view = (android.widget.ListView) activity.findViewById(android.R.id.list);
		ListAdapter adapter = view.getAdapter();
		// idle() afterwards finishes the background work the tap started.
		view.performItemClick(adapter.getView(position, null, view), position, adapter.getItemId(position));
		idle();
	}
}
