// Stand-in for the framework's rotating log file handler (com.adventnet.mfw.logging.AsyncExtendedJDKFileHandler):
// the JDK's FileHandler, creating the log folder when missing.
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;

public class AsyncExtendedJDKFileHandler extends FileHandler {
    public AsyncExtendedJDKFileHandler(String pattern, int limit, int count, boolean append) throws IOException {
        super(createParent(pattern), limit, count, append);
    }

    private static String createParent(String pattern) {
        File parent = new File(pattern).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return pattern;
    }
}
