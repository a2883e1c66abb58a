package cn.gardero.pfu.common;

/**
 * A call by name across the host and a plugin's class loader.
 */
public interface Invoker {
    Object invoke(String method, Object... args);
}
