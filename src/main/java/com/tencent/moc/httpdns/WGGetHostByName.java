/*
 * Resolves a domain to an address by racing an http dns query against the system resolver and
 * caching the outcome per domain in the static dnsCache. getAddrByName stores a fresh DnsRecord,
 * starts the enabled query threads, posts a delayed message holding that record and blocks on
 * lock; processTimeout picks the answer into dr.dns, wakes the waiter with notifyAll and reports
 * the record. processHttpDnsResult schedules a refresh from the returned ttl, and when both
 * resolvers disagree a port and ping detection runs on its own thread and is reported once per
 * domain. init must run first, and dnsConfig must be set for any query to start.
 */
package com.tencent.moc.httpdns;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.tencent.beacon.event.UserAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WGGetHostByName provides function "getAddrByName"
 */
public class WGGetHostByName {

    /**
     * Default http dns server; the "httpdns.server" system property overrides it in
     * requestHttpDns.
     */
    private static final String PUBLIC_HTTP_DNS_SERVER = "182.254.116.117";
    /**
     * Used when useSecondaryServer is set; the "httpdns.server2" system property overrides it.
     */
    private static final String PUBLIC_HTTP_DNS_SERVER_2 = "119.29.29.29";

    // Encrypt key of httpDns request.
    private String mEncryptKey;

    // Client id
    private String mId;

    private Context context;
    private HandlerThread handlerThread;

    // Handler attribute
    Handler handler;
    /**
     * Set outside this class; while it is null getAddrByName starts neither query and
     * processHttpDnsResult uses a refresh factor of 0.75.
     */
    public static DnsConfig dnsConfig;

    private String appId;
    private String sdkVersion = "2.1.0a";
    private boolean useSecondaryServer = false;
    private boolean isInited = false;
    private HdnsQueryTask httpDnsTask;
    private LdnsQueryTask localDnsTask;

    // Lock and flags shared with the dns tasks and the handler thread
    Object lock;
    /**
     * Set by processHttpDnsResult and cleared by clearHttpDnsResolved; localDnsResolved follows
     * the same pattern with the local methods.
     */
    boolean httpDnsResolved = false;
    boolean localDnsResolved = false;
    /**
     * Cleared at the start of each network lookup in getAddrByName and set by processTimeout.
     */
    boolean timedOut = false;

    // The thread in which dns task will execute
    Thread httpDnsThread;
    Thread localDnsThread;

    // Remaining number of port connectivity detections
    int retryCount = 10;

    // Timeout in milliseconds for the http dns request and for the wait in getAddrByName
    int timeout;

    /**
     * Keyed by domain name and created in init, so it is null before a successful init and
     * getAddrByName then returns null.
     */
    public static ConcurrentHashMap<String, DnsRecord> dnsCache;

    /**
     * An entry here stops processTimeout from starting another connectivity detection for that
     * domain.
     */
    public static ConcurrentHashMap<String, DetectRecord> detectMap;

    // Singleton of WGGetHostByName.
    private static volatile WGGetHostByName instance = null;

    /**
     * GetInstance method ensures only one instance of WGGetHostByName in a process.
     * @return WGGetHostByName instance reference.
     */
    public static WGGetHostByName getInstance() {
        // Double-checked locking: the volatile field lets the unsynchronized check see a fully
        // built instance, and the class lock allows only one constructor call.
        if (instance == null) {
            synchronized (WGGetHostByName.class) {
                if (instance == null) {
                    instance = new WGGetHostByName();
                }
            }
        }

        return instance;
    }

    private WGGetHostByName() {
        // Initialize handler thread and lock
        handlerThread = new HandlerThread("HandlerThread");
        // The thread must be started before getLooper is used, since getLooper returns null for a
        // thread that is not alive; MainHandler then handles its messages on this thread, not the
        // caller's.
        handlerThread.start();
        lock = new Object();

        // Main handler
        handler = new MainHandler(this,
                handlerThread.getLooper());
    }

