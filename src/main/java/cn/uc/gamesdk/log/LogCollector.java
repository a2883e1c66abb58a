package cn.uc.gamesdk.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shell's log lines, handed to the SDK module as "sdk_log_collect".
 */
public final class LogCollector {
    private static final LogCollector INSTANCE = new LogCollector();
    final List<String> lines = Collections.synchronizedList(new ArrayList<String>());

    private LogCollector() {
    }

    public static LogCollector get() {
        return INSTANCE;
    }
}
