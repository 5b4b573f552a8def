/*
 * Lists installed apps so the user can pick one and open LimitUsageSettingActivity for it.
 * initActivity sets up the list and starts LoadInstalledAppTask, which queries the package manager
 * off the main thread behind a progress dialog. The task filters and sorts the apps, then hands
 * them back to populateData. populateData builds the adapter from parallel name and package lists
 * and wires item clicks.
 */
package com.galverix.eyecare.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galverix.eyecare.R;
import com.galverix.eyecare.custom.ListAppsAdapter;
import com.galverix.eyecare.utils.AppNameComparator;
import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LimitUsageAppsActivity extends BaseActivity {

	private ListView lstAppViews;
	
	@Override
	public void initActivity(Bundle savedInstanceState) {
		 setContentView(R.layout.activity_limit_usage_apps);
		 lstAppViews=(ListView)findViewById(R.id.list_apps);

        // false means system apps are left out of the list.
        new LoadInstalledAppTask(LimitUsageAppsActivity.this).execute(false);

		//action bar 	
	    ActionBar actionBar = getSupportActionBar();			
	    actionBar.setDisplayHomeAsUpEnabled(true);
		 
	}
	
	/**
	 * Names and packages are added in the same order, so index i in both lists describes the same
	 * app; needLoadIcon goes to the adapter unchanged.
	 */
	public void populateData(List<ApplicationInfo> lstApps, boolean needLoadIcon){
				
		List<String> lstAppName=new ArrayList<String>();
		List<String> lstAppPkg=new ArrayList<String>();
		for(ApplicationInfo appInfo : lstApps){
			lstAppName.add(appInfo.name);
			lstAppPkg.add(appInfo.packageName);
		}
		
		ListAppsAdapter adapter=new ListAppsAdapter(this, lstAppName, lstAppPkg, needLoadIcon);		
		lstAppViews.setAdapter(adapter);
			
		lstAppViews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        int position, long id) {
		        // The row view's tag is sent as "title" and the adapter item at that position as
		        // "key".
		        String selectedApp = (String)lstAppViews.getItemAtPosition(position);	
		        Intent i= new Intent(getApplicationContext(),LimitUsageSettingActivity.class);
		        i.putExtra("title", view.getTag().toString());
		        i.putExtra("key", selectedApp);
		        startActivity(i);
		    }
		});		
		
	}

    /**
     * Static nested task holding the activity in ctx; it runs getLstApps in the background and
     * calls ctx.populateData on the main thread.
     */
    private static class LoadInstalledAppTask extends AsyncTask<Boolean, Void, List<ApplicationInfo>> {

        private ProgressDialog dialog;
        private LimitUsageAppsActivity ctx;

        public LoadInstalledAppTask(LimitUsageAppsActivity ctx) {
            dialog = new ProgressDialog(ctx);
            this.ctx=ctx;
        }
    	
		@Override
		protected List<ApplicationInfo> doInBackground(Boolean... params) {
			boolean showSystemApp=params[0];
	    	  return getLstApps(showSystemApp);
		}
		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			dialog.show();
		}
	    @Override
	    protected void onPostExecute(List<ApplicationInfo> result) {
	    	//icons are only loaded for short lists
	    	boolean iconsLoadable=false;
	    	// A list at or below MAX_LOADED_ICONS gets icons; a longer one gets none, plus a toast
	    	// saying so if the dialog was still showing.
	    	if(result.size()<=Constants.MAX_LOADED_ICONS)
	    		iconsLoadable=true;	    	
	    	ctx.populateData(result,iconsLoadable);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                if(!iconsLoadable){
                	//tell the user the icons were not loaded
                	Toast.makeText(ctx, R.string.can_not_load_app_icon, Toast.LENGTH_LONG).show();   
                }
            }
	    }
	    
	    private List<ApplicationInfo> getLstApps(boolean showSystemApp){
	    	 PackageManager pm = ctx.getPackageManager();
	    	 List<ApplicationInfo> lstApps=pm.getInstalledApplications(PackageManager.GET_META_DATA);
             int size = lstApps.size();
             // When an app is removed, the index steps back and size is refreshed, so the element
             // that slid into the freed slot is checked next; removing index 3 of 10 leaves 9
             // items, and index 3 is examined again.
             for(int index = 0; index < size; index ++) {
                ApplicationInfo appInfo=lstApps.get(index);
              	if((!showSystemApp&&CommonUtils.isSystemApp(appInfo)) || appInfo.packageName==null
                        || appInfo.packageName.startsWith("com.galverix.")){
                    //skip system apps (unless requested), unnamed packages and the app itself
                    lstApps.remove(index);
                    index --;
                    size = lstApps.size();
              	}else{
              		// Kept apps get their display label written into name, which populateData
              		// later shows.
              		appInfo.name=appInfo.loadLabel(pm).toString();
              	}
             }
              	Collections.sort(lstApps, new AppNameComparator()); 
              	return  lstApps;
	    }
	}

	//support back button
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Up goes to the parent activity, and this one is finished.
            NavUtils.navigateUpFromSameTask(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	 
}
