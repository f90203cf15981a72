package com.mivorio.dev804224.app927803;

import android.content.Context;

/**
 * The application's name, for the fallback share text.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the application label, or 0 when the label is not a resource.
     */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        if (id != 0) {
            return context.getString(id);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
