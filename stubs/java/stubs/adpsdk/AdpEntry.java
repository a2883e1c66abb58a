/*
 * Stand-in for the entry class of the "adpsdk" ad plugin, an ad service that can't be had here.
 * It answers the host's calls on the plugin; its plugin file's contents lie in stubs/adpsdk-plugin.
 */
package stubs.adpsdk;

import cn.gardero.pfu.common.Invoker;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdpEntry implements Invoker {
    /**
     * Each ad call it got: the method, the thread's name and the parameters.
     */
    public static final BlockingQueue<Object[]> CALLS = new LinkedBlockingQueue<>();
    private Invoker host;

    @Override
    public Object invoke(String method, Object... args) {
        switch (method) {
            case "attachHost":
                host = (Invoker) args[0];
                return null;
            case "rebuild":
                return null;
            case "getPackageNames":
                return Collections.singletonList("stubs.adpsdk");
            case "getHostServiceDelegate":
                return new AdpServiceDelegate();
            default:
                CALLS.add(new Object[]{method, Thread.currentThread().getName(), args});
                // The ad it serves: the placement the host set, else "main", and the caller's
                // arguments, which start at slot 2.
                Object placement = host.invoke("getSetting", "placement", "main");
                return method + "@" + placement + Arrays.asList(args).subList(2, args.length);
        }
    }
}
