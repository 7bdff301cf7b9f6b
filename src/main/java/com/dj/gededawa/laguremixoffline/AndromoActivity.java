/*
 * Gives every screen the same create sequence: the subclass supplies its layout through
 * setContentView(), then the status bar colour, toolbar and Up button are set from overridable
 * flags that all default to off. After onCreate, a posted task calls onDelayedAdLoad. In
 * onPostCreate the toolbar's colours, resolved from theme attributes, are passed to
 * onToolbarSwatchReady. Up in the options menu finishes the screen rather than starting a parent.
 * ActivityHelper checks whether a listed parent class exists in the app's package.
 */
package com.dj.gededawa.laguremixoffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title and Up button,
 * and tells the screen the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar lookup below; a layout without
        // R.id.toolbar leaves the screen with no support action bar.
        setContentView();
        if (!getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(MaterialColors.getColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        // Posting to the decor view runs the call on a later turn of the main thread, after
        // onCreate has returned; the isFinishing check skips it for a screen closed during create.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) onDelayedAdLoad();
            }
        });
    }

    /**
     * The toolbar's colours go to the screen once its own onCreate has built its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && findViewById(R.id.toolbar) != null) {
            int themeResId = MaterialColors.getResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute (resource id 0), controlsColor is -1, and subclasses
            // receive that as the controls colour.
            int controlsColor = themeResId != 0
                    ? MaterialColors.getTextColor(MaterialColors.getThemedContext(this, themeResId)) : -1;
            onToolbarSwatchReady(MaterialColors.getColor(this, R.attr.colorPrimary), controlsColor);
        }
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * True when the screen colours its window itself; otherwise the status bar takes the
     * theme's dark primary colour.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the toolbar is set, with its background colour and the colour for controls.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
    }

    /**
     * The simple class names of the screens this one may go Up to.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Called after the first layout, when ads may load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts only when isParentReachable is true; finishing returns to whatever screen is
        // below on the back stack instead of starting a parent.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class ActivityHelper {

        /**
         * True when another screen than this one is listed as its parent, in the app's package.
         */
        boolean isReachable(AndromoActivity activity, String style) {
            // Names are resolved relative to getPackageName(), e.g. "Main" becomes the package
            // name plus ".Main".
            for (String name : activity.getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                // The screen's own class is skipped, so a screen that lists itself does not count;
                // a name that loads but is not an Activity also gives no match.
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        if (Activity.class.isAssignableFrom(Class.forName(className))) return true;
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }
}
