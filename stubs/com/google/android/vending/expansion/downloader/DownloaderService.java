/*
 * Stand-in for DownloaderService of Google Play's expansion-file downloader library. A client
 * registers its messenger through DownloaderServiceMarshaller; the service then reports
 * STATE_FETCHING_URL and runs the licence check. That check stands in for Google Play's licensing
 * server, which cannot be reached, and always refuses: the client gets STATE_FAILED_UNLICENSED
 * and nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public abstract class DownloaderService extends Service {

    public static final int STATE_FETCHING_URL = 2;
    public static final int STATE_FAILED_UNLICENSED = 15;

    private static final String TAG = "DownloaderService";

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED) {
                checkLicence(msg.replyTo);
            }
        }
    });

    /**
     * The app's licensing public key (Base64).
     */
    public abstract String getPublicKey();

    /**
     * Salt for the stored licence answer.
     */
    public abstract byte[] getSALT();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    private void checkLicence(Messenger client) {
        reportState(client, STATE_FETCHING_URL);
        Log.d(TAG, "licence check refused (key " + getPublicKey().length() + " chars, salt "
                + getSALT().length + " bytes)");
        reportState(client, STATE_FAILED_UNLICENSED);
    }

    private void reportState(Messenger client, int state) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            Log.d(TAG, "state " + state + " not sent: " + e);
        }
    }
}
