package cn.gardero.pfu.manager;

import android.content.Context;

import cn.gardero.pfu.common.Invoker;
import cn.gardero.pfu.host.Plugin;
import cn.gardero.pfu.host.component.container.service.ServiceDelegate;
import cn.gardero.pfu.plugin.PluginConfig;
import cn.gardero.pfu.plugin.PluginInfo;
import cn.gardero.pfu.plugin.PluginProxy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A loaded plugin: the host reaches it through its entry object.
 */
public class PluginInstance implements Plugin, PluginProxy, PluginInfo {
    private final Context context;
    private final Invoker entry;
    private final PluginConfig config;

    PluginInstance(Context context, Invoker entry, PluginConfig config) {
        this.context = context;
        this.entry = entry;
        this.config = config;
    }

    /**
     * The loader rules every plugin gets: the shared API and the platform come from the host.
     */
    static Map<String, Boolean> defaults() {
        Map<String, Boolean> rules = new HashMap<>();
        rules.put("java.", false);
        rules.put("android.", false);
        rules.put("cn.gardero.pfu.", false);
        return rules;
    }

    /**
     * The rules for a plugin whose own classes lie under key: the plugin file serves those first.
     */
    static Map<String, Boolean> resolve(Map<String, Boolean> rules, String key) {
        Map<String, Boolean> resolved = new HashMap<>(rules);
        resolved.put(key, true);
        return resolved;
    }

    /**
     * Asks the plugin whether it wants to load from another file; null keeps this one.
     */
    PluginConfig rebuild(PluginConfig current) {
        return (PluginConfig) entry.invoke("rebuild", current);
    }

    /**
     * What the plugin can ask of the host: its Context, its config, and the host's settings
     * stored under "&lt;key&gt;.&lt;name&gt;".
     */
    Invoker createHost(final String key) {
        return new Invoker() {
            @Override
            public Object invoke(String method, Object... args) {
                switch (method) {
                    case "getContext":
                        return context;
                    case "getConfig":
                        return config;
                    case "getSetting":
                        return PluginStorage.getString(key + "." + args[0], (String) args[1]);
                    default:
                        return null;
                }
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getPackageNames() {
        return (List<String>) entry.invoke("getPackageNames");
    }

    @Override
    public boolean hasPackage(String packageName) {
        return getPackageNames().contains(packageName);
    }

    @Override
    public Object call(String method, Object... args) {
        return entry.invoke(method, args);
    }

    @Override
    public ServiceDelegate getHostServiceDelegate() {
        return (ServiceDelegate) entry.invoke("getHostServiceDelegate");
    }
}