    /**
     * Initialize
     * @param ctx application context
     * @param useSecondaryDns whether to use secondDns
     * @param customAppId appId used by msdk
     * @param timeout timeout for httpdns request
     * @param id dns platform id
     * @param key key for dns encrypt
     * @param isDebug Set isDebug to true will get verbose log
     */
    public void init(Context ctx, boolean useSecondaryDns, String customAppId, int timeout, String id,
                     String key, boolean isDebug) {
        // If we have already init, do nothing
        if (isInited) {
            // A second init after success is ignored, including its new timeout, id and key.
            return;
        }

        Logger.isDebug = isDebug;

        // With a null context nothing is stored and isInited stays false, so a later call can
        // still initialize.
        if (ctx != null) {
            // Update class context
            context = ctx.getApplicationContext();

            // A null or empty customAppId falls back to the appid read by reflection, which may be
            // "Unknown".
            if (null != customAppId && customAppId.length() != 0) {
                appId = customAppId;
            } else {
                appId = DnsConfig.getAppId();
            }

            useSecondaryServer = useSecondaryDns;

            // Used both as the URLConnection connect and read timeout and as the delay of the
            // timeout message in getAddrByName.
            this.timeout = timeout;
            mId = id;
            mEncryptKey = key;

            try {
                // Register the connectivity receiver first
                NetworkCache receiver = new NetworkCache();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                // isInited is set only after the receiver is registered and both maps exist, so an
                // exception here leaves the instance uninitialized and a later init can retry.
                context.registerReceiver(receiver, filter);

                // Create dns map
                dnsCache = new ConcurrentHashMap<>();
                detectMap = new ConcurrentHashMap<>();

                // Set init status
                isInited = true;

                // Update config
                new Thread(new ControlFetchTask(this)).start();
            } catch (Exception e) {
                Logger.e("initData error:" + e.getMessage());
            }
        } else {
            Logger.e("init error");
        }
    }

