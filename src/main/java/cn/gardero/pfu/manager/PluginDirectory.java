package cn.gardero.pfu.manager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Keeps each plugin's files by version, as &lt;dir&gt;/pfu_plugins/&lt;name&gt;/&lt;version&gt;.apk.
 * A plugin file is a zip whose "plugin.json" gives its name and version.
 */
class PluginDirectory {
    static final String INFO = "plugin.json";
    private final File root;
    private File selected;

    PluginDirectory(File dir) {
        root = new File(dir, "pfu_plugins");
    }

    void select(String name) {
        selected = new File(root, name);
    }

    /**
     * Reads the source's info and keeps a copy of it under its version in the selected plugin's
     * folder. Null when the source is missing.
     *
     * @param expectedName when not null, a source holding another plugin gives no info
     */
    LoadResult load(String expectedName, File source) throws IOException, JSONException {
        if (!source.isFile()) {
            return null;
        }
        JSONObject json;
        try (ZipFile zip = new ZipFile(source)) {
            ZipEntry entry = zip.getEntry(INFO);
            if (entry == null) {
                return new LoadResult(null);
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = zip.getInputStream(entry)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
            }
            json = new JSONObject(text.toString("UTF-8"));
        }
        String name = json.getString("name");
        if (expectedName != null && !expectedName.equals(name)) {
            return new LoadResult(null);
        }
        int version = json.getInt("version");
        File file = new File(selected, version + ".apk");
        if (!file.exists()) {
            PluginFiles.copy(new FileInputStream(source), file);
        }
        return new LoadResult(new LoadResult.Info(name, version, file));
    }
}
