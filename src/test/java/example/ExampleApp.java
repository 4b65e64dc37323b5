/*
 * Shows the calls an app makes, in the order they need: start the two servers, set the httpdns
 * address, init the resolver, wait for the first config, then resolve names on the calling thread.
 * ShadowLog is streamed to System.out so the library's logs and reports print alongside the
 * results.
 */
package example;

import com.tencent.moc.httpdns.WGGetHostByName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.ControlCenter;
import standin.HttpDnsServer;

/**
 * The app's part, with Robolectric as the app host and the stand-ins in stubs/ as the servers:
 * mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    @Test
    public void resolve() throws Exception {
        ShadowLog.stream = System.out;
        HttpDnsServer httpDns = HttpDnsServer.start(0, "YOUR_HTTPDNS_ENCRYPT_KEY", false);
        ControlCenter controlCenter = ControlCenter.start();
        System.setProperty("httpdns.server", "127.0.0.1:" + httpDns.getPort());

        WGGetHostByName.getInstance().init(RuntimeEnvironment.getApplication(), false, "demo", 3000,
                "1", "YOUR_HTTPDNS_ENCRYPT_KEY", true);
        // init returns before dnsConfig is set, so this loop polls until the background fetch
        // installs it.
        while (WGGetHostByName.dnsConfig == null) {
            Thread.sleep(50);
        }

        // localhost is asked twice, so the second lookup is answered from the cache.
        for (String domain : new String[] {"localhost", "api.example.com", "localhost"}) {
            String ip = WGGetHostByName.getInstance().getAddrByName(domain);
            System.out.println(domain + " -> " + ip);
        }

        // Lets the last reports and the detection of localhost's two answers finish
        Thread.sleep(1000);
        // Closing the server socket makes the blocked accept throw, which ends the control
        // center's daemon accept thread and frees port 31003.
        controlCenter.stop();
        httpDns.stop();
    }
}
