package com.kakao.adfit.common.report.impl;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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
                    FileOutputStream out = new FileOutputStream(installation);
                    try {
                        out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
                    } finally {
                        CrashReportLibraryUtils.closeQuietly(out);
                    }
                }
                FileInputStream in = new FileInputStream(installation);
                try {
                    byte[] bytes = new byte[(int) installation.length()];
                    int read = in.read(bytes);
                    sID = new String(bytes, 0, Math.max(read, 0), "UTF-8");
                } finally {
                    CrashReportLibraryUtils.closeQuietly(in);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }
}
