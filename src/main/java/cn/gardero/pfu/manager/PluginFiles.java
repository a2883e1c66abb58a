package cn.gardero.pfu.manager;

import android.content.Context;

import cn.gardero.pfu.plugin.PluginConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class PluginFiles {
    private PluginFiles() {
    }

    /**
     * Releases the config's asset to its asset file.
     */
    static void prepare(Context context, PluginConfig config) throws IOException {
        copy(context.getAssets().open(config.getAssetName()), config.getAssetFile(context));
    }

    /**
     * After a failed load: points the config back at its released asset. False when it already
     * loaded from there, so there is nothing to retry.
     */
    static boolean canRecover(Context context, PluginConfig config) throws IOException {
        File failed = config.getPluginFile(context);
        config.setAssetFile(null);
        config.setPluginFile(null);
        prepare(context, config);
        return !failed.equals(config.getPluginFile(context));
    }

    static void copy(InputStream in, File target) throws IOException {
        target.getParentFile().mkdirs();
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
