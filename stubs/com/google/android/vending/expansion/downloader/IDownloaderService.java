/*
 * Stand-in for IDownloaderService of Google Play's expansion-file downloader library: the client's
 * view of the downloader service, made by DownloaderServiceMarshaller.CreateProxy.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

    /**
     * Registers the client's messenger with the service, which then reports its states to it.
     */
    void onClientUpdated(Messenger clientMessenger);
}
