package vng.wte.common.thrift;

/**
 * Stand-in for the outside thrift helper library: one call made with a thrift client.
 */
public interface Command<T, C> {

    T exec(C client) throws Exception;
}
