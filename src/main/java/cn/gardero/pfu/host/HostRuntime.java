package cn.gardero.pfu.host;

import android.content.Context;

import cn.gardero.pfu.manager.PluginManager;
import cn.gardero.pfu.plugin.PluginConfig;
import cn.gardero.pfu.plugin.PluginProxy;
import cn.gardero.pfu.plugin.PluginSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host app's runtime: its plugin configs, the source that loads them, and the loaded plugins.
 */
public final class HostRuntime {
    private static final HostRuntime INSTANCE = new HostRuntime();
    private final PluginConfigRegistry registry = new PluginConfigRegistry();
    private final Map<String, PluginProxy> proxies = new ConcurrentHashMap<>();
    private volatile PluginSource source;

    private HostRuntime() {
    }

    public static HostRuntime instance() {
        return INSTANCE;
    }

    /**
     * Called once by the host app: registers its plugins and loads them through a new
     * PluginManager from then on.
     */
    public static void start(Context context, PluginConfig... configs) {
        for (PluginConfig config : configs) {
            INSTANCE.registry.register(config);
        }
        INSTANCE.proxies.clear();
        INSTANCE.source = new PluginManager(context.getApplicationContext());
    }

    public PluginConfigRegistry getRegistry() {
        return registry;
    }

    /**
     * Loads the plugin registered under this name on its first use; null for an unknown name.
     */
    public synchronized PluginProxy getPluginProxy(String name) {
        PluginConfig config = registry.getConfig(name);
        if (config == null) {
            return null;
        }
        PluginProxy proxy = proxies.get(name);
        if (proxy == null) {
            proxy = (PluginProxy) source.loadPlugin(config);
            proxies.put(name, proxy);
        }
        return proxy;
    }
}
