package cn.gardero.pfu.manager;

import cn.gardero.pfu.common.Invoker;

import dalvik.system.DexClassLoader;

import java.util.Map;

/**
 * Loads a plugin file's classes. Each rule maps a class name prefix to true when the plugin file
 * serves it first, or false when only the host does; the longest matching prefix decides, and
 * names that match none are served first by the plugin file in SELF_FIRST mode, by the host
 * otherwise.
 */
class PluginLoader extends DexClassLoader {
    static final int SELF_FIRST = 1;
    private final Map<String, Boolean> rules;
    private final int mode;
    private Invoker entry;

    PluginLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent,
                 Map<String, Boolean> rules, int mode) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.rules = rules;
        this.mode = mode;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean selfFirst = mode == SELF_FIRST;
        int matched = -1;
        for (Map.Entry<String, Boolean> rule : rules.entrySet()) {
            if (name.startsWith(rule.getKey()) && rule.getKey().length() > matched) {
                matched = rule.getKey().length();
                selfFirst = rule.getValue();
            }
        }
        if (selfFirst) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            try {
                return findClass(name);
            } catch (ClassNotFoundException e) {
                // Not in the plugin file: the host serves it.
            }
        }
        return super.loadClass(name, resolve);
    }

    /**
     * Creates the plugin's entry object, the class named in its config.
     */
    static Invoker createInvoker(PluginLoader loader, Class<Invoker> type, String name) throws Exception {
        loader.entry = type.cast(loader.loadClass(name).newInstance());
        return loader.entry;
    }

    /**
     * Hands the plugin's entry the host it calls back.
     */
    void attach(Invoker host) {
        entry.invoke("attachHost", host);
    }
}
