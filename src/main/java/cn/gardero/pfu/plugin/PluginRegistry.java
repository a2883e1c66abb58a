package cn.gardero.pfu.plugin;

import cn.gardero.pfu.host.HostRuntime;

public final class PluginRegistry {
    private PluginRegistry() {
    }

    /**
     * The plugin that HostRuntime loads under this config name; null for a null or unknown name.
     */
    public static PluginInfo getPluginInfo(String name) {
        return (PluginInfo) HostRuntime.instance().getPluginProxy(name);
    }
}
