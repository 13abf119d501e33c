/*
 * Static entry points that Unity calls to start or stop GoogleObbDownloadListener and to check the
 * main OBB file. checkMainObbState finds the app's OBB folder on external storage and deletes
 * every file there except the expected main.<versionCode>.<package>.obb. It then hashes the tail
 * of that file and accepts it only if the hash is a key in the settings.xml bundled with the app;
 * otherwise it deletes the file. The state codes and callback names here are shared with the
 * listener, which puts them in the JSON it sends to Unity.
 */
package com.unity3d.plugin.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ObbDownloadPlugin {

    public static String BASE64_PUBLIC_KEY = "";
    /**
     * Values sent in the JSON state field; Unity scripts compare against these numbers, so they
     * must match on both sides.
     */
    static int STATE_COMPLETED = 106;
    static int STATE_CONNECTION = 100;
    static int STATE_DOWNLOADING = 101;
    static int STATE_FAILED = 102;
    static int STATE_NO_DOWNLOAD_REQUIRED = 107;
    static int STATE_SERVICE_ERROR = 104;
    static int STATE_STORAGE_UNAVAILABLE = 103;
    static int STATE_WIFI_NEED = 108;

    static byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Unity GameObject that receives UnitySendMessage calls, and the methods invoked on it for
     * state and progress.
     */
    public static String CallbackTarget = "DownloadUIObject";
    public static String StateCallbackMethod = "OnDownloadStatus";
    public static String ProgressCallbackMethod = "OnDownloadProgress";

    /**
     * Does nothing without a current Unity activity; otherwise it passes the activity class name
     * so the service can build its notification's launcher intent.
     */
    public static void startDownloadIfNeeded() {

        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;

        Intent intent = new Intent(activity, GoogleObbDownloadListener.class);
        intent.putExtra("unity.player.Main.Activity", activity.getClass().getName());
        intent.setAction(GoogleObbDownloadListener.ACTION_START_DOWNLOAD);
        activity.startService(intent);

    }

    /**
     * Stopping the service runs its onDestroy, which disconnects the downloader client stub.
     */
    public static void stopService() {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;

        Intent intent = new Intent(activity, GoogleObbDownloadListener.class);
        activity.stopService(intent);
    }

    /**
     * return 0 -> obb exists and its md5 is listed in settings.xml
     * return 1 -> obb does not exist or its md5 does not match (obb is deleted)
     * return -1 -> get storage error
     * return -2 -> get activity error
     **/
    public static int checkMainObbState(boolean testModel) {


        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) {
            return -2;
        }
        // The version code fixes the expected file name; a failed lookup is reported as -2, the
        // same as a missing activity.
        int versionCode;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -2;
        }
        String packageName = activity.getPackageName();


        String obbPath = checkStorage();
        if (obbPath != null) {
            Log.d("obbPath", ">>>>>> : " + obbPath);
            File file = new File(obbPath);
            // checkStorage returns only a path it has confirmed is a directory, so the listing is
            // read without further checks.
            File[] files = file.listFiles();

            // For version 12 of package com.example.game, the kept name is
            // main.12.com.example.game.obb; patch files and older main files in the folder are
            // deleted.
            String tmpObbName = "main" + "." + versionCode + "." + packageName + ".obb";
            Log.d("tmpObbName", ">>>>>> : " + tmpObbName);
            Log.d("length", ">>>>>> : " + files.length);
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName();
                if (!name.equals(tmpObbName)) {
                    Log.d("delete File Name ", ">>>>>> : " + name);
                    files[i].delete();
                }
            }


            File cachedFile = new File(obbPath + File.separator + "main" + "." + versionCode + "." + packageName + ".obb");
            boolean isExists = cachedFile.exists();
            Log.d("main", " Name  >>>>  : " + cachedFile.getName());
            Log.d("Unity", "obb exist: " + isExists);
            // A present file passes only if its tail hash is a key in settings.xml. A failed hash,
            // an unreadable settings file (an empty bundle) or no match deletes the file and
            // returns 1.
            if (isExists) {
                Bundle bundle = getSetting(activity);
                String md5 = getFileMd5(cachedFile.getAbsolutePath());
                Log.d("Unity", "obb md5: " + md5 + " " + (bundle == null ? false : bundle.containsKey(md5)));
                if (md5 != null && bundle != null) {
                    if (bundle.containsKey(md5)) {
                        return 0;
                    }
                }
                cachedFile.delete();
            }
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Builds <external storage>/Android/obb/<package>, creating it if it is missing; returns null
     * when storage is not mounted or the folder is still not a directory.
     */
    private static String checkStorage() {
        Activity activity = UnityPlayer.currentActivity;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String packageName = activity.getPackageName();
            File externalStorageDir = Environment.getExternalStorageDirectory();
            String obbDirPath = externalStorageDir.getPath() + File.separator + "Android/obb" + File.separator + packageName;
            File obbDir = new File(obbDirPath);
            if (!obbDir.exists()) {
                obbDir.mkdirs();
            }

            if (!obbDir.exists() || !obbDir.isDirectory())
                return null;

            return obbDir.getPath();
        }
        return null;
    }

    // MD5 of the last 65558 bytes of the file
    private static String getFileMd5(String path) {
        try (FileInputStream fis = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            long length = new File(path).length();
            // Skips to the tail: a 100,000-byte file skips 34,442 bytes, and a file shorter than
            // 65558 bytes skips nothing and is hashed whole.
            fis.skip(length - Math.min(length, 65558));
            byte[] buffer = new byte[1024];


            int len = 0;
            // The first pass hashes zero bytes because len starts at 0; each read is hashed on the
            // next turn, and the loop ends at end of stream.
            while (len != -1) {
                digest.update(buffer, 0, len);
                len = fis.read(buffer);
            }

            // Hex through BigInteger drops leading zeros, so a digest that starts with a zero byte
            // gives fewer than 32 characters; settings.xml keys must match that form.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return bigInt.toString(16);
        } catch (Exception e) {
            e.printStackTrace();
            // Null on any failure, which checkMainObbState treats as a mismatch.
            return null;
        }
    }

    private static Bundle getSetting(Context context) {
        Bundle data = new Bundle();
        InputStream in = null;
        try {

            // Looks for the file under the package code path first, and otherwise opens it from
            // the app's assets.
            File f = new File(context.getPackageCodePath(), "assets/bin/Data/settings.xml");
            if (f.exists()) {
                in = new FileInputStream(f);
            } else {
                in = context.getAssets().open("bin/Data/settings.xml");
            }

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(in, null);

            int eventType = xpp.getEventType();
            // Each start tag whose first attribute is name is stored under that attribute's value,
            // typed by the tag name (integer, string, bool or float); other tags are skipped. For
            // <string name="abc">x</string>, the bundle gets abc mapped to "x".
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xpp.getAttributeCount() == 0) {
                        eventType = xpp.next();
                        continue;
                    }
                    String nodeName = xpp.getName();
                    if (!xpp.getAttributeName(0).equals("name")) {
                        eventType = xpp.next();
                        continue;
                    }
                    String value = xpp.getAttributeValue(0);
                    if (nodeName.equalsIgnoreCase("integer")) {
                        // nextText leaves the parser on the end tag, so the next() below steps
                        // past it.
                        data.putInt(value, Integer.parseInt(xpp.nextText()));
                    } else if (nodeName.equalsIgnoreCase("string")) {
                        data.putString(value, xpp.nextText());
                    } else if (nodeName.equalsIgnoreCase("bool")) {
                        data.putBoolean(value, Boolean.parseBoolean(xpp.nextText()));
                    } else if (nodeName.equalsIgnoreCase("float")) {
                        data.putFloat(value, Float.parseFloat(xpp.nextText()));
                    }
                }
                eventType = xpp.next();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return data;
    }

}
