/*
 * Calls a loaded plugin by method name and returns its result.
 */
package cn.gardero.pfu.plugin;

public interface PluginProxy {
    Object call(String method, Object... args);
}
