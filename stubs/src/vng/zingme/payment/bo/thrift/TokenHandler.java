package vng.zingme.payment.bo.thrift;

import org.apache.thrift.TException;

import vng.zingme.payment.thrift.T_Token;

/**
 * Stand-in for the outside payment backend client library: a thin thrift client.
 */
public class TokenHandler extends BackendClient {

    private static TokenHandler _mainInstance;

    private TokenHandler(String host, int port) {
        super(host, port);
    }

    public static synchronized TokenHandler getMainInstance(String host, int port) {
        if (_mainInstance == null) {
            _mainInstance = new TokenHandler(host, port);
        }
        return _mainInstance;
    }

    public T_Token getToken(final int userID) throws TException {
        return call(client -> client.getToken(userID));
    }
}
