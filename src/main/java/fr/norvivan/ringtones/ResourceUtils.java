/*
 * Both helpers resolve to the app_name string resource; getAppNameId ignores its context, and
 * getAppName loads whatever string id it is given.
 */
package fr.norvivan.ringtones;

import android.content.Context;

/**
 * The app's name, used where a text has nothing better to name.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int appNameId) {
        return context.getString(appNameId);
    }
}
