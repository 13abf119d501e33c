/*
 * Stand-in for IStub of Google Play's expansion-file downloader library: the client side of the
 * connection to the downloader service, made by DownloaderClientMarshaller.CreateStub.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {

    /**
     * The messenger that the service sends state and progress messages to.
     */
    Messenger getMessenger();

    /**
     * Binds the downloader service; the client then gets onServiceConnected.
     */
    void connect(Context c);

    /**
     * Unbinds the service if connect bound it.
     */
    void disconnect(Context c);
}
