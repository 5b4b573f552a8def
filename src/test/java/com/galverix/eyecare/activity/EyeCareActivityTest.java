/*
 * Robolectric tests that open EyeCareActivity and check it together with the rest of the app. They
 * cover the rate reminder's counters, the action-bar switch that starts and stops EyeCareService,
 * the overlay permission round trip, the feedback mail, donation billing and the about dialog.
 * Each test starts from setUpDevice, so settings, service and log begin empty.
 */
package com.galverix.eyecare.activity;

import static com.galverix.eyecare.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.R;
import com.galverix.eyecare.service.EyeCareService;
import com.galverix.eyecare.utils.Constants;
import com.galverix.eyecare.utils.LogUtils;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EyeCareActivityTest {

	@Before
	public void setUp() {
		// The settings cache, the service and the log are static and outlive a single test, so
		// they are reset before each one.
		setUpDevice();
	}

	@Test
	public void opensSettingsScreen() {
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		assertTrue(activity.getApplication() instanceof EyeCareApp);
		assertNotNull(settings(activity).findPreference("readmode_color"));
		// Opening the activity runs the rate reminder once, which counts one launch.
		assertEquals(1, app().getSharedPreferences("rate_me_maybe", 0).getInt("total_launch_count", 0));
		// Read by reflection because the field is private.
		InterstitialAd ad = ReflectionHelpers.getField(activity, "mInterstitialAd");
		assertTrue("the free version asks for an ad", ad.isLoading());
		// With no service running, the title shows the stop message.
		assertEquals(activity.getString(R.string.stop_msg), activity.getTitle());
	}

	@Test
	public void rateReminderAsksOnTheFifthLaunchUntilToldNever() {
		SharedPreferences rate = app().getSharedPreferences("rate_me_maybe", 0);
		// Primes the counters so that the next launch is the fourth and the one after it is the
		// fifth.
		rate.edit().putInt("total_launch_count", 3).putInt("launches_since_last_prompt", 3).commit();
		Robolectric.setupActivity(EyeCareActivity.class);
		// Fourth launch: still below the activity's initial minimum, so no dialog.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		Robolectric.setupActivity(EyeCareActivity.class);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Fifth launch: the message's launch-count placeholder is filled with 5.
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(" 5 times"));
		// Never sets dont_show_again.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		// The counters are now far past any minimum and the last prompt long past, yet only the
		// earlier dialog has been shown, because never is final.
		rate.edit().putInt("launches_since_last_prompt", 20).putLong("time_of_last_prompt", 1).commit();
		Robolectric.setupActivity(EyeCareActivity.class);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void actionBarSwitchStartsAndStopsEyeCare() {
		// With the permission already granted, checking the switch starts the service at once.
		ShadowSettings.setCanDrawOverlays(true);
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		Switch onOff = activity.findViewById(R.id.switchForActionBar);

		onOff.setChecked(true);
		// getNextStartedService and getNextStoppedService each take the oldest entry from the
		// shadow's queue.
		assertEquals(EyeCareService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals(activity.getString(R.string.start_msg), activity.getTitle());

		onOff.setChecked(false);
		assertEquals(EyeCareService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertEquals(activity.getString(R.string.stop_msg), activity.getTitle());
	}

	@Test
	public void switchWaitsForTheDrawOverAppsPermission() {
		// Without the permission, the switch asks for it first.
		ShadowSettings.setCanDrawOverlays(false);
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		Switch onOff = activity.findViewById(R.id.switchForActionBar);

		onOff.setChecked(true);
		assertEquals(activity.getString(R.string.draw_over_others_alert), ShadowToast.getTextOfLatestToast());
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
		// No service starts before the permission screen answers.
		assertNull(shadowOf(app()).getNextStartedService());

		shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
		// A refusal unchecks the switch.
		assertFalse("refused: the switch goes back", onOff.isChecked());

		onOff.setChecked(true);
		ShadowSettings.setCanDrawOverlays(true);
		// Granted and OK: the service starts and the title shows the start message.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertNotNull(shadowOf(app()).getNextStartedService());
		assertEquals(activity.getString(R.string.start_msg), activity.getTitle());
	}

	@Test
	public void feedbackSendsAnEmailWithTheLog() {
		// Turned on before the activity opens, so its startup log lines reach logDebug, which the
		// feedback mail attaches.
		LogUtils.isLogging = true;
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		shadowOf(activity).clickMenuItem(R.id.contactus);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.feedback_content)).setText("The filter is great");
		((CheckBox) dialog.findViewById(R.id.attach_log)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail goes to the app's single feedback address.
		assertArrayEquals(new String[] { "eyecare-feedback@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text.startsWith("The filter is great"));
		// A line the activity logs at startup shows that logDebug follows the typed text.
		assertTrue("the log is attached", text.contains("initPurchaseService begin"));
	}

	@Test
	public void donateHandsTheChosenSkuToBillingWhichAnswersUnpaid() {
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		final List<String> asked = new ArrayList<String>();
		// The bind intent must resolve to a service and its component must map to the stub;
		// without both, the activity can't reach billing.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo store = new ResolveInfo();
		store.serviceInfo = new ServiceInfo();
		store.serviceInfo.packageName = "com.android.vending";
		store.serviceInfo.name = "InAppBillingService";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(bind, store);
		shadowOf(app()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub() {
					@Override
					public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
						// Records each SKU the activity asks to buy.
						asked.add(sku);
						return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
					}
				});

		// The donate dialog's radio ids are named after SKUs.
		shadowOf(activity).clickMenuItem(R.id.menu_donate);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((RadioButton) dialog.findViewById(R.id.com_galverix_eyecare_donate_five_dolar)).setChecked(true);
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// The five-dollar radio's entry name yields SKU_5_USD.
		assertEquals(Constants.SKU_5_USD, asked.get(0));
		// The stub's answer brings no purchase, so no-ads stays unbought.
		assertFalse(activity.isPurchased(Constants.SKU_NO_ADS));
	}

	@Test
	public void aboutShowsTheVersion() {
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		shadowOf(activity).clickMenuItem(R.id.about);
		TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.about_version);
		// The version text is prefixed with "Version: ".
		assertEquals("Version: 1.0", version.getText().toString());
	}
}
