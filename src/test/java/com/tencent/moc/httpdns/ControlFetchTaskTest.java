/*
 * Checks the fallback config in two cases: an appid the control center has no config for, and a
 * fetch made after the center has stopped listening. Both must leave dnsConfig at the same
 * defaults and retryCount at 10.
 */
package com.tencent.moc.httpdns;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlFetchTaskTest {

    @Test
    public void errorReplyOrNoControlCenterGivesTheFixedDefaults() throws Exception {
        WGGetHostByName resolver = StandIns.init("no-such-app", false, "1", StandIns.DEFAULT_KEY);
        assertDefaults(resolver);

        StandIns.controlCenter.stop();
        // Cleared first so the assertions can only pass if this run of ControlFetchTask installs a
        // config, and not through the one left by init.
        WGGetHostByName.dnsConfig = null;
        // The task runs on the test thread, so its config is in place when run returns; a refused
        // connection must still end in the defaults.
        new ControlFetchTask(resolver).run();
        assertDefaults(resolver);
    }

    private static void assertDefaults(WGGetHostByName resolver) {
        DnsConfig config = WGGetHostByName.dnsConfig;
        assertEquals("1", config.httpDnsEnabled);
        assertEquals("1", config.localDnsEnabled);
        assertEquals("0", config.detectEnabled);
        assertEquals("80", config.detectPort);
        assertEquals("", config.excludedDomains);
        assertEquals("0.75", config.refreshFactor);
        assertEquals("0", config.preferLocalDns);
        assertEquals("-1", config.clientIp);
        assertEquals(10, resolver.retryCount);
    }
}
