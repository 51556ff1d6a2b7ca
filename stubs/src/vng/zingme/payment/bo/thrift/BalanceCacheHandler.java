package vng.zingme.payment.bo.thrift;

import org.apache.thrift.TException;

import vng.zingme.payment.thrift.T_AccResponse;

/**
 * Stand-in for the outside payment backend client library: a thin thrift client.
 */
public class BalanceCacheHandler extends BackendClient {

    private static BalanceCacheHandler _mainInstance;

    private BalanceCacheHandler(String host, int port) {
        super(host, port);
    }

    public static synchronized BalanceCacheHandler getMainInstance(String host, int port) {
        if (_mainInstance == null) {
            _mainInstance = new BalanceCacheHandler(host, port);
        }
        return _mainInstance;
    }

    public T_AccResponse getBalance(final int userID) throws TException {
        return call(client -> client.getBalance(userID));
    }
}
