/*
 * Serves a single settings table through a content provider. Every query, update and delete acts
 * on that table with the caller's selection, whatever the URI's path. The table is created when
 * the database is first opened, and the uniqueness rule on MODULE and KEY makes a second insert
 * for the same pair replace the first row.
 */
package com.galverix.eyecare.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the settings in the SQLite database eyecaredb, one row per MODULE and KEY: a later insert
 * for the same pair replaces the earlier value.
 */
public class EyeCareProvider extends ContentProvider {
	public static final String AUTHORITY = "com.galverix.eyecare.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");

	private static final String DB_NAME = "eyecaredb";
	private static final String TABLE = "settings";

	private SQLiteOpenHelper dbHelper;

	@Override
	public boolean onCreate() {
		// The database is at version 1 and onUpgrade is empty, so the schema comes only from
		// onCreate.
		dbHelper = new SQLiteOpenHelper(getContext(), DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, MODULE TEXT,"
						+ " VALUE TEXT, UNIQUE (MODULE, KEY) ON CONFLICT REPLACE)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// On a clash, replace deletes the old row and inserts a new one, so the id returned is a
		// new id, not the old row's.
		long id = dbHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		// insertWithOnConflict gives -1 on failure, which is returned here as null.
		return id < 0 ? null : Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI.
		return null;
	}
}
