/*
 * Formatter that writes each record as one line with its time to milliseconds, its level and its
 * formatted message.
 */
package com.pax.poslink;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** One log line: time, level and message. */
public class CustomLogHander extends Formatter {

    @Override
    public String format(LogRecord record) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())) + " "
                + record.getLevel() + " " + formatMessage(record) + System.getProperty("line.separator");
    }
}
