/*
 * Runs the resolver against the secondary server's answer form, where the ttl comes before the
 * client ip. It checks that such an answer is parsed correctly. It also checks that a server that
 * never replies does not hold getAddrByName past the timeout given to init. The resolver sits in a
 * static field so that init runs only once for the class.
 */
package com.tencent.moc.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * One init with useSecondaryDns, the caller's id "7" and key "secondary-key".
 */
@RunWith(RobolectricTestRunner.class)
public class SecondaryServerTest {

    private static WGGetHostByName resolver;

    @Before
    public void setUp() throws Exception {
        if (resolver == null) {
            resolver = StandIns.init("demo", true, "7", "secondary-key");
        }
    }

    @Test
    public void secondaryServerGetsTheCallersIdAndKeyAndItsAnswerFormIsRead() throws Exception {
        // Both addresses come back joined by ";". The ttl of 300 and the client ip show that the
        // "ip1;ip2,ttl|clientip" answer was split at the right separators.
        assertEquals("192.0.2.10;192.0.2.11", StandIns.resolve("api.example.com"));
        DnsRecord record = WGGetHostByName.dnsCache.get("api.example.com");
        assertEquals("300", record.ttl);
        assertEquals("127.0.0.1", record.clientIp);
        // The logged request URL must end with the id passed to init, so the caller's id is what
        // reaches the secondary server.
        assertTrue(ShadowLog.getLogsForTag("WGGetHostByName").stream()
                .anyMatch(item -> item.msg.startsWith("HttpDns URL:")
                        && item.msg.endsWith("&id=7")));
    }

    @Test
    public void timeoutReturnsWhatArrivedInTime() throws Exception {
        // A server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Set after init, so this test depends on the server address being read when a query
            // is made.
            System.setProperty("httpdns.server2", "127.0.0.1:" + silent.getLocalPort());
            Future<String> answer = StandIns.submit("localhost");
            // Waits for a message with what 3 on the resolver's handler, then for the record, then
            // for its local answer, so that only the httpdns side is still pending.
            StandIns.await(() -> resolver.handler.hasMessages(3) ? Boolean.TRUE : null);
            DnsRecord record =
                    StandIns.await(() -> WGGetHostByName.dnsCache.get("localhost"));
            StandIns.await(() -> record.ldnsIp);

            // Moving the Robolectric clock past the 3000 ms given to init ends the wait, and the
            // result is the local answer that did arrive.
            ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
            assertEquals("127.0.0.1", answer.get(5, TimeUnit.SECONDS));
        } finally {
            // Points the property back at the working server so that later lookups in this class
            // resolve normally.
            System.setProperty("httpdns.server2", "127.0.0.1:" + StandIns.httpDns.getPort());
        }
    }
}
