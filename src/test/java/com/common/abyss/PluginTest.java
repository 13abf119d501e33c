/*
 * Tests the static helpers SDKCommonMethod offers to the Unity side: local notifications through
 * AlarmManager, clipboard copy, media scanning, runtime permission requests and checks, the stored
 * device id, and version and installed-package queries. setUp resets the harness and the static
 * notification counter, then launches a BaseActivity, which receives the permission results that
 * the requests lead to. Results sent to Unity land in UnityPlayer.messages; unity() formats and
 * clears the latest one, so each assertion sees only what the step just sent. Alarms are fired by
 * sending their PendingIntent and idling the main looper so AlarmReceiver runs and posts its
 * notification.
 */
package com.common.abyss;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import testkit.GameHarness;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Class name passed as the notification's target; tests that pass null instead expect no
     * notification.
     */
    private static final String BA = BaseActivity.class.getName();
    /**
     * Order matters: requestPermission asks for write then read, and assertArrayEquals compares in
     * order.
     */
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE};
    private Application app;
    private BaseActivity activity;

    @Before
    public void setUp() throws Exception {
        GameHarness.reset();
        // notifyId is static and outlives each test, so it is zeroed to start every test from the
        // same counter.
        SDKCommonMethod.notifyId = 0;
        // The launched activity is the one that receives the permission results.
        activity = GameHarness.launch();
        app = RuntimeEnvironment.getApplication();
    }

    /** The last Unity message as "object.method:message"; clears the list. */
    private static String unity() {
        // The message array holds object, method and message in that order.
        String[] m = GameHarness.lastUnityMessage();
        // Clearing lets later isEmpty checks and calls see only new messages.
        UnityPlayer.messages.clear();
        return m[0] + "." + m[1] + ":" + m[2];
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Every alarm uses ticker "tick" and body "Body" under this app's package; cls may be null.
     */
    private void notify(String title, long time, String cls) {
        SDKCommonMethod.registerLocalNotification("tick", title, time, "Body", app.getPackageName(), cls);
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent delivers the alarm's broadcast directly instead of waiting for
        // its time.
        alarm.operation.send();
        // The receiver runs on the main looper, so idling it is needed before notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alarm's broadcast reaches AlarmReceiver, which posts the notification. */
    @Test
    public void localNotification() throws Exception {
        long time = System.currentTimeMillis() + 60_000;
        notify("Title", time, BA);
        ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The alarm wakes the device at the exact wall-clock time passed in.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(time, alarm.triggerAtTime);
        fire(alarm);
        Notification n = notifications().get(0);
        assertEquals("Alarm", n.getChannelId());
        assertEquals("Title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("tick", n.tickerText.toString());
        // The notification's time is the scheduled one, not the moment it was posted.
        assertEquals(time, n.when);
        // Tapping the notification opens the class named in the call, here BaseActivity.
        assertEquals(new ComponentName(app, BaseActivity.class), shadowOf(n.contentIntent).getSavedIntent().getComponent());
    }

    /** Each alarm keeps its own extras and notification; no target class, no notification. */
    @Test
    public void alarmsStaySeparate() throws Exception {
        long time = System.currentTimeMillis() + 60_000;
        notify("A", time, BA);
        notify("B", time + 1, BA);
        // An alarm is still scheduled with a null class, but its firing posts nothing.
        notify("C", time + 2, null);
        List<ScheduledAlarm> list = alarms().getScheduledAlarms();
        // Three distinct trigger times give three separate scheduled alarms.
        assertEquals(3, list.size());
        for (ScheduledAlarm a : list) {
            fire(a);
        }
        List<Notification> shown = notifications();
        // Only A and B post, each keeping its own title, so no alarm's extras overwrite another's.
        assertEquals(2, shown.size());
        assertTrue(shown.stream().anyMatch(n -> "A".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        assertTrue(shown.stream().anyMatch(n -> "B".equals(n.extras.getString(Notification.EXTRA_TITLE))));
    }

    /** ClearAllNotify removes shown notifications and cancels every pending alarm. */
    @Test
    public void clearAllNotify() throws Exception {
        long time = System.currentTimeMillis() + 60_000;
        notify("A", time, BA);
        notify("B", time, BA);
        // peek leaves the fired alarm in the schedule, so clearAllNotify has to cancel both
        // entries for the list to end empty.
        fire(alarms().peekNextScheduledAlarm());
        assertEquals(1, notifications().size());
        SDKCommonMethod.clearAllNotify();
        assertTrue(notifications().isEmpty());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void copyText() {
        SDKCommonMethod.copyTextMethod("player-42", "Obj", "OnCopy");
        ClipboardManager cb = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("player-42", cb.getPrimaryClip().getItemAt(0).getText().toString());
        // The Unity callback reports "ok" after the copy.
        assertEquals("Obj.OnCopy:ok", unity());
    }

    @Test
    public void cameraPictureIsScanned() {
        String path = "/sdcard/DCIM/shot.png";
        SDKCommonMethod.SetCameraPicture(path);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The scan request is the most recent broadcast, taken from the end of the list.
        Intent i = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, i.getAction());
        // The data is a file URI built from the given path.
        assertEquals(Uri.fromFile(new File(path)), i.getData());
    }

    /** The user grants the request; once granted, a request answers at once without asking. */
    @Test
    public void requestPermissionGranted() {
        // Code 10 asks for the two storage permissions.
        SDKCommonMethod.requestPermission("Obj", "OnPerm", 10);
        var r = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10, r.requestCode);
        assertArrayEquals(STORAGE, r.requestedPermissions);
        // Nothing goes to Unity until the activity gets the result.
        assertTrue(UnityPlayer.messages.isEmpty());
        shadowOf(app).grantPermissions(STORAGE);
        // Granting in the shadow first makes later permission checks see the grant.
        activity.onRequestPermissionsResult(10, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("Obj.OnPerm:success", unity());
        SDKCommonMethod.requestPermission("Obj", "Again", 12);
        assertEquals("Obj.Again:success", unity());
        // With storage already granted, the second call answers success at once and makes no new
        // request, so the last request still has code 10.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    private void assertSettingsOpened() {
        // Expects the app-details settings screen for this package, as a "package:" URI.
        Intent s = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, s.getAction());
        assertEquals("package:" + app.getPackageName(), s.getDataString());
    }

    /** Codes 9-12: "refuse" or "fail" by the denied permission; settings (10) or tips dialog. */
    @Test
    public void permissionDenials() {
        var pm = shadowOf(app.getPackageManager());
        // Codes 9 to 12 are run in turn; code 11 asks for phone state, the others for storage.
        for (int code = 9; code <= 12; code++) {
            String[] perms = code == 11 ? new String[]{READ_PHONE_STATE} : STORAGE;
            int last = perms.length - 1;
            int[] results = new int[perms.length];
            // Only the last permission is denied; the others stay 0, which is PERMISSION_GRANTED.
            // For code 9 that is {granted, denied} for {write, read}.
            results[last] = PERMISSION_DENIED;
            SDKCommonMethod.requestPermission("Obj", "P", code);
            var r = shadowOf(activity).getLastRequestedPermission();
            assertEquals(code, r.requestCode);
            assertArrayEquals(perms, r.requestedPermissions);
            // Earlier starts are cleared so the null check below sees only what this result
            // started.
            shadowOf(activity).clearNextStartedActivities();
            // Shown dialogs accumulate across the loop, so the count before this code is the
            // baseline.
            int dialogs = ShadowDialog.getShownDialogs().size();
            // With the rationale flag set, the denial is reported as "refuse" and nothing further
            // opens.
            pm.setShouldShowRequestPermissionRationale(perms[last], true);
            activity.onRequestPermissionsResult(code, perms, results);
            assertEquals("Obj.P:refuse", unity());
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Without the rationale flag, the denial is reported as "fail" and the user is sent
            // towards settings.
            pm.setShouldShowRequestPermissionRationale(perms[last], false);
            activity.onRequestPermissionsResult(code, perms, results);
            assertEquals("Obj.P:fail", unity());
            // Code 10 opens settings directly without a dialog; 9, 11 and 12 each show one dialog.
            assertEquals(dialogs + (code == 10 ? 0 : 1), ShadowDialog.getShownDialogs().size());
            if (code == 10) {
                assertSettingsOpened();
                continue;
            }
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Code 9's dialog has its own title and the storage message checked below; 11 and 12
            // share another title.
            assertEquals(code == 9 ? "権限確認" : "确认权限", shadowOf(d).getTitle().toString());
            if (code == 9) {
                assertEquals("「アビス・ホライゾン」をプレイするためには、端末のストレージ権限をONにする必要がございます。\n"
                        + "端末のアプリ設定で「権限」をご確認ください。", shadowOf(d).getMessage().toString());
            }
            // Code 9 is dismissed through its negative button; 11 and 12 go on through the
            // positive one.
            d.getButton(code == 9 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (code == 9) {
                // Dismissing code 9's dialog sends nothing to Unity.
                assertTrue(UnityPlayer.messages.isEmpty());
            } else {
                // The positive button of codes 11 and 12 opens the app-details settings.
                assertSettingsOpened();
            }
        }
    }

    private static void check(String region, String expected) {
        // The region string picks which permissions are checked; the Unity reply is "true" or
        // "false".
        SDKCommonMethod.checkWriteAndReadPermission("Obj", "Chk", region);
        assertEquals("Obj.Chk:" + expected, unity());
    }

    /** "Japan" needs both storage permissions, anything else phone state. */
    @Test
    public void checkWriteAndReadPermission() {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE);
        // Trace: read only gives false; read and write gives true.
        check("Japan", "false");
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        check("Japan", "true");
        // "China" checks phone state, not yet granted, so false even with both storage
        // permissions.
        check("China", "false");
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        // Taking back read makes "Japan" false again, since both are required.
        check("Japan", "false");
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        check("China", "true");
    }

    /** The id is built once, kept in preferences and stays when the device values change. */
    @Test
    public void uniqueIdIsKept() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String id = SDKCommonMethod.getUniqueId();
        // The id ends with the build serial followed by the ANDROID_ID value.
        assertTrue(id.endsWith(Build.SERIAL + "a1b2c3"));
        // It is stored under "uniqueId" in the "unique" preferences.
        assertEquals(id, app.getSharedPreferences("unique", 0).getString("uniqueId", null));
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "other");
        // Later calls return the stored id, ignoring the new ANDROID_ID.
        assertEquals(id, SDKCommonMethod.getUniqueId());
    }

    private void install(String name) {
        // Only the package name is set; the installed-package checks below use nothing else.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Versions from the manifest, installed apps by exact name, Play services by package. */
    @Test
    public void versionsAndInstalledApps() {
        assertEquals(35, SDKCommonMethod.getBuildVersion());
        assertEquals(1, SDKCommonMethod.getPackageVersionCode());
        assertEquals("1.0", SDKCommonMethod.getPackageVersionName());
        // Before any install, both the app check and the Play services check are false.
        assertFalse(SDKCommonMethod.checkInstalledAPP("Line", "jp.naver.line.android"));
        assertFalse(SDKCommonMethod.isGooglePlayServiceAvailable());
        install("jp.naver.line.android");
        install("com.google.android.gms");
        assertTrue(SDKCommonMethod.checkInstalledAPP("Line", "jp.naver.line.android"));
        // Matching is on the exact package name, so a prefix of an installed name does not count.
        assertFalse(SDKCommonMethod.checkInstalledAPP("Line", "jp.naver.line"));
        // Installing the com.google.android.gms package is enough for this check to turn true.
        assertTrue(SDKCommonMethod.isGooglePlayServiceAvailable());
    }
}
