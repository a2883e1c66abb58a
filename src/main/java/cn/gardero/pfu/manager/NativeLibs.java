package cn.gardero.pfu.manager;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class NativeLibs {
    private NativeLibs() {
    }

    static String abi() {
        return Build.SUPPORTED_ABIS[0];
    }

    /**
     * Extracts each indexed library from the zip folder dirInZip, unless its file is there
     * already. A library that the plugin file lacks fails the load.
     */
    static void extract(File pluginFile, File libDir, LibraryIndex index, String dirInZip) {
        try (ZipFile zip = new ZipFile(pluginFile)) {
            for (Map.Entry<String, File> lib : index.files.entrySet()) {
                ZipEntry entry = zip.getEntry(dirInZip + lib.getKey());
                if (entry == null) {
                    throw new IOException("No " + dirInZip + lib.getKey() + " in " + pluginFile);
                }
                if (!lib.getValue().exists()) {
                    PluginFiles.copy(zip.getInputStream(entry), lib.getValue());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Extract to " + libDir + " failure", e);
        }
    }
}
