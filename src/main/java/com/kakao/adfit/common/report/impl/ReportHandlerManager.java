/*
 * A process-wide singleton for crash reports. init must run first, since it sets the application
 * context and the data factory that the crash handler and the sender use. enableJavaCrashHandler
 * writes each uncaught crash as JSON to a file and then lets the earlier handler run. On a later
 * start, sendCrashReportIfCrashedBefore posts that file, plus an optional new report, from one
 * background thread. The kept file is deleted only after a 2xx answer, so a failed or unconfigured
 * send leaves it for the next try.
 */
package com.kakao.adfit.common.report.impl;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the crash data factory, keeps an uncaught crash in the app's files for the next start, and
 * sends reports off the main thread as JSON keyed by field name to the report endpoint, a setting
 * of the library ({@link #setReportUrl(String)}); without one nothing is sent.
 */
public class ReportHandlerManager {
    private static final String CRASH_FILE = "adfit_crash_report.json";

    private static final ReportHandlerManager _instance = new ReportHandlerManager();

    /**
     * Volatile because it is set by the app but read on the sender thread; a null value means
     * send() posts nothing.
     */
    private static volatile String _reportUrl = null;

    /**
     * A single thread, so sends run one at a time, in the order they were queued.
     */
    private final ExecutorService _sender = Executors.newSingleThreadExecutor();

    private Context _context;

    private CrashReportDataFactory _crashReportDataFactory;

    private Thread.UncaughtExceptionHandler _previousHandler;

    public static ReportHandlerManager getInstance() {
        return _instance;
    }

    public static void setReportUrl(String url) {
        _reportUrl = url;
    }

    private ReportHandlerManager() {
    }

    public void init(Context context) {
        // The application context is kept instead of the given one, so an Activity passed in is
        // not held.
        _context = context.getApplicationContext();
        Time appStartDate = new Time();
        appStartDate.setToNow();
        _crashReportDataFactory = new CrashReportDataFactory(_context, appStartDate);
    }

    public CrashReportDataFactory getCrashReportDataFactory() {
        return _crashReportDataFactory;
    }

    /**
     * An uncaught crash is kept as a report, then the app's previous handler runs.
     */
    public void enableJavaCrashHandler() {
        // The earlier default handler is captured before it is replaced, so it still runs after
        // the report is written.
        _previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Writing comes first, and any failure in it is only logged, so building or
                // writing the report never stops the previous handler from running.
                try {
                    writeFile(getCrashFile(), toJson(_crashReportDataFactory.createCrashData(throwable)));
                } catch (Throwable t) {
                    Log.e("MobileReportLib", "[uncaughtException] " + t.getLocalizedMessage());
                }
                if (_previousHandler != null) {
                    _previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }

    /**
     * Sends the report kept from an earlier crash, if any, then the given one, if not null.
     */
    public void sendCrashReportIfCrashedBefore(CrashReportInfo crashReportInfo) {
        // The new report is turned into JSON on the caller's thread; only file reading and sending
        // run on the executor.
        final String report = crashReportInfo != null ? toJson(crashReportInfo) : null;
        final File crashFile = getCrashFile();
        _sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file is deleted only when send returns true. With no URL or a non-2xx
                    // answer, it stays for a later call. The new report is sent either way and is
                    // never kept.
                    if (crashFile.exists() && send(readFile(crashFile))) {
                        crashFile.delete();
                    }
                    if (report != null) {
                        send(report);
                    }
                } catch (IOException e) {
                    // An IOException while handling the kept file also skips sending the new
                    // report.
                    Log.e("MobileReportLib", "[sendCrashReport] " + e.getLocalizedMessage());
                }
            }
        });
    }

    private File getCrashFile() {
        return new File(_context.getFilesDir(), CRASH_FILE);
    }

    private static String toJson(CrashReportInfo crashReportInfo) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<ReportField, String> field : crashReportInfo.entrySet()) {
                // Keys are the enum constant names of ReportField. An error while filling stops
                // the loop, and whatever was put so far is still returned.
                json.put(field.getKey().name(), field.getValue());
            }
        } catch (Exception e) {
            Log.e("MobileReportLib", "[toJson] " + e.getLocalizedMessage());
        }
        return json.toString();
    }

    private static boolean send(String report) throws IOException {
        String reportUrl = _reportUrl;
        if (reportUrl == null) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(report.getBytes("UTF-8"));
            } finally {
                CrashReportLibraryUtils.closeQuietly(out);
            }
            // Any 2xx answer counts as success: 204 / 100 is 2, while 302 / 100 is 3.
            return connection.getResponseCode() / 100 == 2;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Overwrites the file with the UTF-8 bytes of text; Installation also uses this.
     */
    static void writeFile(File file, String text) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            CrashReportLibraryUtils.closeQuietly(out);
        }
    }

    static String readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read returns -1 at the end of the stream, then decodes the whole content
            // as UTF-8.
            for (int read; (read = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, read);
            }
            return text.toString("UTF-8");
        } finally {
            CrashReportLibraryUtils.closeQuietly(in);
        }
    }
}
