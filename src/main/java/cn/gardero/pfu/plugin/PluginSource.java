/*
 * Turns a config into a loaded Plugin. HostRuntime keeps one per name.
 */
package cn.gardero.pfu.plugin;

import cn.gardero.pfu.host.Plugin;

public interface PluginSource {
    Plugin loadPlugin(PluginConfig config);
}
