/*
 * A walkthrough with no assertions that prints as it goes. It echoes the Android log to standard
 * output, seeds player preferences, launches the activity, and calls each Unity-facing method in
 * turn. After each call it prints the result or the started intent, then the export file. Ending
 * with pause and stop exports once more on the way out.
 */
package com.dallerix.cranemissionslite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the activity as Android would and does the game's part,
 * printing what each call returns or starts.
 * Run with: mvn -q test -Dtest=CraneMissionsLiteStart
 */
@RunWith(RobolectricTestRunner.class)
public class CraneMissionsLiteStart {
	@Test
	public void start() {
		// Set before launch, so the messages logged during setup are printed too.
		ShadowLog.stream = System.out;
		Context context = RuntimeEnvironment.getApplication();
		// player prefs, as the game writes them
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
			.putString("PlayerName", "Crane Op").putInt("Level", 4)
			.putFloat("Score", 1250.5f).putBoolean("Sound", true).commit();

		ActivityController<CraneMissionsLiteActivity> controller =
			Robolectric.buildActivity(CraneMissionsLiteActivity.class).setup();
		CraneMissionsLiteActivity activity = controller.get();

		// started() is called right after each market call, so each line shows only the intent
		// that call started.
		activity.buyCraneMissionsUnity("startad");
		System.out.println("buyCraneMissionsUnity started " + started(activity));
		activity.rateItUnity();
		System.out.println("rateItUnity started " + started(activity));
		activity.trackEventUnity("Mission", "finished", "Harbour", 3);
		activity.setPageUnity("MainMenu", true, false);
		System.out.println("unlockAllUnity: " + activity.unlockAllUnity());
		System.out.println("getVersionNameUnity: " + activity.getVersionNameUnity());
		System.out.println("getVersionCodeUnity: " + activity.getVersionCodeUnity());
		System.out.println("GetDeviceInfoUnity: " + activity.GetDeviceInfoUnity());
		activity.exportPreferencesUnity();
		SharedPreferences export = activity.getSharedPreferences(
			activity.getPackageName() + ".export", Context.MODE_PRIVATE);
		System.out.println("export: " + export.getAll());
		controller.pause().stop();
	}

	/**
	 * getNextStartedActivity removes the intent it returns and gives null when nothing was
	 * started. That null prints as "nothing" instead of throwing when the data is read.
	 */
	private static String started(CraneMissionsLiteActivity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? "nothing" : intent.getData().toString();
	}
}
