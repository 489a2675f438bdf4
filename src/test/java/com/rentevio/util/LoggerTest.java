/*
 * Checks that, with the default java logging, each Logger writes through java.util.logging under
 * the name it was created with. The records are caught on the root logger.
 */
package com.rentevio.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

/**
 * Runs in a JVM of its own (see the surefire settings) with the default java logging.
 */
public class LoggerTest
{
    @Test
    public void eachLoggerWritesUnderItsOwnClassName()
    {
        List<String> names = new ArrayList<>();
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        Handler handler = new Handler()
        {
            public void publish(LogRecord record) { names.add(record.getLoggerName() + ": " + record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        // Records from the named loggers propagate to the root logger, so this handler sees both.
        // Removing it in finally stops it from collecting later output in the same JVM.
        root.addHandler(handler);
        try
        {
            Logger first = Logger.getLogger("com.rentevio.First");
            Logger second = Logger.getLogger("com.rentevio.Second");
            first.warn("one");
            second.warn("two");
        }
        finally
        {
            root.removeHandler(handler);
        }
        assertEquals("[com.rentevio.First: one, com.rentevio.Second: two]", names.toString());
    }
}
