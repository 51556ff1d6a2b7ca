package vng.zingme.payment.bo.thrift;

import org.apache.thrift.TException;

import vng.zingme.payment.thrift.T_Response;
import vng.zingme.payment.thrift.T_Token;

/**
 * Stand-in for the outside payment backend client library: a thin thrift client.
 */
public class PaymentGatewayHandler extends BackendClient {

    private static PaymentGatewayHandler _mainInstance;

    private PaymentGatewayHandler(String host, int port) {
        super(host, port);
    }

    public static synchronized PaymentGatewayHandler getMainInstance(String host, int port) {
        if (_mainInstance == null) {
            _mainInstance = new PaymentGatewayHandler(host, port);
        }
        return _mainInstance;
    }

    public T_Response bill(final String appID, final String data, final T_Token token, final String clientIP) throws TException {
        return call(client -> client.bill(appID, data, token, clientIP));
    }

    public void warmupCache(final int userID) throws TException {
        call(client -> {
            client.warmupCache(userID);
            return null;
        });
    }
}
