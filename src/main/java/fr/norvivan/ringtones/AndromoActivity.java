/*
 * Base for the list screens that sets content, toolbar and Up navigation in a fixed order.
 * onCreate lets the subclass set its content view, installs the R.id.toolbar view as the support
 * action bar when the subclass enables it, and then turns on Up if the subclass reports a
 * reachable parent. NavigationHelper answers that question by checking the subclass's parent class
 * names against the activities the app declares.
 */
package fr.norvivan.ringtones;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the list screens: sets the content through {@link #setContentView()}, makes the
 * {@code R.id.toolbar} Toolbar the action bar and shows Up when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Up is shown only when a class named by {@link #getParentClassNamesArray()} is an activity of
     * this app.
     */
    public static class NavigationHelper {
        /**
         * The theme name the callers pass does not change the answer.
         */
        public boolean isParentReachable(Activity activity, String themeName) {
            // The cast requires the activity to extend AndromoActivity, or a ClassCastException is
            // thrown. Names are tried in array order and the first one that resolves wins; an
            // empty array falls through to false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // The ComponentName pairs each name with this app's package, so only
                    // activities declared by this app resolve. Any other name throws
                    // NameNotFoundException and the loop tries the next one.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view is set before any lookup, because the toolbar exists only once the
        // subclass has inflated its layout.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Sets the title shown in the toolbar.
     */
    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    /**
     * Ends a subclass's menu set-up: the menu it filled with the inflater is shown unless hide.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hide) {
        // Short-circuit evaluation means a hidden menu never reaches the framework call; false is
        // returned and the menu is not displayed.
        return !hide && super.onCreateOptionsMenu(menu);
    }

    /**
     * Hook for screens that place their ad after the content; the base has no ad of its own.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the content view of the screen.
     */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Receives the toolbar's dark and primary colours; -1 means none.
     */
    protected abstract void onToolbarSwatchReady(int darkColor, int primaryColor);
}
