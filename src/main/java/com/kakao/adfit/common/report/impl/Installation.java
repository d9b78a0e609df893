/*
 * The first call in a process creates the INSTALLATION file with a random UUID if it is missing,
 * reads its content into sID and returns it. Later calls return sID without touching the file.
 */
package com.kakao.adfit.common.report.impl;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * An id made once per installation and kept in the app's files.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;

    public static synchronized String id(Context context) {
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    ReportHandlerManager.writeFile(installation, UUID.randomUUID().toString());
                }
                sID = ReportHandlerManager.readFile(installation);
            } catch (IOException e) {
                // Any file error becomes an unchecked RuntimeException. sID then stays null, so
                // the next call tries again.
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
