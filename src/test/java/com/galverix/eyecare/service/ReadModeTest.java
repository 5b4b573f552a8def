/*
 * Tests the read mode filter, an OverlayView window whose colour and alpha follow the settings
 * screen. It checks that the filter stays single when EyeCareService restarts or loses its task,
 * that it is resized on rotation, and that clock-driven start and stop alarms switch it. Every
 * period is built as an offset from the hour read in setUp, taken mod 24, so the tests hold at any
 * time of day.
 */
package com.galverix.eyecare.service;

import static com.galverix.eyecare.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.R;
import com.galverix.eyecare.activity.EyeCareActivity;
import com.galverix.eyecare.activity.OverlayView;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReadModeTest {
	/**
	 * Read once per test. For example, at 23 (hour + 2) % 24 is 1 and (hour + 23) % 24 is 22.
	 */
	private int hour;

	@Before
	public void setUp() {
		setUpDevice();
		hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Returns the first OverlayView window, or null when the filter is off.
	 */
	private OverlayView overlay() {
		return windows(OverlayView.class).isEmpty() ? null : windows(OverlayView.class).get(0);
	}

	@Test
	public void readModeFilterFollowsTheSettings() {
		startService();
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		assertNull(overlay());

		// Turning read mode on is expected to show the filter at once, with colour 0xFF33B5E5 and
		// alpha 0.5.
		click(activity, "enable_readmode");
		assertEquals(0xFF33B5E5, ((ColorDrawable) overlay().getBackground()).getColor());
		assertEquals(0.5f, overlay().getAlpha(), 0.001f);

		click(activity, "readmode_color");
		// The colour dialog's custom frame holds a group of swatches. Clicking the second one
		// (index 1) should recolour the filter to 0xFFFFB300 once queued work runs.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
		swatches.getChildAt(1).performClick();
		idle();
		assertEquals(0xFFFFB300, ((ColorDrawable) overlay().getBackground()).getColor());

		click(activity, "readmode_opacity");
		// The seek bar value is a percentage: progress 80 becomes alpha 0.8, but only after the
		// positive button is pressed.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((android.widget.SeekBar) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setProgress(80);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0.8f, overlay().getAlpha(), 0.001f);

		// A second click on the same preference turns read mode off and removes the window.
		click(activity, "enable_readmode");
		assertNull(overlay());
	}

	@Test
	public void filterStaysOneWhenTheServiceStartsAgainOrLosesItsTask() {
		SharedPrefWrapper prefs = ((EyeCareApp) app()).getSharedPrefWrapper();
		// Enabled and synced before the service starts, so starting the service is what shows the
		// filter.
		prefs.putBoolean("enable_readmode", true, true);
		ServiceController<EyeCareService> service = startService();
		// A repeated start command (startId 2) must reuse the window, not add a second one.
		service.startCommand(0, 2);
		assertEquals(1, windows(OverlayView.class).size());

		// After the task is removed the filter stays, and the break alarm is still scheduled.
		service.get().onTaskRemoved(null);
		idle();
		assertEquals(1, windows(OverlayView.class).size());
		assertNotNull("breaks are still counted", alarm(Constants.ACTION_START_BREAK_TIME));
		// Once read mode is off in settings, the autostop broadcast removes the filter.
		prefs.putBoolean("enable_readmode", false, true);
		broadcast(Constants.ACTION_AUTOSTOP_READMODE, null);
		assertNull(overlay());
	}

	@Test
	public void filterCoversTheScreenAgainAfterTurning() {
		// Landscape with a real width of 700 is expected to give a 1000-wide overlay. After
		// turning to portrait with new real sizes, the width must be worked out again, giving 660.
		RuntimeEnvironment.setQualifiers("w640dp-h360dp-land");
		ShadowDisplay display = shadowOf(windowManager().getDefaultDisplay());
		display.setRealWidth(700); // on-screen keys beside the screen
		((EyeCareApp) app()).getSharedPrefWrapper().putBoolean("enable_readmode", true, true);
		startService();
		assertEquals(1000, overlay().getLayoutParams().width);

		RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
		display.setRealWidth(360);
		display.setRealHeight(700);
		// The service learns of the turn through this broadcast; idle() runs its handler.
		app().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		idle();
		assertEquals(660, overlay().getLayoutParams().width);
	}

	@Test
	public void readModeByTheClockSavesHoursAndTurnsTheFilterOnAndOff() {
		startService();
		EyeCareActivity activity = Robolectric.setupActivity(EyeCareActivity.class);
		// The hours chosen below run from one hour ago to two hours ahead at :30, so they hold
		// now. For example, at 10:15 they are 09:00 to 12:30.
		click(activity, "auto_start_readmode");
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.check_enable_auto_readmode)).setChecked(true);
		((TimePicker) dialog.findViewById(R.id.fromPicker)).setCurrentHour((hour + 23) % 24);
		((TimePicker) dialog.findViewById(R.id.toPicker)).setCurrentHour((hour + 2) % 24);
		((TimePicker) dialog.findViewById(R.id.toPicker)).setCurrentMinute(30);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Hours in the summary are padded to two digits.
		assertEquals(String.format("From %02d:00 to %02d:30", (hour + 23) % 24, (hour + 2) % 24),
				settings(activity).findPreference("auto_start_readmode").getSummary());
		// Inside the hours the filter shows at once, and only the stop alarm is pending.
		assertNotNull("inside the hours the filter shows at once", overlay());
		ShadowAlarmManager.ScheduledAlarm stop = alarm(Constants.ACTION_AUTOSTOP_READMODE);
		assertNotNull(stop);
		assertNull(alarm(Constants.ACTION_AUTOSTART_READMODE));

		// the clock cannot move here, so the hours move past it: the stop alarm takes the filter away
		// and sets the start alarm, which shows it again once the hours hold now
		SharedPrefWrapper prefs = ((EyeCareApp) app()).getSharedPrefWrapper();
		// Moving the start to hour + 2 puts now outside the hours. Firing the stop alarm must then
		// hide the filter and schedule the start alarm.
		prefs.putInt("readmode_from_hour", (hour + 2) % 24, true);
		fire(stop);
		assertNull(overlay());
		ShadowAlarmManager.ScheduledAlarm start = alarm(Constants.ACTION_AUTOSTART_READMODE);
		assertNotNull(start);
		// Putting the start back at hour - 1 puts now inside again, so firing the start alarm
		// shows the filter.
		prefs.putInt("readmode_from_hour", (hour + 23) % 24, true);
		fire(start);
		assertNotNull(overlay());
	}

	@Test
	public void timePeriodHoldsAcrossMidnight() {
		// periods that wrap midnight: one leaves out only the hour after next, the other this hour and the next
		assertTrue(CommonUtils.isInTimePeriod((hour + 3) % 24, 0, (hour + 2) % 24, 0));
		// From hour + 2 round to hour leaves out this hour and the next. For example, at 10 the
		// period 12:00 to 10:00 excludes 10 and 11.
		assertFalse(CommonUtils.isInTimePeriod((hour + 2) % 24, 0, hour, 0));
		// Equal ends make an empty period, not a whole day.
		assertFalse("from == to is never inside", CommonUtils.isInTimePeriod(hour, 0, hour, 0));
	}

	@Test
	public void readmodeHelperSetsTheAlarmThatComesNext() {
		ReadmodeHelper helper = new ReadmodeHelper(app());
		long now = System.currentTimeMillis();

		// Arguments are: on by hand, by the clock, then from hour, from minute, to hour, to
		// minute. Now lies inside hour - 1 to hour + 2, so the call returns true and sets only the
		// stop alarm at hour + 2:00. That is more than one and at most two hours ahead, with one
		// second of slack: at 10:15 it is 105 minutes away.
		assertTrue(helper.checkStartReadmode(false, true, (hour + 23) % 24, 0, (hour + 2) % 24, 0));
		ShadowAlarmManager.ScheduledAlarm stop = alarm(Constants.ACTION_AUTOSTOP_READMODE);
		assertTrue(stop.getTriggerAtMs() > now + 3600000L && stop.getTriggerAtMs() <= now + 2 * 3600000L + 1000);
		assertNull(alarm(Constants.ACTION_AUTOSTART_READMODE));

		// Now lies before hour + 2 to hour + 3, so the call returns false and sets the start alarm
		// at hour + 2:00, in the same window. It also cancels the earlier stop alarm.
		assertFalse(helper.checkStartReadmode(false, true, (hour + 2) % 24, 0, (hour + 3) % 24, 0));
		ShadowAlarmManager.ScheduledAlarm start = alarm(Constants.ACTION_AUTOSTART_READMODE);
		assertTrue(start.getTriggerAtMs() > now + 3600000L && start.getTriggerAtMs() <= now + 2 * 3600000L + 1000);
		assertNull("the stop alarm is cancelled", alarm(Constants.ACTION_AUTOSTOP_READMODE));

		// With the clock mode off, no alarm is left; with read mode on by hand, the result is true
		// and no alarm is set.
		assertFalse(helper.checkStartReadmode(false, false, (hour + 23) % 24, 0, (hour + 2) % 24, 0));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue("read mode on by hand needs no alarm", helper.checkStartReadmode(true, true, 0, 0, 0, 0));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
