/*
 * Checks how the plugin manager installs the adpsdk stub plugin. It copies the packaged asset to
 * pfu_plugins/adpsdk/<version>.apk and extracts its native libraries. It prefers a newer file
 * recorded in preferences only when that file's plugin.json version is higher, and falls back to
 * the asset when loading the newer file fails. It also maps package names to plugins. The adpsdk
 * helper builds the config that the other test classes reuse.
 */
package cn.gardero.pfu.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.gardero.pfu.host.HostRuntime;
import cn.gardero.pfu.host.Plugin;
import cn.gardero.pfu.plugin.PluginConfig;
import cn.gardero.pfu.plugin.PluginRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    public static PluginConfig adpsdk(String... libNames) {
        // The entry class is the AdpEntry stub; libNames lists the native libraries a load
        // expects, so naming one the file lacks, such as libmissing.so below, makes the load
        // throw.
        return new PluginConfig("adpsdk", "Ad plugin", "adpsdk.apk", "stubs.adpsdk.AdpEntry", "stubs.adpsdk.", libNames);
    }

    /** Starts the runtime with a newer plugin file of this version stored at "current_plugin_path". */
    private PluginConfig startWithNewFile(String name, int version, boolean withLib) throws Exception {
        File file = new File(context.getCacheDir(), name);
        // A minimal plugin file: only plugin.json with the name and version, plus an empty library
        // entry under the current ABI when withLib is set.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("plugin.json"));
            zip.write(("{\"name\":\"adpsdk\",\"version\":" + version + "}").getBytes("UTF-8"));
            if (withLib) {
                zip.putNextEntry(new ZipEntry("lib/" + NativeLibs.abi() + "/libadp.so"));
            }
        }
        // commit writes synchronously, so the runtime sees the path when it starts.
        context.getSharedPreferences(PluginStorage.PREFERENCES, 0).edit()
                .putString("current_plugin_path", file.getPath()).commit();
        PluginConfig config = adpsdk("libadp.so");
        HostRuntime.start(context, config);
        // Fetching the proxy loads the plugin, so getPluginFile afterwards reports the file that
        // was actually chosen.
        HostRuntime.instance().getPluginProxy("adpsdk");
        return config;
    }

    @Test
    public void loadsRegisteredPluginFromItsAsset() {
        PluginConfig config = adpsdk("libadp.so");
        HostRuntime.start(context, config);

        // The call passes the context, a null and the caller's arguments; AdpEntry answers with
        // the placement main and the arguments from slot 2 onwards.
        Object answer = HostRuntime.instance().getPluginProxy("adpsdk").call("showAd", context, null, "banner");

        assertEquals("showAd@main[banner]", answer);
        assertTrue(config.getAssetFile(context).isFile());
        File pluginFile = config.getPluginFile(context);
        // The installed copy is named after its version, 3 for the packaged asset.
        assertEquals(new File(context.getFilesDir(), "pfu_plugins/adpsdk/3.apk"), pluginFile);
        // The library folder is named after the installed file's modification time written in base
        // 18, so a new copy gets a new folder; for example, a time of 324 ms would give 100.
        String libDir = "pfu_pm_adpsdk/" + Long.toString(pluginFile.lastModified(), 18);
        assertTrue(new File(context.getFilesDir(), libDir + "/libadp.so").isFile());
        // The registry hands back the same proxy object the runtime holds; an unknown name or a
        // null name gives null.
        assertSame(HostRuntime.instance().getPluginProxy("adpsdk"), PluginRegistry.getPluginInfo("adpsdk"));
        assertNull(PluginRegistry.getPluginInfo("unknown"));
        assertNull(PluginRegistry.getPluginInfo(null));
    }

    @Test
    public void newerFileIsChosenOnlyForAHigherVersion() throws Exception {
        // Version 4 beats the asset's 3 and is installed as 4.apk, while an equal version 3 keeps
        // the asset's copy.
        assertEquals("4.apk", startWithNewFile("higher.apk", 4, true).getPluginFile(context).getName());
        assertEquals("3.apk", startWithNewFile("same.apk", 3, true).getPluginFile(context).getName());
    }

    @Test
    public void failedLoadRetriesOnceFromTheAsset() throws Exception {
        // The version 5 file has no library, so its load fails and the manager falls back to the
        // asset, which then becomes the plugin file.
        PluginConfig config = startWithNewFile("broken.apk", 5, false);
        assertEquals(config.getAssetFile(context), config.getPluginFile(context));

        // Restarting with a library that neither file holds leaves the retry nothing to load, so
        // the proxy lookup throws.
        HostRuntime.start(context, adpsdk("libmissing.so"));
        try {
            HostRuntime.instance().getPluginProxy("adpsdk");
            fail("a plugin without its library loaded");
        } catch (RuntimeException expected) {
            // the asset lacks the library too
        }
    }

    @Test
    public void findsThePluginHoldingAPackage() {
        HostRuntime.start(context, adpsdk("libadp.so"));
        // findPlugin matches against the package names the plugin reports, which AdpEntry gives as
        // stubs.adpsdk, and returns the same Plugin on a second lookup.
        PluginManager manager = new PluginManager(context);

        Plugin plugin = manager.findPlugin("stubs.adpsdk");

        assertTrue(plugin.hasPackage("stubs.adpsdk"));
        assertEquals(Collections.singletonList("stubs.adpsdk"), manager.getPackageNames());
        assertSame(plugin, manager.findPlugin("stubs.adpsdk"));
        assertNull(manager.findPlugin("stubs.none"));
    }
}
