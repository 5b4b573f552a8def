/*
 * Robolectric tests of the break reminder that EyeCareService runs. An alarm counts down to each
 * break; firing it lays a BreaktimeView over the screen, and the view leaves after its duration or
 * after a gesture. Settings broadcasts and the screen turning off or on start, move and cancel the
 * countdown. Alarm times are checked in whole minutes from now.
 */
package com.galverix.eyecare.custom;

import static com.galverix.eyecare.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.R;
import com.galverix.eyecare.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BreakTimeTest {
	private static final long MINUTE = 60 * 1000;

	@Before
	public void setUp() {
		setUpDevice();
	}

	private static long minutesAhead(ShadowAlarmManager.ScheduledAlarm alarm) {
		// Rounds to the nearest minute so the milliseconds between scheduling and checking don't
		// matter, e.g. 119.99 minutes gives 120.
		return Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / (double) MINUTE);
	}

	@Test
	public void breakShowsAnExerciseThenGoesAndTheNextCountdownStarts() throws Exception {
		((EyeCareApp) app()).getSharedPrefWrapper().putInt(Constants.KEY_BREAK_TIME_DURATION, 1, true);
		// Starting the service schedules the first countdown 120 minutes ahead.
		startService();
		ShadowAlarmManager.ScheduledAlarm countdown = alarm(Constants.ACTION_START_BREAK_TIME);
		assertEquals(120, minutesAhead(countdown));

		fire(countdown);
		// Firing the alarm lays one BreaktimeView over the screen.
		BreaktimeView view = windows(BreaktimeView.class).get(0);
		List<String> exercises = new ArrayList<String>();
		// Gathers every exercise message; the view must show one of them.
		for (int[] msgs : new int[][] { Constants.rollMsgs, Constants.updownMsgs, Constants.leftrightMsgs,
				Constants.closeMsgs, Constants.blinkMsgs, Constants.windowMsgs }) {
			for (int id : msgs) exercises.add(app().getString(id));
		}
		assertTrue(exercises.contains(((TextView) view.findViewById(R.id.msgView)).getText().toString()));
		assertNotNull(((ImageView) view.findViewById(R.id.imgView)).getDrawable());
		// Firing the alarm also schedules the next countdown.
		assertEquals("the next countdown", 120, minutesAhead(alarm(Constants.ACTION_START_BREAK_TIME)));

		Thread.sleep(1500); // breaktime_duration is 1 s
		// idle runs the removal that was posted for after the break's duration.
		idle();
		assertTrue(windows(BreaktimeView.class).isEmpty());
	}

	private static MotionEvent at(float x, float y) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0);
	}

	@Test
	public void onlyASidewaysFlingOrADoubleTapDismissesTheBreak() {
		// Each end point moves 200 px from the start at (100,100): right and left change x, up and
		// down change y.
		float[][] flings = { { 300, 100 }, { -100, 100 }, { 100, -100 }, { 100, 300 } }; // right, left, up, down
		boolean[] dismisses = { true, true, false, false };
		for (int i = 0; i < flings.length; i++) {
			BreaktimeView view = new BreaktimeView(app(), windowManager());
			windowManager().addView(view, new WindowManager.LayoutParams());
			// onFling returns true only when it dismisses the view.
			boolean handled = view.new BreaktimeGestureListener().onFling(at(100, 100), at(flings[i][0], flings[i][1]), 1000, 1000);
			assertEquals(dismisses[i], handled);
			assertEquals(!dismisses[i], windows(BreaktimeView.class).contains(view));
		}
		// After the loop the up and down views remain; the first of them is the one dismissed by
		// the double tap.
		BreaktimeView view = windows(BreaktimeView.class).get(0);
		view.new BreaktimeGestureListener().onDoubleTap(at(0, 0));
		assertFalse(windows(BreaktimeView.class).contains(view));
	}

	@Test
	public void countdownFollowsTheSettingsAndTheScreen() {
		startService();
		broadcast(Constants.ACTION_CHANGE_BREAK_DURATION, "30");
		// A duration broadcast reschedules the countdown 30 minutes ahead.
		assertEquals(30, minutesAhead(alarm(Constants.ACTION_START_BREAK_TIME)));
		broadcast(Constants.ACTION_CHANGE_BREAK_TIME_STATE, "false");
		// Turning breaks off cancels the countdown.
		assertNull(alarm(Constants.ACTION_START_BREAK_TIME));
		broadcast(Constants.ACTION_CHANGE_BREAK_TIME_STATE, "true");
		// Turning them back on schedules the countdown 120 minutes ahead.
		assertEquals(120, minutesAhead(alarm(Constants.ACTION_START_BREAK_TIME)));

		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		// Screen off cancels the countdown.
		assertNull(alarm(Constants.ACTION_START_BREAK_TIME));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		// Screen on starts a full 120-minute countdown again.
		assertEquals(120, minutesAhead(alarm(Constants.ACTION_START_BREAK_TIME)));

		// breaks turned off: neither the screen coming on nor a new duration starts a countdown
		((EyeCareApp) app()).getSharedPrefWrapper().putBoolean(Constants.KEY_ENABLE_BREAK_TIME, false, true);
		broadcast(Constants.ACTION_CHANGE_BREAK_TIME_STATE, "false");
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertNull(alarm(Constants.ACTION_START_BREAK_TIME));
		broadcast(Constants.ACTION_CHANGE_BREAK_DURATION, "30");
		assertNull(alarm(Constants.ACTION_START_BREAK_TIME));
	}
}
