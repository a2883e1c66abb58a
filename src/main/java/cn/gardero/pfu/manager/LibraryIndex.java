package cn.gardero.pfu.manager;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The plugin's native libraries by name, each with its file in the library folder.
 */
final class LibraryIndex {
    final Map<String, File> files = new LinkedHashMap<>();

    static LibraryIndex build(File libDir, List<String> libNames) {
        LibraryIndex index = new LibraryIndex();
        for (String name : libNames) {
            index.files.put(name, new File(libDir, name));
        }
        return index;
    }
}
