/*
 * Runs the main settings screen: the layout's list is filled by the nested preference fragment, an
 * action-bar switch starts or stops the background eye care service, and menu items open feedback,
 * about and donate dialogs. On setup the activity binds the Play in-app billing service into the
 * static mService field and schedules an interstitial ad unless the no-ads product is owned. One
 * second later it sends the user to accessibility settings if any installed app has a usage limit.
 * Purchase results are cached as booleans in the app's shared preference wrapper, which both the
 * ad path and isPurchased fall back on. The fragment turns each relevant preference change into a
 * broadcast on one custom action, so the running service can apply it.
 */
package com.galverix.eyecare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchaseResult;
import com.google.android.gms.ads.purchase.PlayStorePurchaseListener;
import com.galverix.eyecare.EyeCareApp;
import com.galverix.eyecare.R;
import com.galverix.eyecare.custom.AutoReadmodeHoursView;
import com.galverix.eyecare.custom.DonateView;
import com.galverix.eyecare.custom.FeedbackView;
import com.galverix.eyecare.custom.SeekBarPreference;
import com.galverix.eyecare.custom.colorpicker.ColorPreference;
import com.galverix.eyecare.custom.rate.RateMeMaybe;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.service.EyeCareAccesibilityService;
import com.galverix.eyecare.service.EyeCareService;
import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;
import com.galverix.eyecare.utils.LogUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as the rate-reminder choice listener and as the AdMob Play Store purchase listener; setup
 * happens in initActivity, the hook overridden from BaseActivity, rather than in onCreate.
 */
