/*
 * Unpacks plugin packages and turns each registered PluginConfig into a loaded Plugin, doing file
 * work on its own executor. releaseAssets chooses the plugin file a config points to: the
 * candidate PluginDirectory resolves for the asset file, or a newer one stored under
 * current_plugin_path. buildPlugin and createLoader then extract native libraries and build a
 * class loader and a PluginInstance from that file. findPlugin maps package names to plugins,
 * loading configs on demand and caching the results. The constructor schedules releaseAll, and
 * loadPlugin queues a release for its config ahead of the build, then blocks until the build
 * finishes.
 */
package cn.gardero.pfu.manager;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import cn.gardero.pfu.common.Invoker;
import cn.gardero.pfu.host.HostRuntime;
import cn.gardero.pfu.host.Plugin;
import cn.gardero.pfu.host.PluginConfigRegistry;
import cn.gardero.pfu.log.Logger;
import cn.gardero.pfu.plugin.PluginConfig;
import cn.gardero.pfu.plugin.PluginSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONException;

public class PluginManager implements PluginSource {
    private final ExecutorService executor;

    private final Context context;
    private final PluginConfigRegistry registry;
    /**
     * Holds the config names whose release has completed; an absent or false entry means
     * releaseAssets still has work to do for that name.
     */
    private final Map<String, Boolean> releasedFlags = new ConcurrentHashMap<>();

    private static final String TAG = "PML";
    /**
     * Both maps are filled only by findPlugin: one maps plugin name to loaded Plugin, the other
     * maps package name to plugin name.
     */
    private final Map<String, Plugin> loadedPlugins = new ConcurrentHashMap<>();
    private final Map<String, String> packageToPlugin = new ConcurrentHashMap<>();


    public PluginManager(final Context context) {
        this.executor = ExecutorFactory.newExecutor(TAG);
        this.context = context;
        PluginStorage.init(context);
        registry = HostRuntime.instance().getRegistry();
        // The release is queued rather than run inline, so construction returns before any file
        // work starts.
        releaseAll();
    }

    private void releaseAssets(Context context, PluginConfig config) {
        try {
            Boolean flag = releasedFlags.get(config.getName());
            // Runs once per config name per manager. The flag is set only at the end, so a failed
            // attempt is retried on the next call.
            if (flag == null || !flag) {
                final File assetFile = config.getAssetFile(context);
                PluginFiles.prepare(context, config);
                PluginDirectory versionControl = new PluginDirectory(context.getFilesDir());
                versionControl.select(config.getName());

                boolean isExist = false;
                LoadResult oldResult = versionControl.load(null, config.getAssetFile(context));
                // If PluginDirectory resolves a candidate for the asset file, that candidate
                // becomes the plugin file by default.
                if (oldResult != null && oldResult.info != null) {
                    isExist = true;
                    Logger.info(TAG, "Set to old %s", oldResult.info.name);
                    config.setPluginFile(oldResult.info.file);
                    config.setAssetFile(assetFile);
                }
                String currentPluginPath = PluginStorage.getString("current_plugin_path", "");
                if (!TextUtils.isEmpty(currentPluginPath)) {
                    File newPluginFile = new File(currentPluginPath);
                    if (newPluginFile.exists()) {
                        Logger.info(TAG, "Found new plugin: %s", newPluginFile.getPath());
                        LoadResult result = versionControl.load(null, newPluginFile);
                        if (result != null && result.info != null && result.info.file != null && result.info.file.exists()) {
                            // The stored file wins when there is no asset candidate or when its
                            // version is higher. For example, old version 3 against new 5 switches
                            // to the new file, while new version 3 keeps the old one.
                            if (!isExist || oldResult.info.version < result.info.version) {
                                Logger.info(TAG, "Switch to new %s", result.info.name);
                                config.setPluginFile(result.info.file);
                                config.setAssetFile(newPluginFile);

                            }

                        }
                    }
                }
                releasedFlags.put(config.getName(), true);
            }
        } catch (IOException | JSONException e) {
            // Failures become unchecked. Thrown inside an executor task, they do not reach
            // loadPlugin's caller, whose Future covers only the build.
            throw new RuntimeException(String.format("Release %s failure from assets", config.getDisplayName()), e);
        }
    }

    public void releaseAll() {
        executor.execute(new Runnable() {
            public void run() {
                for (PluginConfig config : registry.getConfigs().values()) {
                    releaseAssets(context, config);
                }
            }
        });
    }

    public List<String> getPackageNames() {
        // Returns a copy holding the packages known at call time, so callers cannot alter the map.
        return new ArrayList<>(packageToPlugin.keySet());
    }

