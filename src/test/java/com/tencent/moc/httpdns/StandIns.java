/*
 * Shared setup for the tests. init starts both servers, points the library at the HTTP one through
 * a system property, and waits until the first config is installed. submit and resolve run
 * getAddrByName on one background thread, await polls a supplier, and awaitReport finds a
 * reporting log line.
 */
package com.tencent.moc.httpdns;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ControlCenter;
import standin.HttpDnsServer;

/**
 * Starts the stand-in servers and initializes the library against them, as an app would.
 */
final class StandIns {

    static final String DEFAULT_KEY = "YOUR_HTTPDNS_ENCRYPT_KEY";

    static HttpDnsServer httpDns;
    static ControlCenter controlCenter;

    /**
     * A single thread, so submitted lookups run one at a time in order; because getAddrByName
     * blocks, running it off the test thread lets a test move the clock or give up after a time
     * limit.
     */
    private static final ExecutorService caller = Executors.newSingleThreadExecutor();

    static WGGetHostByName init(String appId, boolean secondary, String id, String key)
            throws Exception {
        // Port 0 lets the OS pick a free port, which is read back with getPort; the same key goes
        // to init so that both sides encrypt alike.
        httpDns = HttpDnsServer.start(0, key, secondary);
        controlCenter = ControlCenter.start();
        // The property name follows the secondary flag that is also passed to init below.
        System.setProperty(secondary ? "httpdns.server2" : "httpdns.server",
                "127.0.0.1:" + httpDns.getPort());
        WGGetHostByName resolver = WGGetHostByName.getInstance();
        // 3000 is the lookup timeout in milliseconds that SecondaryServerTest advances the clock
        // past.
        resolver.init(RuntimeEnvironment.getApplication(), secondary, appId, 3000, id, key, true);
        // The config is fetched in the background, so the caller blocks here until dnsConfig is
        // non-null.
        await(() -> WGGetHostByName.dnsConfig);
        return resolver;
    }

    static Future<String> submit(String domain) {
        return caller.submit(() -> WGGetHostByName.getInstance().getAddrByName(domain));
    }

    /** getAddrByName on another thread, failing when it does not return within 5 seconds. */
    static String resolve(String domain) throws Exception {
        return submit(domain).get(5, TimeUnit.SECONDS);
    }

    static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls at most 100 times with 50 ms between tries, about 5 s in all; the supplier is
        // called again for the assert and for the return value, so it must keep returning non-null
        // once it has done so.
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(value.get());
        return value.get();
    }

    /** The newest report that the reporting stand-in logged and that holds the text. */
    static String awaitReport(String text) throws InterruptedException {
        // Keeps the last matching line in log order; a matching line logged earlier in the run
        // still counts, which is why a test clears ShadowLog before it waits for a repeat.
        return await(() -> ShadowLog.getLogsForTag("UserAction").stream()
                .map(item -> item.msg).filter(msg -> msg.contains(text))
                .reduce((first, second) -> second).orElse(null));
    }
}
