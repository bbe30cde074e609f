/*
 * Robolectric tests of the drawer screen covering three areas: the web-root path kept in the
 * config table across starts, the HTTP service that serves that root on port 8089 and is stopped
 * and restarted by the switch, and the test button together with the page's script bridge. Each
 * test starts the activity through Host and drives it through the Screens helpers. After every
 * toggle of the switch, a test calls Host.runServices before it checks the network. The
 * ShipBoxDatabase entry SERVICE_WWWROOT_PATH is the state shared between the screen, the service
 * and the assertions.
 */
package org.welririx.shipbox;

import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.welririx.database.ShipBoxDatabase;
import org.welririx.db.model.ConfigEntry;
import org.welririx.utils.StoragePaths;

import standin.BoxServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.welririx.shipbox.Screens.awaitUrl;
import static org.welririx.shipbox.Screens.call;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerActivityTest {
    /**
     * Returns the whole body as one token, because the "\A" delimiter matches only at the start of
     * input. A refused connection surfaces as ConnectException, which the service test treats as
     * proof that serving stopped. An empty body would make next() throw NoSuchElementException.
     */
    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    /**
     * Creates any missing parent folders first, so files can be written into a fresh web root or a
     * new subfolder such as "other". An existing file is truncated and overwritten.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Test
    public void wwwrootIsStoredOnFirstStartAndReadBack() throws Exception {
        ActivityController<MainDrawerActivity> first = Host.start(MainDrawerActivity.class);
        // The expected default is the storage root (second argument true) plus "/movie/". It keeps
        // its trailing slash, so "films/" can be appended directly further down.
        String defaultRoot = StoragePaths.getStorageRoot(RuntimeEnvironment.getApplication(), true) + "/movie/";
        assertEquals(defaultRoot, ((EditText) first.get().findViewById(R.id.wwwroot_path)).getText().toString());
        ShipBoxDatabase db = ShipBoxDatabase.getInstance(first.get());
        assertEquals(defaultRoot, db.findConfig("SERVICE_WWWROOT_PATH").getValue());
        // The first screen is fully torn down before the stored value changes, so the second start
        // can only show the new path by reading it back from the database.
        first.pause().stop().destroy();

        ConfigEntry entry = db.findConfig("SERVICE_WWWROOT_PATH");
        entry.setValue(defaultRoot + "films/");
        db.updateConfig(entry);
        MainDrawerActivity next = Host.start(MainDrawerActivity.class).get();
        assertEquals(defaultRoot + "films/", ((EditText) next.findViewById(R.id.wwwroot_path)).getText().toString());
    }

    @Test
    public void httpServiceServesTheWwwrootAndTheSwitchStopsAndStartsIt() throws Exception {
        // Both the device and the DHCP server are on loopback, so the URL shown on screen and the
        // address fetched are both 127.0.0.1.
        Screens.setWifi("Home", "127.0.0.1", "127.0.0.1");
        MainDrawerActivity screen = Host.start(MainDrawerActivity.class).get();
        EditText path = (EditText) screen.findViewById(R.id.wwwroot_path);
        Switch service = (Switch) screen.findViewById(R.id.service_switch);
        // The file goes into whatever path the screen shows, which is the stored default root,
        // before the first fetch.
        write(new File(path.getText().toString(), "hello.txt"), "hello");
        assertTrue(service.isChecked());
        assertEquals("HTTP://127.0.0.1:8089", ((TextView) screen.findViewById(R.id.service_url)).getText().toString());
        assertEquals("hello", fetch("http://127.0.0.1:8089/hello.txt"));
        call(screen, "searchServer", "onBox");

        // Only a ConnectException counts as stopped. Any successful fetch after the switch is
        // turned off fails the test.
        service.setChecked(false);
        Host.runServices();
        try {
            fetch("http://127.0.0.1:8089/hello.txt");
            fail("still serving");
        } catch (ConnectException expected) {
        }

        File other = new File(path.getText().toString(), "other");
        write(new File(other, "page.html"), "<p>other</p>");
        // The new root is a subfolder of the old one. It is set before the switch is turned back
        // on, so the restarted service must serve page.html from "other". The last assertion
        // checks that this path was also saved to the config.
        path.setText(other.getPath());
        service.setChecked(true);
        Host.runServices();
        assertEquals("<p>other</p>", fetch("http://127.0.0.1:8089/page.html"));
        assertTrue(awaitUrl(screen, "onBox('127.0.0.1:8089')"));
        assertEquals("127.0.0.1:8089", call(screen, "getAvaliableServer"));
        assertEquals(other.getPath(), ShipBoxDatabase.getInstance(screen).findConfig("SERVICE_WWWROOT_PATH").getValue());
    }

    @Test
    public void testButtonAndBridge() throws Exception {
        Screens.setWifi("Home", "127.0.0.3", "127.0.0.1");
        MainDrawerActivity screen = Host.start(MainDrawerActivity.class).get();
        BoxServer box = new BoxServer("127.0.0.1", BoxServer.PORT);
        box.start();
        try {
            screen.findViewById(R.id.test_button).performClick();
            String info = ((TextView) screen.findViewById(R.id.test_info)).getText().toString();
            // The info text is also the failure message, so a mismatch shows what the button
            // actually wrote. A device with no removable SD card is expected first.
            assertTrue(info, info.startsWith("removable-sd=null\nsd_dir="));

            call(screen, "callRemoteControl", "127.0.0.1:8089", "light", "off", "done");
            // The callback gets the box's JSON reply as its first argument and an empty string as
            // its error argument.
            assertTrue(awaitUrl(screen, "done('{\"result\":200,\"message\":\"SUCCESS\",\"data\":\"light:off\"}', '')"));
            // Both calls pass 1. From a separate thread the bridge answers 0, and from the test
            // thread it answers 1.
            assertEquals(0, Screens.callFromBridgeThread(screen, "setScreenOrientation", 1));
            assertEquals(1, call(screen, "setScreenOrientation", 1));
            MainActivityTest.onlyOwnPagesLoadWithTheBridge(screen, "file:///android_asset/embed/error.html");
            MainActivityTest.videoTurnsTheScreenLandscapeAndBack(screen);
            call(screen, "shutdownApp");
            assertTrue(screen.isFinishing());
        } finally {
            // The box is stopped even when an assertion fails, which frees port 8089 for other
            // tests.
            box.stop();
        }
    }
}
