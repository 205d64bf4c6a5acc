/*
 * Runs the launcher with a properties file in a temporary folder and checks when it starts
 * MAIN_CLASS in its own VM and when it starts a new one. A new VM is marked with -Dis.new.vm=true.
 * Pending changes or default memory settings make the launcher start a new VM, but a run that
 * already has is.new.vm applies them to the file and runs the application in place. Same-VM output
 * goes to bin/launcher.output when that file exists, including output printed after main returns.
 */
package com.quadalin.launcher;

import static com.quadalin.standin.ChildVm.CLASSPATH;
import static com.quadalin.standin.ChildVm.caughtOutput;
import static com.quadalin.standin.ChildVm.load;
import static com.quadalin.standin.ChildVm.properties;
import static com.quadalin.standin.ChildVm.run;
import static com.quadalin.standin.ChildVm.store;
import static com.quadalin.standin.ChildVm.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of part 003, each through the launcher run as a program on bin/app.properties.
 */
public class LauncherTest
{
    private static final String LAUNCHER = Launcher.class.getName();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void startsMainClassInThisVmWritingJavaHomeAndOutput() throws Exception
    {
        File dir = mFolder.getRoot();
        // JAVA_HOME starts at a path that does not exist; the launcher is expected to save the
        // running VM's java.home in its place.
        File file = properties(dir, "JAVA_HOME", "/no/such/java");
        File output = new File(dir, "bin/launcher.output");
        output.createNewFile();

        String printed = run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER, "a", "b");

        String logged = text(output);
        assertTrue(logged, logged.contains("stand-in application args: [a, b]"));
        assertFalse(logged, logged.contains("launching process"));
        assertFalse(printed, printed.contains("stand-in"));
        assertEquals(System.getProperty("java.home"), load(file).getProperty("JAVA_HOME"));

        // LateOutputApplication prints from its own thread after main returns; that line must
        // still reach the log file.
        properties(dir, "MAIN_CLASS", LateOutputApplication.class.getName());
        run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertTrue(text(output).contains("late output"));

        // With the log file deleted, the missing-main-class message appears on the console
        // instead.
        properties(dir, "MAIN_CLASS", null);
        output.delete();
        printed = run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertTrue(printed, printed.contains("main class is not defined in properties file"));
    }

    @Test
    public void startsNewVmMarkedAsNew() throws Exception
    {
        File dir = mFolder.getRoot();
        // The file's CLASSPATH uses ';', so this VM's classpath is rewritten from ':' form for the
        // new VM.
        File file = properties(dir, "CLASSPATH", CLASSPATH.replace(':', ';'));

        String printed = run(dir, "-Dforce.new.vm=true", "-Dlauncher.properties.file=" + file, LAUNCHER, "a");

        assertTrue(printed, printed.contains("stand-in application args: [a, app-arg]"));
        assertTrue(printed, printed.contains("working directory: " + dir.getAbsolutePath() + "\n"));
        assertTrue(printed, printed.contains("VM options: [-Xmx200m, -DMAIN_CLASS="));
        // The new VM is marked with -Dis.new.vm=true as its last option.
        assertTrue(printed, printed.contains(", -Dis.new.vm=true]"));
    }

    @Test
    public void pendingChangesForceANewVmExceptInAChild() throws Exception
    {
        File dir = mFolder.getRoot();
        File file = properties(dir);
        // The pending JAVA_ARGS differs from the file's, so a new VM starts without force.new.vm
        // and the pending file is deleted.
        File pending = store(new File(file + "_"), "JAVA_ARGS", "-Xmx222m");

        String printed = run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertTrue(printed, printed.contains("VM options: [-Xmx222m,"));
        assertFalse(pending.exists());

        store(pending, "JAVA_ARGS", "-Xmx233m");
        // With is.new.vm already set, as in a VM the launcher started, a further pending value is
        // merged into the file, but the application runs in place.
        printed = run(dir, "-Dis.new.vm=true", "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertEquals("-Xmx233m", load(file).getProperty("JAVA_ARGS"));
        assertTrue(printed, printed.contains("stand-in application args: []"));
        assertFalse(printed, printed.contains("launching process"));
    }

    @Test
    public void memoryDefaultsRaiseJavaArgsAndForceANewVmExceptInAChild() throws Exception
    {
        File dir = mFolder.getRoot();
        // The arch-keyed entry is used over the plain one, so the default -Xmx200m is raised to
        // 300m, -Xss2m is appended, and the 500m entry is ignored.
        String[] settings = {"DEFAULT_MEMORY_SETTINGS", "-Xmx500m",
            "DEFAULT_MEMORY_SETTINGS_" + System.getProperty("sun.arch.data.model"), "-Xmx300m -Xss2m"};
        File file = properties(dir, settings);

        String printed = run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertEquals("-Xmx300m -Xss2m", load(file).getProperty("JAVA_ARGS"));
        assertTrue(printed, printed.contains("VM options: [-Xmx300m, -Xss2m, -DMAIN_CLASS="));

        // Rewriting the file restores the default settings; in a VM marked is.new.vm they are
        // merged into the file with no new launch.
        properties(dir, settings);
        printed = run(dir, "-Dis.new.vm=true", "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertEquals("-Xmx300m -Xss2m", load(file).getProperty("JAVA_ARGS"));
        assertTrue(printed, printed.contains("stand-in application args: []"));
        assertFalse(printed, printed.contains("launching process"));
    }

    @Test
    public void launchInSubprocessReturnsTheNewVm() throws Exception
    {
        // launchInSubprocess reads this system property of the test VM, which stays set after the
        // test.
        System.setProperty("launcher.properties.file", properties(mFolder.getRoot(), "CONSOLE", "false").getPath());

        String printed = caughtOutput(() -> Launcher.launchInSubprocess(new String[] {"x"}), "VM options");

        assertTrue(printed, printed.contains("stand-in application args: [x, app-arg]"));
        assertTrue(printed, printed.contains(", -Dis.new.vm=true]"));

        // A pending APP_ARGS next to that file is merged before the second call, replacing
        // app-arg.
        store(new File(System.getProperty("launcher.properties.file") + "_"), "APP_ARGS", "merged");
        printed = caughtOutput(() -> Launcher.launchInSubprocess(new String[] {"x"}), "VM options");

        assertTrue(printed, printed.contains("stand-in application args: [x, merged]"));
    }

    @Test
    public void javaVersionDecidesAChosenJavaHome()
    {
        // For this VM's own home the version must equal java.version converted, and a folder with
        // no Java in it yields 0.
        double version = LauncherUtilites.getJavaVersion(new File(System.getProperty("java.home")));

        assertEquals(LauncherUtilites.getJavaVersionAsDouble(System.getProperty("java.version")), version, 0);
        assertTrue(version >= 1.4);
        assertEquals(0, LauncherUtilites.getJavaVersion(mFolder.getRoot()), 0);
    }
}