@SuppressLint("NewApi")
public class EyeCareActivity extends BaseActivity implements
		RateMeMaybe.OnRMMUserChoiceListener, PlayStorePurchaseListener {

	/**
	 * Set only in onCreateOptionsMenu and null before that, which is why changeUIByServiceState
	 * wraps its use in a catch.
	 */
	private Switch onOffSwitch;
	/** Whether the billing service is bound. */
	private boolean mIsBound = false;
	
	/**
	 * Ad unit ID given to every InterstitialAd that requestNewInterstitial builds.
	 */
	public static final String KEY_ADMOB_FULL = "ca-app-pub-0000000000000000/0000000000";
	

	/**
	 * Read from the system once, when the menu is built. After that toggleEyeCareService flips it
	 * instead of querying again, and the switch listener and toggle logic trust it.
	 */
	private boolean      isRunning;
    /**
     * Becomes true once overlay drawing is known to be allowed, either on pre-M devices or after
     * Settings.canDrawOverlays succeeds. It becomes false again only when the overlay-permission
     * result reports a denial. While true, every switch change goes straight to
     * toggleEyeCareService.
     */
    private boolean      candrawAvail = false;
    /**
     * Only the overlay request code is acted on in onActivityResult; a result carrying the
     * accessibility code falls through with no effect.
     */
    public static final int ACTION_ENABLE_ACCESSIBILITY_REQUEST_CODE = 101;
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 102;

	/**
	 * Builds the screen, then starts three independent jobs: the rate reminder, the asynchronous
	 * billing bind and the delayed interstitial. Because the bind is asynchronous,
	 * showInterstitial usually finds mService still null and relies on the cached purchase flag,
	 * unless an earlier instance left the static field connected.
	 */
	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_eye_care);
		// set color
		ListView list = (ListView)findViewById(android.R.id.list);
		// Gives the preference list a gray divider one pixel high.
		list.setDivider(new ColorDrawable(Color.GRAY));
		list.setDividerHeight(1);
		
		//request rating, donate
		this.rateRemider();
		
        // load ad for free version
        this.initPurchaseService();
        // Must run after initPurchaseService, because isPurchased inside it can use mService if
        // that field is already connected.
        this.showInterstitial();

		try {
			// Created on the main thread, so the posted check runs on the UI thread about 1000 ms
			// later, after this method has returned and the layout is on screen.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkAccesibility();
				}
			}, 1000); // will be delayed for 1 sec
		} catch (Exception ex) {
		}
	}

    /**
     * Runs the same cleanup as onPause and onStop: it syncs preferences, tries to unbind billing
     * and cancels the pending ad. The inner catch absorbs the IllegalArgumentException Android
     * throws for a connection that is no longer bound, which happens here because onPause and
     * onStop already unbound it.
     */
    @Override
	public void onDestroy(){
        try {
            ((EyeCareApp) this.getApplication()).syncSharedPref();

            // unbind service
            try {
                // mServiceConn is null when initPurchaseService skipped the bind because mService
                // was already connected, so the null check avoids passing null to unbindService.
                if (mServiceConn != null) {
                    unbindService(mServiceConn);
                }
            }catch (Exception e){

            }

            // hide interstitial
            hideInterstitial();

            // Called inside the try, so it runs only if the preference sync and hideInterstitial
            // did not throw.
            super.onDestroy();
        }catch (Exception e){
            LogUtils.e(e.getMessage());
        }
	}

	/**
	 * Same cleanup as onPause, plus cancelling the scheduled interstitial so it cannot appear
	 * after the activity is hidden.
	 */
	@Override
	public void onStop() {
        try {
            ((EyeCareApp) this.getApplication()).syncSharedPref();
            // unbind service
            try {
                if (mServiceConn != null) {
                    // Reached after onPause has usually unbound already; the resulting exception
                    // is swallowed by the surrounding catch.
                    unbindService(mServiceConn);
                }
            }catch (Exception e){

            }

            // hide interstitial
            hideInterstitial();

            // Placed last, after the app's preferences have been synced.
            super.onStop();
        }catch (Exception e){
            LogUtils.e(e.getMessage());
        }
	}

	/**
	 * Syncs preferences and unbinds billing each time the activity loses focus. It does not touch
	 * the ad schedule, which is cancelled only in onStop and onDestroy.
	 */
	@Override
	public void onPause() {
        try {
			((EyeCareApp) this.getApplication()).syncSharedPref();

            // unbind service
            try {
                if (mServiceConn != null) {
                    unbindService(mServiceConn);
                }
            }catch (Exception e){
            }

            // Inside the try, so an exception from syncSharedPref would be logged instead of
            // propagating.
            super.onPause();
        }catch (Exception e){
            LogUtils.e(e.getMessage());
        }
	}

    // Usage limits need the accessibility service; ask the user to enable it when any app has a limit
    private void checkAccesibility(){
        // Returns at once when EyeCareAccesibilityService is enabled, so the installed-app scan
        // below runs only while it is off.
        boolean isGranted = CommonUtils.isAccesibilityOn(EyeCareActivity.this,EyeCareAccesibilityService.class);
        if(isGranted){
            return;
        }

        PackageManager pm = getPackageManager();
        // GET_META_DATA is the flag passed; the loop below only reads packageName and whatever
        // CommonUtils.isSystemApp inspects.
        List<ApplicationInfo> lstApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        SharedPrefWrapper sharedPref = ((EyeCareApp) this.getApplication()).getSharedPrefWrapper();
        boolean needPermission = false;

        // Stops at the first non-system app with a limit. For example, a user app whose per-app
        // flag (its package name, a hyphen, then KEY_ENABLE_USAGE_LIMIT) is true is enough to ask
        // for the permission.
        for (int i = 0, size = lstApps.size(); i < size; i++) {
            ApplicationInfo appInfo = lstApps.get(i);
            // System apps are skipped even when a limit flag is stored for them, so they never
            // trigger the prompt.
            if (CommonUtils.isSystemApp(appInfo)) {
                continue;
            }

            if (sharedPref.getBoolean(appInfo.packageName + "-"
                    + Constants.KEY_ENABLE_USAGE_LIMIT, false)) {
                needPermission = true;
                break;
            }
        }
        if(needPermission){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            // NEW_TASK with CLEAR_TASK opens accessibility settings in a fresh task, and
            // EXCLUDE_FROM_RECENTS keeps that task out of the recent-apps list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivityForResult(intent, ACTION_ENABLE_ACCESSIBILITY_REQUEST_CODE);

            // The long toast is shown over the settings screen and tells the user which service to
            // turn on.
            Toast text = Toast.makeText(EyeCareActivity.this, R.string.activate_accessibility_service_text, Toast.LENGTH_LONG);
            text.show();
        }
    }


    /**
     * Keeps the title and switch in line with the given state. setChecked fires the switch
     * listener only when the checked state actually changes, so calling this after
     * toggleEyeCareService, where the switch already shows the new state, starts no second toggle.
     */
    private void changeUIByServiceState(boolean isRunning) {
        try {
            if (isRunning) {
                setTitle(R.string.start_msg);
                onOffSwitch.setChecked(true);
            } else {
                setTitle(R.string.stop_msg);
                onOffSwitch.setChecked(false);
            }
        }catch (Exception ex){
            LogUtils.e(ex.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The whole setup sits in one try, so a failure leaves onOffSwitch null or without a
        // listener, but the menu is still shown because true is returned below.
        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.settings_menu, menu);

            final MenuItem menuItem = menu.findItem(R.id.myswitch);
            View actionView = MenuItemCompat.getActionView(menuItem);
            // The switch lives inside the action view of the myswitch item, so it is looked up
            // from that view and not from the activity layout.
            onOffSwitch = (Switch) actionView.findViewById(R.id.switchForActionBar);

            isRunning = CommonUtils.isServiceRunning(this, EyeCareService.class);
            // Runs before the listener is attached, so setting the initial checked state triggers
            // no toggle.
            changeUIByServiceState(isRunning);

            // Cases traced: turning on while stopped on API 23+ without overlay permission opens
            // the permission screen and leaves candrawAvail false, so neither branch below toggles
            // and onActivityResult finishes the start. Turning on with the permission present, or
            // on an older API, sets candrawAvail and toggles at once. Turning off while running
            // toggles either through candrawAvail or through the isRunning branch.
            onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a start needs the overlay permission, so the permission check is
                    // skipped when switching off or when the service already runs.
                    if (!isRunning && isChecked) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Check if we already  can draw over Apps
                            if (!Settings.canDrawOverlays(getApplicationContext())) {
                                //Bring up the dialog so user may choose to allow the permission
                                Toast.makeText(getApplicationContext(), R.string.draw_over_others_alert, Toast.LENGTH_LONG).show();
                                // The package: URI points the system overlay-permission screen at
                                // this app's own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);// Manifest.permission.SYSTEM_ALERT_WINDOW permission is required
                            } else {
                                //Otherwise continue as normal SYSTEM_ALERT_WINDOW is available to the app
                                candrawAvail = true;
                            }
                        } else {
                            // SYSTEM_ALERT_WINDOW always available on lower api versions
                            candrawAvail = true;
                        }
                    }

                    // Both branches make the same call; the second lets a running service be
                    // stopped even when candrawAvail was never set in this activity instance.
                    if (candrawAvail) {
                        toggleEyeCareService();
                    }
                    else if(isRunning){
                        toggleEyeCareService();
                    }
                }
            });

        }catch (Exception ex){
            LogUtils.e(ex.getMessage());
        }
        // Always true, so the menu is shown even when the switch setup failed.
        return true;
    }

    /**
     * Start or stop the eye care service.
     */
    private void toggleEyeCareService() {
        // Decides from the cached isRunning flag, not from the service itself. Starting passes an
        // empty map to EyeCareApp.startEyeCareService.
        if (isRunning) {
            EyeCareApp.stopEyeCareService();
        }
        else {
            Map<String, Boolean> map = new HashMap<String, Boolean>();
            EyeCareApp.startEyeCareService(map);
        }
        // Flipped before the UI update, so changeUIByServiceState sees the new state and the
        // switch already matches it.
        isRunning = !isRunning;
        //Change UI after starting or stopping the service
        changeUIByServiceState(isRunning);
    }

    //Allow SYSTEM_ALERT_WINDOW dialog, so that the user can turn on "Draw over other apps"
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only the overlay request is handled. When it is granted, toggleEyeCareService starts the
	    // service because isRunning is still false. When it is denied, the switch is set back off,
	    // and that fires its listener with isChecked false, which finds both candrawAvail and
	    // isRunning false and does nothing.
	    if(requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            try {
                    // Settings.canDrawOverlays exists only from API 23, and this request code is
                    // sent only from the API 23+ branch of the switch listener.
                    if (Settings.canDrawOverlays(this)) {
                        candrawAvail = true;
                        toggleEyeCareService();
                    } else {
                        candrawAvail = false;
                        changeUIByServiceState(false);
                    }
            }catch(Exception ex){
                LogUtils.e(ex.getMessage());
            }
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Unknown item IDs fall to default, and every case, handled or not, also reaches
            // super.onOptionsItemSelected.
            switch (item.getItemId()) {
            case R.id.contactus:
                showFeedback();
                break;
            case R.id.menu_donate:
                this.showDonateDialog();
                break;
            case R.id.about:
                showAboutDlg();
                break;
            default:
                break;
            }
        }catch (Exception ex){
            LogUtils.e(ex.getMessage());
        }
		// The result of the base class is returned even for the three items handled here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The dialog uses FeedbackView, which supplies the attach_log checkbox and the
	 * feedback_content text field read when OK is pressed.
	 */
	private void showFeedback() {
        try {
            final FeedbackView messageView = new FeedbackView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(messageView);

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancel the dialog
                            dialog.dismiss();
                        }
                    });

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Both views are looked up only at OK time, so their final state
                                // is read.
                                CheckBox ckAttachLog = (CheckBox) messageView
                                        .findViewById(R.id.attach_log);
                                EditText content = (EditText) messageView
                                        .findViewById(R.id.feedback_content);

                                // The resource may hold several recipients; a value with two
                                // addresses separated by a semicolon becomes a two-element array
                                // for EXTRA_EMAIL.
                                String mails = getString(R.string.feedback_mail);
                                String strContent = content.getText().toString();

                                // With the box ticked, two log sections are added under banner
                                // lines: the service log stored under KEY_LOG (empty text if none
                                // is stored), then the in-memory debug log held in
                                // LogUtils.logDebug.
                                if (ckAttachLog.isChecked()) {
                                    SharedPrefWrapper sharedPref = ((EyeCareApp) EyeCareActivity.this
                                            .getApplication()).getSharedPrefWrapper();

                                    strContent += "\n\n\n\n\n\n\n\n LogService===================\n";
                                    strContent += sharedPref.getString(Constants.KEY_LOG,
                                            "");

                                    strContent += "\n\n\n\n\n\n\n\nLog============================\n";
                                    strContent += LogUtils.logDebug;
                                }
                                // The subject string resource is used twice, for the email
                                // subject, and the title resource becomes the chooser's heading.
                                sendMail(mails.split(";"), getString(
                                        R.string.feedback_subject),
                                        getString(R.string.feedback_title),
                                        strContent);
                            }catch(Exception ex){
                                LogUtils.e(ex.getMessage());
                            }
                            // Outside the inner try, so the dialog closes even when building or
                            // sending the mail failed.
                            dialog.dismiss();
                        }
                    });

            // Create the alert dialog
            builder.create();
            builder.show();
        }catch (Exception ex){
            LogUtils.e(ex.getMessage());
        }
	}

	/**
	 * Hands the mail to any app that accepts ACTION_SEND with the text/email type, through a
	 * chooser whose heading is the given title.
	 */
	public void sendMail(String[] sMailTo, String subject, String title,
			String content) {
		Intent Email = new Intent(Intent.ACTION_SEND);
		Email.setType("text/email");
		Email.putExtra(Intent.EXTRA_EMAIL, sMailTo);
		Email.putExtra(Intent.EXTRA_SUBJECT, subject);
		Email.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(Email, title));
	}

	@SuppressLint("InflateParams")
	private void showAboutDlg() {
		View messageView;
		try {
			// Inflated with a null parent because the dialog becomes its container.
			messageView = getLayoutInflater().inflate(R.layout.about, null,
					false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			PackageManager manager = this.getPackageManager();
			// Flags 0 request no extra package data; only versionName is read.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName;
			TextView mVersion = (TextView) messageView.findViewById(R.id.about_version);
			// Shown as the fixed English prefix "Version: " followed by versionName.
			mVersion.setText("Version: " + version);

			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.app_name);
			builder.setView(messageView);
			builder.create();
			builder.show();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The SKU is not stored anywhere: it is the resource entry name of the checked radio button in
	 * DonateView, so a button declared with the id foo buys the product foo.
	 */
	private void showDonateDialog() {
        try {
            final DonateView messageView = new DonateView(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.donate);
            builder.setView(messageView);

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Cancel the dialog
                            dialog.dismiss();
                        }
                    });

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                RadioGroup radioGroup = (RadioGroup) messageView
                                        .findViewById(R.id.radioDonate);
                                // Returns -1 when no button is checked. findViewById(-1) then
                                // gives null, and the exception that follows is logged, so the
                                // dialog closes without starting a purchase.
                                int selectedId = radioGroup
                                        .getCheckedRadioButtonId();
                                RadioButton radioButton = (RadioButton) messageView
                                        .findViewById(selectedId);
                                String sku = getResources().getResourceEntryName(
                                        radioButton.getId());

                                // Starts the Play purchase flow, binding the billing service first
                                // when it is not connected.
                                showPurchaseView(sku);
                            }catch (Exception ex){
                                LogUtils.e(ex.getMessage());
                            }
                            // Outside the inner try, so the dialog closes whether or not the
                            // purchase could start.
                            dialog.dismiss();
                        }
                    });

            // Create the alert dialog
            builder.create();
            builder.show();
        }catch (Exception ex){
            LogUtils.e(ex.getMessage());
        }

	}


    /**
     * Play billing's response code for success; compared with RESPONSE_CODE in getOwnedProducts
     * and onInAppPurchaseFinished.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

	/**
	 * Provides access to the billing API (version 3) if available.
	 */
	public static IInAppBillingService mService;


	/**
	 * The connection to the Google Play billing service.
	 */
	private ServiceConnection mServiceConn;

    /**
     * Bind the in-app billing service.
	 *
	 **/
	private void initPurchaseService() {
        // Binds only while the static mService is null, so a connection kept by an earlier
        // instance is reused and mServiceConn stays null in that case.
        try {
			LogUtils.d("initPurchaseService begin");
            if (this.mService == null) {
				LogUtils.d("initPurchaseService begin init");

				// The connection stores or clears the static mService, so every instance of this
				// activity sees the same binder.
				mServiceConn = new ServiceConnection() {
					@Override
					public void onServiceDisconnected(ComponentName name) {
						mService = null;
					}

					@Override
					public void onServiceConnected(ComponentName name,
												   IBinder service) {
						LogUtils.d("initPurchaseService connected");
						mService = IInAppBillingService.Stub.asInterface(service);
					}
				};

				// Use the billing service included in Google Play
				Intent serviceIntent = new Intent(
						"com.android.vending.billing.InAppBillingService.BIND");
				// Setting the package limits the bind intent to the Play Store's billing service
				// and not any other app that declares the same action.
				serviceIntent.setPackage("com.android.vending");
				// The query checks that such a service exists before binding, so the bind is
				// skipped entirely on devices without the Play Store.
				if (!getPackageManager().queryIntentServices(serviceIntent, 0)
						.isEmpty()) {

					final List<ResolveInfo> ri = getPackageManager()
							.queryIntentServices(serviceIntent, 0);
					if (ri == null || ri.isEmpty()) {
						// no compatible services
						if (mServiceConn != null) {
							if (this != null) {
								unbindService(mServiceConn);
							}
							if (this != null && mIsBound) {
								unbindService(mServiceConn);
							}
						}
					} else {
						// some compatible services
						bindService(serviceIntent, mServiceConn,
								Context.BIND_AUTO_CREATE);

						// mIsBound records whether this bind request was accepted by the system.
						mIsBound = bindService(serviceIntent, mServiceConn,
								Context.BIND_AUTO_CREATE);

					}
				}
			}
        }catch (Exception ex){
			// Any failure is logged and leaves mService null, and purchase checks then fall back
			// to the cached flags.
			LogUtils.e("initPurchaseService: " + ex.getMessage());
		}
	}

	/**
	 * Two paths lead to the same Play purchase screen. When billing is already connected the buy
	 * intent is requested at once. When it is not, a new connection is bound whose
	 * onServiceConnected requests and sends the buy intent, so the purchase starts only after the
	 * asynchronous bind finishes.
	 */
	void showPurchaseView(final String sku) {
        try {
            if (mService == null) {

                try {
                    // Replaces any earlier connection object, so the lifecycle unbind calls later
                    // target this one.
                    mServiceConn = new ServiceConnection() {
                        @Override
                        public void onServiceDisconnected(ComponentName name) {
                            mService = null;
                        }

                        @Override
                        public void onServiceConnected(ComponentName name,
                                                       IBinder service) {
                            try {
                                mService = IInAppBillingService.Stub.asInterface(service);

                                // Billing API version 3, product type inapp, no developer payload.
                                Bundle buyIntentBundle = mService.getBuyIntent(3,
                                        getPackageName(), sku, "inapp", null);
                                PendingIntent pendingIntent = buyIntentBundle
                                        .getParcelable("BUY_INTENT");

                                // Sending the BUY_INTENT PendingIntent with code 0 opens Google
                                // Play's purchase screen for this SKU.
                                pendingIntent.send(0);
                            } catch (RemoteException e) {
                                LogUtils.e(e.getMessage());
                            } catch (PendingIntent.CanceledException e) {
                                LogUtils.e(e.getMessage());
                            } catch (Exception e) {
                                LogUtils.e(e.getMessage());
                            }
                        }
                    };


                    // Use the billing service included in Google Play
                    Intent serviceIntent = new Intent(
                            "com.android.vending.billing.InAppBillingService.BIND");
                    serviceIntent.setPackage("com.android.vending");
                    if (!getPackageManager().queryIntentServices(serviceIntent, 0)
                            .isEmpty()) {

                        final List<ResolveInfo> ri = getPackageManager()
                                .queryIntentServices(serviceIntent, 0);
                        if (ri == null || ri.isEmpty()) {
                            // no compatible services
                            if (mServiceConn != null) {
                                if (this != null) {
                                    unbindService(mServiceConn);
                                }
                                if (this != null && mIsBound) {
                                    unbindService(mServiceConn);
                                }
                            }
                        } else {
                            // some compatible services
                            bindService(serviceIntent, mServiceConn,
                                    Context.BIND_AUTO_CREATE);

                            mIsBound = bindService(serviceIntent, mServiceConn,
                                    Context.BIND_AUTO_CREATE);

                        }
                    }
                } catch (Exception ex) {
                    LogUtils.e(ex.getMessage());
                }
            } else {
                // Same request as the connected-later path above, made right away because mService
                // is already set.
                Bundle buyIntentBundle = mService.getBuyIntent(3,
                        getPackageName(), sku, "inapp", null);
                PendingIntent pendingIntent = buyIntentBundle
                        .getParcelable("BUY_INTENT");

                pendingIntent.send(0);
            }

        } catch (RemoteException e) {
            LogUtils.e(e.getMessage());
		} catch (PendingIntent.CanceledException e) {
            LogUtils.e(e.getMessage());
		}
	}

	/**
	 * Throws a bare Exception when billing is not connected, so isPurchased moves to its catch and
	 * the cached flags. Returns the owned product IDs when RESPONSE_CODE equals
	 * BILLING_RESPONSE_RESULT_OK, and null for any other code.
	 */
	private List<String> getOwnedProducts() throws Exception {
		if (mService == null)
			throw new Exception();

		Bundle ownedItems = mService.getPurchases(3, getPackageName(),
				"inapp", null);
		// The query uses API version 3 and inapp type with a null continuation token, so only the
		// first page of owned items is read.
		int response = ownedItems.getInt("RESPONSE_CODE");
		LogUtils.i("Iap-Ad", "Response code of purchased item query: " + response);
		if (response == BILLING_RESPONSE_RESULT_OK) {
			List<String> productIds = ownedItems
					.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			return productIds;
		}
		return null;
	}

	/**
	 * Checks ownership in order and caches each positive answer under the sku key. A full-unlock
	 * product grants any SKU. The no-ads SKU is also granted by any SKU_FREE_ADS product. The
	 * five-dollar donation grants every SKU with the background prefix. Otherwise an exact match
	 * is needed. A non-empty owned list with no match stores false and returns false. When billing
	 * is unavailable, the query fails or the list is empty, the stored flag decides, so an earlier
	 * true survives offline.
	 */
	public boolean isPurchased(String sku) {

        SharedPrefWrapper sharedPref = ((EyeCareApp) this.getApplication()).getSharedPrefWrapper();

		try {
			LogUtils.d("check " + sku);
			List<String> listPurchased = getOwnedProducts();
			LogUtils.d(listPurchased.toString());
			if (listPurchased != null && listPurchased.size() != 0) {
				// A full-unlock product wins for every SKU asked about. For example, owning
				// SKU_FULL[0] makes any call return true and store true under the requested key.
				for (int i = 0; i < Constants.SKU_FULL.length; i++) {
					LogUtils.d("constant: " + Constants.SKU_FULL[i]);
					if (listPurchased.contains(Constants.SKU_FULL[i])) {
                        sharedPref.putBoolean(sku,true);
						return true;
					}
				}

                if(sku.equals("com.galverix.eyecare.noads")) {
                    for (int i = 0; i < Constants.SKU_FREE_ADS.length; i++) {
                        LogUtils.d("constant: " + Constants.SKU_FREE_ADS[i]);
                        if (listPurchased.contains(Constants.SKU_FREE_ADS[i])) {
                            sharedPref.putBoolean(sku,true);
                            return true;
                        }
                    }
                }

			} else {
				LogUtils.d("listPurchased null");
			}

			// Donation bonus: checked only after the full and no-ads lists, and only for SKUs
			// whose name starts with the background prefix.
			if (listPurchased != null
					&& listPurchased.contains("com.galverix.eyecare.donate.five_dolar")
					&& sku.startsWith("com_galverix_glance_background_background_")) {
                sharedPref.putBoolean(sku,true);
				return true;
			}

			if (listPurchased != null && listPurchased.contains(sku)) {
                sharedPref.putBoolean(sku,true);
				return true;
			}


			// Reached only with a non-empty list that matched nothing, so a live answer from
			// billing overrides the cached true with false. Example: owned items contain only x
			// and y is asked, so y is stored as false.
			if (listPurchased != null && listPurchased.size() > 0
					) {
                sharedPref.putBoolean(sku,false);
                return false;
            }

		} catch (Exception e) {
			LogUtils.e("Item not purchase " + e.getMessage());
		}

        // Fallback path, reached on any exception or an empty owned list; missing keys read as
        // false.
        if(sharedPref!=null){
            boolean isPaid = sharedPref.getBoolean(sku, false);
            if(isPaid){
                return true;
            }
        }

		return false;
	}

    /**
     * Answers false for every product ID passed by the AdMob purchase listener.
     */
    @Override
	public boolean isValidPurchase(String arg0) {
		return false;
	}

    /**
     * Called when an AdMob in-app purchase finishes. On RESULT_OK the purchase data is logged,
     * finishPurchase is called, and the SKU is cached as owned. Because RESPONSE_CODE defaults to
     * 0 when it is missing, which equals BILLING_RESPONSE_RESULT_OK, a result without that extra
     * also counts as a success.
     */
    @Override
    public void onInAppPurchaseFinished(InAppPurchaseResult result) {
        try {
            SharedPrefWrapper sharedPref = ((EyeCareApp) this.getApplication()).getSharedPrefWrapper();

            LogUtils.i("Iap-Ad", "onInAppPurchaseFinished Start");
            int resultCode = result.getResultCode();

            LogUtils.i("Iap-Ad", "result code: " + resultCode);
            String sku = result.getProductId();

            if (resultCode == Activity.RESULT_OK) {
                LogUtils.i("Iap-Ad", "purchased product id: " + sku);
                int responseCode = result.getPurchaseData().getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = result.getPurchaseData().getStringExtra("INAPP_PURCHASE_DATA");
                LogUtils.i("Iap-Ad", "response code: " + responseCode);
                LogUtils.i("Iap-Ad", "purchase data: " + purchaseData);

                // Called for every RESULT_OK result, before the response code is checked.
                result.finishPurchase();

                if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                    // Caches under the product ID, the same key isPurchased falls back on.
                    sharedPref.putBoolean(sku, true);

                    if (sku.equals("com.galverix.eyecare.noads")) {
                    }

                }
            } else {
                LogUtils.w("Iap-Ad", "Failed to purchase product: " + sku);
            }
            LogUtils.i("Iap-Ad", "onInAppPurchaseFinished End");
        }catch(Exception ex){
			LogUtils.e(ex.getMessage());
		}
    }


    /**
     * Created anew by each showInterstitial call and bound to the main looper; hideInterstitial
     * uses it to cancel the pending show.
     */
    private Handler   handler;
    private InterstitialAd mInterstitialAd;
    /**
     * Copied from a freshly created Message, whose what field is 0, so removeMessages in
     * hideInterstitial removes messages with code 0 from this handler.
     */
    int        whatMessage;

    /**
     * Clears the field and removes the pending message. Removing the message matters because the
     * message holds its own reference to the ad in obj. If showInterstitial never ran, handler is
     * null and the catch only logs.
     */
    private void hideInterstitial(){
        try {
            if (mInterstitialAd != null) {
                mInterstitialAd = null;
            }
            LogUtils.d("hideInterstitial");
            handler.removeMessages(whatMessage);
        }catch (Exception e){
            LogUtils.d("hideInterstitial exception ");
        }
    }

    /**
     * Skips everything when the no-ads SKU is owned. Otherwise it starts loading a new ad and
     * schedules one attempt to show it after a random delay. The delay is nextInt(4000) + 3000, so
     * it falls between 3000 and 6999 ms. A draw of 1500, for example, gives 4500 ms.
     */
    private void showInterstitial(){
        try {
            boolean isPurchased = false;
            if(!this.isPurchased("com.galverix.eyecare.noads")){
                isPurchased = false;
            }else{
                isPurchased = true;
            }

            if(isPurchased){
                return;
            }

            requestNewInterstitial();

            Random r = new Random();

            int delay = r.nextInt(4000) + 3000;

            Message msg = new Message();
            // The ad object is captured in the message at scheduling time, so the callback shows
            // that instance even though the field may change later.
            msg.obj = mInterstitialAd;
            whatMessage = msg.what;
            handler = new android.os.Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message next){
                    try {
                        InterstitialAd inMsg = (InterstitialAd) next.obj;
                        if (inMsg != null && inMsg.isLoaded()) {
                            LogUtils.d("begin show ads");
                            inMsg.show();
                        } else {
                            LogUtils.d("begin show ads null");
                        }
                    } catch (Exception ex) {
                        LogUtils.e("exception handleMessage " + ex.getMessage());
                    }
                    return true;
                }
            });
            // Delivered on the main thread, where InterstitialAd.show runs.
            handler.sendMessageDelayed(msg, delay);
        } catch (Exception e) {
            LogUtils.e("exception showInterstitial " +e.getMessage());
        }
    }

    /**
     * Builds a fresh InterstitialAd with the fixed unit ID each call and starts an ad request. The
     * listener only logs when loading ends, and showing is left to the delayed message from
     * showInterstitial.
     */
    private void requestNewInterstitial(){
        try {
            LogUtils.d("begin requestNewInterstitial");
            mInterstitialAd = new InterstitialAd(EyeCareActivity.this);
            mInterstitialAd.setAdUnitId(KEY_ADMOB_FULL);

            //Set the AdListener.
            mInterstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    try {
                        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                            LogUtils.d("begin show ads onAdLoaded");
                        }
                    } catch (Exception e) {
                    }
                }

            });

            // The ad is loaded only when it is neither loading nor already loaded.
            if(!mInterstitialAd.isLoading() && !mInterstitialAd.isLoaded()){
                LogUtils.d("start requestNewInterstitial");
                AdRequest adRequest = new AdRequest.Builder()
                        .build();

                mInterstitialAd.loadAd(adRequest);
            }
        }catch (Exception e){
            LogUtils.e("exception requestNewInterstitial " +e.getMessage());
        }
    }


    // Preference fragment holding the main settings.
    public static class PrefsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

        /**
         *  Prevent the onPreferenceChange method from firing while initializing
         */
        private boolean inited;

        /**
         * Setup order matters. inited stays false while listeners are attached and summaries are
         * filled, so no broadcast goes out during setup. syncProvider runs and the preference file
         * name is set before addPreferencesFromResource, so the inflated preferences read that
         * named file. inited becomes true only if every step succeeds, because an exception skips
         * the last line.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            try {
                inited = false;
                SharedPrefWrapper sharedPref = ((EyeCareApp) this.getActivity().getApplication()).getSharedPrefWrapper();

                super.onCreate(savedInstanceState);

                ((EyeCareApp) this.getActivity().getApplication()).syncProvider();

                // Points this screen at the named preference file given by
                // Constants.SHARED_PREFERENCE_NAME instead of the default preference file, so the
                // values read here match those read through the wrapper.
                getPreferenceManager().setSharedPreferencesName(Constants.SHARED_PREFERENCE_NAME);
                addPreferencesFromResource(R.xml.main_settings);

                // now need to set listeners
                SeekBarPreference breakDuration = (SeekBarPreference) findPreference(Constants.KEY_DURATION);
                // Each preference listed here reports changes to onPreferenceChange, which turns
                // them into broadcasts or summary updates.
                breakDuration.setOnPreferenceChangeListener(this);
                CheckBoxPreference enableReadMode = (CheckBoxPreference) findPreference(Constants.KEY_ENABLE_READ_MODE);
                enableReadMode.setOnPreferenceChangeListener(this);
                ColorPreference readmodeColor = (ColorPreference) findPreference(Constants.KEY_READ_MODE_COLOR);
                readmodeColor.setOnPreferenceChangeListener(this);
                CheckBoxPreference enableBreaktime = (CheckBoxPreference) findPreference(Constants.KEY_ENABLE_BREAK_TIME);
                enableBreaktime.setOnPreferenceChangeListener(this);
                SeekBarPreference readmodeOpacity = (SeekBarPreference) findPreference(Constants.KEY_READ_MODE_OPACITY);
                readmodeOpacity.setOnPreferenceChangeListener(this);
                RingtonePreference notificationSound = (RingtonePreference) findPreference(Constants.KEY_PLAYSOUND);
                notificationSound.setOnPreferenceChangeListener(this);

                //set name for notification sound
                if (!sharedPref.getString(Constants.KEY_PLAYSOUND, Settings.System.DEFAULT_RINGTONE_URI.toString()).trim().isEmpty()) {
                    Uri ringtoneUri = Uri.parse(sharedPref.getString(Constants.KEY_PLAYSOUND, Settings.System.DEFAULT_RINGTONE_URI.toString()));
                    Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                    // The summary shows the ringtone title after
                    // CommonUtils.normalizeRingtoneName; stop is called on the Ringtone object
                    // after its title is read.
                    notificationSound.setSummary(CommonUtils.normalizeRingtoneName(ringtone.getTitle(getActivity())));
                    ringtone.stop();
                } else {
                    notificationSound.setSummary(R.string.none);
                }


                // These two entries open screens instead of holding a single value, so they get
                // click listeners.
                Preference limitUsageApps = findPreference(Constants.KEY_APP_USAGE_LIMIT);
                limitUsageApps.setOnPreferenceClickListener(this);

                Preference autoReadMode = findPreference(Constants.KEY_READ_MODE_AUTO_START);
                autoReadMode.setOnPreferenceClickListener(this);

                boolean isAutoStart = sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false);
                if (!isAutoStart) {
                    autoReadMode.setSummary(R.string.disabled);
                } else {
                    // Stored times fall back to a 20:00 start and a 06:00 end. Each part is
                    // zero-padded to two digits, so hour 6 and minute 0 give 06 and 00, and the
                    // four strings fill the resource's placeholders in order: from-hour,
                    // from-minute, to-hour, to-minute.
                    int fromHour = sharedPref.getInt(Constants.KEY_READMODE_FROM_HOUR,20);
                    int fromMinute = sharedPref.getInt(Constants.KEY_READMODE_FROM_MINUTE,0);
                    int toHour = sharedPref.getInt(Constants.KEY_READMODE_TO_HOUR,6);
                    int toMinute = sharedPref.getInt(Constants.KEY_READMODE_TO_MINUTE,0);

                    autoReadMode.setSummary(MessageFormat.format(this.getResources().getString(R.string.auto_read_mode_from_to), String.format("%02d",fromHour), String.format("%02d",fromMinute), String.format("%02d",toHour), String.format("%02d",toMinute)));
                }

                EditTextPreference txtAlertLimitMessage = (EditTextPreference)findPreference(Constants.KEY_USAGE_LIMIT_ALERT_MSG);
                // Starts with the saved message as its summary; onPreferenceChange keeps it
                // current afterwards.
                txtAlertLimitMessage.setSummary(txtAlertLimitMessage.getText());
                txtAlertLimitMessage.setOnPreferenceChangeListener(this);

                // From here on, preference changes send broadcasts.
                inited = true;
            }catch (Exception ex){
                LogUtils.e(ex.getMessage());
            }
        }

        /**
         * Sets the result to cancelled on each resume, and onPreferenceChange changes it to OK
         * once anything is edited. inited is dropped around super.onResume, so changes reported
         * during the resume send no broadcast.
         */
        @Override
        public void onResume() {
            try {
				inited = false;
				super.onResume();
				this.getActivity().setResult(Activity.RESULT_CANCELED);
				inited = true;
			}catch (Exception ex){
				LogUtils.e(ex.getMessage());
			}
        }

        /**
         * Both keys are handled here; any other key still returns true, marking the click as
         * consumed.
         */
        @Override
        public boolean onPreferenceClick(Preference pref) {
            // open the usage limit list or the popup for auto read mode
            if (Constants.KEY_APP_USAGE_LIMIT.equals(pref.getKey())) {
                Intent intent = new Intent(getActivity(), LimitUsageAppsActivity.class);
                startActivity(intent);
            }  else if (Constants.KEY_READ_MODE_AUTO_START.equals(pref.getKey())) {
                onClickAutoStartReadmode(pref);
            }

            return true;
        }

    /**
     * When asked to show, posts an ongoing notification with ID 0 that reopens EyeCareActivity.
     * FLAG_UPDATE_CURRENT updates an existing PendingIntent for the same intent instead of
     * creating a second one. When asked to hide, cancelAll removes every notification this app has
     * posted, not only ID 0.
     */
    private void addNotification(boolean needShow) {

        	if(needShow){
        		 // Builds a notification for display in the status bar.
        	    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity())
        	    .setSmallIcon(R.drawable.ic_launcher)
        	    .setContentTitle(getResources().getText(R.string.app_name))
        	    .setContentText("Click here to change EyeCare settings.");

        	    // Creates an explicit intent for an Activity in your app.
        	    Intent resultIntent = new Intent(getActivity(), EyeCareActivity.class);

        	    PendingIntent resultPendingIntent = PendingIntent.getActivity(getActivity(),0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        	    builder.setContentIntent(resultPendingIntent);
        	    builder.setOngoing(true);
        	    NotificationManager notificationManager =
        	            (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

        	    notificationManager.notify(0, builder.build());
        	}else{
        		NotificationManager notificationManager =
            	        (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            	    notificationManager.cancelAll();
        	}
    	}

        /**
         * Shows AutoReadmodeHoursView in a dialog. On OK, only real changes are saved to
         * preferences, the summary is refreshed, and one broadcast tells the service which parts
         * changed.
         */
        private void onClickAutoStartReadmode(final Preference pref) {
            final AutoReadmodeHoursView messageView = new AutoReadmodeHoursView(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.auto_readmode_hours);
            builder.setView(messageView);

            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel the dialog
                            dialog.dismiss();
                        }
                    });

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPrefWrapper sharedPref = ((EyeCareApp) getActivity().getApplication()).getSharedPrefWrapper();

                            // detect something changed
                            boolean isStateChanged = sharedPref.getBoolean(Constants.KEY_READ_MODE_AUTO_START, false) ^ messageView.isEnableAutoStart();
                            boolean isFromHourChanged = false;
                            boolean isFromMinuteChanged = false;
                            boolean isToHourChanged = false;
                            boolean isToMinuteChanged = false;

                            // When auto start was off and stays off, nothing is saved or
                            // broadcast.
                            if(isStateChanged || messageView.isEnableAutoStart()){
                                if(messageView.isEnableAutoStart()) {
                                    // Each stored value is compared with the same fallback used
                                    // elsewhere, 20:00 for the start and 06:00 for the end, so a
                                    // time never saved but left at those defaults counts as
                                    // unchanged.
                                    if (sharedPref.getInt(Constants.KEY_READMODE_FROM_HOUR, 20) != messageView.getFromHour()) {
                                        isFromHourChanged = true;
                                    } else {
                                        isFromHourChanged = false;
                                    }

                                    if (sharedPref.getInt(Constants.KEY_READMODE_FROM_MINUTE, 0) != messageView.getFromMinute()) {
                                        isFromMinuteChanged = true;
                                    } else {
                                        isFromMinuteChanged = false;
                                    }

                                    if (sharedPref.getInt(Constants.KEY_READMODE_TO_HOUR, 6) != messageView.getToHour()) {
                                        isToHourChanged = true;
                                    } else {
                                        isToHourChanged = false;
                                    }

                                    if (sharedPref.getInt(Constants.KEY_READMODE_TO_MINUTE, 0) != messageView.getToMinute()) {
                                        isToMinuteChanged = true;
                                    } else {
                                        isToMinuteChanged = false;
                                    }

                                    // nothing changed
                                    if (!isFromHourChanged && !isFromMinuteChanged && !isStateChanged
                                            && !isToHourChanged && !isToMinuteChanged) {
                                        dialog.dismiss();
                                        return;
                                    }
                                }

                                // save preferences

                                if(messageView.isEnableAutoStart()){
                                    // The third argument true is passed to every put here; the
                                    // values in the view are written whether or not each one
                                    // changed.
                                    sharedPref.putBoolean(Constants.KEY_READ_MODE_AUTO_START,true,true);
                                    sharedPref.putInt(Constants.KEY_READMODE_FROM_HOUR,messageView.getFromHour(),true);
                                    sharedPref.putInt(Constants.KEY_READMODE_FROM_MINUTE,messageView.getFromMinute(),true);
                                    sharedPref.putInt(Constants.KEY_READMODE_TO_HOUR,messageView.getToHour(),true);
                                    sharedPref.putInt(Constants.KEY_READMODE_TO_MINUTE, messageView.getToMinute(), true);

                                    pref.setSummary(MessageFormat.format(getResources().getString(R.string.auto_read_mode_from_to), String.format("%02d",messageView.getFromHour()), String.format("%02d",messageView.getFromMinute()), String.format("%02d",messageView.getToHour()), String.format("%02d",messageView.getToMinute())));
                                }else{
                                    // When switching off, only the flag is written; the stored
                                    // times are kept for the next time auto start is enabled.
                                    sharedPref.putBoolean(Constants.KEY_READ_MODE_AUTO_START, false, true);

                                    pref.setSummary(R.string.disabled);
                                }

                                // Carries the ACTION_CHANGE_AUTO_READMODE key, plus a "1" marker
                                // and values only for the parts that changed. For example, if only
                                // the end moved from 06:00 to 07:00, the intent gets the stop
                                // marker, toHour "7" and toMinute "0", and nothing for the state
                                // or start.
                                Intent i = new Intent(Constants.CUSTOM_ACTION_NAME);
                                i.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_CHANGE_AUTO_READMODE);

                                //add only change
                                if(isStateChanged){
                                    // The new state travels as the string "1" or "0" under the
                                    // state extra.
                                    i.putExtra(Constants.ACTION_CHANGE_AUTO_READMODE_STATE,"1");
                                    i.putExtra("state", messageView.isEnableAutoStart() ? "1": "0");
                                }

                                // Start and end are sent as unpadded strings, unlike the
                                // zero-padded summary, so 7 is sent as "7".
                                if(isFromHourChanged || isFromMinuteChanged){
                                    i.putExtra(Constants.ACTION_CHANGE_AUTO_READMODE_START,"1");
                                    i.putExtra("fromHour", String.valueOf(messageView.getFromHour()));
                                    i.putExtra("fromMinute", String.valueOf(messageView.getFromMinute()));
                                }


                                // When auto start is being turned off the time flags all stay
                                // false, so only the state extras are sent.
                                if(isToHourChanged || isToMinuteChanged){
                                    i.putExtra(Constants.ACTION_CHANGE_AUTO_READMODE_STOP,"1");
                                    i.putExtra("toHour",String.valueOf(messageView.getToHour()));
                                    i.putExtra("toMinute",String.valueOf(messageView.getToMinute()));
                                }

                                // Sent even when only the state changed, so the receiver always
                                // learns when auto start is switched on or off.
                                getActivity().sendBroadcast(i);
                            }

                            dialog.dismiss();
                        }
                    });

            // Create the alert dialog
            builder.create();
            builder.show();
        }

        /**
         * While inited is true, each watched key maps to a broadcast on CUSTOM_ACTION_NAME with
         * its own action code and the new value as a string, or to a summary update. Returning
         * true always lets the framework save the new value, even while inited is false.
         */
        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {
            try {
                // False during onCreate and around super.onResume, so changes reported then are
                // saved but not broadcast.
                if (inited) {
                    // check which preference has changed
                    if (Constants.KEY_DURATION.equals(pref.getKey())) {
                        // refresh "breaktime duration"
                        Intent i = new Intent(Constants.CUSTOM_ACTION_NAME);
                        i.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_CHANGE_BREAK_DURATION);
                        i.putExtra(Constants.CUSTOM_ACTION_NEW_VALUE, newValue.toString());
                        this.getActivity().sendBroadcast(i);
                    } else if (Constants.KEY_READ_MODE_OPACITY.equals(pref.getKey())) {
                        // refresh "reading mode opacity"
                        Intent i = new Intent(Constants.CUSTOM_ACTION_NAME);
                        i.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_CHANGE_READ_OPACITY);
                        i.putExtra(Constants.CUSTOM_ACTION_NEW_VALUE, newValue.toString());
                        this.getActivity().sendBroadcast(i);
                    } else if (Constants.KEY_ENABLE_READ_MODE.equals(pref.getKey())) {
                        // refresh "reading mode enabled"
                        Intent i = new Intent(Constants.CUSTOM_ACTION_NAME);
                        i.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_CHANGE_READ_MODE);
                        i.putExtra(Constants.CUSTOM_ACTION_NEW_VALUE, newValue.toString());
                        // The current color goes with the enable state, so the receiver gets both
                        // values in one intent.
                        ColorPreference readModeColor = (ColorPreference) findPreference(Constants.KEY_READ_MODE_COLOR);
                        i.putExtra("color", readModeColor.getValue());
                        this.getActivity().sendBroadcast(i);
                    } else if (Constants.KEY_READ_MODE_COLOR.equals(pref.getKey())) {
                        // refresh "reading mode color"
                        Intent i = new Intent(Constants.CUSTOM_ACTION_NAME);
                        i.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_CHANGE_READ_COLOR);
                        // A null color is sent as the number 0 instead of a string, so the extra's
                        // type differs from the other cases.
                        i.putExtra(Constants.CUSTOM_ACTION_NEW_VALUE, newValue == null ? 0 : newValue.toString());
                        this.getActivity().sendBroadcast(i);
                    } else if (Constants.KEY_ENABLE_BREAK_TIME.equals(pref.getKey())) {
                        // refresh "breaktime enabled"
                        Intent i = new Intent(Constants.CUSTOM_ACTION_NAME);
                        i.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_CHANGE_BREAK_TIME_STATE);
                        i.putExtra(Constants.CUSTOM_ACTION_NEW_VALUE, newValue.toString());
                        this.getActivity().sendBroadcast(i);
                    } else if (Constants.KEY_PLAYSOUND.equals(pref.getKey())) {
                        // refresh "notification sound" summary
                        if (newValue != null && !newValue.toString().trim().isEmpty()) {
                            Uri ringtoneUri = Uri.parse(newValue.toString());
                            Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), ringtoneUri);
                            pref.setSummary(CommonUtils.normalizeRingtoneName(ringtone.getTitle(this.getActivity())));
                            ringtone.stop();
                        } else {
                            pref.setSummary(R.string.none);
                        }
                    } else if (Constants.KEY_USAGE_LIMIT_ALERT_MSG.equals(pref.getKey())) {
                        EditTextPreference txtAlertLimitMessage = (EditTextPreference)findPreference(Constants.KEY_USAGE_LIMIT_ALERT_MSG);
                        // Only the summary changes; the service is not notified of a new alert
                        // message here.
                        txtAlertLimitMessage.setSummary(newValue.toString());
                    }
				}
                // Set on every reported change, including those ignored while inited is false, so
                // the caller sees RESULT_OK after any edit. onResume resets it to cancelled.
                this.getActivity().setResult(Activity.RESULT_OK); // we always set result to changed
            }catch (Exception ex){
                LogUtils.e(ex.getMessage());
            }

            // true lets the new value be saved; no change is ever rejected here.
            return true;
        }
    }
}
