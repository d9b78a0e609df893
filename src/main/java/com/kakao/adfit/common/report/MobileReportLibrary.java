package com.kakao.adfit.common.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.kakao.adfit.ads.BuildConfig;
import com.kakao.adfit.common.report.impl.CrashReportDataFactory;
import com.kakao.adfit.common.report.impl.CrashReportInfo;
import com.kakao.adfit.common.report.impl.CrashReportLibraryUtils;
import com.kakao.adfit.common.report.impl.CustomLogUtil;
import com.kakao.adfit.common.report.impl.ReportField;
import com.kakao.adfit.common.report.impl.ReportHandlerManager;

import java.util.Map;

/**
 * Facade over the crash-report modules. Every method except initializeLibrary is a no-op until
 * initialization has succeeded, and internal failures are logged rather than thrown.
 */
public final class MobileReportLibrary {
    // initialization status
    private boolean _initialized = false;

    /**
     ** Lazy-loaded and thread-safe singleton implementation
     **/
    private static volatile MobileReportLibrary _instance;

    /**
     * Double-checked locking. The field is volatile so that other threads see only a fully
     * constructed instance.
     */
    public static MobileReportLibrary getInstance() {
        if (_instance == null) {
            synchronized (MobileReportLibrary.class) {
                if (_instance == null)
                    _instance = new MobileReportLibrary();
            }
        }
        return _instance;
    }

    private MobileReportLibrary() {
    }

    /**
     ** Get the version of the library.
     **/
    public String getVersion() {
        return "2.0.7-v7a";
    }

    /**
     ** Initialize the library.
     **
     ** @param context The application. <b>Library throws a {@link IllegalArgumentException} if this
     **                parameter is null.</b>
     **                <p/>
     ** @param serviceName The service name associated to all reports.
     **/
    public void initializeLibrary(Context context, String serviceName) throws IllegalArgumentException {
        // With reporting compiled out, nothing is validated and _initialized stays false, so every
        // other call returns at once.
        if (BuildConfig.WITHOUT_REPORT) {
            return;
        }

        // After a successful initialization, later calls return before the argument checks, so a
        // different serviceName is ignored.
        if (_initialized) {
            return;
        }

        if (context == null) {
            throw new IllegalArgumentException("Application is required");
        }

        if (TextUtils.isEmpty(serviceName)) {
            throw new IllegalArgumentException("The service name for reporting is required");
        }

        // A missing permission stops initialization without throwing. The library stays
        // uninitialized, and a later call tries again.
        if (!CrashReportLibraryUtils.checkMandatoryPermission(context, android.Manifest.permission.INTERNET)) {
            return ;
        }

        if (!CrashReportLibraryUtils.checkMandatoryPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE)) {
            return ;
        }

        // Initializing report modules
        try {
            // The manager is initialized before its factory is fetched and given the service name.
            // The crash handler and custom log come after that.
            ReportHandlerManager.getInstance().init(context);

            CrashReportDataFactory crashInfoFactory = ReportHandlerManager.getInstance().getCrashReportDataFactory();
            crashInfoFactory.setServiceName(serviceName);

            // java crash handler
            ReportHandlerManager.getInstance().enableJavaCrashHandler();

            CustomLogUtil.initialize();

            // initialize result
            _initialized = true;
        }
        catch (Throwable e) {
            // Any failure leaves _initialized false, so all other calls stay no-ops and
            // initialization may be retried.
            Log.e("MobileReportLib", "[initializeLibrary] " + e.getLocalizedMessage());
        }

    }

    /**
     * Does nothing; the initialization state is not reset.
     */
    public void finalizeLibrary() {
    }

    /**
     ** Get the initialization status.
     **/
    public boolean isInitialized() {
        return _initialized;
    }

    /**
     ** Set the last url that was loaded in a webview.
     **
     ** @param url Loaded URL.
     **/
    public void setCurrentWebViewUrl(String url) {
        // check initialization
        if (!_initialized) {
            return;
        }

        try {
            CrashReportDataFactory crashInfoFactory = ReportHandlerManager.getInstance().getCrashReportDataFactory();
            crashInfoFactory.setWebviewUrl(url);
        }
        catch (Throwable t) {
            Log.e("MobileReportLib", "[setCurrentWebViewUrl] " + t.getLocalizedMessage());
        }
    }

    /**
     ** Set custom data(Map).<br/>
     **
     ** @param customData <br/>
     **                   - If set while crash occurred, the contents are put in the report.<br/>
     **/
    public void setCustomData(Map<String, String> customData) {
        // check initialization
        if (!_initialized) {
            return;
        }

        try {
            CrashReportDataFactory crashInfoFactory = ReportHandlerManager.getInstance().getCrashReportDataFactory();
            crashInfoFactory.setCustomData(customData);
        }
        catch (Throwable t) {
            Log.e("MobileReportLib", "[setCustomData] " + t.getLocalizedMessage());
        }
    }

    /**
     ** Add log data to report.
     **
     ** @param logData Log string.
     **/
    public void addLogData(String logData) {
        // check initialization
        if (!_initialized) {
            return;
        }

        try {
            CustomLogUtil.addLogData(logData);
        }
        catch (Throwable t) {
            Log.e("MobileReportLib", "[addLogData] " + t.getLocalizedMessage());
        }
    }

    /**
     ** Send pending report, if any.
     **/
    public void sendPendingCrashReport() {
        // check initialization
        if (!_initialized) {
            return;
        }

        // Passing null sends only a report left from an earlier crash, and adds no new one.
        try {
            // check if previous crash exist
            ReportHandlerManager.getInstance().sendCrashReportIfCrashedBefore(null);
        }
        catch (Throwable t) {
            Log.e("MobileReportLib", "[sendPendingCrashReport] " + t.getLocalizedMessage());
        }
    }

    /**
     ** Send java crash report.
     **
     ** @param throwable Throwable object.
     **/
    public void sendCrashReport(Throwable throwable) {
        sendCrashReport(throwable, null);
    }

    /**
     ** Sends a crash report from a throwable object with a custom service name.
     **
     ** @param throwable Throwable object
     ** @param serviceName You may specify a different service name for this report only.
     **                    If null, the service used in initializeLibrary() is used.
     **/
    public void sendCrashReport(Throwable throwable, String serviceName) {
        // check initialization
        if (!_initialized) {
            return;
        }

        // A null throwable is ignored without logging.
        if (throwable == null) {
            return;
        }

        try {
            ReportHandlerManager reportHandlerManager = ReportHandlerManager.getInstance();
            CrashReportDataFactory crashReportDataFactory = reportHandlerManager.getCrashReportDataFactory();

            // create crash data with factory
            CrashReportInfo crashReportInfo = crashReportDataFactory.createCrashData(throwable);

            // A null or empty name keeps the service name the factory set at initialization.
            if (!TextUtils.isEmpty(serviceName)) {
                crashReportInfo.put(ReportField.SERVICE, serviceName);
            }

            // KEY is overwritten, so caught exceptions are always filed as
            // AND_CUSTOM_CAUGHT_EXCEPTION, whatever type getErrorType picked.
            crashReportInfo.put(ReportField.KEY, CrashReportInfo.AND_CUSTOM_CAUGHT_EXCEPTION);

            // check if previous crash exist
            reportHandlerManager.sendCrashReportIfCrashedBefore(crashReportInfo);
        }
        catch (Throwable t) {
            Log.e("MobileReportLib", "[sendCrashReport] " + t.getLocalizedMessage());
        }
    }
}
