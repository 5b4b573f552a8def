/*
 * Full-window break prompt that picks one of six eye exercises at random, shows its message and
 * either a still image or a looping frame animation. The caller must add it to the WindowManager
 * it passes in, because every dismissal path calls removeView on that manager. Touches on the
 * container go to a gesture detector, and a double tap or a mostly horizontal fling (left or
 * right) removes the view. Upward or downward flings are recognised but ignored.
 */
package com.galverix.eyecare.custom;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galverix.eyecare.R;
import com.galverix.eyecare.utils.Constants;

import java.util.Random;

public class BreaktimeView extends RelativeLayout {
	private WindowManager windowManager;
	private GestureDetectorCompat gestureDetector;

	private RelativeLayout container;

	private AnimationDrawable anim;
	
	public BreaktimeView(Context context, WindowManager winManager) {
		super(context);

		this.windowManager = winManager;

		this.gestureDetector = new GestureDetectorCompat(context, new BreaktimeGestureListener());
		inflate(context, R.layout.break_time_dialog, this);

		this.container = (RelativeLayout)findViewById(R.id.container);
		// Returning true consumes the down event, which is what lets the detector receive the rest
		// of the gesture for flings and double taps.
		this.container.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});

		TextView msg = (TextView)findViewById(R.id.msgView);
		ImageView img = (ImageView)findViewById(R.id.imgView);

		// The random value is in the range 0 to 5, and it selects the same exercise in getMesageId
		// and in getImageIds, so the text and the picture always match.
		int randomAction = new Random(System.currentTimeMillis()).nextInt(6);

		int msgId = getMesageId(randomAction);
		msg.setText(msgId);
		
		int[] imgIds = getImageIds(randomAction);
		// A one-element array is a single still image. Longer arrays hold animation frames
		// followed by the frame duration.
		if (imgIds.length == 1) {
			img.setImageResource(imgIds[0]);
		} else {
			showAnimation(context, img, imgIds);
		}
	}
	
	/**
	 * Picks a random string resource from the message array of the chosen exercise. Any action
	 * outside 0 to 5 leaves msgs null and returns -1.
	 */
	private int getMesageId(int action) {
		int msgs[] = null;

		switch (action) {
		case 0:
			msgs = Constants.rollMsgs;
			break;
		case 1:
			msgs = Constants.updownMsgs;
			break;
		case 2:
			msgs = Constants.leftrightMsgs;
			break;
		case 3:
			msgs = Constants.closeMsgs;
			break;
		case 4:
			msgs = Constants.blinkMsgs;
			break;
		case 5:
			msgs = Constants.windowMsgs;
			break;
		}
		
		int ret = -1;
		
		if (msgs != null) {
			Random ran = new Random(System.currentTimeMillis());
			int randomImg = ran.nextInt(msgs.length);
			
			ret =  msgs[randomImg];
		}
		
		return ret;
	}

	
	private int[] getImageIds(int action) {
		int ret[] = null;
		
		switch (action) {
		case 0:
			ret = Constants.rollImgs;
			break;
		case 1:
			ret = Constants.updownImgs;
			break;
		case 2:
			ret = Constants.leftrightImgs;
			break;
		case 3:
			ret = Constants.closeImgs;
			break;
		case 4:
			ret = Constants.blinkImgs;
			break;
		case 5:
			ret = Constants.windowImgs;
			break;
		}
		
		return ret;
	}
	
	// the last entry of imgIds is the frame duration, the others are the frames
	private void showAnimation(Context ctx, ImageView imgView, int[] imgIds) {
		try {
			anim = new AnimationDrawable();
			// For example, {a, b, c, 300} gives three frames a, b, c of 300 ms each, looping. Each
			// frame is cast to BitmapDrawable, and any exception here is swallowed, leaving the
			// image empty.
			for (int i = 0; i < imgIds.length - 1; i++) {
				anim.addFrame((BitmapDrawable)ContextCompat.getDrawable(ctx, imgIds[i]), imgIds[imgIds.length - 1]);    
			}  
			
	        anim.setOneShot(false);  
	  
	        imgView.setImageDrawable(anim);  
	  
	        // The Handler uses the looper of the constructing thread, so the animation starts on
	        // that thread one second after construction.
	        Handler handler = new Handler();  
	        handler.postDelayed(new Runnable() {  
	        	public void run() {  
	        		anim.start();  
	        	}  
	        }, 1000);  
		} catch (Exception e) {
		}
	}
	
	
	/**
	 * The y difference is reversed (y1 - y2) because screen y grows downward, so an upward swipe
	 * gives a positive angle. For example, a move from (100,100) to (0,100) gives atan2(0,-100) =
	 * 180°, which is left (2), while a move to (200,100) gives 0°, which is right (4). Exactly
	 * 135° falls into top, and exactly -45° matches no range and returns 0, which onFling ignores.
	 */
	private int getSlope(float x1, float y1, float x2, float y2) {
		Double angle = Math.toDegrees(Math.atan2(y1 - y2, x2 - x1));
		if (angle > 45.0 && angle <= 135.0) {
			// top
			return 1;
		} 
		if (angle >= 135.0 && angle <= 180.0 || angle < -135.0 && angle > -180.0) {
			// left
			return 2;
		}
		if (angle < -45.0 && angle >= -135.0) {
			// down
			return 3;
		}
		if (angle > -45.0 && angle <= 45.0) {
			// right
			return 4;
		}
		
		return 0;
	}
	
	private void removeSelf() {
		windowManager.removeView(this);
	}

	class BreaktimeGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			int slope = getSlope(e1.getX(), e1.getY(), e2.getX(), e2.getY());
			boolean result = false;
			switch (slope) {
			case 1: // top
				break;
			case 2: // left
				removeSelf();
				result = true;
				break;
			case 3: // down
				break;
			case 4: // right
				removeSelf();
				result = true;
				break;
			}
			
			return result;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			removeSelf();
			return true;
		}
	}
}
