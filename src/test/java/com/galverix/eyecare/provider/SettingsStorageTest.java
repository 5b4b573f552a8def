/*
 * Checks that settings written through the app's preference wrapper land in the "settings" table
 * of the "eyecaredb" SQLite database and come back with their types. It also checks that the main
 * screen pushes its preferences there when it pauses, and that the manifest's backup agent sees
 * the database file. Tests read the table either through ProviderUtils or with a direct read-only
 * query. Before reading, they clear the static SharedPrefWrapper.cachedSettings so the value has
 * to come from storage, not memory.
 */
package com.galverix.eyecare.provider;

import static com.galverix.eyecare.TestSupport.*;
import static org.junit.Assert.*;

import android.app.backup.BackupAgent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.activity.EyeCareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.BackupAgentController;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsStorageTest {
	/**
	 * Kept as EyeCareApp rather than the plain context so tests can reach getSharedPrefWrapper and
	 * syncProvider.
	 */
	private EyeCareApp application;

	@Before
	public void setUp() {
		setUpDevice();
		application = (EyeCareApp) app();
	}

	/**
	 * Counts the rows stored for one key under module EYECARE, so a test can tell an update from a
	 * duplicate insert. The cursor is closed by try-with-resources before the finally block closes
	 * the database.
	 */
	private int rows(String key) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app().getDatabasePath("eyecaredb").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor rows = db.rawQuery("SELECT VALUE FROM settings WHERE MODULE = ? AND KEY = ?",
				new String[] { "EYECARE", key })) {
			return rows.getCount();
		} finally {
			db.close();
		}
	}

	@Test
	public void valuePutWithSyncIsKeptOnceInTheProvider() {
		// The true flag asks for the value to be synced to the provider. Clearing the cache then
		// forces the fresh wrapper below to read 45 from storage instead of memory.
		application.getSharedPrefWrapper().putInt("duration_before_break", 45, true);
		SharedPrefWrapper.cachedSettings.clear();
		assertEquals(45, new SharedPrefWrapper(app(), "com.galverix.eyecare.settings").getInt("duration_before_break", 120));

		// A second synced put of the same key must replace the row, not add one: one row, holding
		// "30".
		application.getSharedPrefWrapper().putInt("duration_before_break", 30, true);
		SharedPrefWrapper.cachedSettings.clear();
		assertEquals(30, application.getSharedPrefWrapper().getInt("duration_before_break", 120));
		assertEquals(1, rows("duration_before_break"));
		// The provider keeps values as text, so the int 30 comes back as "30".
		assertEquals("30", ProviderUtils.getAllPreferences(app()).get("duration_before_break"));
	}

	@Test
	public void screenSettingsArePushedOnPauseAndTheCacheCleared() {
		// setup() drives the activity to resumed, so the pause() below is a real transition.
		ActivityController<EyeCareActivity> screen = Robolectric.buildActivity(EyeCareActivity.class).setup();
		app().getSharedPreferences("com.galverix.eyecare.settings", 0).edit().putBoolean("enable_readmode", true).commit();
		// Local preferences say true while the cache says false; the provider ending up with
		// "true" shows that pause pushes the stored preferences. duration_before_break was never
		// written, so "120" can only come from the default that pause supplies.
		SharedPrefWrapper.cachedSettings.put("enable_readmode", false);

		screen.pause();
		assertEquals("true", ProviderUtils.getPreference(app(), "enable_readmode", null));
		assertEquals("120", ProviderUtils.getPreference(app(), "duration_before_break", null));
		assertTrue(SharedPrefWrapper.cachedSettings.isEmpty());
		assertTrue(application.getSharedPrefWrapper().getBoolean("enable_readmode", false));
	}

	@Test
	public void providerValuesComeBackWithTheirTypes() {
		// Every provider value is written as a string. syncProvider must restore each one's type
		// by key: "true" as a boolean, "70" as an int, "[a, b]" as the set {a, b}, and "Rest now"
		// as a plain string.
		ProviderUtils.setPreference(app(), "enable_readmode", "true");
		ProviderUtils.setPreference(app(), "readmode_opacity", "70");
		ProviderUtils.setPreference(app(), "apps", "[a, b]");
		ProviderUtils.setPreference(app(), "limit_alert_msg", "Rest now");
		application.syncProvider();

		SharedPreferences local = app().getSharedPreferences("com.galverix.eyecare.settings", 0);
		assertTrue(local.getBoolean("enable_readmode", false));
		assertEquals(70, local.getInt("readmode_opacity", 0));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), local.getStringSet("apps", null));
		assertEquals("Rest now", local.getString("limit_alert_msg", null));
	}

	@Test
	public void backupAgentFromTheManifestBacksUpTheDatabase() throws Exception {
		// The agent class is looked up from the manifest's backupAgentName and built through its
		// public no-argument constructor, the way the system creates it.
		String name = app().getApplicationInfo().backupAgentName;
		BackupAgent agent = (BackupAgent) Class.forName(name).getConstructor().newInstance();
		BackupAgentController.of(agent).create();
		// The test expects a synced write made after the agent exists to leave a file named
		// eyecaredb in the agent's files directory.
		application.getSharedPrefWrapper().putString("limit_alert_msg", "Rest now", true);
		assertTrue(new File(agent.getFilesDir(), "eyecaredb").isFile());
	}
}