    /**
     * GetAddrByName is called by user, use this method to get dns from system or httpDns
     * @param domain domain to be resolved
     * @return The resolved ip, if resolving fail, the return value will be null
     */
    public synchronized String getAddrByName(String domain) {
        Logger.i("getAddrByName start domain is " + domain);

        // Cancels the tasks left from the previous lookup; the method is synchronized, so only one
        // lookup runs at a time on this instance.
        resetTasks();

        if (domain == null) {
            return null;
        }

        if (dnsCache == null) {
            return null;
        }

        // Get dns from cache!!!
        DnsRecord dr = dnsCache.get(domain);

        // A cached record counts as a hit only when it has an http dns address; a record holding
        // only a local address is replaced by a fresh lookup.
        if (dr != null && dr.hdnsIp != null) {
            String useDns;

            // If we prefer to use localDns, use localDns
            if (dnsConfig != null && dnsConfig.preferLocalDns.equals("1") && dr.ldnsIp != null) {
                useDns = dr.ldnsIp;
            } else {
                useDns = dr.hdnsIp;
            }

            Logger.d("Get dns from cache are " + useDns);
            // Cache hits are reported with isCache true.
            reportDnsResult(dr, true);
            return useDns;
        }

        // The empty record is cached before the queries start, so the query threads and
        // processTimeout fill the same object that is read after the wait.
        dr = new DnsRecord();
        dr.domain = domain;

        // Add dns cache
        dnsCache.put(domain, dr);

        // Threads and the timeout message are set up while holding lock, and lock.wait releases
        // it, so a notifyAll on lock, as processTimeout issues, cannot be lost before this thread
        // waits.
        synchronized (lock) {
            Logger.i("getAddrByName mLock");

            // If we do not have info data cache added for this domain, just start hdns
            // and ldns query
            timedOut = false;

            // If hdnsEnable is 1, start http dns request
            if (dnsConfig != null && dnsConfig.httpDnsEnabled.equals("1")) {
                httpDnsTask = new HdnsQueryTask(this, dr);
                httpDnsThread = new Thread(httpDnsTask);
                httpDnsThread.start();
            }

            if (dnsConfig != null && dnsConfig.localDnsEnabled.equals("1")) {
                localDnsTask = new LdnsQueryTask(this, dr);
                localDnsThread = new Thread(localDnsTask);
                localDnsThread.start();
            }

            // Remove pending timeout messages from handler
            handler.removeMessages(3);

            // Send message to handler that will be executed if timeout happens
            Message msg = new Message();
            msg.what = 3;
            msg.obj = dr;
            // Carries this lookup's record to the handler thread after timeout milliseconds; with
            // timeout 0 it is delivered at once.
            handler.sendMessageDelayed(msg, timeout);

            // Returns once another thread calls notifyAll on lock, as processTimeout does after
            // choosing dr.dns.
            try {
                // Wait !!!
                lock.wait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The cache is read again after waking; dr.dns may be null when neither resolver produced
        // an address.
        if (dnsCache == null) {
            return null;
        }

        if (domain == null) {
            return null;
        }

        if (dnsCache.get(domain) == null) {
            return null;
        }

        Logger.d("Get dns from network:" + dnsCache.get(domain).dns
                + ",hdns:" + dnsCache.get(domain).hdnsIp
                + ",localDns:" + dnsCache.get(domain).ldnsIp
                + ",domain:" + dnsCache.get(domain).domain);

        // dr.dns can be the http dns value, which may hold several addresses separated by ";"
        // (doPortConnectivity keeps only the first).
        return dnsCache.get(domain).dns;
    }

    /**
     * Catches every exception from requestHttpDns, such as a response line without "|", and
     * returns null instead.
     */
    public final String fetchHttpDns(DnsRecord dr) {
        String ip = null;

        try {
            // Launch http dns query
            ip = requestHttpDns(dr);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ip;
    }

    public final String requestHttpDns(DnsRecord dr) {
        String server;

        if (useSecondaryServer) {
            server = System.getProperty("httpdns.server2", PUBLIC_HTTP_DNS_SERVER_2);
        } else {
            // The default server is queried with the default id and key
            mId = "1";
            mEncryptKey = "YOUR_HTTPDNS_ENCRYPT_KEY";
            server = System.getProperty("httpdns.server", PUBLIC_HTTP_DNS_SERVER);
        }

        String ip = null;
        String hdns_ttl = null;
        String hdns_clientip = null;
        String params = "&clientip=1&ttl=1&id=" + mId;

        // The network type is stored on the record before the request, so it is reported even when
        // the query fails.
        String network_type = NetworkCache.getNetworkType(context, dr);
        dr.netType = network_type;
        BufferedReader in = null;

        try {
            // The domain is encoded with the key, and each response line is decoded with the same
            // key before parsing.
            String encryptedDomain = DnsCodec.encode(dr.domain, mEncryptKey);
            URL url = new URL("http://" + server + "/d?dn=" + encryptedDomain + params);

            Logger.i("HttpDns URL: " + url);

            URLConnection connection = url.openConnection();
            // Connect and read may each take up to timeout milliseconds, so one query can last
            // about twice timeout; 0 means no limit for URLConnection.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String inputLine;

            // Every line is parsed; ip keeps the last valid answer, and a line with an invalid
            // answer leaves an earlier ip in place.
            while ((inputLine = in.readLine()) != null) {
                String response = DnsCodec.decode(inputLine, mEncryptKey);
                Logger.i("HttpDnsServer response ips are " + response);
                boolean valid = false;

                // Secondary format puts addresses and ttl before "|" and the client ip after it,
                // e.g. "a;b,300|c" gives candidate "a;b", ttl "300" and client ip "c".
                if (useSecondaryServer) {
                    int offset = 0;
                    // A decoded line without "|" makes indexOf return -1 and substring throw,
                    // which fetchHttpDns catches.
                    String answer = response.substring(0, response.indexOf("|"));
                    hdns_clientip = response.substring(response.indexOf("|") + 1,
                            response.length());
                    if (answer != null && answer.length() != 0) {
                        String candidate;

                        // Filter ttl
                        if (answer.contains(",")) {
                            offset = answer.indexOf(",");
                            candidate = answer.substring(0, offset);
                            hdns_ttl = answer.substring(offset + 1, answer.length());
                        } else {
                            candidate = answer;
                        }

                        // Every address in a list must pass isIp; the loop stops at the first
                        // failure with valid false, so "a;bad" rejects the whole list.
                        if (candidate.contains(";")) {
                            String[] dns = candidate.split(";");
                            for (int indexDns = 0; indexDns < dns.length; indexDns++) {
                                valid = DnsCodec.isIp(dns[indexDns]);
                                if (!valid) {
                                    break;
                                }
                            }
                        } else {
                            valid = DnsCodec.isIp(candidate);
                        }

                        if (valid) {
                            ip = candidate;
                        }
                    }
                } else {
                    // Default format puts only addresses before "|" and "clientip,ttl" after it,
                    // e.g. "a;b|c,300" gives ip "a;b", client ip "c" and ttl "300".
                    int offset = 0;
                    String answer = response.substring(0, response.indexOf("|"));
                    response = response.substring(response.indexOf("|") + 1,
                            response.length());
                    if (answer != null && answer.length() != 0) {
                        if (answer.contains(";")) {
                            String[] dns = answer.split(";");
                            for (int indexDns = 0; indexDns < dns.length; indexDns++) {
                                valid = DnsCodec.isIp(dns[indexDns]);
                                if (!valid) {
                                    break;
                                }
                            }
                        } else {
                            valid = DnsCodec.isIp(answer);
                        }

                        if (valid) {
                            ip = answer;

                            // Without a comma, client ip and ttl keep their earlier values.
                            if (response != null && response.contains(",")) {
                                offset = response.indexOf(",");
                                hdns_clientip = response.substring(0, offset);
                                hdns_ttl = response.substring(offset + 1, response.length());
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Network failures are only printed; ip, client ip and ttl then stay null unless an
            // earlier line set them.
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

        // Assigned even when ip is null, so a failed query stores null in both.
        dr.clientIp = hdns_clientip;
        dr.ttl = hdns_ttl;

        Logger.i("GetHttpDns network type is " + network_type
                + ",ttl:" + hdns_ttl + ",clientip:" + hdns_clientip + ",dns:" + ip);
        return ip;
    }

    /**
     * ResolveHostAddress resolves host address using system function.
     * @param host Host to be resolved
     * @return Resolved ip
     */
    public static String resolveHostAddress(String host) {
        String ip = null;

        try {
            // Blocks for as long as the system resolver takes; an unknown host gives null, and
            // only the first address found is returned.
            InetAddress inetAddress = InetAddress.getByName(host);
            ip = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * Reports a dns record and the client info to beacon.
     */
    public final void reportDnsResult(DnsRecord dr, Boolean isCache) {
        if (dr == null) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("id", mId);
        map.put("appID", appId);
        // The open id is read again by reflection for every report.
        map.put("openID", DnsConfig.getOpenId());
        map.put("isCache", String.valueOf(isCache));
        map.put("dns", dr.dns);
        map.put("userID", getDeviceImei());
        map.put("sdk_Version", sdkVersion);
        map.put("netType", dr.netType);
        map.put("ssid", dr.ssid);
        // String.valueOf on a null ttl yields the text "null", whereas the other null fields go
        // into the map as null.
        map.put("ttl", String.valueOf(dr.ttl));
        map.put("domain", dr.domain);
        map.put("hdns_ip", dr.hdnsIp);
        map.put("ldns_ip", dr.ldnsIp);
        map.put("clientIP", dr.clientIp);
        map.put("hdns_time", String.valueOf(dr.hdnsTime));
        map.put("ldns_time", String.valueOf(dr.ldnsTime));

        for (String key : map.keySet()) {
            Logger.i(key + " : " + map.get(key));
        }

        reportDnsEvent(dr.startTime, true, map);
    }

    /**
     * Reset asyn tasks: drops the dns threads and stops their tasks.
     */
    final void resetTasks() {
        // Clearing the references does not stop the threads; cancel(false) is requested on the
        // tasks from the previous lookup.
        httpDnsThread = null;
        localDnsThread = null;

        if (httpDnsTask != null) {
            httpDnsTask.cancel(false);
        }

        if (localDnsTask != null) {
            localDnsTask.cancel(false);
        }
    }

    /**
     * Measures the tcp connect time to host:port in milliseconds, "-1" if it fails.
     */
    private static String getSocketConnectTime(String host, int port) {
        String time = "-1";
        Socket socket = new Socket();
        try {
            long start = System.currentTimeMillis();
            // Wall-clock time from before connect to after it, with a 3000 ms limit; any failure
            // leaves "-1".
            socket.connect(new InetSocketAddress(host, port), 3000);
            if (!socket.isClosed() && socket.isConnected()) {
                time = String.valueOf(System.currentTimeMillis() - start);
            }
            socket.close();
        } catch (Exception e) {
            Logger.e("getSocketConnectTime socket error:" + e.getMessage());
        } finally {
            try {
                // Closing again in finally covers the path where connect throws before the close
                // above.
                socket.close();
            } catch (IOException e) {
                Logger.e("getSocketConnectTime close socket error:" + e.getMessage());
            }
        }

        return time;
    }

    /**
     * Pings the host three times and returns the times as a comma separated list.
     */
    private static String getPingTime(String host) {
        String result = "";
        try {
            List<Long> list = new ArrayList<>();
            for (int count = 0; count < 3; count++) {
                long time = 0L;
                String lastLine = null;
                try {
                    // One ping per run, limited to 3 seconds; the exit code is only logged, so the
                    // output of a failed ping is still parsed.
                    Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 3 " + host);
                    int exitCode = process.waitFor();
                    if (exitCode == 0) {
                        Logger.i("ping success");
                    }

                    InputStream inputStream = process.getInputStream();
                    // Output is decoded as GBK and only its last line is kept for parsing.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "GBK"));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lastLine = line;
                    }
                    reader.close();
                    process.destroy();

                    Logger.i("ping result is:" + lastLine);
                    if (lastLine != null) {
                        // The last line holds the round trip statistics, the first value is taken
                        String stats = lastLine.substring(lastLine.indexOf("=") + 1,
                                lastLine.indexOf("ms")).trim();
                        String firstValue = stats.substring(0, stats.indexOf("/")).trim();
                        time = (long) Float.parseFloat(firstValue);
                    }
                    list.add(time);
                } catch (Exception e) {
                    Logger.e("getPingTime error:" + e.getMessage());
                    list.add(-1L);
                }
            }

            if (list.size() != 0) {
                String listText = list.toString();
                // List text "[12, -1, 13]" is stripped of its brackets to "12, -1, 13".
                result = listText.substring(1, listText.length() - 1);
                Logger.i("getPingTime list:" + listText + " time:" + result);
            }
            return result;
        } catch (Exception e) {
            Logger.e("getPingTime error:" + e.getMessage());
        }

        return result;
    }

    /**
     * Sends appid and version to the controller and returns its reply.
     */
    final String queryController(String host, int port) {
        String result = null;
        Socket socket = new Socket();
        try {
            // Connects with a 5000 ms limit and sends the JSON with appid and version in the
            // platform default charset, with no length prefix or terminator.
            socket.connect(new InetSocketAddress(host, port), 5000);
            JSONObject headJson = new JSONObject();
            try {
                headJson.put("appid", appId);
                headJson.put("version", sdkVersion);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String header = headJson.toString();
            Logger.i("send to control data is:" + header);

            //发送数据给服务器端
            OutputStream os = socket.getOutputStream();
            os.write(header.getBytes());

            //接收来自服务器端的数据
            InputStream is = socket.getInputStream();
            byte[] data = new byte[1024];
            // Only what the first read returns, at most 1024 bytes, becomes the reply; a read
            // returning -1 makes the String constructor throw and the result stays null.
            int len = is.read(data);
            result = new String(data, 0, len);

            Logger.i("receive from control data is:" + result);
            os.close();
            is.close();

            socket.close();
        } catch (Exception e) {
            Logger.e("request controller error:" + e.getMessage());
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    private String getDeviceImei() {
        String imei = "";
        try {
            // Any failure, including a missing phone state permission or a call before init while
            // context is null, is logged and leaves "".
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            Logger.e("get imei fail, msg:" + e.getMessage());
        }
        return imei;
    }

    static void reportDnsEvent(long startTime, boolean success, Map map) {
        // Elapsed time runs from startTime to now, and the event is sent under the name
        // "WGGetHostByName" and always flagged successful.
        long elapsed = System.currentTimeMillis() - startTime;
        Logger.i("WGGetHostByName reportDNSEvent to beacon begin");
        UserAction.onUserAction("WGGetHostByName", true, elapsed, -1L, map, false);
    }

    static void processHttpDnsResult(WGGetHostByName target, DnsRecord dr) {
        Logger.i("processHttpDnsResult");
        // The flag is set whether or not an address came back; only a non-null hdnsIp schedules a
        // refresh.
        target.httpDnsResolved = true;

        if (dr.hdnsIp != null) {
            Logger.i("processHttpDnsResult lock notify");
            long ttl = 0L;
            if (dr.ttl != null) {
                ttl = Long.parseLong(dr.ttl);
            }

            Logger.i("httpDNSRefreshDelay clean cache, ttl is " + ttl);
            // removeMessages(4) ignores msg.obj, so a new http dns result replaces a refresh
            // queued for any domain.
            target.handler.removeMessages(4);

            // Schedule a refresh of the record after a part of its ttl
            if (ttl != 0L) {
                double factor = 0.75;
                if (dnsConfig != null) {
                    factor = Double.parseDouble(dnsConfig.refreshFactor);
                }

                Message msg = Message.obtain();
                msg.what = 4;
                msg.obj = dr;
                // The delay is factor times ttl seconds in ms: ttl "300" with factor 0.75 gives
                // 225000 ms; a ttl of 0 or null schedules nothing.
                target.handler.sendMessageDelayed(msg, (long) (factor * ttl * 1000.0));
            }
        }

        target.httpDnsThread = null;
    }

    static void processLocalDnsResult(WGGetHostByName target, DnsRecord dr) {
        Logger.i("processLocalDnsResult");
        // Local results only set the flag and drop the thread reference; the address is chosen in
        // processTimeout.
        target.localDnsResolved = true;
        target.localDnsThread = null;
    }

    static void processTimeout(WGGetHostByName target, DnsRecord dr) {
        Logger.i("processTimeout mTimeOut is " + target.timeout + " lock notify");
        // Pending messages with what 1 and 2 are removed before the record is finalized.
        target.handler.removeMessages(1);
        target.handler.removeMessages(2);
        target.timedOut = true;

        // An enabled resolver that produced no address is recorded as taking the full timeout.
        if (dr.hdnsIp == null && dnsConfig != null && dnsConfig.httpDnsEnabled.equals("1")) {
            dr.hdnsTime = target.timeout;
        }

        if (dr.ldnsIp == null && dnsConfig != null && dnsConfig.localDnsEnabled.equals("1")) {
            dr.ldnsTime = target.timeout;
        }

        // Both addresses present picks local when preferLocalDns is "1" or the domain is excluded,
        // else http; only one present picks that one; neither leaves dns null.
        if (dr.hdnsIp != null && dr.ldnsIp != null) {
            // Domains listed in excludedDomains use the local dns result
            boolean excluded = false;
            String excludedDomains = dnsConfig.excludedDomains;
            String domain = dr.domain;
            // Example: excludedDomains "a.com;b.com" with domain "b.com" matches; without ";" the
            // whole string must equal the domain.
            if (excludedDomains != null && excludedDomains.contains(";")) {
                String[] domains = excludedDomains.split(";");
                for (int index = 0; index < domains.length; index++) {
                    if (domains[index].equals(domain)) {
                        excluded = true;
                        break;
                    }
                }
            } else if (domain.equals(excludedDomains)) {
                excluded = true;
            }

            if (dnsConfig != null && (dnsConfig.preferLocalDns.equals("1") || excluded)) {
                dr.dns = dr.ldnsIp;
            } else {
                dr.dns = dr.hdnsIp;
            }
        } else if (dr.hdnsIp != null) {
            dr.dns = dr.hdnsIp;
        } else {
            dr.dns = dr.ldnsIp;
        }

        // The query tasks are cancelled before the waiting caller is woken.
        target.resetTasks();

        synchronized (target.lock) {
            Logger.i("process timeout mLock notify");
            // notifyAll wakes the thread blocked in getAddrByName, which then reads dr.dns from
            // the cache.
            target.lock.notifyAll();
        }

        // Network results are reported with isCache false, after the caller has been released.
        target.reportDnsResult(dr, false);

        // Different results from both resolvers start a port connectivity detection
        if (dnsConfig != null && dnsConfig.httpDnsEnabled.equals("1") && dnsConfig.localDnsEnabled.equals("1")
                && dr.hdnsIp != null && dr.ldnsIp != null
                && !dr.hdnsIp.contains(dr.ldnsIp) && dnsConfig.detectEnabled.equals("1")) {
            String hdnsIp = dr.hdnsIp;
            String ldnsIp = dr.ldnsIp;
            String port = dnsConfig.detectPort;
            String domain = dr.domain;
            String hdnsClientIp = dr.clientIp;
            String clientIp = dnsConfig.clientIp;

            try {
                // Once detectMap holds the domain, later disagreements for it are not probed
                // again.
                if (detectMap != null && detectMap.get(domain) != null) {
                    return;
                }
            } catch (Exception e) {
                Logger.e("read detectMap error:" + e.getMessage());
            }

            // The connects and pings below can block for several seconds, so they run on a
            // separate thread.
            new Thread(new PortDetectTask(target, hdnsIp, ldnsIp, port, domain, hdnsClientIp, clientIp)).start();
        }
    }

    static void clearHttpDnsResolved(WGGetHostByName target, boolean resolved) {
        target.httpDnsResolved = false;
    }

    static void clearLocalDnsResolved(WGGetHostByName target, boolean resolved) {
        target.localDnsResolved = false;
    }

    static void doPortConnectivity(WGGetHostByName target, String hdnsIp, String ldnsIp, String portText,
                                   String domain, String hdnsClientIp, String clientIp) {
        try {
            // retryCount starts at 10 and is never reset in this class, so at most ten detections
            // run over the life of the instance.
            if (target.retryCount == 0) {
                return;
            }
            target.retryCount--;

            // Only the first of several http dns addresses is probed, e.g. "a;b" becomes "a".
            if (hdnsIp != null && hdnsIp.contains(";")) {
                hdnsIp = hdnsIp.substring(0, hdnsIp.indexOf(";"));
            }

            int port = 80;
            // A non-numeric port throws NumberFormatException, which the outer catch logs after
            // the retry has already been counted.
            if (portText != null) {
                port = Integer.parseInt(portText);
            }

            // The probes run in sequence: two connects of up to 3000 ms each, then two rounds of
            // three pings.
            String hdnsConnectTime = getSocketConnectTime(hdnsIp, port);
            String ldnsConnectTime = getSocketConnectTime(ldnsIp, port);
            String hdnsPingTime = getPingTime(hdnsIp);
            String ldnsPingTime = getPingTime(ldnsIp);

            if (detectMap == null || domain == null) {
                return;
            }

            DetectRecord record = new DetectRecord();
            record.id = target.mId;
            record.appId = target.appId;
            record.openId = DnsConfig.getOpenId();
            record.domain = domain;
            record.ldnsIp = ldnsIp;
            record.ldnsTime = ldnsConnectTime;
            record.hdnsIp = hdnsIp;
            record.hdnsTime = hdnsConnectTime;
            record.hdnsPingTime = hdnsPingTime;
            record.ldnsPingTime = ldnsPingTime;
            record.hdnsClientIp = hdnsClientIp;
            record.clientIp = clientIp;
            record.port = portText;
            // Storing the record marks the domain as detected for processTimeout.
            detectMap.put(domain, record);

            DetectRecord saved = detectMap.get(domain);
            if (saved != null) {
                Map<String, String> map = new HashMap<>();
                map.put("id", saved.id);
                map.put("appID", saved.appId);
                map.put("openID", saved.openId);
                map.put("domain", saved.domain);
                map.put("ldns_ip", saved.ldnsIp);
                map.put("ldns_Time", saved.ldnsTime);
                map.put("hdns_ip", saved.hdnsIp);
                map.put("hdns_Time", saved.hdnsTime);
                map.put("ping_htime", saved.hdnsPingTime);
                map.put("ping_ltime", saved.ldnsPingTime);
                map.put("h_clientIP", saved.hdnsClientIp);
                map.put("c_clientIP", saved.clientIp);
                map.put("port", saved.port);

                for (String key : map.keySet()) {
                    Logger.i(key + " : " + map.get(key));
                }

                // The start time is now, so the reported elapsed time is close to 0.
                reportDnsEvent(System.currentTimeMillis(), true, map);
            }
        } catch (Exception e) {
            Logger.e("doPortConnectivity error:" + e.getMessage());
        }
    }

    static String queryControllerOnDefaultPort(WGGetHostByName target, String host, int port) {
        // Always queries the controller on port 31003 through queryController.
        return target.queryController(host, 31003);
    }
}
