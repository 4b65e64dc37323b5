/*
 * Covers NetworkCache from two sides. A connectivity broadcast must reset the resolver's config to
 * the defaults and empty both caches. getNetworkType must map the active network to a label and
 * store the wifi name in the record it is given. Robolectric shadows supply all of the network
 * state.
 */
package com.tencent.moc.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkCacheTest {

    @Test
    public void connectivityChangeRestoresTheDefaultConfigAndClearsTheCaches() throws Exception {
        StandIns.init("demo", false, "1", StandIns.DEFAULT_KEY);
        StandIns.resolve("localhost");
        // Waits until a detection record exists, so both caches hold something before the
        // broadcast; otherwise the emptiness checks below would pass with nothing to clear.
        StandIns.await(() -> WGGetHostByName.detectMap.get("localhost"));

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, which Robolectric drains only when told to;
        // without idle() the assertions would still see the old state.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", WGGetHostByName.dnsConfig.detectEnabled);
        assertEquals("0.75", WGGetHostByName.dnsConfig.refreshFactor);
        assertEquals("-1", WGGetHostByName.dnsConfig.clientIp);
        assertTrue(WGGetHostByName.dnsCache.isEmpty());
        assertTrue(WGGetHostByName.detectMap.isEmpty());
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("office");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        // A bare record is enough here, because only its ssid field is checked.
        DnsRecord record = new DnsRecord();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("wifi", NetworkCache.getNetworkType(context, record));
        // The stored ssid carries surrounding quotes, unlike the bare name set above.
        assertEquals("\"office\"", record.ssid);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_LTE, true, true));
        // A mobile network gets its label from the subtype, and LTE gives "4G".
        assertEquals("4G", NetworkCache.getNetworkType(context, record));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the label is the empty string rather than null, and the call must
        // not throw.
        assertEquals("", NetworkCache.getNetworkType(context, record));
    }
}
