/*
 * Fetches a session by its zauth string from the session Thrift service, through one process-wide
 * instance built on first use from Configuration's session host and port. Every GetSession call
 * opens a fresh framed binary connection and closes it in finally, so no connection is kept
 * between calls.
 */
package vng.zingme.payment.frontend.credits.utils;

import FwSession.SessionResult;
import FwSession.SessionService;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

import vng.zingme.payment.frontend.credits.config.Configuration;

public class ZAuthHandler {

    private static ZAuthHandler _mainInstance;
    private static Object lockObj = new Object();
    private final String host;
    private final int port;

    private ZAuthHandler(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The host and port are copied once, when the instance is built. Reassigning
     * Configuration.ZAUTH_HOST or ZAUTH_PORT afterwards does not affect it.
     */
    public static ZAuthHandler getMainInstance() {
        if (_mainInstance == null) {
            synchronized (lockObj) {
                if (_mainInstance == null) {
                    _mainInstance = new ZAuthHandler(Configuration.ZAUTH_HOST, Configuration.ZAUTH_PORT);
                }
            }
        }
        return _mainInstance;
    }

    public SessionResult GetSession(String zauth) throws TException {
        // A refused connection or a failed call comes out as a TException. open runs before the
        // try, so only a transport that actually opened is closed.
        TTransport transport = new TFramedTransport(new TSocket(host, port));
        transport.open();
        try {
            return new SessionService.Client(new TBinaryProtocol(transport)).GetSession(zauth);
        } finally {
            transport.close();
        }
    }
}
