/*
 * Dismissible message overlay that reuses the break-time layout to show text given by resource id
 * or string. Like BreaktimeView, the caller must add it to the WindowManager it supplies. Only a
 * double tap removes it, and removal also cancels any Timer handed over through setTimer.
 */
package com.galverix.eyecare.custom;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galverix.eyecare.R;

import java.util.Timer;

public class ToastView extends RelativeLayout {
	private WindowManager windowManager;
	private GestureDetectorCompat gestureDetector;

	private RelativeLayout container;
	
	private TextView msgView;
	
	private Timer timer;
	
	public ToastView(Context context, WindowManager winManager) {
		super(context);

		this.windowManager = winManager;

		this.gestureDetector = new GestureDetectorCompat(context, new ToastGestureListener());
		inflate(context, R.layout.break_time_dialog, this);

		this.container = (RelativeLayout)findViewById(R.id.container);
		// Consuming every touch keeps the detector fed with whole gestures, which double-tap
		// detection needs.
		this.container.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		
		msgView = (TextView)findViewById(R.id.msgView);
	}
	
	public void setMessage(int msgId) {
		msgView.setText(msgId);
	}
	
	public void setMessage(String msg) {
		msgView.setText(msg);
	}
	
	public void setTimer(Timer t) {
		timer = t;
	}
	
	public Timer getTimer() {
		return timer;
	}
	
	/**
	 * Removes the view first and then cancels the timer. The try also absorbs the
	 * NullPointerException thrown when no timer was ever set.
	 */
	private void removeSelf() {
		windowManager.removeView(this);
		
		try {
			timer.cancel();
		} catch (Exception e) {
			
		}
	}

	class ToastGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent event) {
			removeSelf();
			return true;
		}
	}
}
