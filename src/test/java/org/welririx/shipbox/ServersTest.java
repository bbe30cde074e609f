package org.welririx.shipbox;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.welririx.services.protocols.AlarmParam;
import org.welririx.utils.StoragePaths;

import standin.BoxServer;
import standin.WwwServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.welririx.shipbox.Screens.awaitUrl;
import static org.welririx.shipbox.Screens.call;
import static org.welririx.shipbox.Screens.lastUrl;

/** The jobs that talk to the www server and the box, against their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Left null by tests that need no www server. tearDown stops only the servers that were
     * started, which frees their ports for the next test.
     */
    private WwwServer www = null;
    private BoxServer box = null;

    @After
    public void tearDown() {
        if (www != null) {
            www.stop();
        }
        if (box != null) {
            box.stop();
        }
    }

    /**
     * Builds navi.db with the given version and camera points in a fresh temp folder, then serves
     * that folder. The alarm parameters are the same version, a 60 interval and a 500 m radius,
     * and that radius reappears in the expected toast. The folder is returned so tests can read
     * files the app uploaded into it.
     */
    private File startWww(String version, String... points) throws Exception {
        File dir = Files.createTempDirectory("www").toFile();
        WwwServer.buildNaviDb(new File(dir, "navi.db"), version, points);
        AlarmParam param = new AlarmParam();
        param.setVersion(version);
        param.setAlarmInterval(60);
        param.setQueryRadius(500);
        www = new WwwServer("127.0.0.1", WwwServer.PORT, dir, param);
        www.start();
        return dir;
    }

    /** The host's part: the device's DownloadManager fetches each download and tells the app it completed. */
    private void runDownloads() throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // Assumes request ids run from 0 to count-1 in enqueue order. Each call starts again from
        // 0, so it replays every request recorded so far.
        for (long id = 0; id < shadow.getRequestCount(); id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                // REPLACE_EXISTING stops the copy from failing when a file is already at the
                // destination.
                Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            // The broadcast carries the request id, so the app can match the completion to the
            // download it queued.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        Host.idle();
    }

    @Test
    public void aNewerNaviDbIsFetchedReplacedAndOpened() throws Exception {
        // The server offers version 5 with one camera, while the local file below is version 4.
        // Only that difference should make the app queue a download on start.
        startWww("5", "116.4000,39.9030,Camera A,1");
        File local = new File(StoragePaths.getStoragePath(app, false) + "/navi/db/navi.db");
        local.getParentFile().mkdirs();
        WwwServer.buildNaviDb(local, "4");
        final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        MainActivity screen = Host.start(MainActivity.class).get();
        assertTrue(Host.await(() -> shadowOf(dm).getRequestCount() == 1));
        assertEquals("http://127.0.0.1:8090/Navi/navi.db", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        // A parameter update broadcast from another installed package, announcing version 9 and
        // another URL, must not queue a second download. The count stays at 1.
        PackageInfo other = new PackageInfo(); // another installed app, with parameters of its own
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(app.getPackageManager()).installPackage(other);
        AlarmParam param = new AlarmParam();
        param.setVersion("9");
        param.setDbUrl("http://127.0.0.1:8090/other.db");
        app.createPackageContext(other.packageName, 0).sendBroadcast(
                new Intent("org.welririx.communication.NAVI_PARAM_UPDATE_ACTION").putExtra("AlarmParam", param));
        Host.idle();
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Only now does the single queued download run, replacing the local version-4 file.
        runDownloads();

        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        call(screen, "startLocationService", "onLocation");
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .simulateLocation(MainActivityTest.fix(LocationManager.NETWORK_PROVIDER, 116.4, 39.9));
        Host.idle();
        assertEquals("距您500米处(Camera A)，存在违章监控，请小心驾驶。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableWwwServerGivesTheErrorBroadcast() throws Exception {
        // No www server is started in this test. Host.await keeps polling the recorded broadcasts
        // until the error action appears.
        Host.start(MainActivity.class);
        assertTrue(Host.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "org.welririx.communication.NAVI_PARAM_UPDATE_ERROR_ACTION".equals(i.getAction()))));
    }

    @Test
    public void remoteControlOfTheBox() throws Exception {
        box = new BoxServer("127.0.0.1", BoxServer.PORT);
        box.start();
        MainActivity screen = Host.start(MainActivity.class).get();
        call(screen, "callRemoteControl", "127.0.0.1:8089", "light", "on", "done");
        assertTrue(awaitUrl(screen, "done('{\"result\":200,\"message\":\"SUCCESS\",\"data\":\"light:on\"}', '')"));
        // An empty target gives result 300. The expected JSON has no "data" key, because Gson
        // leaves out null fields by default.
        call(screen, "callRemoteControl", "127.0.0.1:8089", "", "on", "done");
        assertTrue(awaitUrl(screen, "done('{\"result\":300,\"message\":\"PARAM_INVALID\"}', '')"));
        // SET stores "speed50" on the box, and the GET that follows must return the same value.
        call(screen, "setRemoteUserData", "127.0.0.1:8089", "speed50", "done");
        assertTrue(awaitUrl(screen, "\"data\":\"speed50\""));
        call(screen, "getRemoteUserData", "127.0.0.1:8089", "got");
        assertTrue(awaitUrl(screen, "got('{\"result\":200,\"message\":\"SUCCESS\",\"data\":\"speed50\"}', '')"));
        box.stop();
        call(screen, "getRemoteUserData", "127.0.0.1:8089", "got");
        // With the box stopped, the callback gets an empty result and the exception text as its
        // second argument.
        assertTrue(awaitUrl(screen, "got('', 'java.net.ConnectException"));
    }

    @Test
    public void uploadAPhotoFromTheAlbum() throws Exception {
        // Version 1 with no camera points. The returned folder is where the uploaded file should
        // land, under uploads.
        File dir = startWww("1");
        MainActivity screen = Host.start(MainActivity.class).get();
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes 5 bytes, hence the name-and-size pair "photo.jpg,5" in the expected callback.
            out.write("JPEG!".getBytes("UTF-8"));
        }
        call(screen, "uploadImage", "order-7", "uploaded");
        // Chooses the first entry of the source dialog, which must lead to an ACTION_GET_CONTENT
        // pick.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Feeds back a file URI as the pick result. The positive button of the next dialog then
        // sends the upload.
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(awaitUrl(screen, "uploaded('{\"data\":\"order-7\",\"file1\":\"photo.jpg,5\"}')"));
        assertEquals("JPEG!", new String(Files.readAllBytes(new File(dir, "uploads/photo.jpg").toPath()), "UTF-8"));
    }

    @Test
    public void searchServerHearsTheBoxAnnouncement() throws Exception {
        Screens.setWifi("船佳宝-01", "127.0.0.1", "127.0.0.1");
        MainActivity screen = Host.start(MainActivity.class).get();
        call(screen, "searchServer", "onBox");
        // Announces up to 20 times and stops as soon as the callback appears, since one multicast
        // can go out before the app's socket is listening.
        for (int i = 0; i < 20 && !lastUrl(screen).contains("onBox("); i++) {
            BoxServer.announce("127.0.0.1:8089");
            Host.await(() -> lastUrl(screen).contains("onBox("));
        }
        assertTrue(lastUrl(screen).contains("onBox('127.0.0.1:8089')"));
        assertEquals("127.0.0.1:8089", call(screen, "getAvaliableServer"));
    }

    @Test
    public void searchServerAnswersEmptyAfterSilenceAndStops() throws Exception {
        Screens.setWifi("船佳宝-01", "127.0.0.1", "127.0.0.1");
        MainActivity screen = Host.start(MainActivity.class).get();
        call(screen, "searchServer", "onBox");
        // Waits 30.5 seconds with no announcement. The search is then expected to answer with an
        // empty address.
        Thread.sleep(30500);
        assertTrue(awaitUrl(screen, "onBox('')"));

        call(screen, "searchServer", "onBox2");
        Thread.sleep(1000);
        // The second search is stopped before any announcement. The later announcement must not
        // reach onBox2, so the last URL still holds the first search's empty answer. The sleeps
        // give the stop and the packet time to arrive before the looper runs.
        call(screen, "stopSearchServer");
        Thread.sleep(500);
        BoxServer.announce("127.0.0.1:8089");
        Thread.sleep(500);
        Host.idle();
        assertTrue(lastUrl(screen).contains("onBox('')"));
    }
}
