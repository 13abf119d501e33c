/*
 * Static helpers for notifications, clipboard, media scanning, runtime permissions and device or
 * package queries, several of which report back to Unity. Nearly all of them go through
 * UnityPlayer.currentActivity, so they need a running Unity activity. Methods that answer later
 * first store the Unity callback target in the inherited cbObjName and cbFucName. Permission
 * requests then finish in BaseActivity.onRequestPermissionsResult, which reads those same fields.
 * Notifications are scheduled with AlarmManager and posted later by AlarmReceiver, with notifyId
 * tying each alarm to its PendingIntent and its posted notification.
 */
package com.common.abyss;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;

public class SDKCommonMethod extends BaseActivity
{

    /**
     * Holds the request code and notification id for the next alarm. It grows by one per
     * registered alarm and goes back to 0 only in clearAllNotify.
     */
    public static int notifyId = 0;
    /**
     * Holds the code from the latest requestPermission call; the runnable reads this field rather
     * than its own parameter.
     */
    public static int requestCode;


    public static void registerLocalNotification(final String ticker, final String title, final long time, final String msg, final String openPackageName, final String className) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Intent broadIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), AlarmReceiver.class);
                broadIntent.setAction("VIDEO_TIMER");// 意图信号
                broadIntent.putExtra("time", time);
                broadIntent.putExtra("title", title);
                broadIntent.putExtra("ticker", ticker);
                broadIntent.putExtra("msg", msg);
                broadIntent.putExtra("id", notifyId);
                broadIntent.putExtra("opkn", openPackageName);
                broadIntent.putExtra("cn", className);
                // A separate request code per alarm keeps the PendingIntents apart, because
                // PendingIntent matching ignores extras. With a single code, FLAG_UPDATE_CURRENT
                // would overwrite the earlier alarm's extras and the new set() would replace its
                // alarm. For example, the first call uses code 0 and id 0, and notifyId then
                // becomes 1.
                PendingIntent intent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), notifyId++, broadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmMgr = (AlarmManager) UnityPlayer.currentActivity.getApplication().getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. The same time is
                // also shown as the notification's time. From API 19, set() is inexact, so the
                // system may deliver the alarm somewhat later.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, time, intent);
            }
        });

    }

    public static void clearAllNotify() {

        NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // This removes notifications already shown; the loop below cancels the alarms still
        // pending.
        notificationManager.cancelAll();

        Intent broadIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), AlarmReceiver.class);
        broadIntent.setAction("VIDEO_TIMER");// 意图信号
        AlarmManager alarmMgr = (AlarmManager) UnityPlayer.currentActivity.getApplication().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = null;
        // Each PendingIntent is rebuilt with the same action, component and request code so that
        // cancel() matches a scheduled alarm; extras need not match. After three registrations
        // notifyId is 3, so codes 3, 2, 1 and 0 are cancelled, and code 3 was never used.
        for (int i = notifyId;i >=0;i--){
            pendingIntent = PendingIntent.getBroadcast(
                    UnityPlayer.currentActivity.getApplicationContext(), i,broadIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.cancel(pendingIntent);
        }
        notifyId = 0;
    }

    

    public static void copyTextMethod(final String text, String msgName, String fucName) {
        SDKCommonMethod.cbObjName = msgName;
        SDKCommonMethod.cbFucName = fucName;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // "playerId" is only the clip's label; what gets copied is the plain text.
                ClipData Clip = ClipData.newPlainText("playerId", text);
                clipboard.setPrimaryClip(Clip);
                // This runs on the UI thread right after the copy, and Unity always gets "ok".
                CallBackUnityMethod(cbObjName, cbFucName, "ok");
            }
        });
    }

    public static void SetCameraPicture(String path) {
        // This asks the media scanner to index the file so it shows up in the gallery. The path
        // must be a file-system path, because it is wrapped with Uri.fromFile.
        Uri uri = Uri.fromFile(new File(path));
        //通知图库更新
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        UnityPlayer.currentActivity.sendBroadcast(intent);
    }

    public static void requestPermission(final String msgName, final String fucName, final int code)
    {
        SDKCommonMethod.cbObjName = msgName;
        SDKCommonMethod.cbFucName = fucName;
        SDKCommonMethod.requestCode = code;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String [] permissions = null;
                boolean permission = false;
                // Codes 9, 10 and 12 ask for both storage permissions, and code 11 asks for phone
                // state. The same code later decides how BaseActivity reacts to a denial.
                switch (requestCode){
                    case 9:
                        permissions = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        permission = SDKCommonMethod.checkPermissionAllGranted(permissions);
                        break;
                    case 10:
                        permissions = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        permission = SDKCommonMethod.checkPermissionAllGranted(permissions);
                        break;
                    case 11:
                        permissions = new String[]{
                                Manifest.permission.READ_PHONE_STATE
                        };
                        permission = SDKCommonMethod.checkPermissionAllGranted(permissions);
                        break;
                    case 12:
                        permissions = new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
                        permission = SDKCommonMethod.checkPermissionAllGranted(permissions);
                        break;
                }

                // If everything is already granted, the system is not asked and "success" is sent
                // from here. Otherwise the answer arrives in
                // BaseActivity.onRequestPermissionsResult under the same code.
                if (!permission)
                {
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, SDKCommonMethod.requestCode); // your request code number!
                }else {
                    CallBackUnityMethod(cbObjName,cbFucName,"success");
                }
            }
        });

    }

    /**
     * This only checks and never requests. "Japan" tests both storage permissions and any other
     * region tests phone state; Unity gets "true" or "false", sent from the calling thread.
     */
    public static void checkWriteAndReadPermission(String msgName,String fucName,String region) {
        SDKCommonMethod.cbObjName = msgName;
        SDKCommonMethod.cbFucName = fucName;
        String permissionGranted = "true";
        String[] permissions = null;
        if(region.equals("Japan")) {
            permissions = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }else {
            permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE
            };
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = "false";
                break;
            }
        }
        CallBackUnityMethod(cbObjName,cbFucName,permissionGranted);
    }

    public static String getUniqueId() {
        // Without a current activity there is no context for the preferences lookup, so null is
        // returned instead.
        if (UnityPlayer.currentActivity == null) {
            return null;
        }

        return UniqueIdUtil.getUniqueId(UnityPlayer.currentActivity);
    }

    /**
     * Returns the API level, for example 26 on Android 8.0.
     */
    public static int getBuildVersion(){
        return Build.VERSION.SDK_INT;
    }

    private static boolean checkPermissionAllGranted(String[] permissions) {
        boolean permissionGtanted = true;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionGtanted = false;
                break;
            }
        }
        return permissionGtanted;
    }

    public static boolean checkInstalledAPP(String appName,String packageName){
        boolean installed = false;
        PackageManager packageManager;
        packageManager = UnityPlayer.currentActivity.getApplicationContext().getPackageManager();
        // The loop looks for an exact package-name match and returns false when the list is null
        // or has no match.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals(packageName)){
                    installed = true;
                    break;
                }
            }
        }
        return installed;
    }

    public static boolean isGooglePlayServiceAvailable() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // The result is true only for SUCCESS; a missing, outdated or disabled Play services
        // install counts as unavailable.
        return ret == ConnectionResult.SUCCESS;
    }
    public static int getPackageVersionCode() {
        try {
            // This looks up this app's own package. If the lookup throws, the stack trace is
            // printed and 0 is returned.
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getPackageVersionName() {
        try {
            // This reads this app's own package info. If the lookup throws, the stack trace is
            // printed and an empty string is returned.
            PackageInfo info = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
