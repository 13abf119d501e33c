/*
 * Runs as an Android Service that starts the expansion-file (OBB) downloader and relays its events
 * to Unity. An ACTION_START_DOWNLOAD intent makes it build a launcher PendingIntent for the Unity
 * activity named in the extras and ask DownloaderClientMarshaller whether a download is needed. If
 * one is, it connects a client stub; once the downloader service connects, it registers the stub's
 * messenger so that state and progress callbacks arrive here. Each callback becomes a JSON object
 * sent to ObbDownloadPlugin.CallbackTarget through UnitySendMessage, using the method names held
 * in ObbDownloadPlugin.
 */
package com.unity3d.plugin.downloader;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GoogleObbDownloadListener extends Service implements IDownloaderClient {

    static final String TAG = "ObbDownloader";

    /**
     * Proxy to the downloader service, set only in onServiceConnected.
     */
    private IDownloaderService mRemoteService;
    /**
     * Created in startDownloadService; its messenger is handed to the remote service, and it is
     * disconnected in onDestroy.
     */
    private IStub mDownloaderClientStub;

    /**
     * Action that ObbDownloadPlugin.startDownloadIfNeeded sets; onStartCommand ignores intents
     * with any other action.
     */
    final static String ACTION_START_DOWNLOAD = "ACTION_START_DOWNLOAD";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "service on create");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_START_DOWNLOAD.equals(intent.getAction())) {
            startDownloadService(intent);
        }

        // Returns the default start mode of Service; a null intent skips the download step.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startDownloadService(Intent intent) {
        try {
            // The class name comes from the extra that ObbDownloadPlugin adds; a missing or
            // unknown name throws and is reported below as STATE_SERVICE_ERROR.
            Class unityPlayerClass = Class.forName(intent.getStringExtra("unity.player.Main.Activity"));
            Intent launcherIntent = new Intent(this, unityPlayerClass);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launcherIntent.setAction(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Build PendingIntent used to open this app when it's clicked
            // from the notification
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launcherIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Starts UnityDownloaderService only when the expansion files still need fetching; the
            // pending intent lets its notification reopen the game.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, UnityDownloaderService.class);

            // Nothing to fetch: Unity gets STATE_NO_DOWNLOAD_REQUIRED with code -1, and no stub is
            // created, so no further callbacks follow.
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.d(TAG, "download no needed");
                Map<String, Object> map = new HashMap<>();

                map.put("state", ObbDownloadPlugin.STATE_NO_DOWNLOAD_REQUIRED);
                map.put("message", "");
                map.put("code", -1);
                JSONObject jsonObject = new JSONObject(map);
                sendMessageToUnity(jsonObject, ObbDownloadPlugin.StateCallbackMethod);
                return;
            }


            // The stub must be connected so the downloader can call onServiceConnected, where this
            // client's messenger is passed on.
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, UnityDownloaderService.class);
            mDownloaderClientStub.connect(this);
        } catch (Exception e) {
            Log.d(TAG, "Error: " + e.getMessage());
            Map<String, Object> map = new HashMap<>();

            map.put("state", ObbDownloadPlugin.STATE_SERVICE_ERROR);
            map.put("message", e.getMessage());
            map.put("code", -1);
            JSONObject jsonObject = new JSONObject(map);
            sendMessageToUnity(jsonObject, ObbDownloadPlugin.StateCallbackMethod);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only by startService intents.
        return null;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Passes back the stub's messenger, which depends on startDownloadService having created
        // the stub first.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Maps a raw downloader code to a plugin state and a message. Unlisted codes leave state -1
     * with an empty message, and paused stays true except for the active codes. For example, code
     * 4 gives state 101, "downloading..." and paused false, while code 9 gives STATE_WIFI_NEED
     * with paused true.
     */
    @Override
    public void onDownloadStateChanged(int newState) {
        String message = "";
        int resultState = -1;
        boolean isPause = true;
        switch (newState) {
            // Code 1 only clears the paused flag and reports no plugin state.
            case 1:
                isPause = false;
                break;
            case 2:
            case 3:
                message = "connecting...";
                resultState = ObbDownloadPlugin.STATE_CONNECTION;
                isPause = false;
                break;
            case 4:
                message = "downloading...";
                resultState = ObbDownloadPlugin.STATE_DOWNLOADING;
                isPause = false;
                break;
            case 5:
                message = "download completed";
                resultState = ObbDownloadPlugin.STATE_COMPLETED;
                isPause = false;
                break;
            // The Wi-Fi and roaming cases keep paused true and send an empty message.
            case 8:
            case 9:
            case 12:
                resultState = ObbDownloadPlugin.STATE_WIFI_NEED;
                break;
            case 14:
                message = "Storage unavailable";
                resultState = ObbDownloadPlugin.STATE_STORAGE_UNAVAILABLE;
                break;

            // Non recoverable error states
            case 15:
                message = "LICENSED FAIL";
                resultState = ObbDownloadPlugin.STATE_FAILED;
                break;
            case 16:
            case 18:
            case 19:
                message = "Download fail";
                resultState = ObbDownloadPlugin.STATE_FAILED;
                break;
            default:
                break;
        }

        Log.d(TAG, "download state: " + resultState + " code:" + newState + " message:" + message);

        // The raw code is sent as well, so Unity can still act on codes this switch leaves
        // unmapped.
        Map<String, Object> map = new HashMap<>();
        map.put("paused", isPause);
        map.put("message", message);
        map.put("state", resultState);
        map.put("code", newState);

        JSONObject jsonObject = new JSONObject(map);

        // send json message to unity
        sendMessageToUnity(jsonObject, ObbDownloadPlugin.StateCallbackMethod);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Byte counts are shifted right by 8 (divided by 256) so they fit an int progress bar;
        // 1,048,576 of 4,194,304 bytes gives 4096 of 16384.
        int currentDownloadProgress = (int) (progress.mOverallProgress >> 8);
        int downloadMaxProgress = (int) (progress.mOverallTotal >> 8);


        // Uses the full counts, not the shifted ones: 1,048,576 / 4,194,304 = 0.25, and the
        // two-decimal round trip turns 0.12345 into 0.12.
        float per = progress.mOverallProgress * 1.0f / progress.mOverallTotal;
        // Locale.US keeps '.' as decimal separator so parseFloat can read it back
        float percent = Float.parseFloat(String.format(Locale.US, "%.2f", per));

        Map<String, Object> map = new HashMap<>();
        map.put("progress", currentDownloadProgress);
        map.put("max", downloadMaxProgress);
        map.put("percent", percent);
        // Speed is cast to int and sent as text with a KB/s suffix; timeRemain is the library's
        // formatted remaining-time string.
        map.put("speed", (int) progress.mCurrentSpeed + "KB/s");
        map.put("timeRemain", Helpers.getTimeRemaining(progress.mTimeRemaining));

        JSONObject jsonObject = new JSONObject(map);

        sendMessageToUnity(jsonObject, ObbDownloadPlugin.ProgressCallbackMethod);
    }

    @Override
    public void onDestroy() {
        // The stub is null when no download was needed or setup failed, so only an existing stub
        // is disconnected.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onDestroy();
    }

    private void sendMessageToUnity(JSONObject jsonObject, String callbackMethod) {
        sendMessageToUnity(jsonObject.toString(), callbackMethod);
    }

    /**
     * Loads the Unity player class before calling it; if that or the send throws, the message is
     * only written to the log.
     */
    private void sendMessageToUnity(String message, String callbackMethod) {
        try {
            Class.forName("com.unity3d.player.UnityPlayer");
            UnityPlayer.UnitySendMessage(ObbDownloadPlugin.CallbackTarget, callbackMethod, message);
        } catch (Exception e) {
            Log.d(TAG, message);
        }
    }
}
