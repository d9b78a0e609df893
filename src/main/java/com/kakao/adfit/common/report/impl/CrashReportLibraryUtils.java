package com.kakao.adfit.common.report.impl;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.Closeable;
import java.io.IOException;

/**
 ** Tools and utilities.
 **/

public class CrashReportLibraryUtils {

    /**
     ** Check if the given permission is granted by the system for the application.
     **
     ** In case the permission is not granted an alert dialog appears to notify the user of this missing permission.
     **/
    @SuppressWarnings("deprecation")
    public static boolean checkMandatoryPermission(Context context, String permission) {
        // The caller gets only false; the dialog built with the given context is the only notice
        // shown.
        if (!hasPermission(context, permission)) {
            String message = "Library requires permission " + permission + "\n" + "Please add a \"uses-permission\" element in the \"AndroidManifest.xml\" />";

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle("Error");
            alertBuilder.setMessage(message);
            alertBuilder.create().show();
            return false;
        }
        return true;
    }

    /**
     ** Check if the given permission is granted by the system for the application.
     **
     ** It will return true is permission is already granted or false if not.
     **/
    public static boolean hasPermission(Context context, String permission) {
        // Inside an IPC call this also passes when the calling process holds the permission.
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public static String getVersionName(Context context) {
        // Requires getApplicationContext to return an Application. If the package lookup fails,
        // null is returned.
        Application application = (Application)context.getApplicationContext();

        PackageManager packageManager = application.getPackageManager();
        String version = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (Exception e) {}

        return version;
    }

    public static int getVersionCode(Context context) {
        Application application = (Application)context.getApplicationContext();

        PackageManager packageManager = application.getPackageManager();
        // -1 when the package info cannot be read.
        int version = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(application.getPackageName(), 0);
            version = packageInfo.versionCode;
        }
        catch (Exception e) {}

        return version;
    }

    /**
     ** Close silently
     **/
    public static void closeQuietly(Closeable closeable) {
        // The instanceof check only skips null. IOExceptions from close are swallowed.
        if (closeable instanceof Closeable) {
            try {
                ((Closeable) closeable).close();
            } catch (IOException e) {
                // ignore
            }
        }

    }

}
