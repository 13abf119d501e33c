/*
 * Builds a device identifier once and caches it in the private "unique" preferences file. The
 * first call joins the wlan MAC string from getAddressMAC, Build.SERIAL and the ANDROID_ID
 * setting, then stores the result. Later calls return the stored string unchanged, even if those
 * parts change.
 */
package com.common.abyss;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.net.NetworkInterface;
import java.util.Enumeration;

public class UniqueIdUtil {

    public static String getUniqueId(Context context) {
        final String KEY = "uniqueId";
        String uniqueId = "";
        SharedPreferences sharedPreferences = context.getSharedPreferences("unique", Context.MODE_PRIVATE);
        uniqueId = sharedPreferences.getString(KEY, "");
        // The id is built only while nothing is stored under the key. StringBuilder writes any
        // null part as the text "null".
        if (TextUtils.isEmpty(uniqueId)) {
            StringBuilder builder = new StringBuilder();
            uniqueId = builder
                    .append(getAddressMAC()).append(Build.SERIAL)
                    .append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).toString();

            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString(KEY, uniqueId);
            // commit() writes synchronously, so the value is saved before this method returns.
            edit.commit();
        }

        return uniqueId;
    }

    /**
     * 根据wifi获取本地Mac
     *
     */
    private static String getAddressMAC() {
        String mac = "";
        try {
            String macSerial = null;
            // Every interface with a hardware address is formatted, but only a name containing
            // "wlan" is kept, and the last such interface wins. An empty string is returned if
            // there is none or on an exception. For example, the bytes 0x0A and 0x1B become
            // "0A:1B:" and then "0A:1B".
            for (Enumeration<NetworkInterface> nif = NetworkInterface.getNetworkInterfaces(); nif.hasMoreElements(); ) {
                NetworkInterface ni = nif.nextElement();
                byte[] macBytes = ni.getHardwareAddress();
                if (macBytes != null && macBytes.length != 0) {
                    StringBuilder macBuilder = new StringBuilder();
                    for (byte b : macBytes) {
                        macBuilder.append(String.format("%02X:", b));
                    }

                    if (macBuilder.length() > 0) {
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }
                    macSerial = macBuilder.toString();

                    //wlan0代表wifi的mac地址
                    String name = ni.getName();
                    if (name.contains("wlan")) {
                        mac = macSerial;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return mac;
    }
}
