/*
 * Drives getAddrByName end to end against the local servers. It checks the choice between the
 * httpdns answer and the system answer, the per-domain cache and its expiry, and port detection.
 * The shared static state (dnsConfig, dnsCache, detectMap, retryCount) is reset in setUp because
 * all the tests reuse one resolver.
 */
package com.tencent.moc.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * One init against the stand-ins with the config of appid "demo"; each test starts from a fresh
 * copy of that config, with detection off unless it turns it on. "localhost" gets 127.0.0.2 from
 * the service and 127.0.0.1 from the system resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class WGGetHostByNameTest {

    private static WGGetHostByName resolver;
    private static DnsConfig controlConfig;
    private static int controlRetryCount;

    @Before
    public void setUp() throws Exception {
        if (resolver == null) {
            resolver = StandIns.init("demo", false, "1", StandIns.DEFAULT_KEY);
            // Saved before setUp replaces dnsConfig, so initInstallsTheControlCenterConfig can
            // still check what the control center sent.
            controlConfig = WGGetHostByName.dnsConfig;
            controlRetryCount = resolver.retryCount;
        }
        // A new object for every test, because tests assign its fields directly.
        WGGetHostByName.dnsConfig = new DnsConfig("0", "success", "1", "1", "0", "31003", "2", "",
                "0.5", "0", "127.0.0.1");
        WGGetHostByName.dnsCache.clear();
        WGGetHostByName.detectMap.clear();
    }

    @Test
    public void initInstallsTheControlCenterConfig() {
        assertEquals("1", controlConfig.detectEnabled);
        assertEquals("31003", controlConfig.detectPort);
        assertEquals("0.5", controlConfig.refreshFactor);
        assertEquals("127.0.0.1", controlConfig.clientIp);
        assertEquals(2, controlRetryCount);
    }

    @Test
    public void bothResolversGiveTheServiceAnswerUnlessLocalIsPreferredOrExcluded()
            throws Exception {
        // With both resolvers enabled and no preference, the service's answer wins.
        assertEquals("127.0.0.2", StandIns.resolve("localhost"));

        // Each case clears the cache first; otherwise the earlier answer would come back from it.
        WGGetHostByName.dnsCache.clear();
        WGGetHostByName.dnsConfig.preferLocalDns = "1";
        assertEquals("127.0.0.1", StandIns.resolve("localhost"));
        WGGetHostByName.dnsConfig.preferLocalDns = "0";

        WGGetHostByName.dnsCache.clear();
        // An excluded domain gets the system answer even though the service would answer it.
        WGGetHostByName.dnsConfig.excludedDomains = "localhost";
        assertEquals("127.0.0.1", StandIns.resolve("localhost"));

        WGGetHostByName.dnsCache.clear();
        // The list is separated by ";", and a match on its second entry still excludes the domain.
        WGGetHostByName.dnsConfig.excludedDomains = "x.localhost;localhost";
        assertEquals("127.0.0.1", StandIns.resolve("localhost"));

        // A null domain gives null instead of throwing.
        assertNull(StandIns.resolve(null));
    }

    @Test
    public void oneEnabledResolverAnswersWithoutWaitingForTheTimeout() throws Exception {
        // With only one resolver enabled, the answer can only come from that resolver.
        WGGetHostByName.dnsConfig.localDnsEnabled = "0";
        assertEquals("127.0.0.2", StandIns.resolve("localhost"));

        WGGetHostByName.dnsCache.clear();
        WGGetHostByName.dnsConfig.localDnsEnabled = "1";
        WGGetHostByName.dnsConfig.httpDnsEnabled = "0";
        assertEquals("127.0.0.1", StandIns.resolve("localhost"));
    }

    @Test
    public void answerIsCachedUntilRefreshFactorTimesTtl() throws Exception {
        StandIns.resolve("localhost");
        // The second lookup for the same domain must come from dnsCache, and its report carries
        // isCache=true.
        assertEquals("127.0.0.2", StandIns.resolve("localhost"));
        StandIns.awaitReport("isCache=true");

        // localhost's ttl is 60 s and the refresh factor 0.5
        ShadowSystemClock.advanceBy(Duration.ofSeconds(29));
        // Idling the handler's looper runs the expiry it scheduled: 29 s is under 0.5 × 60 s = 30
        // s, so the entry stays, and one more second removes it.
        shadowOf(resolver.handler.getLooper()).idle();
        assertTrue(WGGetHostByName.dnsCache.containsKey("localhost"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(resolver.handler.getLooper()).idle();
        assertNull(WGGetHostByName.dnsCache.get("localhost"));

        // Cleared so that awaitReport cannot match the isCache=false line from the first lookup
        // above.
        ShadowLog.clear();
        assertEquals("127.0.0.2", StandIns.resolve("localhost"));
        StandIns.awaitReport("isCache=false");
    }

    @Test
    public void differingAnswersAreDetectedOncePerDomainWhileRetriesLast() throws Exception {
        WGGetHostByName.dnsConfig.detectEnabled = "1";
        // From 2, one detection leaves retryCount at 1, and at 0 no detection runs at all.
        resolver.retryCount = 2;
        StandIns.resolve("localhost");
        DetectRecord record =
                StandIns.await(() -> WGGetHostByName.detectMap.get("localhost"));
        assertEquals("127.0.0.2", record.hdnsIp);
        assertEquals("127.0.0.1", record.ldnsIp);
        // Only 127.0.0.1 has a listener on the detect port
        assertEquals("-1", record.hdnsTime);
        assertTrue(Long.parseLong(record.ldnsTime) >= 0);
        // Waiting for the report that carries this time makes sure the detection has finished
        // before retryCount is read.
        StandIns.awaitReport("ldns_Time=" + record.ldnsTime);
        assertEquals(1, resolver.retryCount);

        // detectMap still holds localhost, so this lookup must not detect again; the 500 ms sleep
        // gives any detection time to run, and a count still at 1 shows that none did.
        WGGetHostByName.dnsCache.clear();
        StandIns.resolve("localhost");
        Thread.sleep(500);
        assertEquals(1, resolver.retryCount);

        // With the map cleared, only the count of 0 can be what stops a new detection.
        resolver.retryCount = 0;
        WGGetHostByName.dnsCache.clear();
        WGGetHostByName.detectMap.clear();
        StandIns.resolve("localhost");
        Thread.sleep(500);
        assertNull(WGGetHostByName.detectMap.get("localhost"));
    }
}
