/*
 * Resolves the app's display name, preferring the label's string resource and falling back to the
 * label the package manager reports.
 */
package com.solrivo;

import android.content.Context;

/**
 * The app's own name, used where a share text has no track to name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, or 0 when the label is not a resource.
     */
    public static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The text of the given label resource; the package's label when there is none.
     */
    public static String getAppName(Context context, int appId) {
        // Only a positive id is looked up; 0, which getAppId returns when the label is literal
        // text, goes to loadLabel instead.
        if (appId > 0) {
            return context.getString(appId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
