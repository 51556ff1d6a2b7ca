/*
 * Exposes a pooled Thrift client for the profile read service through the service's own interface,
 * of which only getUID makes a remote call. One shared instance is created lazily, and its client
 * pool is built from the host and port of whichever getMainInstance call runs first. exec borrows
 * a client, runs a Command on it and returns the client to the pool. On any failure it discards
 * that client and further pooled clients, then returns the caller's default value instead of
 * throwing.
 */
package vng.zingme.payment.frontend.credits.utils;

import com.vng.zing.stdprofile2.thrift.StdProfile2Service_Rd;
import com.vng.zing.stdprofile2.thrift.TMapDataResult;
import com.vng.zing.stdprofile2.thrift.TMapErrorResult;
import com.vng.zing.stdprofile2.thrift.TMapNameDataResult;
import com.vng.zing.stdprofile2.thrift.TMapNameIDResult;
import com.vng.zing.stdprofile2.thrift.TUIDResult;
import com.vng.zing.stdprofile2.thrift.TValueResult;
import com.vng.zing.zcommon.thrift.OpHandle;
import com.vng.zing.zcommon.thrift.TAppInfo;
import com.vng.zing.zcommon.thrift.TServiceState;
import com.vng.zing.zcommon.thrift.ZException;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

import vng.wte.common.thrift.Command;
import vng.zingme.payment.common.TClientPoolConfig;

public class STDProfile2Handler implements StdProfile2Service_Rd.Iface {

    /**
     * Serializes borrowing from the pool; returning and invalidating clients happen without it.
     */
    private ReentrantLock locker = new ReentrantLock();
    /**
     * Declared volatile so the double-checked creation in getMainInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile STDProfile2Handler _mainInstance;
    private static Object lockObj = new Object();
    /**
     * Static, but assigned in the constructor, which runs once for the single instance.
     */
    private static GenericObjectPool<StdProfile2Service_Rd.Client> _clientPool;
    private final Logger log = Logger.getLogger("appActions");

    private STDProfile2Handler(String host, int port) {
        _clientPool = new GenericObjectPool<>(new STDProfile2Factory(host, port),
                TClientPoolConfig.ClonePoolConfig(TClientPoolConfig.DefaultPoolConfig));
    }

    /**
     * With no arguments the address comes from the system properties adminHost and adminPort,
     * defaulting to localhost and 10114; a non-numeric adminPort throws NumberFormatException.
     */
    public static STDProfile2Handler getMainInstance() {
        if (_mainInstance == null) {
            synchronized (lockObj) {
                if (_mainInstance == null) {
                    String adHost = System.getProperty("adminHost", "localhost");
                    int adPort = Integer.parseInt(System.getProperty("adminPort", "10114"));
                    _mainInstance = new STDProfile2Handler(adHost, adPort);
                }
            }
        }
        return _mainInstance;
    }

    /**
     * The arguments matter only on the first call; once an instance exists, either overload
     * returns it and ignores the address given.
     */
    public static STDProfile2Handler getMainInstance(String host, int port) {
        if (_mainInstance == null) {
            synchronized (lockObj) {
                if (_mainInstance == null) {
                    _mainInstance = new STDProfile2Handler(host, port);
                }
            }
        }
        return _mainInstance;
    }

    private StdProfile2Service_Rd.Client getClient() throws Exception {
        StdProfile2Service_Rd.Client client = null;
        locker.lock();
        try {
            client = _clientPool.borrowObject();
        } finally {
            locker.unlock();
        }
        return client;
    }

    /**
     * The client goes back to the pool only after command.exec succeeds. If borrowing or the
     * command throws, the exception is logged and defaultValue is returned, so to callers a
     * failure shows up only as that value.
     */
    public <T, K> T exec(Command<T, StdProfile2Service_Rd.Client> command, T defaultValue) {
        StdProfile2Service_Rd.Client client = null;
        try {

            client = getClient();
            T o = command.exec(client);
            _clientPool.returnObject(client);
            return o;
        } catch (Exception e) {
            log.warn(LogUtil.stackTrace(e));

            try {
                if (client != null) {
                    _clientPool.invalidateObject(client);
                }

                // After the failed client is invalidated, this borrows and invalidates
                // getNumActive() minus one more clients; with three checked out when the failure
                // hit, two remain active and one more is destroyed.
                int invalidCount = _clientPool.getNumActive() - 1;
                for (int i = 0; i < invalidCount; i++) {
                    client = getClient();
                    _clientPool.invalidateObject(client);
                }
            } catch (Exception ex1) {
                // Errors while discarding clients are only logged and do not replace the default
                // value.
                log.info(ex1.getMessage());
            }

            return defaultValue;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="UnImplements">
    @Override
    public TValueResult get(OpHandle oh, int id) throws ZException, TException {
        // Every method in this fold except getUID throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int exist(OpHandle oh, int id) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TMapDataResult multiGet(OpHandle oh, List<Integer> ids) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TMapErrorResult multiExist(OpHandle oh, List<Integer> ids) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TValueResult getFrom(OpHandle oh, int id, String key) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TMapDataResult multiGetFrom(OpHandle oh, List<Integer> ids, String key) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TUIDResult getUID(final OpHandle oh, final String name) throws ZException, TException {
        // Wraps the remote getUID call so it runs on a pooled client; on failure the caller gets
        // an empty TUIDResult.
        Command<TUIDResult, StdProfile2Service_Rd.Client> command = new Command<TUIDResult, StdProfile2Service_Rd.Client>() {

            @Override
            public TUIDResult exec(StdProfile2Service_Rd.Client client) throws Exception {
                return client.getUID(oh, name);
            }
        };
        return exec(command, new TUIDResult());
    }

    @Override
    public TMapNameIDResult multiGetUID(OpHandle oh, List<String> names) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TValueResult getByName(OpHandle oh, String name) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TMapNameDataResult multiGetByName(OpHandle oh, List<String> names) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TValueResult getNameAvatar(OpHandle oh, int id) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TMapDataResult multiGetNameAvatar(OpHandle oh, List<Integer> ids) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void ping() throws TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getIfSig() throws TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TAppInfo getAppInfo() throws TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TServiceState getServiceState() throws TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TValueResult getCertNameAvatar(OpHandle oh, int id) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public TMapDataResult multiGetCertNameAvatar(OpHandle oh, List<Integer> ids) throws ZException, TException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    // </editor-fold>
}
