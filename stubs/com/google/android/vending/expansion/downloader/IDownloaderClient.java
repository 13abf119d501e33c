/*
 * Stand-in for IDownloaderClient of Google Play's expansion-file downloader library: the callbacks
 * a downloader client receives, on the main thread, through the stub made by
 * DownloaderClientMarshaller.CreateStub.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderClient {

    /**
     * Called once the stub is bound; the messenger reaches the downloader service.
     */
    void onServiceConnected(Messenger m);

    /**
     * Receives each downloader state code as the service passes through it.
     */
    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
