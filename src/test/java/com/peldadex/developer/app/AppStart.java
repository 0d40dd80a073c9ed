/*
 * Runs as one Robolectric test with native graphics on a 360×640 dp xhdpi screen. It finds the
 * launcher activities through the package manager and starts each one fully. It lets Host and then
 * the main looper finish their queued work, and only then records the screen. Each screen's files
 * are named after the activity's simple class name.
 */
package com.peldadex.developer.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * The app's start (README, "Start"): launches each launcher activity of the manifest as the phone's
 * launcher does, with the host's part done by Host, and writes what each screen shows to
 * target/start/: its texts and a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = Host.forApp(app);
        File out = new File("target/start");
        // The result of mkdirs is ignored; a folder left from an earlier run is simply reused.
        out.mkdirs();
        // Limited to this app's package, so only its own launcher entries are started.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo screen : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent launch = new Intent(launcher).setClassName(app, screen.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() drives the activity through create, start and resume and makes it visible,
            // as a real launch would.
            Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
            host.run();
            // Host work can post to the main thread, so the looper is drained after it.
            shadowOf(Looper.getMainLooper()).idle();

            String name = activity.getClass().getSimpleName();
            View root = activity.getWindow().getDecorView();
            // The title comes first, then the visible texts in view-tree order.
            try (PrintWriter texts = new PrintWriter(new File(out, name + ".txt"), StandardCharsets.UTF_8.name())) {
                texts.println(activity.getTitle());
                writeTexts(root, texts);
            }
            // At xhdpi's 2 pixels per dp, a full 360×640 dp window is 720×1280 pixels.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
                // PNG is lossless, so the quality argument has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Started " + name + ": " + new File(out, name + ".png"));
        }
    }

    /**
     * Walks the tree depth-first in child order and skips any view that is invisible or gone, with
     * all its children. Any TextView with text is written, including the labels of buttons.
     */
    private static void writeTexts(View view, PrintWriter texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
