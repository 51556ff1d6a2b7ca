package vng.zingme.payment.bo.thrift;

import org.apache.thrift.TException;

/**
 * Stand-in for the outside payment backend client library: a thin thrift client.
 */
public class LatestTranxCacheHandler extends BackendClient {

    private static LatestTranxCacheHandler _mainInstance;

    private LatestTranxCacheHandler(String host, int port) {
        super(host, port);
    }

    public static synchronized LatestTranxCacheHandler getMainInstance(String host, int port) {
        if (_mainInstance == null) {
            _mainInstance = new LatestTranxCacheHandler(host, port);
        }
        return _mainInstance;
    }

    public int getTransactionStatus(final int userID, final long refNo) throws TException {
        return call(client -> client.getTransactionStatus(userID, refNo));
    }
}
