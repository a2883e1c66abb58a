/*
 * Stores the shell's version string, visible across threads.
 */
package cn.gundam.sdk.shell;

public final class ShellVersion {
    private static volatile String version;

    private ShellVersion() {
    }

    public static void setVersion(String shellVersion) {
        version = shellVersion;
    }
}
