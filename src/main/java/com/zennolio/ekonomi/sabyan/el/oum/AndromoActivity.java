package com.zennolio.ekonomi.sabyan.el.oum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. onCreate lays out the screen through its setContentView() hook
 * and sets up the action bar; once the bar's colours are known the screen gets them through
 * onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent screen that can be started.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when the activity names a parent class (getParentClassNamesArray) that resolves to
         * a declared activity. The navigation style, such as "material", does not change the
         * answer.
         */
        public boolean isReachable(Activity activity, String style) {
            if(activity instanceof AndromoActivity) {
                final String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
                if(classNames!=null) {
                    for(String className : classNames) {
                        final Intent intent = new Intent().setClassName(activity, className);
                        if(intent.resolveActivity(activity.getPackageManager())!=null)
                            return true;
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            if(isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's own onCreate has built its views by now, so it gets the bar's colours here: the
     * bar's background (the theme's colorPrimary) and its title colour.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        final ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null && isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                                 ThemeUtils.getPrimaryTextColor(actionBar.getThemedContext()));
        }
    }

    /**
     * The bar's Up arrow returns to the screen below.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * The screen's options menu is complete as the screen inflated it: the base adds no items of
     * its own, whatever addContribute says.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addContribute) {
        return true;
    }

    /**
     * The hook for ads that load after the screen is shown. The base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Lays out the screen; onCreate calls it first.
     */
    protected abstract void setContentView();

    /**
     * Called with the bar's background colour and its title colour.
     */
    protected abstract void onToolbarSwatchReady(int swatchRgb, int titleTextColor);

    /**
     * False hides the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * A detail screen always shows the Up arrow.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    /**
     * The class names of the screen's parent screens.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * True when the screen colours its window itself; either way the base leaves the window's
     * colours to the theme.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The screen's name and kind, for analytics; the app reports none.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
