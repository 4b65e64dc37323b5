/*
 * Checks that DnsConfig takes the appid and the open id from whichever platform WGPlatform reports
 * as logged in, using the appid set on WeGame for that platform.
 */
package com.tencent.moc.httpdns;

import static org.junit.Assert.assertEquals;

import com.tencent.msdk.WeGame;
import com.tencent.msdk.api.WGPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsConfigTest {

    @Test
    public void appIdAndOpenIdFollowTheLoginPlatform() {
        WeGame.getInstance().wx_appid = "wx-app";
        WeGame.getInstance().qq_appid = "qq-app";
        // Before any login the platform is 0, which matches neither platform id, so the appid
        // falls back to "Unknown" and the open id to the empty default of the login record.
        assertEquals("Unknown", DnsConfig.getAppId());
        assertEquals("", DnsConfig.getOpenId());

        WGPlatform.setLogin(WeGame.WXPLATID, "wx-user");
        assertEquals("wx-app", DnsConfig.getAppId());
        assertEquals("wx-user", DnsConfig.getOpenId());

        WGPlatform.setLogin(WeGame.QQPLATID, "qq-user");
        assertEquals("qq-app", DnsConfig.getAppId());
        assertEquals("qq-user", DnsConfig.getOpenId());
    }
}
