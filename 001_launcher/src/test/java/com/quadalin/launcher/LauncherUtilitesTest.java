package com.quadalin.launcher;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The rules that part 001's jobs rest on.
 */
public class LauncherUtilitesTest {

    @Test
    public void javaVersionAsDoublePutsThePointAfterTheFirstNumber() {
        assertEquals(1.5007, LauncherUtilites.getJavaVersionAsDouble("1.5.0_07"), 1e-9);
        assertEquals(1.507, LauncherUtilites.getJavaVersionAsDouble("1.5_07-b03"), 1e-9);
        assertEquals(17.015, LauncherUtilites.getJavaVersionAsDouble("17.0.15"), 1e-9);
        assertEquals(9.0, LauncherUtilites.getJavaVersionAsDouble("9"), 0);
    }

    @Test
    public void convertToListSplitsOnSpacesAndTabsOutsideQuotes() {
        assertEquals(Arrays.asList("-Xmx512m", "a b", "c", "-Dx=\"a b\""),
                LauncherUtilites.convertToList("  -Xmx512m \"a b\"\t\tc   -Dx=\"a b\" "));
        assertEquals(Collections.emptyList(), LauncherUtilites.convertToList(""));
    }

    @Test
    public void timedFlushOutputStreamFlushesWrittenDataOnce() throws Exception {
        final AtomicInteger flushes = new AtomicInteger();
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
    }
}
