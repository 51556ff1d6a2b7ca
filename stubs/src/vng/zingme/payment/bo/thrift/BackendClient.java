package vng.zingme.payment.bo.thrift;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

import vng.wte.common.thrift.Command;
import vng.zingme.payment.thrift.PaymentBackendService;

/**
 * Stand-in for the outside payment backend client library: one framed binary connection a call.
 */
abstract class BackendClient {

    private final String host;
    private final int port;

    BackendClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    protected <T> T call(Command<T, PaymentBackendService.Client> command) throws TException {
        TTransport transport = new TFramedTransport(new TSocket(host, port));
        transport.open();
        try {
            return command.exec(new PaymentBackendService.Client(new TBinaryProtocol(transport)));
        } catch (TException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new TException(ex);
        } finally {
            transport.close();
        }
    }
}
