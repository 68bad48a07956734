/*
 * Checks that a listener that throws, on ObservableHolder or on ObservableState, is logged and
 * does not stop the listeners added after it. A capturing handler on the package logger gathers
 * the records of both classes, and the assertions expect every listener to have run by the time
 * set returns.
 */
package com.fenvetro.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class ListenerErrorTest {

    @Test
    public void throwingListenerIsLoggedAndTheOthersAreCalled() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // the parent of both classes' loggers; kept off the console while the test runs
        Logger logger = Logger.getLogger("com.fenvetro.util");
        logger.addHandler(handler);
        logger.setUseParentHandlers(false);
        try {
            RuntimeException fault = new RuntimeException("fault");
            List<String> calls = new ArrayList<>();
            ObservableHolder<String, Integer> holder = new ObservableHolder<>();
            // Registered first, so the second listener of key a is reached only if the throw is
            // caught and notification goes on.
            holder.addListener("a", c -> { throw fault; });
            holder.addListener("a", c -> calls.add("holder"));
            ObservableState<Integer> state = new ObservableState<>(0);
            state.addListener(s -> { throw fault; });
            state.addListener(s -> calls.add("state"));

            holder.set("a", 1);
            state.set(1);
            assertEquals(Arrays.asList("holder", "state"), calls);
            // One record per throwing listener, in the order the two set calls ran.
            assertEquals(2, records.size());
            assertEquals(ObservableHolder.class.getName(), records.get(0).getLoggerName());
            assertEquals(ObservableState.class.getName(), records.get(1).getLoggerName());
            for (LogRecord record: records) {
                assertEquals(Level.SEVERE, record.getLevel());
                // The very exception thrown, not a wrapper, is attached to each record.
                assertSame(fault, record.getThrown());
            }
        } finally {
            // Both changes are undone because loggers are global and outlive this test.
            logger.removeHandler(handler);
            logger.setUseParentHandlers(true);
        }
    }
}
