/*
 * Checks three rules directly: version strings as doubles, merging of default memory settings into
 * JAVA_ARGS, and MemoryAllocationValidation against this VM's own Java home. LOG serves as the
 * logger that mergeArguments takes.
 */
package com.quadalin.launcher;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

/**
 * The rules that part 002's jobs rest on.
 */
public class LauncherUtilitesTest {

    /**
     * Logger for a properties file in a folder that does not exist, passed to each mergeArguments
     * call.
     */
    private static final Logger LOG = Logger.getLogger(new File("no-such-folder", "app.properties"));

    private static final String JAVA_HOME = System.getProperty("java.home");

    @Test
    public void javaVersionAsDoublePutsThePointAfterTheFirstNumber() {
        assertEquals(1.80202, LauncherUtilites.getJavaVersionAsDouble("1.8.0_202"), 1e-9);
        assertEquals(1.708, LauncherUtilites.getJavaVersionAsDouble("1.7.0_80"), 1e-9);
        assertEquals(17.015, LauncherUtilites.getJavaVersionAsDouble("17.0.15"), 1e-9);
        assertEquals(9.0, LauncherUtilites.getJavaVersionAsDouble("9"), 0);
    }

    @Test
    public void mergeArgumentsRaisesKeepsAndAppendsAShareOfMemory() {
        long total = LauncherUtilites.getTotalPhysicalMemorySize() / (1024 * 1024);

        // -Xmx[share,min,max] takes a share of physical memory and clamps it between min and max.
        // 1% clamped to 300 raises -Xmx100m to 300m, while -Xmx1g is already larger and stays.
        assertEquals("-Xmx300m -Xss1m", LauncherUtilites.mergeArguments("-Xmx100m -Xss1m", "-Xmx[1%,300,300]m", LOG));
        assertEquals("-Xmx1g", LauncherUtilites.mergeArguments("-Xmx1g", "-Xmx[1%,300,300]m", LOG));
        // An option missing from the first string is appended, even to an empty string, where a
        // leading space remains. [50%,1] has no upper bound and gives half the memory in MiB,
        // while [50%,1,100] caps it at 100.
        assertEquals("-Dx=1 -Xss2m", LauncherUtilites.mergeArguments("-Dx=1", "-Xss2m", LOG));
        assertEquals(" -Xmx" + total / 2 + "m", LauncherUtilites.mergeArguments("", "-Xmx[50%,1]m", LOG));
        assertEquals(" -Xmx100m", LauncherUtilites.mergeArguments("", "-Xmx[50%,1,100]m", LOG));
    }

    @Test
    public void validationDropsRefusedOptionsAndStepsASmallXmx() throws IOException {
        // validate drops MaxPermSize, which the test takes as refused, and leaves a trailing
        // space. It raises -Xmx1M to -Xmx1200M unless -Dforce.my.memory.options is present.
        assertEquals("-Xmx200m ", MemoryAllocationValidation.validate(JAVA_HOME, "-Xmx200m -XX:MaxPermSize=128m"));
        assertEquals("-Xmx1200M", MemoryAllocationValidation.validate(JAVA_HOME, "-Xmx1M"));
        assertEquals("-Xmx1M -Dforce.my.memory.options",
                MemoryAllocationValidation.validate(JAVA_HOME, "-Xmx1M -Dforce.my.memory.options"));
    }
}
