/*
 * Base for screen tests: a subclass supplies the activity class, and before each test Host.forApp
 * wires the app's services, the activity is launched with the launcher's intent, and host.run
 * delivers whatever the screen started. Every gesture helper runs the host afterwards, so the
 * services have acted before a test asserts anything. A test may serve a stream status page over
 * HTTP; the server is stopped after the test.
 */
package com.peldadex.developer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

/** A player screen started as the launcher starts it, and the user's gestures on it. */
abstract class ScreenTest<A extends Activity> {
    /**
     * Row positions that the helpers and the shuffle scenario use for the asset, remote and stream
     * tracks.
     */
    static final int ASSET = 0;
    static final int REMOTE = 1;
    static final int STREAM = 2;

    final Application app = RuntimeEnvironment.getApplication();
    private final Class<A> screenClass;
    Host host;
    ActivityController<A> controller;
    A screen;
    HttpServer server;
    /**
     * Volatile because the server's handler thread increments it while the test thread reads it.
     */
    volatile int statusRequests;

    ScreenTest(Class<A> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void start() throws Exception {
        host = Host.forApp(app);
        // setup() takes the activity through create, start and resume, as the launcher would.
        controller = Robolectric.buildActivity(screenClass,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        // Delivers the intents the screen started while opening, so each test begins with its
        // services running.
        host.run();
    }

    @After
    public void stopServer() {
        // Null when the test served no status page.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the playlists' live stream's status page on 127.0.0.1:8089. */
    void serveStreamStatus(String statusLine) throws Exception {
        // The port is fixed, so a second server cannot start until the previous one is stopped in
        // stopServer.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests++;
            // The page consists only of the given status line inside a body.
            byte[] page = ("<html><body>" + statusLine + "</body></html>").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    ListView list() {
        // The view with id recycler is a ListView here, and the row helpers index its children.
        return (ListView) screen.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String rowTitle(int position) {
        // getChildAt counts only rows on screen, so a position matches the adapter position only
        // while the list is scrolled to the top.
        return ((TextView) list().getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * Shuffle > On while the remote row plays: the playing track leads the rows, and a tap plays
     * the row shown. Then Refresh: the playing row is highlighted, and Next plays the row after it.
     */
    void shuffleThenRefreshFollowsTheRows() throws Exception {
        // The remote track plays first; shuffling on is then expected to put it in the first row
        // and mark that row as activated.
        tapRow(REMOTE);
        String playing = audio().getTrackTitle();
        menu(R.id.shuffle_mode_on);
        assertTrue(list().getChildAt(0).isActivated());
        tapRow(0);
        assertEquals(rowTitle(0), audio().getTrackTitle());

        // After Refresh the playing track is back in the remote row and highlighted, and Next
        // plays the stream row after it.
        menu(R.id.refresh);
        assertEquals(playing, rowTitle(REMOTE));
        assertTrue(list().getChildAt(REMOTE).isActivated());
        click(R.id.next);
        assertEquals(rowTitle(STREAM), audio().getTrackTitle());
    }

    void tapRow(int position) throws Exception {
        list().getChildAt(position).performClick();
        // Starting a track or a service is only queued by the gesture; this delivers it before the
        // caller asserts.
        host.run();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
        // The list lays its rows out again on the next frame.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    void menu(int id) throws Exception {
        // The item comes from the options menu Robolectric captured for the screen, so it goes to
        // the same handler a real tap would reach.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.run();
    }

    Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row fills the builder through the screen's context-menu callback, giving the items a
        // user would see.
        list().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    void contextItem(int group, int position) throws Exception {
        // The item's id is the position and its group is set, which is what the screen's
        // context-item handler receives.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    AudioService audio() {
        return host.service(AudioService.class);
    }

    /** Waits for the track info dialog, whose lookup runs in the background. */
    TextView awaitTrackInfo(int id) throws Exception {
        // Polls for up to 500 × 10 ms = 5 s; each pass idles the main looper so a result posted
        // from the background can show the dialog.
        for (int i = 0; i < 500 && trackInfo() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(trackInfo() != null);
        return (TextView) trackInfo().findViewById(id);
    }

    /** The track info dialog once it shows, or null. */
    private static Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog counts only when it is showing and contains title_text, so other dialogs are
        // not mistaken for track info.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }
}
