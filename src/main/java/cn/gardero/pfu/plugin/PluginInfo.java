package cn.gardero.pfu.plugin;

import cn.gardero.pfu.host.component.container.service.ServiceDelegate;

public interface PluginInfo {
    /**
     * A new delegate for one host service that runs the plugin's service.
     */
    ServiceDelegate getHostServiceDelegate();
}
