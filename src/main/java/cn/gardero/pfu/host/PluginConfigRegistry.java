/*
 * Holds plugin configs by name. Registering a config under a name already present replaces the
 * earlier one.
 */
package cn.gardero.pfu.host;

import cn.gardero.pfu.plugin.PluginConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginConfigRegistry {
    private final Map<String, PluginConfig> configs = new ConcurrentHashMap<>();

    /**
     * Package-private, so configs are added only from this package, as HostRuntime.start does.
     */
    void register(PluginConfig config) {
        configs.put(config.getName(), config);
    }

    public Map<String, PluginConfig> getConfigs() {
        return configs;
    }

    /**
     * The null guard is needed because ConcurrentHashMap.get throws on a null key.
     */
    public PluginConfig getConfig(String name) {
        return name == null ? null : configs.get(name);
    }
}
