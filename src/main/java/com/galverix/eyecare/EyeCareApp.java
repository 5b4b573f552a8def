/*
 * Mirrors app settings between local SharedPreferences and a content provider reached through
 * ProviderUtils, and starts or stops EyeCareService. onCreate opens a main preference file and a
 * purchase file, and stores the application context in a static field for the static service
 * helpers. syncProvider pulls provider text into local preferences, turning each value back into a
 * boolean, int, string set or string. syncSharedPref pushes both local files to the provider and,
 * if anything was written, clears SharedPrefWrapper's cache and broadcasts a change.
 */
package com.galverix.eyecare;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.galverix.eyecare.provider.ProviderUtils;
import com.galverix.eyecare.provider.SharedPrefWrapper;
import com.galverix.eyecare.service.EyeCareService;
import com.galverix.eyecare.utils.CommonUtils;
import com.galverix.eyecare.utils.Constants;
import com.galverix.eyecare.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class EyeCareApp extends Application {

    private SharedPrefWrapper sharedPrefWrapper;
    private SharedPrefWrapper purcharsePref;
    private static Context context;
    /**
     * Keys in this list are never pushed to the provider by syncSharedPref; nothing in this class
     * adds to it.
     */
    public static List<String> prefNotSync = new ArrayList<String>();
    /**
     * Keys read one by one from the provider in syncProvider and mirrored as booleans into the
     * purchase file.
     */
    public static List<String> prefPurchase = new ArrayList<String>();

    public void onCreate() {
        super.onCreate();
        sharedPrefWrapper = new SharedPrefWrapper(getApplicationContext(), Constants.SHARED_PREFERENCE_NAME);
        purcharsePref=new SharedPrefWrapper(getApplicationContext(), "com.galverix.eyecare.purcharse");
        // Static so the static service helpers can use it without an instance; it stays null until
        // onCreate runs.
        EyeCareApp.context=getApplicationContext();
    }

    public static Context getAppContext() {
        return EyeCareApp.context;
    }

    /**
     * True only when Integer.parseInt accepts the whole string, so "42" and "-7" pass while "4.2"
     * or "12345678901" (beyond int range) fail and end up stored as strings.
     */
    private boolean isNumber(String value) {
        boolean isNum = false;
        try {
            Integer.parseInt(value);
            isNum = true;
        } catch (Exception ex2) {

        }
        return isNum;
    }

    /**
     * Holds the instance lock, so it cannot overlap syncSharedPref on the same object; the static
     * helpers lock the class and are not excluded.
     */
    public synchronized void syncProvider() {
        try {
            HashMap<String, String> allProviders = ProviderUtils.getAllPreferences(getApplicationContext());
            SharedPrefWrapper sharedPref = new SharedPrefWrapper(getApplicationContext(), Constants.SHARED_PREFERENCE_NAME);
            // Snapshot taken once before any writes, so every duplicate check below compares
            // against the values as they were when the sync began.
            Map<String, ?> allEntries = sharedPref.sharedPref.getAll();
            if (allProviders != null) {
                //copy settings from the content provider into the local preferences
                for (String key : allProviders.keySet()) {
                    String value = allProviders.get(key);
                    try {
                        if (key.equals("")) {
                            if (allEntries.containsKey(key) && allEntries.get(key) != null && allEntries.get(key).equals(value)) {
                                //ignore duplicate entry
                            } else {
                                //not exist or diff value then put
                                sharedPref.putString(key, value, false);
                            }
                            continue;
                        }
                        // Types are tried in a fixed order: exact "true" or "false" becomes a
                        // boolean, then an int, then a bracketed list, else a string; so "1"
                        // becomes an int, and "TRUE" stays a string.
                        if (value != null && (value.equals("true") || value.equals("false"))) {
                            // The stored value is compared through its text, so a stored Boolean
                            // true and provider text "true" count as equal and nothing is written.
                            if (allEntries.containsKey(key) && allEntries.get(key) != null && (Boolean.parseBoolean(allEntries.get(key).toString()) == Boolean.parseBoolean(value))) {
                                //ignore duplicate entry
                            } else {
                                sharedPref.putBoolean(key, Boolean.parseBoolean(value), false);
                            }
                            continue;
                        }
                        if (value != null && isNumber(value)) {
                            if (allEntries.containsKey(key) && allEntries.get(key) != null && allEntries.get(key).toString().equals(value)) {
                                //ignore duplicate entry
                            } else {
                                sharedPref.putInt(key, Integer.parseInt(value), false);
                            }
                            continue;
                        }

                        // "[a, b]" becomes the set {a, b} with each element trimmed; "[]" has
                        // trimmed length 2, so nothing is written, and sets skip the duplicate
                        // check.
                        if (value != null && value.trim().startsWith("[") && value.endsWith("]")) {
                            if (value.trim().length() > 2) {
                                HashSet<String> set = new HashSet<String>();
                                String[] arrVals = value.trim().substring(1, value.trim().length() - 1).split(",");
                                for (int i = 0; i < arrVals.length; i++) {
                                    set.add(arrVals[i].trim());
                                }
                                sharedPref.putStringSet(key, set, false);
                            }
                            continue;
                        }

                        if (allEntries.containsKey(key) && allEntries.get(key) != null && allEntries.get(key).equals(value)) {
                            //ignore duplicate entry
                        } else {
                            //not exist or diff value then put
                            sharedPref.putString(key, value, false);
                        }
                    } catch (Exception e) {
                        // A failure on one key is logged and the loop goes on, so one bad value
                        // does not stop the rest of the sync.
                        LogUtils.e("syncProvider inner exception: " + e.getMessage());
                    }
                }
            } else {
                LogUtils.e("syncProvider:can not get all setting");
            }

            // Each purchase key is read with default "false" and compared with that key in the
            // main-file snapshot, where a missing key counts as false; only a difference writes to
            // the purchase file.
            for(String key :prefPurchase){
                String value = ProviderUtils.getPreference(getApplicationContext(), key, "false");
                boolean oldVal=false;
                if(allEntries.get(key)==null){
                    oldVal=false;
                }else{
                    oldVal=Boolean.valueOf(allEntries.get(key).toString());
                }
                //purcharse history is added or changed
                if(oldVal!=Boolean.parseBoolean(value)){
                    if(value!=null&&value.equals("true")){
                        purcharsePref.putBoolean(key,true);
                    }else{
                        purcharsePref.putBoolean(key,false);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("syncProvider exception: " + e.getMessage());
        }
    }

    /**
     * A local entry is pushed when its key is not in prefNotSync, its value is non-null, and the
     * provider lacks it or holds other text; a local int 10 against provider "10" is skipped.
     */
    public synchronized void syncSharedPref() {
        try {
            sharedPrefWrapper = new SharedPrefWrapper(getApplicationContext(), Constants.SHARED_PREFERENCE_NAME);
            boolean hasChanged = false;
            Map<String, ?> allEntries = sharedPrefWrapper.sharedPref.getAll();
            HashMap<String, String> allProviders = ProviderUtils.getAllPreferences(
                    getApplicationContext());
            if (allProviders == null) {
                // no settings could be read from the provider, so every entry is pushed
                allProviders = new HashMap<String, String>();
            }
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (!prefNotSync.contains(entry.getKey().toString()) && entry.getValue() != null && (!allProviders.containsKey(entry.getKey().toString()) || allProviders.get(entry.getKey().toString()) == null || !allProviders.get(entry.getKey().toString()).toString().equals(entry.getValue().toString()))) {
                    hasChanged = true;
                    ProviderUtils.setPreference(getApplicationContext(), entry.getKey().toString(), entry.getValue().toString());
                }
            }

            purcharsePref=new SharedPrefWrapper(getApplicationContext(), "com.galverix.eyecare.purcharse");
            allEntries = purcharsePref.sharedPref.getAll();
            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                if (!prefNotSync.contains(entry.getKey().toString()) && entry.getValue() != null && (!allProviders.containsKey(entry.getKey().toString()) || allProviders.get(entry.getKey().toString()) == null || !allProviders.get(entry.getKey().toString()).toString().equals(entry.getValue().toString()))) {
                    hasChanged = true;
                    ProviderUtils.setPreference(getApplicationContext(), entry.getKey().toString(), entry.getValue().toString());
                }
            }

            // Cached settings are dropped and the broadcast sent only when at least one value was
            // written, so an unchanged sync triggers nothing.
            if(hasChanged){
                LogUtils.d("clear cached activity");
                SharedPrefWrapper.cachedSettings.clear();
                //notifies all activities ( in the app ) about the changes of settings 
                Intent i = new Intent(Constants.CUSTOM_ACTION_NAME);
                i.putExtra(Constants.CUSTOM_ACTION_KEY, Constants.ACTION_CHANGE_CLEAR_CACHED);
                getApplicationContext().sendBroadcast(i);
            }

        } catch (Exception e) {
            LogUtils.e("syncSharedPref: " + e.getMessage());
        }
    }

    public SharedPrefWrapper getSharedPrefWrapper() {
        return sharedPrefWrapper;
    }

    public SharedPrefWrapper getPurcharsePrefWrapper() {
        return purcharsePref;
    }

    /**
     * Starts the service only if CommonUtils reports it is not running, so a second call while it
     * runs does not deliver the map; each entry becomes a boolean extra, and a null or empty map
     * adds none.
     */
    public static synchronized void startEyeCareService(Map<String, Boolean> mapVals) {
        if (!CommonUtils.isServiceRunning(EyeCareApp.context, EyeCareService.class)) {
            Intent startIntent = new Intent(EyeCareApp.context, EyeCareService.class);
            if (mapVals != null && !mapVals.isEmpty()) {
                for (String key : mapVals.keySet()) {
                    startIntent.putExtra(key, mapVals.get(key));
                }
            }
            EyeCareApp.context.startService(startIntent);
        }
    }

    public static synchronized void stopEyeCareService() {
        Intent intent = new Intent(context, EyeCareService.class);
        context.stopService(intent);
    }

}
