package com.galverix.eyecare.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.galverix.eyecare.EyeCareApp;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EyeCareActivityTest {

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		com.galverix.eyecare.utils.LogUtils.isLogging = true; org.robolectric.shadows.ShadowLog.stream = System.out;
	}

	@Test
	public void opensSettingsScreen() {
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof EyeCareApp);
		ListView list = activity.findViewById(android.R.id.list);
		assertNotNull(list);
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(com.galverix.eyecare.R.id.settings_fragment);
		assertNotNull(fragment.findPreference("readmode_color"));
		assertEquals(1, app.getSharedPreferences("rate_me_maybe", 0).getInt("total_launch_count", 0));
		InterstitialAd ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
		assertTrue(ad.isLoading());
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		System.out.println("title=" + activity.getTitle());
	}
}
