/*
 * Stand-in for DownloaderClientMarshaller of Google Play's expansion-file downloader library:
 * decides whether the main expansion file must be fetched, starts the downloader service, and
 * makes the client stub that relays the service's messages to an IDownloaderClient.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

public class DownloaderClientMarshaller {

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * Message to the client: arg1 is the new state.
     */
    static final int MSG_STATE_CHANGED = 10;
    /**
     * Extra of the service intent that holds the notification's PendingIntent.
     */
    static final String EXTRA_PENDING_INTENT = "pendingIntent";

    /**
     * NO_DOWNLOAD_REQUIRED when main.<versionCode>.<package>.obb is in
     * <external storage>/Android/obb/<package>; otherwise starts serviceClass and returns
     * LVL_CHECK_REQUIRED, as the licence check comes before any download.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName
                + "/main." + versionCode + "." + packageName + ".obb");
        if (obb.exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The stand-in service downloads nothing, so it sends states only, no progress.
                    if (msg.what == MSG_STATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
