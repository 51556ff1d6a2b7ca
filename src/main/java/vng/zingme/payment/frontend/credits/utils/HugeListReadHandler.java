/*
 * Asks the hugelist Thrift service whether an entry is in a list, through one process-wide
 * instance whose host and port are taken from Configuration on first use. Each call opens its own
 * framed binary connection and closes it afterwards, so the instance keeps no connection between
 * calls.
 */
package vng.zingme.payment.frontend.credits.utils;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

import vng.zingme.hugelist.thrift.HugeListReadService;
import vng.zingme.payment.frontend.credits.config.Configuration;

public class HugeListReadHandler {

    private static HugeListReadHandler _mainInstance;
    private static Object lockObj = new Object();
    private final String host;
    private final int port;

    private HugeListReadHandler(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * The instance is built once under lockObj, and the host and port are copied at that moment;
     * changing Configuration later does not reach an instance that is already built.
     */
    public static HugeListReadHandler getMainInstance() {
        if (_mainInstance == null) {
            synchronized (lockObj) {
                if (_mainInstance == null) {
                    _mainInstance = new HugeListReadHandler(Configuration.HUGELIST_HOST, Configuration.HUGELIST_PORT);
                }
            }
        }
        return _mainInstance;
    }

    public boolean li_HasEntry(int listId, int entry) throws TException {
        // Each check costs a new socket. open throws before the try when nothing listens, and the
        // finally block closes the transport even when the remote call throws.
        TTransport transport = new TFramedTransport(new TSocket(host, port));
        transport.open();
        try {
            return new HugeListReadService.Client(new TBinaryProtocol(transport)).li_HasEntry(listId, entry);
        } finally {
            transport.close();
        }
    }
}
