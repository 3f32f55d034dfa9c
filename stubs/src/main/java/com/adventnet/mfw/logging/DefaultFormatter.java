// Stand-in for the framework's log line format (com.adventnet.mfw.logging.DefaultFormatter): time, level,
// logger, message and any stack trace on one record.
package com.adventnet.mfw.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class DefaultFormatter extends Formatter {
    @Override
    public String format(LogRecord record) {
        StringBuilder line = new StringBuilder();
        line.append(String.format("[%1$tF %1$tT.%1$tL]", record.getMillis()))
                .append('|').append(record.getLevel())
                .append('|').append(record.getLoggerName())
                .append('|').append(formatMessage(record)).append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(trace);
        }
        return line.toString();
    }
}
