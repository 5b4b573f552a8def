/*
 * Reads and writes key/value settings as rows in the EyeCare content provider, with every row
 * scoped by the MODULE column. setPreference inserts a row, getPreference returns one key's value,
 * and getAllPreferences loads every key of the module into a map. Both readers close their cursor
 * in finally and log failures instead of throwing them.
 */
package com.galverix.eyecare.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galverix.eyecare.utils.LogUtils;

import java.util.HashMap;

public class ProviderUtils {
	/**
	 * Public and non-final, so changing it moves all later reads and writes to a different set of
	 * rows.
	 */
	public static String MODULE = "EYECARE";
	
	public static void setPreference(Context ctx, String key, String value) {
		ContentValues values = new ContentValues();
        values.put("KEY", key);
        values.put("MODULE", MODULE);
        values.put("VALUE", value);
        
        // Each call issues an insert, and whether an existing row with the same key is replaced is
        // left to the provider.
        ctx.getContentResolver().insert(
        		EyeCareProvider.CONTENT_URI,
        		values
            );  
	}
	
	public static HashMap<String, String> getAllPreferences(Context ctx) {
		HashMap<String, String> result = new HashMap<String, String> ();
		Cursor mCursor = null;
		try {
			String[] mSelectionArgs = { MODULE };
			String mSelectionClause = "MODULE = ?";
			String[] mProjection = {
		        	"ID",
		        	"KEY",
		        	"VALUE"
			};
	        mCursor = ctx.getContentResolver().query(
	        		EyeCareProvider.CONTENT_URI,
	        		mProjection,
	        		mSelectionClause,
	        		mSelectionArgs,
	        		null,
	        		null
	        	);
	        // A null cursor yields null, while a query with no rows yields an empty map, so
	        // callers must tell these two cases apart.
	        if (mCursor == null) {
	        	result = null;
	        } else {
	        	if(mCursor.getCount() < 1) {
	        		
	        	} else {
	        		while (!mCursor.isAfterLast()) {
	        			try {
	        				// The cursor starts before the first row, so moving first lands on row
	        				// one, and the isLast check stops the loop before it moves past the
	        				// end.
	        				mCursor.moveToNext();
		        			String value = mCursor.getString(mCursor.getColumnIndex("VALUE"));
		        			String key = mCursor.getString(mCursor.getColumnIndex("KEY"));
		        			// With duplicate keys the last row read wins, e.g. rows a=1 then a=2
		        			// give a=2.
		        			result.put(key, value);
		        			if(mCursor.isLast()) { 
		        				break;
		        			}
	        			} catch(Exception ex) {
	        				LogUtils.e("Error when fetch setting: " + ex.getMessage());
	        				// A failure on one row ends the loop but keeps the entries already
	        				// read, so the returned map may be partial.
	        				break;
	        			}
	        	     }
	        	}
	        }
		} catch(Exception ex) {
			LogUtils.e("Error when get all setting: " + ex.getMessage());
		} finally {  
			if (mCursor != null) {
				mCursor.close();
			}
	    }
		return result;
	}
	
	public static String getPreference(Context ctx, String key, String defaultValue) {
		String result = defaultValue;
		Cursor mCursor = null;
		try {
			String[] mSelectionArgs = { MODULE, key };
			String mSelectionClause = "MODULE = ? AND KEY = ?";
			String[] mProjection = {
		        	"ID",
		        	"KEY",
		        	"VALUE"
			};
	        mCursor = ctx.getContentResolver().query(
	        		EyeCareProvider.CONTENT_URI,
	        		mProjection,
	        		mSelectionClause,
	        		mSelectionArgs,
	        		null,
	        		null
	        	);
	        if (mCursor == null) {
	        	result = defaultValue;
	        } else {
	        	if(mCursor.getCount() < 1) {
	        		result = defaultValue;
	        	} else {
	        		while (!mCursor.isAfterLast()) {
	        			mCursor.moveToNext();
	        			result = mCursor.getString(mCursor.getColumnIndex("VALUE"));
	        			// Stops at the first row whose value is non-null and non-empty, skipping
	        			// empty rows before it.
	        			if(result != null && !result.equals("")) {
	        				break;
	        			}
	        	     }
	        	}
	        }
		} catch(Exception ex) {
			LogUtils.e("Error when get setting: " + key + "= " + ex.getMessage());
			result = defaultValue;
		} finally {  
			if (mCursor != null) {
				mCursor.close();
			}
	    }
		return result;
	}
}
