// Stand-in for the framework's log setup (com.adventnet.mfw.logging.LoggerUtil): sends a tool's records,
// or one module logger's, to rotating files <server.home>/logs/<prefix>N.txt.
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.Logger;

public class LoggerUtil {
    private static final int COUNT = 10;
    private static final long DEFAULT_LIMIT = 5000000L;

    /** The logger of that name writes to its own files. */
    public static void initLog(String loggerName) throws IOException {
        Logger.getLogger(loggerName).addHandler(createHandler(loggerName, DEFAULT_LIMIT, true));
    }

    /** Every logger of the tool writes to these files. */
    public static void initLog(String prefix, long limit, boolean append) throws IOException {
        Logger.getLogger("").addHandler(createHandler(prefix, limit, append));
    }

    private static Handler createHandler(String prefix, long limit, boolean append) throws IOException {
        File logs = new File(System.getProperty("server.home", "."), "logs");
        Handler handler = new AsyncExtendedJDKFileHandler(new File(logs, prefix + "%g.txt").getPath(),
                (int) Math.min(limit, Integer.MAX_VALUE), COUNT, append);
        handler.setFormatter(new DefaultFormatter());
        return handler;
    }
}
