/*
 * Forwards java.util.logging records to the Android log, tagged with the logger name, at the
 * matching Android level.
 */
package net.brinovan.android.frame.server;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class LogConversion extends StreamHandler {

    @Override
    public void publish(LogRecord record) {

        super.publish(record);

        // Records containing "/api/current?" stop here; super.publish above has still seen them.
        if (record.getMessage().contains("/api/current?")) {
            return;
        }

        Throwable thrown = record.getThrown();

        // Only FINE, INFO, WARNING and SEVERE are forwarded; FINER, FINEST and CONFIG are dropped.
        // The raw message goes out, so the formatter set on this handler does not shape Android
        // output and {0}-style parameters are not filled in.
        if (record.getLevel() == Level.FINE) {
            Log.d(record.getLoggerName(), record.getMessage());
        }

        if (record.getLevel() == Level.INFO) {
            Log.i(record.getLoggerName(), record.getMessage());
        }

        if (record.getLevel() == Level.WARNING) {
            if (thrown != null) {
                Log.w(record.getLoggerName(), record.getMessage(), thrown);
            } else {
                Log.w(record.getLoggerName(), record.getMessage());
            }
        }

        if (record.getLevel() == Level.SEVERE) {
            if (thrown != null) {
                Log.e(record.getLoggerName(), record.getMessage(), thrown);
            } else {
                Log.e(record.getLoggerName(), record.getMessage());
            }
        }

        flush();
    }

    /**
     * Only flushes, so the handler stays usable after close.
     */
    @Override
    public void close() {
        flush();
    }
}
