package stubs;

import FwSession.Session;
import FwSession.SessionResult;
import FwSession.SessionService;

import com.vng.zing.jni.zcommon.std__vectorT_std__string_t;
import com.vng.zing.jni.zcommon.zcommon_StringHolder;
import com.vng.zing.jni.zcypher.ZCypher;
import com.vng.zing.stdprofile2.thrift.StdProfile2Service_Rd;
import com.vng.zing.stdprofile2.thrift.TUIDResult;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.ini4j.Ini;

import vng.wte.common.Config;
import vng.zingme.hugelist.thrift.HugeListReadService;
import vng.zingme.payment.thrift.PaymentBackendService;
import vng.zingme.payment.thrift.T_AccResponse;
import vng.zingme.payment.thrift.T_AppInfo;
import vng.zingme.payment.thrift.T_Response;
import vng.zingme.payment.thrift.T_Token;

/**
 * Stand-in servers for the outside services: the profile, sign-in session, hugelist and payment
 * backend services, in one JVM on the ports of config.ini, state in memory, seeded from
 * stubs/data.ini. Sign-in and billing are plain stand-ins: every balance starts at 0, and only a
 * caller in this JVM (a test) may set one with setBalance.
 */
public class StubServers {

    private static final Logger logger_ = Logger.getLogger(StubServers.class);
    private static final Ini seed = load();
    private static final Backend backend = new Backend();
    private static boolean started = false;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        serve("profile", new StdProfile2Service_Rd.Processor<StdProfile2Service_Rd.Iface>(profile()));
        serve("session", new SessionService.Processor<SessionService.Iface>(
                key -> seed.get("sessions").containsKey(key)
                        ? new SessionResult(0).setSession(new Session(seed.get("sessions", key)))
                        : new SessionResult(-1)));
        serve("hugelist", new HugeListReadService.Processor<HugeListReadService.Iface>(
                (listId, entry) -> ids(seed.get("hugelist", String.valueOf(listId))).contains(entry)));
        serve("gateway", new PaymentBackendService.Processor<PaymentBackendService.Iface>(backend));
        started = true;
    }

    /** Sets a user's balance: for a test's own call only. */
    public static void setBalance(int userID, double balance) {
        backend.balances.put(userID, balance);
    }

    private static StdProfile2Service_Rd.Iface profile() {
        return (StdProfile2Service_Rd.Iface) Proxy.newProxyInstance(StubServers.class.getClassLoader(),
                new Class<?>[]{StdProfile2Service_Rd.Iface.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("getUID")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    String uid = seed.get("users", (String) args[1]);
                    return uid == null ? new TUIDResult(-1) : new TUIDResult(0).setUid(Integer.parseInt(uid));
                });
    }

    private static void serve(String section, TProcessor processor) throws Exception {
        TServerSocket socket = new TServerSocket(new InetSocketAddress(Config.getParam(section, "host"),
                Integer.parseInt(Config.getParam(section, "port"))));
        final TThreadPoolServer server = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(processor)
                .transportFactory(new TFramedTransport.Factory())
                .protocolFactory(new TBinaryProtocol.Factory()));
        Thread thread = new Thread(server::serve, "stub-" + section);
        thread.setDaemon(true);
        thread.start();
        logger_.info("stand-in " + section + " service on port " + Config.getParam(section, "port"));
    }

    private static Ini load() {
        try {
            return new Ini(new File("stubs/data.ini"));
        } catch (Exception ex) {
            throw new IllegalStateException("stubs/data.ini cannot be read", ex);
        }
    }

    private static Set<Integer> ids(String list) {
        Set<Integer> ids = new HashSet<Integer>();
        if (list != null) {
            for (String id : list.split(",")) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        return ids;
    }

    /** The payment backend: tokens, balances, transactions and app whitelists. */
    static class Backend implements PaymentBackendService.Iface {

        final Map<Integer, Double> balances = new ConcurrentHashMap<Integer, Double>();
        private final Map<String, Integer> unusedTokens = new HashMap<String, Integer>();
        private final Map<String, Integer> statuses = new HashMap<String, Integer>();
        private final Map<String, Set<Integer>> whitelists = new HashMap<String, Set<Integer>>();
        private final AtomicLong lastRefNo = new AtomicLong(System.currentTimeMillis());

        @Override
        public synchronized T_Response bill(String appID, String data, T_Token token, String clientIP) {
            T_AppInfo app = getAppInfo(appID);
            std__vectorT_std__string_t fields = new std__vectorT_std__string_t();
            zcommon_StringHolder key = new zcommon_StringHolder();
            key.setValue("pay" + app.getKey1());
            zcommon_StringHolder signed = new zcommon_StringHolder();
            signed.setValue(data);
            if (!app.isSetAppID() || ZCypher.zma_decode(fields, signed, key, 0, 300) != 0) {
                return new T_Response(-1);
            }
            int userID = Integer.parseInt(fields.get(0));
            Integer owner = unusedTokens.remove(token.getPToken());
            if (owner == null || owner != userID) {
                return new T_Response(-2);
            }
            double amount = Double.parseDouble(fields.get(6));
            double balance = balances.containsKey(userID) ? balances.get(userID) : 0;
            String refNo = String.valueOf(lastRefNo.incrementAndGet());
            boolean paid = balance >= amount;
            if (paid) {
                balances.put(userID, balance - amount);
            }
            statuses.put(userID + "_" + refNo, paid ? 101 : -103);
            return new T_Response(paid ? 0 : -3).setRefNo(refNo);
        }

        @Override
        public void warmupCache(int userID) {
            // nothing to warm in a stand-in
        }

        @Override
        public synchronized T_Token getToken(int userID) {
            String token = UUID.randomUUID().toString();
            unusedTokens.put(token, userID);
            return new T_Token(token, 0L);
        }

        @Override
        public synchronized T_AccResponse getBalance(int userID) {
            return new T_AccResponse(0, balances.containsKey(userID) ? balances.get(userID) : 0);
        }

        @Override
        public synchronized int getTransactionStatus(int userID, long refNo) {
            Integer status = statuses.get(userID + "_" + refNo);
            return status == null ? 0 : status;
        }

        @Override
        public T_AppInfo getAppInfo(String appID) {
            Map<String, String> app = seed.get("app:" + appID);
            if (app == null) {
                return new T_AppInfo();
            }
            return new T_AppInfo().setAppID(appID).setAppName(app.get("name")).setAppURL(app.get("url"))
                    .setIconPath(app.get("icon")).setKey1(app.get("key1"));
        }

        @Override
        public synchronized boolean removeIdFromWhitelist(String appID, int id) {
            if (!whitelists.containsKey(appID)) {
                whitelists.put(appID, ids(seed.get("app:" + appID, "whitelist")));
            }
            boolean removed = whitelists.get(appID).remove(id);
            logger_.info("whitelist of app " + appID + ": " + (removed ? "removed " + id : id + " was not there"));
            return removed;
        }
    }
}
