/*
 * Base for the app's activities: onCreate calls super first, then initActivity, so subclasses
 * build their views in initActivity after the activity is created. rateRemider shows a rating
 * prompt and receives the user's choice through the listener methods.
 */
package com.galverix.eyecare.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galverix.eyecare.R;
import com.galverix.eyecare.custom.rate.RateMeMaybe;
import com.galverix.eyecare.utils.LogUtils;

public abstract class BaseActivity extends AppCompatActivity implements RateMeMaybe.OnRMMUserChoiceListener {

    public static String SKU_NO_ADS="com.galverix.eyecare.noads";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		initActivity(savedInstanceState);
	}

	public abstract void initActivity(Bundle savedInstanceState);

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Configures and runs a RateMeMaybe prompt from string resources, wrapping the word
     * totalLaunchCount in the message in percent signs; any exception is only logged, so a failed
     * prompt does not break the calling activity.
     */
    public void rateRemider(){
        try {
            RateMeMaybe rmm = new RateMeMaybe(this);
            rmm.setPromptMinimums(5, 0, 15, 10);
            // optional condition.
            rmm.setRunWithoutPlayStore(true);
            // optional
            rmm.setAdditionalListener(this);
            // optional
            rmm.setDialogMessage(getString(R.string.rate_content).replace("totalLaunchCount", "%totalLaunchCount%"));
            rmm.setDialogTitle(getString(R.string.rate_title));
            rmm.setPositiveBtn(getString(R.string.rate_positive));
            rmm.setNegativeBtn(getString(R.string.rate_negative));
            rmm.setNeutralBtn(getString(R.string.rate_neutral));
            rmm.run();
        }catch(Exception ex){
            LogUtils.e(ex.getMessage());
        }
    }

    /**
     * The three choice callbacks do nothing here; subclasses can override them to react to the
     * user's answer.
     */
    @Override
    public void handlePositive() {
    }

    @Override
    public void handleNeutral() {
    }

    @Override
    public void handleNegative() {
    }
	
}
