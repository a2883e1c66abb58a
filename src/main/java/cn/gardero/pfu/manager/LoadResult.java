package cn.gardero.pfu.manager;

import java.io.File;

class LoadResult {
    /**
     * Null when the file holds no plugin info, or another plugin's.
     */
    final Info info;

    LoadResult(Info info) {
        this.info = info;
    }

    static class Info {
        final String name;
        final int version;
        /**
         * The copy of the plugin file kept under its version.
         */
        final File file;

        Info(String name, int version, File file) {
            this.name = name;
            this.version = version;
            this.file = file;
        }
    }
}
