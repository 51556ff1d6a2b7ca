/*
 * A Commons Pool factory for profile read clients. makeObject opens one framed binary Thrift
 * connection for each client, destroyObject closes it, and validateObject reports whether it is
 * still open. The pool that owns the factory decides when each of these runs.
 */
package vng.zingme.payment.frontend.credits.utils;

import com.vng.zing.stdprofile2.thrift.StdProfile2Service_Rd;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * Makes the pooled profile service clients of STDProfile2Handler, one connection each.
 */
public class STDProfile2Factory extends BasePoolableObjectFactory<StdProfile2Service_Rd.Client> {

    private final String host;
    private final int port;

    public STDProfile2Factory(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public StdProfile2Service_Rd.Client makeObject() throws Exception {
        TTransport transport = new TFramedTransport(new TSocket(host, port));
        // open throws when the host cannot be reached, so the pool gets an exception instead of an
        // unconnected client.
        transport.open();
        return new StdProfile2Service_Rd.Client(new TBinaryProtocol(transport));
    }

    @Override
    public void destroyObject(StdProfile2Service_Rd.Client client) {
        // The client was built on a single protocol, so its input and output share the one
        // transport, and closing it from the input side ends the connection.
        client.getInputProtocol().getTransport().close();
    }

    @Override
    public boolean validateObject(StdProfile2Service_Rd.Client client) {
        // Returns false once the transport has been closed, which lets the pool discard that
        // client.
        return client.getInputProtocol().getTransport().isOpen();
    }
}
