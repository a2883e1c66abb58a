/*
 * Reports the package names a plugin claims and tests one name against them.
 */
package cn.gardero.pfu.host;

import java.util.List;

public interface Plugin {
    List<String> getPackageNames();

    boolean hasPackage(String packageName);
}
