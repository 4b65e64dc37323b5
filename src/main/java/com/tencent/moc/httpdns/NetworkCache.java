/*
 * Resets DNS state kept in static fields of WGGetHostByName when a network-change broadcast
 * arrives: a non-null dnsConfig is replaced by a fixed default DnsConfig, and dnsCache and
 * detectMap are emptied. Also classifies the active network as wifi, 2G, 3G or 4G, copying the
 * Wi-Fi SSID into a DnsRecord when one is passed. Also drops one host's cached entry when its TTL
 * runs out.
 */
package com.tencent.moc.httpdns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public class NetworkCache extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d("Network changed clean cache");
        try {

            // The config is replaced only when one already exists, so a null config stays null
            // after a network change.
            if (WGGetHostByName.dnsConfig != null) {
                WGGetHostByName.dnsConfig = new DnsConfig(
                        "-1","fail","1","1","0","80",
                        "10", "", "0.75", "0",
                        "-1");
            }

            if (WGGetHostByName.dnsCache != null) {
                WGGetHostByName.dnsCache.clear();
            }

            if (WGGetHostByName.detectMap != null) {
                WGGetHostByName.detectMap.clear();
            }


        } catch (Exception e) {
            // Any exception during the reset is logged and swallowed, so the receiver returns
            // normally even if part of the state was left uncleared.
            Logger.e("Connectivity change clean error:" + e.getMessage());
        }
    }

    public static String getNetworkType(Context context,DnsRecord info) {
        String str = "unknown";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives an empty string, which differs from "unknown". That value is
        // kept for types that are neither Wi-Fi nor mobile.
        if (ni == null) {
            return "";
        }
        int nType = ni.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo conn = wifi.getConnectionInfo();
            String ssid = conn.getSSID();
            // The SSID is written only as a side effect; a null record still gets the "wifi"
            // result.
            if(info != null){
                info.ssid = ssid;
            }
            str = "wifi";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            // Mobile subtypes outside the three lists below leave the result as "unknown", while
            // NETWORK_TYPE_UNKNOWN gives an empty string.
            int nSubType = ni.getSubtype();
            if (nSubType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                str = "";
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_CDMA
                    || nSubType == TelephonyManager.NETWORK_TYPE_GPRS || nSubType == TelephonyManager.NETWORK_TYPE_EDGE
                    || nSubType == TelephonyManager.NETWORK_TYPE_1xRTT
                    || nSubType == TelephonyManager.NETWORK_TYPE_IDEN) {
                str = "2G";
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_UMTS
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSDPA || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_A
                    || nSubType == TelephonyManager.NETWORK_TYPE_EVDO_B
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSPA || nSubType == TelephonyManager.NETWORK_TYPE_EHRPD
                    || nSubType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                str = "3G";
            } else if (nSubType == TelephonyManager.NETWORK_TYPE_LTE) {
                str = "4G";
            }
        }
        return str;
    }

    public static void expireHostCache(String host) {
        Logger.d("TTL time out refresh cache");
        // A null cache or an absent host makes this a no-op.
        if (WGGetHostByName.dnsCache != null && WGGetHostByName.dnsCache.get(host) != null) {
            WGGetHostByName.dnsCache.remove(host);
        }
    }
}
