// Stand-in for the fetal monitor maker's decoder SDK (help.Utils); the real SDK is not available.
package com.taltavel.lmtpdecorder.help;

import android.os.Environment;

import java.io.File;

public class Utils {

    private static final String RECORD_DIR = "LMTPDecoder" + File.separator + "record";

    /**
     * Folder the recordings (sound files) are kept in, on the external storage the app uses; it is
     * created if missing.
     */
    public static File getRecordFilePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), RECORD_DIR);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }
}
