/*
 * These tests check the OBB download plug-in and its listener service under Robolectric, judging
 * each path by what it sends to Unity through UnityPlayer.messages. setUp resets shared state,
 * launches the game through GameHarness, marks external storage mounted and builds the expected
 * main OBB path for version 1 of this package. The shadow application records started services
 * without running them, so tests take the next started intent and build GoogleObbDownloadListener
 * from it. Each message is flattened by state into one comparable line. The private getFileMd5 is
 * reached by reflection.
 */
package com.unity3d.plugin.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import testkit.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class ObbTest {

    /**
     * These exact bytes are accepted as a valid main OBB; a copy one byte longer is rejected.
     */
    private static final byte[] PLACEHOLDER = "main expansion file placeholder\n".getBytes(StandardCharsets.UTF_8);
    private final Application app = RuntimeEnvironment.getApplication();
    private File main;

    @Before
    public void setUp() throws Exception {
        GameHarness.reset();
        GameHarness.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String p = app.getPackageName();
        main = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + p + "/main.1." + p + ".obb");
    }

    private static void write(File f, byte[] content) throws Exception {
        // Creates the obb folder on first write; the mkdirs result is not checked.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }

    private ServiceController<GoogleObbDownloadListener> startListener(Intent intent) {
        return Robolectric.buildService(GoogleObbDownloadListener.class, intent).create().startCommand(0, 1);
    }

    /**
     * m is {gameObject, method, message}; opt lets a message without "paused" print as "null",
     * while the other keys must be present.
     */
    private static String state(String[] m) throws Exception {
        JSONObject j = new JSONObject(m[2]);
        return m[0] + "." + m[1] + " " + j.get("state") + " " + j.get("message") + " " + j.opt("paused") + " " + j.get("code");
    }

    /** Without the main OBB the downloader's states end in the refused licence; stopService unbinds. */
    @Test
    public void downloadEndsInLicenceFailureAndStopUnbinds() throws Exception {
        Intent svc = new Intent(app, UnityDownloaderService.class);
        // Binds the downloader service's real binder to its intent, so the plug-in's bindService
        // reaches a live downloader.
        IBinder binder = Robolectric.buildService(UnityDownloaderService.class).create().get().onBind(svc);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(svc, svc.getComponent(), binder);
        ObbDownloadPlugin.startDownloadIfNeeded();
        // The listener is started first; the downloader start follows, which the next line checks.
        ServiceController<GoogleObbDownloadListener> listener = startListener(shadowOf(app).getNextStartedService());
        assertEquals(svc.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        // Idling lets the bound downloader deliver its state changes to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        // Downloader state 2 maps to 100 connecting, then 15 maps to 102 licence failure with
        // paused true; no other message follows.
        assertEquals(Arrays.asList("DownloadUIObject.OnDownloadStatus 100 connecting... false 2",
                "DownloadUIObject.OnDownloadStatus 102 LICENSED FAIL true 15"),
                Arrays.asList(state(UnityPlayer.messages.get(0)), state(UnityPlayer.messages.get(1))));
        assertEquals(2, UnityPlayer.messages.size());

        ObbDownloadPlugin.stopService();
        // stopService stops the listener service.
        assertEquals(listener.get().getClass().getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        listener.destroy();
        // Destroying the listener unbinds its single connection to the downloader.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /** 107 while the main OBB is there (no downloader started); 104 for an unknown activity class. */
    @Test
    public void startAnswersWithoutDownloader() throws Exception {
        write(main, PLACEHOLDER);
        ObbDownloadPlugin.startDownloadIfNeeded();
        startListener(shadowOf(app).getNextStartedService());
        // With the main OBB present the answer is 107 with an empty message and code -1, and no
        // downloader is started.
        assertEquals("DownloadUIObject.OnDownloadStatus 107  null -1", state(GameHarness.lastUnityMessage()));
        assertNull(shadowOf(app).getNextStartedService());

        ObbDownloadPlugin.startDownloadIfNeeded();
        // An activity class name that does not load yields 104, with that name as the message.
        startListener(shadowOf(app).getNextStartedService().putExtra("unity.player.Main.Activity", "x.NoSuchActivity"));
        assertEquals("DownloadUIObject.OnDownloadStatus 104 x.NoSuchActivity null -1", state(GameHarness.lastUnityMessage()));
    }

    /** The placeholder OBB is accepted (0) and every other file in the folder is deleted. */
    @Test
    public void checkMainObbStateKeepsPlaceholder() throws Exception {
        write(main, PLACEHOLDER);
        write(new File(main.getParentFile(), "patch.1." + app.getPackageName() + ".obb"), PLACEHOLDER);
        write(new File(main.getParentFile(), "main.0." + app.getPackageName() + ".obb"), PLACEHOLDER);
        // Besides returning 0, the check removes the patch file and the other-version main file.
        assertEquals(0, ObbDownloadPlugin.checkMainObbState(false));
        assertArrayEquals(new String[]{main.getName()}, main.getParentFile().list());
    }

    /** 1 for an altered (deleted) or missing OBB, -1 without mounted storage, -2 without an activity. */
    @Test
    public void checkMainObbStateRejects() throws Exception {
        // One extra zero byte changes the file: result 1 and the file is deleted; with the file
        // gone a second check still gives 1.
        write(main, Arrays.copyOf(PLACEHOLDER, PLACEHOLDER.length + 1));
        assertEquals(1, ObbDownloadPlugin.checkMainObbState(false));
        assertFalse(main.exists());
        assertEquals(1, ObbDownloadPlugin.checkMainObbState(false));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(-1, ObbDownloadPlugin.checkMainObbState(false));
        UnityPlayer.currentActivity = null;
        // Storage is still unmounted here, so a missing activity is checked before storage state.
        assertEquals(-2, ObbDownloadPlugin.checkMainObbState(false));
    }

    /** The downloader's state codes as the listener maps them to state, message and paused. */
    @Test
    public void stateMapping() throws Exception {
        GoogleObbDownloadListener l = Robolectric.buildService(GoogleObbDownloadListener.class).create().get();
        // Codes 1 and 7 map to -1, 8 and 12 both to 108 paused, and 15 and 16 to 102 with
        // different messages.
        int[] codes = {1, 3, 4, 5, 8, 12, 15, 16, 7};
        StringBuilder got = new StringBuilder();
        for (int c : codes) {
            l.onDownloadStateChanged(c);
            got.append(state(GameHarness.lastUnityMessage()).replace("DownloadUIObject.OnDownloadStatus ", "")).append('|');
        }
        assertEquals("-1  false 1|100 connecting... false 3|101 downloading... false 4|106 download completed false 5|"
                + "108  true 8|108  true 12|102 LICENSED FAIL true 15|102 Download fail true 16|"
                + "-1  true 7|", got.toString());
    }

    /** Progress JSON: byte counts shifted by 8, percent to two decimals, speed in KB/s. */
    @Test
    public void progressJson() throws Exception {
        GoogleObbDownloadListener l = Robolectric.buildService(GoogleObbDownloadListener.class).create().get();
        // Progress 123450 >> 8 = 482, total 1000000 >> 8 = 3906, 123450 / 1000000 = 0.12345 rounds
        // to 0.12, and 512.7 drops its fraction to 512KB/s.
        l.onDownloadProgress(new DownloadProgressInfo(1_000_000, 123_450, 3_725_000, 512.7f));
        String[] m = GameHarness.lastUnityMessage();
        assertEquals("OnDownloadProgress", m[1]);
        JSONObject j = new JSONObject(m[2]);
        assertEquals(482, j.getInt("progress"));
        assertEquals(3906, j.getInt("max"));
        assertEquals(0.12, j.getDouble("percent"), 1e-6);
        assertEquals("512KB/s", j.getString("speed"));
    }

    /** getFileMd5 hashes only the last 65558 bytes of a larger file. */
    @Test
    public void tailMd5() throws Exception {
        // 70000 bytes exceed 65558, and the varied fill makes the tail differ from the head so
        // hashing the wrong range fails.
        byte[] data = new byte[70_000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 31 + i / 251);
        }
        write(main, data);
        Method md5 = ObbDownloadPlugin.class.getDeclaredMethod("getFileMd5", String.class);
        md5.setAccessible(true);
        // The expected value is the MD5 of the last 65558 bytes in hex via BigInteger, which drops
        // leading zeros.
        byte[] tail = MessageDigest.getInstance("MD5").digest(Arrays.copyOfRange(data, data.length - 65558, data.length));
        assertEquals(new BigInteger(1, tail).toString(16), md5.invoke(null, main.getPath()));
    }
}
