/* Stand-in for the net.brinovan.httpd web server library, which no registry serves. */
package net.brinovan.httpd.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: time, level, logger and message, then the stack trace if there is one.
 */
public class NiceLogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.printf("%1$tF %1$tT.%1$tL %2$s %3$s: %4$s%n", record.getMillis(), record.getLevel(), record.getLoggerName(), formatMessage(record));
        if (record.getThrown() != null) {
            record.getThrown().printStackTrace(out);
        }
        out.flush();
        return text.toString();
    }
}
