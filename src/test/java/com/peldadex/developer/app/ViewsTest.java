/*
 * Drives the app's own views and store-link code under Robolectric on a 1080 by 1920 dp screen at
 * mdpi, where one dp is one pixel, so the sizes below are plain pixels. Each test builds its views
 * inside an Activity, measures or attaches them, and asserts the resulting size, column count,
 * adapter, title wrapping or started intent. The Google Play tests turn on activity checking, so a
 * link that nothing can open fails as it would on a device; which link resolves then decides
 * between the store page, its web page and a toast.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The views and the Google Play action, each through its own code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp-mdpi")
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test, so every test gets its own activity,
     * already set up.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void anAspectRatioImageViewTakesItsDrawablesRatio() {
        // Worked example: EXACTLY fixes the width at 300 and the drawable is 100 by 50, so the
        // height is 300 × 50 / 100 = 150, inside the AT_MOST limit of 1000.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build();
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        // A ColorDrawable has no intrinsic size of its own, so the overrides supply the 2:1 ratio.
        ColorDrawable drawable = new ColorDrawable(0xff3f51b5) {
            @Override
            public int getIntrinsicWidth() {
                return 100;
            }

            @Override
            public int getIntrinsicHeight() {
                return 50;
            }
        };
        image.setImageDrawable(drawable);
        image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, image.getMeasuredWidth());
        assertEquals(150, image.getMeasuredHeight());

        // A reference view that is no ancestor leaves the bounds of the measure spec.
        AttributeSet bounded = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.referenceView, "@id/audio_download_notification").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView inWindow = new AspectRatioImageView(activity, bounded);
        inWindow.setImageDrawable(drawable);
        activity.setContentView(inWindow);
        inWindow.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Still 150 rather than half of it: with the reference view not found, the 0.5 ratio does
        // not change the result.
        assertEquals(150, inWindow.getMeasuredHeight());
    }

    @Test
    public void aGridWidensItsColumnsToTheRecyclerViewsWidth() {
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(grid);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recycler, new FrameLayout.LayoutParams(1440, 100));
        activity.setContentView(frame);
        // Layout and any work posted to the main looper run on idle, before spanCount is read.
        shadowOf(Looper.getMainLooper()).idle();
        // 1080 px / 3 columns = 360 px a column; 1440 px hold 4 of those.
        assertEquals(4, grid.spanCount);

        // Attached again, the list still holds 4 columns of that width.
        frame.removeView(recycler);
        // Removing and re-adding runs the detach and attach callbacks again; the count must come
        // out 4 again, not build on the earlier value.
        frame.addView(recycler, new FrameLayout.LayoutParams(1440, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, grid.spanCount);
    }

    @Test
    public void aDetachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setAdapter(new PlaylistAdapter(activity, null, null, PlaylistTest.threeTracks(), R.layout.audio_list_row_audioplayer_1620229194_96f3be601b));
        LinearLayout root = new LinearLayout(activity);
        root.addView(recycler);
        activity.setContentView(root);
        assertEquals(3, recycler.getAdapter().getItemCount());
        // Removing the list detaches it from the window, which is expected to clear its adapter,
        // so getAdapter returns null.
        root.removeView(recycler);
        assertNull(recycler.getAdapter());
    }

    @Test
    public void aCheckboxPreferencesLongTitleWraps() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A preference title long enough to need a second line on a phone");
        // Calling getView with no row to reuse inflates and binds a new row, so the title view
        // exists to inspect.
        View row = preference.getView(null, new LinearLayout(activity));
        assertFalse(((TextView) row.findViewById(android.R.id.title)).isSingleLine());
    }

    @Test
    public void theGooglePlayActionOpensTheStorePageOrItsWebPage() {
        // With checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException instead of being recorded.
        shadowOf(app).checkActivities(true);
        // Registers a browser that handles only http VIEW intents: market links still resolve to
        // nothing, so the action has to fall back to the web page.
        ActivityInfo browser = new ActivityInfo();
        browser.packageName = "browser";
        browser.name = "browser.Main";
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser.getComponentName());
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser.getComponentName(), web);

        new GoogleplayAction().runIntent(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.peldadex.developer.app"), opened.getData());
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aStorePageThatNothingOpensGivesAToast() {
        shadowOf(app).checkActivities(true);
        // With no activities registered, neither link resolves, so the helper shows the toast.
        MarketLinkHelper.openLink(app, "market://details?id=x", "http://play.google.com/store/apps/details?id=x");
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());
        // Worked examples of the id mapping: a collection path gives an empty id, and details?id=x
        // gives android?p=x.
        assertEquals("", MarketLinkHelper.toAmazonId("collection/topselling_free"));
        assertEquals("android?p=x", MarketLinkHelper.toAmazonId("details?id=x"));
    }
}
