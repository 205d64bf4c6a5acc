/*
 * Checks version parsing and mergeArguments, which keeps the larger of two values for an option,
 * comparing across units, and appends options missing from the first string.
 */
package com.quadalin.launcher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules that part 003's jobs rest on.
 */
public class LauncherUtilitesTest
{
    @Test
    public void javaVersionAsDoublePutsThePointAfterTheFirstNumber()
    {
        assertEquals(1.80202, LauncherUtilites.getJavaVersionAsDouble("1.8.0_202"), 1e-9);
        assertEquals(17.015, LauncherUtilites.getJavaVersionAsDouble("17.0.15"), 1e-9);
    }

    @Test
    public void mergeArgumentsRaisesSmallerValuesAndAppendsMissingOnes()
    {
        // 1g beats 512m and 1m beats 512k. In the second case 1024m equals 1g and 2048k beats 1m,
        // so its values are kept unchanged.
        assertEquals("-Xmx1g -Xss1m", LauncherUtilites.mergeArguments("-Xmx512m -Xss512k", "-Xmx1g -Xss1m"));
        assertEquals("-Xmx1024m -Xss2048k", LauncherUtilites.mergeArguments("-Xmx1024m -Xss2048k", "-Xmx1g -Xss1m"));
        assertEquals("-Xmx1g -XX:MaxPermSize=256m", LauncherUtilites.mergeArguments("-Xmx1g", "-XX:MaxPermSize=256m"));
    }
}
