/*
 * Backs up the database: FileBackupHelper resolves file names against getFilesDir, which is
 * overridden to return the database directory, so "eyecaredb" names the database file itself.
 */
package com.galverix.eyecare;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

import java.io.File;

public class MyBackupAgent extends BackupAgentHelper {
      
	private final static String DB_NAME="eyecaredb";
    
    @Override
    public void onCreate(){
        FileBackupHelper dbs = new FileBackupHelper(this, DB_NAME);
        addHelper("dbs",dbs);
    }

    @Override
    public File getFilesDir(){
        File path = getDatabasePath(DB_NAME);
        return path.getParentFile();
    }
}
