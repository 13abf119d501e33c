/*
 * Unity activity that passes activity results on to the SDK and reports runtime-permission answers
 * back to Unity. SDKCommonMethod stores the Unity object and method names in cbObjName and
 * cbFucName, then requests permissions with code 9, 10, 11 or 12. The system's answer arrives in
 * onRequestPermissionsResult, which sends "success", "refuse" or "fail" to that object through
 * UnitySendMessage. On "fail" the user is also sent toward this app's settings page, either at
 * once or through a dialog.
 */
package com.common.abyss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import com.brinotec.sdk.lib.YYSDKManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BaseActivity extends UnityPlayerActivity
{
    /**
     * These are shared with SDKCommonMethod, which overwrites both before each request. Every
     * callback therefore goes to whichever names were set last.
     */
    public static String cbObjName = "";
    public static String cbFucName = "";

    /**
     * The SDK's sign-in and purchase screens answer here; the FAQ page's file chooser (FaqView's
     * request code 1081) goes to the FAQ view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1081) {
            YYSDKManager.get().fagViewOnActivityResult(requestCode, data);
        } else {
            YYSDKManager.get().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean allPermissionGranted = true;

        // Each case stops at the first denied permission. It sends "refuse" while the system would
        // still show a rationale, so the user can be asked again. It sends "fail" when the system
        // would not, which after a denial means the user chose not to be asked again or policy
        // forbids the request. If no entry is denied, including when grantResults is empty, Unity
        // gets "success". Codes not listed here send nothing.
        switch (requestCode) {


            case 10:
            {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        boolean shouldShowRational = ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permissions[i]);
                        if (!shouldShowRational) {
                            // Code 10 opens the settings page directly, with no dialog, and then
                            // reports the failure.
                            startAppSettings();
                            CallBackUnityMethod(cbObjName, cbFucName, "fail");
                        } else {
                            CallBackUnityMethod(cbObjName, cbFucName, "refuse");
                        }
                        allPermissionGranted = false;
                        break;
                    }
                    allPermissionGranted = true;
                }
                if (allPermissionGranted) {
                    // permission was granted, yay! Do the task you need to do.
                    CallBackUnityMethod(cbObjName,cbFucName,"success");
                }
                break;
            }
            case 11:
            {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        boolean shouldShowRational = ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permissions[i]);
                        if (!shouldShowRational) {
                            // Unity gets "fail" now; the dialog's buttons send nothing more.
                            showTipsDialog("China");
                            CallBackUnityMethod(cbObjName, cbFucName, "fail");
                        } else {
                            CallBackUnityMethod(cbObjName, cbFucName, "refuse");
                        }
                        allPermissionGranted = false;
                        break;
                    }
                    allPermissionGranted = true;
                }
                if (allPermissionGranted) {
                    // permission was granted, yay! Do the task you need to do.
                    CallBackUnityMethod(cbObjName, cbFucName, "success");
                }
                break;
            }
            case 9:
            case 12:
            {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        boolean shouldShowRational = ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permissions[i]);
                        if (!shouldShowRational) {
                            // Code 9 shows the Japanese dialog and code 12 the Chinese one; both
                            // then report "fail", as code 11 does.
                            if (requestCode == 9){
                                showTipsDialog("Japan");
                            }else {
                                showTipsDialog("China");
                            }
                            CallBackUnityMethod(cbObjName, cbFucName, "fail");
                        } else {
                            CallBackUnityMethod(cbObjName, cbFucName, "refuse");
                        }
                        allPermissionGranted = false;
                        break;
                    }
                    allPermissionGranted = true;
                }
                if (allPermissionGranted) {
                    // permission was granted, yay! Do the task you need to do.
                    CallBackUnityMethod(cbObjName,cbFucName,"success");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Any value other than "Japan" shows the Chinese text. The caller has already sent "fail", so
     * neither button sends a callback; the positive one opens settings.
     */
    private void showTipsDialog(String region) {
        String title = "";
        String content = "";
        String cancelText = "";
        String positiveText = "";
        if (region.equals("Japan")){
            title = "権限確認";
            content = "「アビス・ホライゾン」をプレイするためには、端末のストレージ権限をONにする必要がございます。\n" +
                    "端末のアプリ設定で「権限」をご確認ください。";
            cancelText = "キャンセル";
            positiveText = "確 定";
        }else {
            title = "确认权限";
            content = "【深渊地平线】缺少读取存储权限，请单击【确定】按钮前往设置中心进行权限授权";
            cancelText = "取消";
            positiveText = "确定";
        }
        // The dialog is built on the current Unity activity and shown at once, so this must run on
        // the UI thread, as permission results do.
        AlertDialog.Builder builder  = new AlertDialog.Builder(UnityPlayer.currentActivity);
        builder.setTitle(title)
                .setMessage(content)
                //设置取消按钮的文字，添加点击事件
                .setNegativeButton(cancelText, null)
                //设置确定按钮的文字，添加点击事件
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppSettings();
                    }
                })
                .show();
    }

    /** 启动当前应用设置页面 */
    private void startAppSettings() {
        // ACTION_APPLICATION_DETAILS_SETTINGS with a "package:" URI opens this app's own info
        // page, where permissions can be switched on.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }
    /**
     * Unity passes result as the single string argument of the named method, so that method must
     * take one string.
     */
    public static void CallBackUnityMethod(String gameObjectName, String methodName, String result){
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, result);
    }
}
