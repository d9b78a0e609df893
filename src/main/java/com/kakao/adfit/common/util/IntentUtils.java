/*
 * Decides whether a link should leave the app and, when it should, starts the matching activity in
 * the same call. Each public check first filters by scheme, then builds an intent and hands it to
 * one helper that both queries the package manager and starts the activity, so a true answer means
 * an activity was started. canResolveUriScheme takes schemes that are neither web nor intent; the
 * other two take intent: links, kept with or stripped of their named package.
 */
package com.kakao.adfit.common.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Links that another app handles: the canResolveUri... checks start that app and answer true;
 * plain http and https links answer false, as the in-app browser loads them itself.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        return intent != null && !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    private static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        // A link with no scheme counts as a web link and is left to the in-app browser.
        return scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static boolean startIfResolvable(Context context, Intent intent) {
        if (!canResolveIntent(context, intent)) {
            return false;
        }
        // Android requires a new task when an activity is started from a context that is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    private static Intent parseIntentUri(String uriString) {
        try {
            return Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            // A malformed intent: link becomes null, which canResolveIntent answers with false.
            return null;
        }
    }

    /**
     * A link of another scheme (market:, tel:, an app's own) that an installed app views.
     */
    public static boolean canResolveUriScheme(Context context, String uriString) {
        Uri uri = Uri.parse(uriString);
        if (isWebLink(uri) || "intent".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        return startIfResolvable(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * An intent: link whose target app is installed.
     */
    public static boolean canResolveUriPackage(Context context, String uriString) {
        if (!"intent".equalsIgnoreCase(Uri.parse(uriString).getScheme())) {
            return false;
        }
        return startIfResolvable(context, parseIntentUri(uriString));
    }

    /**
     * An intent: link whose target app is missing, answered by another app for the same action.
     */
    public static boolean canResolveUriAction(Context context, String uriString) {
        Intent intent = "intent".equalsIgnoreCase(Uri.parse(uriString).getScheme()) ? parseIntentUri(uriString) : null;
        // Without a named package there is nothing to widen, so this case answers false.
        if (intent == null || intent.getPackage() == null) {
            return false;
        }
        // Clearing package and component lets any installed app that handles the same action and
        // data resolve the intent.
        intent.setPackage(null);
        intent.setComponent(null);
        return startIfResolvable(context, intent);
    }
}
