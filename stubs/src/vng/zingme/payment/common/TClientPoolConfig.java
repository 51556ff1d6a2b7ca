package vng.zingme.payment.common;

import java.lang.reflect.Field;

import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Stand-in for the outside payment common library: pool settings of the thrift clients.
 */
public class TClientPoolConfig {

    public static final GenericObjectPool.Config DefaultPoolConfig = new GenericObjectPool.Config();

    static {
        DefaultPoolConfig.maxActive = 32;
        DefaultPoolConfig.maxIdle = 8;
        DefaultPoolConfig.maxWait = 3000;
        DefaultPoolConfig.testOnBorrow = true;
    }

    public static GenericObjectPool.Config ClonePoolConfig(GenericObjectPool.Config config) {
        GenericObjectPool.Config copy = new GenericObjectPool.Config();
        try {
            for (Field field : GenericObjectPool.Config.class.getFields()) {
                field.set(copy, field.get(config));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        return copy;
    }
}
