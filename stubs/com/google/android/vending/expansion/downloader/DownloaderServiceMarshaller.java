/*
 * Stand-in for DownloaderServiceMarshaller of Google Play's expansion-file downloader library:
 * turns the downloader service's messenger into an IDownloaderService for the client.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {

    /**
     * Message to DownloaderService whose replyTo is the client's messenger.
     */
    static final int MSG_CLIENT_UPDATED = 20;

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_CLIENT_UPDATED);
                msg.replyTo = clientMessenger;
                try {
                    service.send(msg);
                } catch (RemoteException e) {
                    Log.d("DownloaderService", "client update not sent: " + e);
                }
            }
        };
    }
}
