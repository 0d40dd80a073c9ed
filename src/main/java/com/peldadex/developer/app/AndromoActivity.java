package com.peldadex.developer.app;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout through its setContentView() hook, shows the
 * action bar with the screen's title, hands the bar's colour to onToolbarSwatchReady, goes Up to
 * a parent screen, and calls onDelayedAdLoad once the screen is shown.
 */
public abstract class AndromoActivity extends Activity {

    /** Tells whether a screen's parent screens include one of this app that Up can open. */
    public static class ParentChecker {
        /**
         * Reachable exactly when some listed parent class resolves to an activity of this app.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return activity.findParentComponent() != null;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialHelperBase interstitial;

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // isParentReachable() is false unless a screen overrides it, so by default there
                // is no Up arrow.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Once the screen has built its views, they take the bar's colour; then ads may load. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue colorPrimary = new TypedValue();
        // resolveRefs is true, so data holds the final colour rather than a reference to it.
        boolean hasColor = getTheme().resolveAttribute(android.R.attr.colorPrimary, colorPrimary, true);
        if (getHandleCustomWindowColor() && hasColor) {
            getWindow().setStatusBarColor(colorPrimary.data);
        }
        // darkColor is always -1 here. -1 is also the int of opaque white, so a white primary
        // colour reads the same as "the theme decides".
        onToolbarSwatchReady(hasColor ? colorPrimary.data : -1, -1);
        // Posted to the main looper, so the ads load only after onPostCreate and the current
        // message finish. A screen that finishes before the post runs loads no ads, and onDestroy
        // drops the post.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && !isDestroyed()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** A loaded interstitial shows as the user leaves the screen with Back. */
    @Override
    public void onBackPressed() {
        // Only when show() succeeds does the screen finish behind the ad; an ad that is not loaded
        // or fails to show leaves Back to behave as usual.
        if (interstitial != null && interstitial.isLoaded() && interstitial.show(this)) {
            finish();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad-load post so that it cannot run on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        if (interstitial != null) {
            interstitial.release();
            interstitial = null;
        }
        super.onDestroy();
    }

    /**
     * The action bar's colours: lightColor is the bar's own, darkColor the one for its icons and
     * text; -1 when the theme decides.
     */
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The screen's menu is shown when show is set. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // Activity's own onCreateOptionsMenu returns true, so by default the result comes down to
        // show.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ComponentName parent = findParentComponent();
            if (parent != null) {
                // CLEAR_TOP: if the parent is already in the task, the screens above it close
                // instead of a second copy being stacked; this screen then finishes.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is shown; the interstitial loads here, and screens load their banners. */
    public void onDelayedAdLoad() {
        // Made once per screen and reused; each call loads it again.
        if (interstitial == null) {
            interstitial = new AdMobInterstitialHelper(getString(R.string.admob_interstitial_ad_unit_id));
        }
        interstitial.loadInterstitial(this);
    }

    /** The class names of the screens this one is opened from. */
    public String[] getParentClassNamesArray() {
        // No parents by default, so Home finds none and falls through to super.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The first parent screen that is an activity of this app. */
    private ComponentName findParentComponent() {
        // The first class in the array that resolves wins.
        for (String className : getParentClassNamesArray()) {
            ComponentName component = new ComponentName(this, className);
            try {
                // Throws NameNotFoundException for a class that is not an activity declared by
                // this app.
                getPackageManager().getActivityInfo(component, 0);
                return component;
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app; the next one is tried.
            }
        }
        return null;
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Whether the status bar takes the action bar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Whether the screen shows the details of one item rather than a list. */
    protected boolean isDetailActivity() {
        return false;
    }

    /** What the screen keeps across a configuration change; handed back by the platform. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final: screens override onRetainCustomNonConfigurationInstance instead.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}
