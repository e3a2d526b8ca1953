/*
 * Base screen that sets the subclass's content view in onCreate, installs the toolbar as the
 * action bar when the subclass enables it, and passes the toolbar's colours to the subclass in
 * onPostCreate. ParentChecker walks the subclass's list of parent class names to decide where Up
 * leads, and onOptionsItemSelected uses it for the Up action. setContentView() runs before the
 * toolbar lookup because the R.id.toolbar view must already be in the layout.
 */
package com.evtedor.tamilsongs;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// Base of the app's screens: content, toolbar, and the About and Settings entries of the options menu
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null unless isToolbarEnabled() was true in onCreate; onPostCreate relies on that null to
     * skip the colour callback.
     */
    protected Toolbar toolbar;

    /**
     * Answers whether a screen can navigate up to a parent.
     */
    public static class ParentChecker {

        /**
         * True if a class named in the activity's getParentClassNamesArray() is a screen of this
         * app other than the activity itself. The style names the app's navigation style and does
         * not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return getParentIntent(activity) != null;
        }

        /**
         * The intent that opens the first of those classes, or null if none is reachable.
         */
        public Intent getParentIntent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                // setClassName only names a component; the resolveActivity check against the
                // package manager confirms the class is an activity this app declares.
                Intent parent = new Intent().setClassName(activity, name);
                // The activity's own class is skipped, so a screen that lists itself never becomes
                // its own parent; the array's order decides which of several parents wins.
                if (!name.equals(activity.getClass().getName())
                        && parent.resolveActivity(activity.getPackageManager()) != null)
                    return parent;
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's content view; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called with the toolbar's background colour (-1 if it has none) and text colour once the
     * screen is created.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The Up arrow follows the subclass's isParentReachable(), which is abstract here, so
            // each screen decides how it answers.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A toolbar whose background is not a ColorDrawable (an image, a gradient or none) reports
        // -1 as its background colour.
        if (toolbar != null)
            onToolbarSwatchReady(toolbar.getBackground() instanceof ColorDrawable ? ((ColorDrawable) toolbar.getBackground()).getColor() : -1,
                    ThemeAttributes.primaryTextColor(toolbar.getContext()));
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Adds the app's own items (Settings, About) to the screen's menu; returns result.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean result) {
        // The inflated menu holds the About and Settings items handled in onOptionsItemSelected.
        // The caller's result is returned as given, so the caller still decides whether the menu
        // shows.
        inflater.inflate(R.menu.andromo_options_menu, menu);
        return result;
    }

    /**
     * Ads are not rebuilt, so there is nothing to load late.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up opens the parent, bringing an existing one to the front; without one it is Back
                Intent parent = isParentReachable() ? new ParentChecker().getParentIntent(this) : null;
                if (parent != null) {
                    // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task instead
                    // of stacking a new copy, and finish() removes this screen so Back does not
                    // return to it.
                    startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    finish();
                } else {
                    onBackPressed();
                }
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AndromoAboutActivity.class));
                return true;
            case R.id.menu_settings:
                // Settings replaces the whole content area with the preferences fragment;
                // addToBackStack lets Back restore the screen's own content.
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new AndromoPreferencesFragment()).addToBackStack(null).commit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
