/*
 * Builds crash reports as CrashReportInfo maps keyed by ReportField. Callers first store state
 * through the setters (service name, last WebView URL, custom data), as MobileReportLibrary does.
 * createCrashData then combines that state with the throwable, build constants, memory, storage,
 * battery, screen, locale, network and custom-log data in a new map. The stored URL drives the
 * host and referer fields and the WebView branch of error classification. Collection runs in a
 * single try block, so a failure ends it early and the partly filled map is still returned.
 */
package com.kakao.adfit.common.report.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.kakao.adfit.common.report.MobileReportLibrary;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class CrashReportDataFactory {
    // Android application context
    private final Context _context;

    // application start time
    private final Time _appStartDate;

    // url loaded in a webview
    private String _url = null;

    // service name
    private String _serviceName = null;

    //custom data
    private Map<String, String> _customData = null;

    /**
     ** Constructor
     **
     ** @param context Android application context
     ** @param appStartDate Application's start time
     **/
    public CrashReportDataFactory(Context context, Time appStartDate) {
        _context = context;
        // Kept as given and formatted only when a report is built, so it must be set before
        // createCrashData runs.
        _appStartDate = appStartDate;
    }


    /**
     ** Set Service Name.
     **
     ** @param serviceName Service Name.
     **/
    public void setServiceName(String serviceName) {
        // Read by every later createCrashData call; a null value is still stored under SERVICE,
        // because EnumMap accepts null values.
        _serviceName = serviceName;
    }

    /**
     ** Get Service Name.
     **/
    public String getServiceName() {
        return _serviceName;
    }

    /**
     ** Set the webview URL
     **
     ** @param url webview URL.
     **/
    public void setWebviewUrl(String url) {
        // Fed by MobileReportLibrary.setCurrentWebViewUrl. A non-null value turns on WebView
        // classification in getErrorType and supplies the HOST and REFERER fields.
        _url = url;
    }

    /**
     ** Set Custom data.
     **
     ** @param customData custom data.
     **/
    public void setCustomData(Map<String, String> customData) {
        // Keeps the caller's map reference, so later changes to that map show up in reports built
        // afterwards.
        _customData = customData;
    }

    /**
     ** Create data from a throwable object.
     **
     ** @param throwable Throwable
     **
     ** @return New crash report info object.
     **/
    public CrashReportInfo createCrashData(Throwable throwable) {
        // create new crash info
        CrashReportInfo crashReportData = new CrashReportInfo();

        // Collecting meta data
        try {
            // dynamic data
            //====================================================================================
            crashReportData.put(ReportField.SERVICE, _serviceName);
            // Goes through the library singleton, so this reports the same string as
            // MobileReportLibrary.getVersion.
            crashReportData.put(ReportField.__REPORT_LIB_VERSION, MobileReportLibrary.getInstance().getVersion());
            crashReportData.put(ReportField.__OS, "android");

            // With a null throwable the KEY, HOST, REFERER and stack-trace fields are left out,
            // but all device data below is still collected.
            if (throwable != null) {
                // key
                String errorType = getErrorType(throwable);
                // MobileReportLibrary.sendCrashReport overwrites this KEY with
                // AND_CUSTOM_CAUGHT_EXCEPTION after the map is built.
                crashReportData.put(ReportField.KEY, errorType);

                // host
                String host = getHost();
                // getHost returns "" when no URL is set and null for a malformed URL; both skip
                // HOST and REFERER, so REFERER is only present alongside a host.
                if (TextUtils.isEmpty(host) == false) {
                    crashReportData.put(ReportField.HOST, host);
                    crashReportData.put(ReportField.REFERER, _url);
                }

                // Set Stack trace
                crashReportData.put(ReportField.__STACK_TRACE, getStackTrace(throwable));
            }

            // An empty map is skipped; otherwise its entries become one JSON object string.
            if (_customData != null && _customData.size() > 0) {
                crashReportData.put(ReportField.__USER_CUSTOM_DATA, new JSONObject(_customData).toString());
            }

            crashReportData.put(ReportField.__PACKAGE_NAME, "com.kakao.adfit.ads");
            // format3339(false) writes a full date and time rather than a date only.
            crashReportData.put(ReportField.__APP_START_DATE, _appStartDate.format3339(false));

            // build information
            crashReportData.put(ReportField.__PHONE_MODEL_ID, Build.MODEL);
            crashReportData.put(ReportField.__BRAND, Build.BRAND);
            crashReportData.put(ReportField.__SDK_VERSION, Build.VERSION.RELEASE);
            crashReportData.put(ReportField.__CPU_ABI, Build.CPU_ABI);

            // CPU_ABI2 is read only on API level 8 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                crashReportData.put(ReportField.__CPU_ABI2, Build.CPU_ABI2);
            }

            crashReportData.put(ReportField.__DISPLAY, Build.DISPLAY);

            // orientation
            if (_context.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                crashReportData.put(ReportField.__UI_ORIENTATION, "Portrait");
            }
            else {
                // Every orientation other than portrait, including undefined, is reported as
                // Landscape.
                crashReportData.put(ReportField.__UI_ORIENTATION, "Landscape");
            }

            // memory
            crashReportData.put(ReportField.__FREE_RAM_PERCENT, String.format("%.1f%%", MemoryUsageUtil.getAvailableMemoryPercent(_context)));
            // String.format uses the default locale, so the decimal separator can be a comma in
            // some locales.
            crashReportData.put(ReportField.__FREE_RAM_SIZE, String.format("%.1f MB", MemoryUsageUtil.getAvailableMemorySize(_context)));
            crashReportData.put(ReportField.__TOTAL_RAM_SIZE, String.format("%.1f MB", MemoryUsageUtil.getTotalMemorySize()));

            // internal storage
            crashReportData.put(ReportField.__FREE_SPACE_PERCENT, String.format("%.1f%%", InternalStorageUsageUtil.getAvailableStoragePercent()));
            // Storage figures are written in GB, while the memory figures above are in MB.
            crashReportData.put(ReportField.__FREE_SPACE_SIZE, String.format("%.1f GB", InternalStorageUsageUtil.getAvailableStorageSize()));
            crashReportData.put(ReportField.__TOTAL_SPACE_SIZE, String.format("%.1f GB", InternalStorageUsageUtil.getTotalStorageSize()));

            // Date
            Time curDate = new Time();
            curDate.setToNow();
            // Stamped when this method runs, which for a report built later is the build time
            // rather than the moment of failure.
            crashReportData.put(ReportField.__APP_CRASH_DATE, curDate.format3339(false));

            // installation
            crashReportData.put(ReportField.__INSTALLATION_ID, Installation.id(_context));

            // device features
            crashReportData.put(ReportField.__DEVICE_FEATURES, DeviceFeatureUtil.getAvailableFeatures(_context));

            // device/os/environment
            crashReportData.put(ReportField.__ENVIRONMENT, MethodRetrieverUtil.getMethodAndResults(Environment.class));

            // app version name
            crashReportData.put(ReportField.__APP_VERSION_NAME, "3.0.2");

            // Set a Network Connection Information
            crashReportData.put(ReportField.__NETWORK, getNetworkType());

            // app version code
            crashReportData.put(ReportField.__APP_VERSION_CODE, "1");

            // check Battery Status
            //====================================================================================
            // The battery percentage is acquiring
            Intent batteryIntent = _context.registerReceiver(
                    null
                    , new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            );

            // A null receiver returns the sticky battery intent without registering anything. If
            // no intent comes back, the next read throws, and the outer catch ends collection
            // here.
            int level=batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // Calculate the charge percentage.
            if(level==-1||scale==-1){
                crashReportData.put(ReportField.__BATTERY_STATUS, "N/A");
            }else{
                // Level over scale as a percentage, e.g. level 45 and scale 100 gives "45.0%"; a
                // missing extra (-1) gives "N/A".
                crashReportData.put(ReportField.__BATTERY_STATUS, String.format("%.1f%%", (((float) level/(float) scale)*100.0f)));
            }

            // Check the charge status
            Intent intent = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // A second sticky query reads the plug source, and only AC or USB count as "Yes"; any
            // other value, including -1 when the extra is absent, gives "No".
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                // Are we charging via AC or USB?
                crashReportData.put(ReportField.__PLUGGED_IN, "Yes");
            }
            else {
                crashReportData.put(ReportField.__PLUGGED_IN, "No");
            }

            // Check if a debugger is connected
            //====================================================================================
            if(Debug.isDebuggerConnected()) {
                // Reflects whether a debugger is attached at the moment of collection.
                crashReportData.put(ReportField.__DEBUGGER_ATTACHED, "Yes");
            } else {
                crashReportData.put(ReportField.__DEBUGGER_ATTACHED, "No");
            }

            // Device Localize Information
            //====================================================================================
            // locale
            crashReportData.put(ReportField.__REPORT_LOCALE, _context.getApplicationContext().getResources().getConfiguration().locale.getDisplayName());

            // Timezone
            crashReportData.put(ReportField.__TIME_ZONE, TimeZone.getTimeZone(TimeZone.getDefault().getID()).getDisplayName());

            // Check screen information
            //====================================================================================
            // screen resolution (width, height)
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(metrics);
            // Pixel sizes of the default display as reported by the window manager.
            crashReportData.put(ReportField.__SCREEN_WIDTH, Integer.toString(metrics.widthPixels));
            crashReportData.put(ReportField.__SCREEN_HEIGHT, Integer.toString(metrics.heightPixels));

            // get Screen Brightness
            int curBrightnessValue = android.provider.Settings.System.getInt(_context.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, -1);
            // The raw setting is divided by 256. For example, 128 gives "50.0%", 255 gives
            // "99.6%", and a missing setting (-1) gives "-0.4%".
            crashReportData.put(ReportField.__SCREEN_BRIGHTNESS, String.format("%.1f%%", (float) (curBrightnessValue/256.0*100.0)));

            // Get the Uptime
            //====================================================================================
            // elapsedRealtime counts from boot, including deep sleep. e.g. 90,061,000 ms is 90,061
            // s, which gives "01 days 01:01". Seconds are dropped and days wrap after 365.
            long elapsedMilliSeconds = SystemClock.elapsedRealtime(); // The elapsed time since the device booted in milliseconds
            long elapsedSeconds = elapsedMilliSeconds / 1000L;
            long minutes = elapsedSeconds / 60L % 60L;
            long hours = elapsedSeconds / (60L * 60) % 24L;
            long days = elapsedSeconds / (24L * 60 * 60) % 365L;

            crashReportData.put(ReportField.__UPTIME, String.format("%02d days %02d:%02d", days, hours, minutes));

            // Check currency
            //====================================================================================
            NumberFormat defaultFormat = NumberFormat.getCurrencyInstance();
            // Symbol of the currency for the default locale's currency format.
            crashReportData.put(ReportField.__CURRENCY, defaultFormat.getCurrency().getSymbol());

            // Checks if the device has a proximity sensor
            //====================================================================================
            SensorManager sensorManager = (SensorManager) _context.getSystemService(Context.SENSOR_SERVICE);
            Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            // getDefaultSensor returns null when the device has no proximity sensor.
            if ( proximitySensor != null ) {
                crashReportData.put(ReportField.__PROXIMITY_SENSOR_ENABLED, "Yes");
            } else {
                crashReportData.put(ReportField.__PROXIMITY_SENSOR_ENABLED, "No");
            }


            // Custom log
            //====================================================================================
            crashReportData.put(ReportField.__CUSTOM_LOG_DATA, CustomLogUtil.getLogs());

            // application package name
            //====================================================================================
            crashReportData.put(ReportField.ADFIT_PACKAGE_NAME, _context.getPackageName());

            // application version name
            String app_version_name = CrashReportLibraryUtils.getVersionName(_context);
            // Version name of the host application, with "not set" when the package lookup yields
            // none.
            crashReportData.put(ReportField.ADFIT_APP_VERSION_NAME, app_version_name != null ? app_version_name : "not set");
        }
        catch (Throwable t) {
            // Any failure stops collection at the failing field; fields already put are kept and
            // the map is returned, never null.
            Log.e("MobileReportLib", "[createCrashData] " + t.getMessage());
        }

        // return crash informations
        return crashReportData;
    }

    /**
     ** Get the connected network type
     ** Check the network connection status as the below.
     ** Network not available: No network activated
     ** In the case of a mobile network: mobile
     ** Any other connected network: wifi
     **/
    private String getNetworkType() {
        // Returns explanatory text instead of a network type when the context or manager is
        // missing.
        if (_context == null) return "Context was not given";

        // ConnectivityManager
        ConnectivityManager connectionManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectionManager == null) return "Couldn't get the connection manager";

        NetworkInfo networkInfo = connectionManager.getActiveNetworkInfo();
        String networkType = null;

        // Extract a network type
        if (networkInfo != null && networkInfo.isConnected()) {
            String netName = networkInfo.getTypeName();
            // Only the exact type name "MOBILE" counts as mobile; any other connected type, e.g.
            // ethernet, is reported as wifi.
            if (netName.equals("MOBILE")) networkType = CrashReportInfo.NETWORK_TYPE_MOBILE;
            else networkType = CrashReportInfo.NETWORK_TYPE_WIFI;
        }
        else networkType = CrashReportInfo.NETWORK_TYPE_UNDEFINED;

        return networkType;
    }

    /**
     ** Get the host from the URL.
     **
     ** @return get the host from _url; If _url is null, return an empty string.
     **/
    private String getHost(){
        if(_url == null){
            // An empty string, not null, so createCrashData skips HOST and REFERER when no URL was
            // ever set.
            return "";
        }
        else{
            String host = null;

            try {
                URL url = new URL(_url);
                host = url.getHost();
            }
            catch (MalformedURLException e) {
                // A malformed URL is only logged at debug level, and host stays null.
                Log.d("MobileReportLib", "[getHost] " + e.getLocalizedMessage());
            }

            return host;
        }
    }

    /**
     ** Get the error type from throw object.
     **
     ** @param throwable Catched throwable object.
     **
     ** @return Error type; AND_JAVA_WEBVIEW_ERROR, AND_JAVA_NULL_POINTER_ACCESS, AND_JAVA_OUT_OF_MEMORY, AND_JAVA_GENERAL_ERROR
     **/
    private String getErrorType(Throwable throwable){
        String errorType = null;

        // Classification as a WebView error needs a stored URL. Each frame's class name is
        // lowercased and checked for "webkit" or "webview". A frame in android.webkit.WebView
        // therefore wins even for a NullPointerException. Only the top-level throwable's frames
        // are checked, not those of its causes.
        if(_url != null){
            StackTraceElement[] stackTraceArray = throwable.getStackTrace();
            for(StackTraceElement element : stackTraceArray){
                if(element.getClassName().toLowerCase().contains("webkit") ||
                        element.getClassName().toLowerCase().contains("webview")){

                    errorType = CrashReportInfo.AND_JAVA_WEBVIEW_ERROR;
                    break;
                }
            }
        }

        if(errorType == null){
            // instanceof also matches subclasses; anything neither a NullPointerException nor an
            // OutOfMemoryError is a general error.
            if (throwable instanceof NullPointerException) {
                errorType = CrashReportInfo.AND_JAVA_NULL_POINTER_ACCESS;
            }
            else if (throwable instanceof OutOfMemoryError) {
                errorType = CrashReportInfo.AND_JAVA_OUT_OF_MEMORY;
            }
            else {
                errorType = CrashReportInfo.AND_JAVA_GENERAL_ERROR;
            }
        }

        return errorType;
    }


    /**
     * Join the non-empty native stack trace lines, one per line.
     */
    public String getNativeStackTrace(String[] stacktraces) {
        // Null or empty entries are skipped and every kept line ends in '\n', e.g. {"a", "", null,
        // "b"} gives "a\nb\n".
        StringWriter result = new StringWriter();
        for (String stacktrace : stacktraces) {
            if (TextUtils.isEmpty(stacktrace) == false) {
                result.write(stacktrace);
                result.append('\n');
            }
        }
        return result.toString();
    }


    /**
     ** get Stack Trace
     ** @param throwable
     ** @return StackTrace
     **/
    private static String getStackTrace(Throwable throwable) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        Throwable cause = throwable;
        while (cause != null) {
            // printStackTrace already includes a "Caused by" section for each cause, so for A
            // caused by B, B's frames appear inside A's output and again in B's own.
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        // Closing flushes the PrintWriter into the StringWriter before its text is read.
        printWriter.close();
        return result.toString();
    }

    public String getAppVersionName(){
        // Null when the package lookup fails.
        return CrashReportLibraryUtils.getVersionName(_context);
    }

    public String getAppBuildCode(){
        // The version code is -1 when the lookup fails, which gives the string "-1".
        return String.format("%d", CrashReportLibraryUtils.getVersionCode(_context));
    }

    public String getInstallationID(){
        return Installation.id(_context);
    }

    public String getTimeZone(){
        // Same display name that createCrashData stores under __TIME_ZONE.
        return TimeZone.getTimeZone(TimeZone.getDefault().getID()).getDisplayName();
    }
}
