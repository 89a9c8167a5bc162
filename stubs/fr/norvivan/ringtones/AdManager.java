// Stand-in for the ad network's AdManager: it shows no ads and leaves the ad layout empty.
package fr.norvivan.ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void attach(Activity activity, LinearLayout adLayout) {
    }

    public static void resume() {
    }
}
