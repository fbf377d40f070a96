package com.dallerix.cranemissionslite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Build;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CraneMissionsLiteActivityTest {
	/**
	 * Milliseconds per day as a long, so that 800 * DAY (69,120,000,000) does not overflow the int
	 * range.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;
	private static final String PACKAGE = "com.dallerix.cranemissionslite";
	/**
	 * This is the same application context the activity uses, so the preference files written here
	 * are the ones it reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * setup() drives create, start and resume, which is why the session start hit appears.
	 * Clearing the log first keeps hits from earlier launches out of hits().
	 */
	private static ActivityController<CraneMissionsLiteActivity> launch() {
		ShadowLog.clear();
		return Robolectric.buildActivity(CraneMissionsLiteActivity.class).setup();
	}

	/**
	 * Keeps only messages under the tracker tag, in the order they were logged.
	 */
	private static List<String> hits() {
		List<String> hits = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EasyTracker.TAG)) hits.add(item.msg);
		return hits;
	}

	private SharedPreferences activityPrefs() {
		return context.getSharedPreferences("CraneMissionsLiteActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void launchTracksUserClassAndVersion() {
		launch();
		// The first message under the activity's own log tag must be the package-name line.
		assertEquals("Package Name " + PACKAGE, ShadowLog.getLogsForTag("CraneMissionsLite").get(0).msg);
		// On a fresh install, the A bands are reported for both install age and frequency, and the
		// Version event reports the version name with value 0.
		assertEquals(List.of("session start " + CraneMissionsLiteActivity.class.getName(),
				"event UserClass | A-InstallType:0d | A-FrequType:Every 1.2d | 1",
				"event Version | started | 1.0 | 0"), hits());
		assertTrue(activityPrefs().contains("FirstStartTime"));
	}

	/**
	 * commit() writes synchronously, so the seeded values are in place before launch. Index 1 is
	 * the UserClass event, because index 0 is always the session start.
	 */
	private String userClass(long firstStartTime, long daysPlayed, long lastDayPlayed) {
		activityPrefs().edit().putLong("FirstStartTime", firstStartTime)
			.putLong("DayPlayedCounter", daysPlayed).putLong("LastDayPlayed", lastDayPlayed).commit();
		launch();
		return hits().get(1);
	}

	@Test
	public void userClassRules() {
		// Each seed lies n days and one second before this instant, so the activity sees at least
		// n full days since install.
		long now = System.currentTimeMillis();
		// a new day counts once: 10 days since install over 3 days played
		assertEquals("event UserClass | C-InstallType:7-30d | B-FrequType:Every 4d | 1",
				userClass(now - 10 * DAY - 1000, 2, 3));
		// LastDayPlayed was 3, below the 10 days elapsed, so the counter moves from 2 to 3 and the
		// day is recorded.
		assertEquals(3, activityPrefs().getLong("DayPlayedCounter", 0));
		assertEquals(10, activityPrefs().getLong("LastDayPlayed", 0));
		// A second launch on the same day finds LastDayPlayed already at 10 and leaves the counter
		// unchanged.
		launch();
		assertEquals(3, activityPrefs().getLong("DayPlayedCounter", 0));

		assertEquals("event UserClass | B-InstallType:1-7d | A-FrequType:Every 1.2d | 1",
				userClass(now - 3 * DAY - 1000, 3, 2));
		// LastDayPlayed equals the 100 elapsed days, so no new day is counted and the frequency is
		// 100 days over 9 played.
		assertEquals("event UserClass | E-InstallType:90-365d | D-FrequType:Every 15d | 1",
				userClass(now - 100 * DAY - 1000, 9, 100));
		// 800 days over 10 played days is 80 days per play, which falls in the top band.
		assertEquals("event UserClass | G-InstallType:>730d | F-FrequType:>30d | 1",
				userClass(now - 800 * DAY - 1000, 10, 800));
		// An install time of 0 gives an invalid install type, yet the frequency is still classed.
		assertEquals("event UserClass | Invalid | F-FrequType:>30d | 1", userClass(0, 1, 0));
		// An install time two days in the future makes both install type and frequency invalid.
		assertEquals("event UserClass | Invalid | Invalid Type | 1", userClass(now + 2 * DAY, 1, 0));
	}

	/**
	 * Gives the app's own package one signature and installs the companion package with the given
	 * one, so the two can be compared.
	 */
	private void installCompanion(String signature) {
		ShadowPackageManager pm = shadowOf(context.getPackageManager());
		pm.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] {new Signature("c0ffee")};
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.dallerix.unlockallcranemissions";
		companion.signatures = new Signature[] {new Signature(signature)};
		pm.installPackage(companion);
	}

	@Test
	public void unlockAllNeedsCompanionWithOwnSignature() {
		// Each check launches a fresh activity, so it runs after the latest package change. Only a
		// matching signature enables unlocking.
		assertFalse(launch().get().unlockAllUnity());
		installCompanion("badbad");
		assertFalse(launch().get().unlockAllUnity());
		installCompanion("c0ffee");
		assertTrue(launch().get().unlockAllUnity());
	}

	@Test
	public void buyAndRateOpenTheMarket() {
		CraneMissionsLiteActivity activity = launch().get();
		activity.buyCraneMissionsUnity("ad7");
		// The ad id passed in ends up as utm_content inside a URL-encoded referrer.
		assertEquals("market://details?id=com.dallerix.cranemissions&referrer=utm_source%3Dcranelite"
				+ "%26utm_medium%3Dapp%26utm_content%3Dad7",
				shadowOf(activity).getNextStartedActivity().getDataString());
		activity.rateItUnity();
		assertEquals("market://details?id=" + PACKAGE, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "w400dp-h700dp-mdpi")
	public void versionsAndDeviceInfo() {
		CraneMissionsLiteActivity activity = launch().get();
		assertEquals("1.0", activity.getVersionNameUnity());
		assertEquals(1, activity.getVersionCodeUnity());
		assertEquals(1, activity.getVersionCode());
		// The device info begins with a colon, then manufacturer, product, release and
		// width-height.
		assertEquals(":" + Build.MANUFACTURER + ":" + Build.PRODUCT + ":" + Build.VERSION.RELEASE + ":400-700",
				activity.GetDeviceInfoUnity());
	}

	@Test
	public void unityEventsAndPagesReachTheTracker() {
		CraneMissionsLiteActivity activity = launch().get();
		// Clears the session start, UserClass and Version hits from launch, so only the two calls
		// below are checked.
		ShadowLog.clear();
		activity.trackEventUnity("Mission", "won", "Harbour", 5);
		activity.setPageUnity("Garage", false, true);
		assertEquals(List.of("event Mission | won | Harbour | 5", "view Garage"), hits());
	}

	@Test
	public void exportCopiesPlayerPrefs() {
		SharedPreferences player = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		player.edit().putString("name", "op").putFloat("score", 1.5f).putInt("level", 4).putLong("time", 9L)
			.putBoolean("sound", true).putStringSet("set", Collections.singleton("x")).commit();
		SharedPreferences export = context.getSharedPreferences(PACKAGE + ".export", Context.MODE_PRIVATE);
		// The stale key shows that an export replaces the whole file instead of merging into it.
		export.edit().putString("stale", "old").commit();
		ActivityController<CraneMissionsLiteActivity> controller = launch();

		controller.get().exportPreferencesUnity();
		// Copied into a HashMap because Map.of is immutable and one entry is changed below. The
		// string set is not expected, since only scalar values are copied.
		Map<String, Object> expected = new HashMap<>(Map.of("name", "op", "score", 1.5f, "level", 4, "time", 9L,
				"sound", true));
		assertEquals(expected, export.getAll());

		player.edit().putInt("level", 5).commit();
		// Pausing and stopping exports again, so the later level change appears in the export
		// file.
		controller.pause().stop();
		expected.put("level", 5);
		assertEquals(expected, export.getAll());
	}
}
