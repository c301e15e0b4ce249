/*
 * Base for the app's screens that sets each one up in onCreate, applies toolbar colours after
 * creation and handles the Up button. Subclasses supply the layout, the toolbar switch and the
 * parent list through the abstract hooks. Up runs through ParentReachability.findParent, which
 * scans getParentClassNamesArray() in order and keeps the first name the package manager knows as
 * an activity of this app, other than the screen itself. onOptionsItemSelected then brings that
 * parent to the top of the task.
 */
package com.solrivo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the screen's layout and toolbar, and takes Up back to the
 * first parent named by getParentClassNamesArray() that the app holds.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent that Up leads to.
     */
    public static class ParentReachability {
        public boolean isReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Names are tried in array order and the first match wins. getActivityInfo throws
         * NameNotFoundException for a class not declared as an activity, and the loop moves on to
         * the next name. The screen's own class is skipped, so a screen never names itself.
         * Example: for {own class, X} with X declared, X is returned; with X undeclared the result
         * is null.
         */
        static ComponentName findParent(AndromoActivity activity) {
            for (String className : activity.getParentClassNamesArray()) {
                ComponentName parent = new ComponentName(activity, className);
                try {
                    if (!className.equals(activity.getClass().getName())) {
                        activity.getPackageManager().getActivityInfo(parent, 0);
                        return parent;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next name.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With the toolbar enabled, the Up arrow shows only when the subclass reports a
            // reachable parent; otherwise the whole bar is hidden.
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's onCreate has built its views by now, so the toolbar colours can be applied
     * to them; ads are loaded once the first frame is up.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The isFinishing check skips the ad load when the screen was finished before the
                // posted task ran.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = ParentReachability.findParent(this);
            if (parent != null) {
                Intent intent = new Intent().setComponent(parent);
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task and removes the
                // screens above it, instead of stacking a new copy; this screen then finishes.
                // Without a parent, the tap falls through to the default handling.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * The toolbar's colours: background is its background colour, or -1 for none; foreground is
     * the colour drawn on it, or -1 to take it from R.attr.toolbar_theme.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);
}
