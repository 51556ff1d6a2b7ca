package vng.zingme.payment.bo.thrift;

import org.apache.thrift.TException;

import vng.zingme.payment.thrift.T_AppInfo;

/**
 * Stand-in for the outside payment backend client library: a thin thrift client.
 */
public class AppServiceHandler extends BackendClient {

    private static AppServiceHandler _mainInstance;

    private AppServiceHandler(String host, int port) {
        super(host, port);
    }

    public static synchronized AppServiceHandler getMainInstance(String host, int port) {
        if (_mainInstance == null) {
            _mainInstance = new AppServiceHandler(host, port);
        }
        return _mainInstance;
    }

    public boolean removeIdFromWhitelist(final String appID, final int id) throws TException {
        return call(client -> client.removeIdFromWhitelist(appID, id));
    }

    public T_AppInfo getAppInfo(final String appID) throws TException {
        return call(client -> client.getAppInfo(appID));
    }
}
