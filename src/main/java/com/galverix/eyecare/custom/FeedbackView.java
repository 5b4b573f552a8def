/*
 * Feedback form that inflates its layout and exposes the typed text and the attach-log choice. The
 * attach-log checkbox is hidden when logging is off.
 */
package com.galverix.eyecare.custom;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galverix.eyecare.R;
import com.galverix.eyecare.utils.LogUtils;

public class FeedbackView extends RelativeLayout {
	public FeedbackView(Context context) {
		super(context);
		
		init(context);
	}
	
	private void init(Context context) {
		inflate(context, R.layout.feedback, this);
		
		CheckBox ckAttachLog = (CheckBox)findViewById(R.id.attach_log);
		
		// if logging is off, hide the checkbox
		if (!LogUtils.isLogging) {
			ckAttachLog.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The checkbox is looked up again on each call. When hidden it still reports its checked state
	 * from the layout.
	 */
	public boolean isAttachLog() {
		CheckBox ckAttachLog = (CheckBox)findViewById(R.id.attach_log);
		return ckAttachLog.isChecked();
	}
	
	public String getContent() {
		TextView content = (TextView)findViewById(R.id.feedback_content);
		
		// A null text yields an empty string, so callers never receive null.
		return content.getText() == null ? "" : content.getText().toString();
	}
}
