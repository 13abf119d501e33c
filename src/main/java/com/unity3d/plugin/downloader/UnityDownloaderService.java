/*
 * The expansion-file downloader service of this app: it gives the downloader the licensing public
 * key and salt held in ObbDownloadPlugin. GoogleObbDownloadListener starts and binds it through
 * DownloaderClientMarshaller.
 */
package com.unity3d.plugin.downloader;

import com.google.android.vending.expansion.downloader.DownloaderService;

public class UnityDownloaderService extends DownloaderService {

    @Override
    public String getPublicKey() {
        return ObbDownloadPlugin.BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return ObbDownloadPlugin.SALT;
    }
}
