/*
 * Checks the utility rules directly in this VM: how a Java version string becomes a double, how an
 * argument string splits into a list, and how TimedFlushOutputStream flushes on a timer and ends
 * its thread on close.
 */
package com.quadalin.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The rules that part 001's jobs rest on.
 */
public class LauncherUtilitesTest {

    @Test
    public void javaVersionAsDoublePutsThePointAfterTheFirstNumber() {
        // The first number stays before the point and the later numbers are joined after it as
        // digits: 1.5.0_07 gives 1 and 5007, so 1.5007; 1.5_07-b03 gives 1.507, because the -b03
        // part is dropped; 17.0.15 gives 17.015.
        assertEquals(1.5007, LauncherUtilites.getJavaVersionAsDouble("1.5.0_07"), 1e-9);
        assertEquals(1.507, LauncherUtilites.getJavaVersionAsDouble("1.5_07-b03"), 1e-9);
        assertEquals(17.015, LauncherUtilites.getJavaVersionAsDouble("17.0.15"), 1e-9);
        assertEquals(9.0, LauncherUtilites.getJavaVersionAsDouble("9"), 0);
    }

    @Test
    public void convertToListSplitsOnSpacesAndTabsOutsideQuotes() {
        // Runs of spaces or tabs separate items. Quotes around a whole item group its words and
        // are removed, but quotes inside an item such as -Dx="a b" are kept; an empty string gives
        // an empty list.
        assertEquals(Arrays.asList("-Xmx512m", "a b", "c", "-Dx=\"a b\""),
                LauncherUtilites.convertToList("  -Xmx512m \"a b\"\t\tc   -Dx=\"a b\" "));
        assertEquals(Collections.emptyList(), LauncherUtilites.convertToList(""));
    }

    @Test
    public void timedFlushOutputStreamFlushesWrittenDataOnceAndStopsOnClose() throws Exception {
        final AtomicInteger flushes = new AtomicInteger();
        // The stream flushes on a 100 ms timer only after data has been written, so one byte
        // followed by a 1000 ms wait must give exactly one flush and not one flush for each tick.
        TimedFlushOutputStream out = new TimedFlushOutputStream(new ByteArrayOutputStream() {
            @Override
            public void flush() {
                flushes.incrementAndGet();
            }
        }, 100);

        out.write('x');
        Thread.sleep(1000);

        assertEquals(1, flushes.get());
        out.close();

        // Comparing all live threads before and after construction isolates the one timer thread
        // that the stream starts.
        Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        out = new TimedFlushOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void close() throws IOException {
                throw new IOException("close failed");
            }
        }, 100);
        Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        started.removeAll(timers);
        assertEquals(1, started.size());
        // close must pass on the wrapped stream's IOException and still stop the timer thread
        // within a second.
        try {
            out.close();
            fail();
        } catch (IOException expected) {
        }
        for (Thread timer : started) {
            timer.join(1000);
            assertFalse(timer.isAlive());
        }
    }
}