    private Plugin buildPlugin(Context context, PluginConfig config) {
        PluginInstance pm;
        File file;
        try {
            // The file is read before the first loader is built so it can later be compared with
            // the rebuilt config's file.
            file = config.getPluginFile(context);
            try {
                pm = createLoader(context, config);
            } catch (Throwable e) {
                // Allows one retry after PluginFiles.canRecover, with the plugin file read again;
                // otherwise the original error is wrapped and thrown.
                if (PluginFiles.canRecover(context, config)) {
                    file = config.getPluginFile(context);
                    pm = createLoader(context, config);
                } else {
                    throw new RuntimeException(e);
                }
            }

            try {
                Logger.info(TAG, "rebuild PM start");
                // The loaded instance may return a replacement config; null, or one pointing at
                // the same absolute path, keeps the current instance.
                final PluginConfig newConf = pm.rebuild(config);
                if (newConf == null) {
                    return pm;
                }
                File newFile = newConf.getPluginFile(context);
                if (TextUtils.equals(file.getAbsolutePath(), newFile.getAbsolutePath())) {
                    return pm;
                } else {
                    // If the replacement loader fails or returns null, the first instance is
                    // returned instead.
                    try {
                        PluginInstance newPm = createLoader(context, newConf);
                        if (newPm != null) {
                            pm = newPm;
                        }
                    } catch (Throwable e) {
                        Logger.error(TAG, "rebuild PM failure");
                        Logger.error(TAG, e);
                    }
                    return pm;
                }
            } catch (Throwable e) {
                Logger.error(TAG, "rebuild PM failure");
                Logger.error(TAG, e);
                return pm;
            }
        } catch (Exception e) {
            // Errors from reading the plugin file or from the first load end up here, wrapped once
            // more.
            throw new RuntimeException("build PM failure", e);
        }
    }

    @Override
    public Plugin loadPlugin(final PluginConfig config) {
        // The release task is queued before the build task so releaseAssets can set the config's
        // plugin file ahead of buildPlugin reading it.
        executor.execute(new Runnable() {
            public void run() {
                releaseAssets(context, config);
            }
        });
        Future<Plugin> task = executor.submit(new Callable<Plugin>() {
            public Plugin call() throws Exception {
                return buildPlugin(context, config);
            }

        });
        try {
            // Blocks the caller until the build finishes; a build error arrives wrapped by the
            // Future and is wrapped again.
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Nullable
    public Plugin findPlugin(String packageName) {
        String name = packageToPlugin.get(packageName);
        Plugin plugin = null;
        // For an unmapped package, configs are loaded one by one, recording every package each
        // plugin reports, until one contains the requested package; the result is null if none
        // does.
        if (TextUtils.isEmpty(name)) {
            for (Map.Entry<String, PluginConfig> entry : registry.getConfigs().entrySet()) {
                PluginConfig config = entry.getValue();
                if (config != null) {
                    plugin = loadPlugin(config);
                    Logger.info(TAG, "load PM:" + config.getName());
                    if (plugin != null) {
                        String pluginName = config.getName();
                        loadedPlugins.put(pluginName, plugin);
                        for (String pkg : plugin.getPackageNames()) {
                            packageToPlugin.put(pkg, pluginName);
                        }
                        if (plugin.hasPackage(packageName)) {
                            return plugin;
                        }
                    }
                }
            }
            return null;
        } else {
            // For a mapped package, the cached plugin is reused or its config is loaded by name;
            // the result is null if that config is no longer registered.
            plugin = loadedPlugins.get(name);
            if (plugin == null) {
                PluginConfig config = registry.getConfig(name);
                if (config != null) {
                    plugin = loadPlugin(config);
                    Logger.info(TAG, "load PM:" + config.getName());
                    if (plugin != null) {
                        String pluginName = config.getName();
                        loadedPlugins.put(pluginName, plugin);
                    }
                }
            }
            return plugin;
        }
    }

    private PluginInstance createLoader(Context context, PluginConfig config) {
        Context appContext = context.getApplicationContext();
        File targetFile = config.getPluginFile(context);
        File odexDir = new File(appContext.getFilesDir(), String.format("pfu_pm_%s", config.getName()));
        // Directory names come from the file's last-modified time, in base 36 for optimized code
        // and base 18 for libraries; a time of 1000 gives "rs" and "31a". A file with a new
        // timestamp therefore gets new directories.
        File optimizedDir = new File(odexDir, Long.toString(targetFile.lastModified(), 36));
        optimizedDir.mkdirs();
        File libDir = new File(odexDir, Long.toString(targetFile.lastModified(), 18));
        libDir.mkdirs();
        // This is the folder inside the plugin zip from which libraries for the ABI string
        // returned by NativeLibs.abi() are extracted into libDir.
        String libDirInZip = "lib/" + NativeLibs.abi() + "/";
        LibraryIndex libraryIndex = LibraryIndex.build(libDir, config.getLibNames());
        NativeLibs.extract(targetFile, libDir, libraryIndex, libDirInZip);
        // The loader reads the plugin file using the optimized and library directories above, with
        // PluginManager's own class loader as its parent.
        PluginLoader loader = new PluginLoader(targetFile.getAbsolutePath(),
                optimizedDir.getAbsolutePath(), libDir.getAbsolutePath(),
                PluginManager.class.getClassLoader(),
                PluginInstance.resolve(PluginInstance.defaults(), config.getKey()),
                PluginLoader.SELF_FIRST);
        try {
            // The entry Invoker is created through the loader from config.getInvokerName(). The
            // host the instance creates is attached back to the loader before the instance is
            // returned.
            PluginInstance instance = new PluginInstance(context,
                    PluginLoader.createInvoker(loader, Invoker.class, config.getInvokerName()), config);
            loader.attach(instance.createHost(config.getKey()));
            Logger.info(TAG, "build PM successfully");
            return instance;
        } catch (Exception e) {
            throw new RuntimeException("build PM failure", e);
        }
    }
}
