package cn.gardero.pfu.plugin;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * A plugin that the host app ships in its assets, created by the host app and registered once
 * through HostRuntime.start.
 */
public class PluginConfig {
    private final String name;
    private final String displayName;
    private final String assetName;
    private final String invokerName;
    private final String key;
    private final List<String> libNames;
    private File assetFile;
    private File pluginFile;

    /**
     * @param assetName   the plugin file's name in the app assets
     * @param invokerName the plugin's entry class, an Invoker
     * @param key         the package prefix of the plugin's own classes
     * @param libNames    the native libraries the plugin file holds under lib/&lt;abi&gt;/
     */
    public PluginConfig(String name, String displayName, String assetName, String invokerName, String key,
                        String... libNames) {
        this.name = name;
        this.displayName = displayName;
        this.assetName = assetName;
        this.invokerName = invokerName;
        this.key = key;
        this.libNames = Arrays.asList(libNames);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getInvokerName() {
        return invokerName;
    }

    public String getKey() {
        return key;
    }

    public List<String> getLibNames() {
        return libNames;
    }

    /**
     * The file the asset is released to, unless another one was set.
     */
    public File getAssetFile(Context context) {
        return assetFile != null ? assetFile : new File(context.getFilesDir(), "pfu_assets/" + name + ".apk");
    }

    public void setAssetFile(File assetFile) {
        this.assetFile = assetFile;
    }

    /**
     * The file the plugin loads from; the asset file until another one is chosen.
     */
    public File getPluginFile(Context context) {
        return pluginFile != null ? pluginFile : getAssetFile(context);
    }

    public void setPluginFile(File pluginFile) {
        this.pluginFile = pluginFile;
    }
}
