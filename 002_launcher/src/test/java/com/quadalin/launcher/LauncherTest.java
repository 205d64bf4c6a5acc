/*
 * Runs the launcher with a properties file in a temporary folder and checks its preparation steps:
 * saving the running VM's java.home, merging pending changes, raising JAVA_ARGS with default
 * memory settings, and dropping options the chosen java refuses. Arguments of the form
 * -jvmarg:name=value become -Dname=value options. NOGUI or SERVICE keeps a failed launch from
 * opening a dialog. The launcher's own log goes to bin/launcher.output, which @Before creates for
 * every test. Some tests run host classes in place of Launcher, either to set java.version or to
 * prepare without starting anything.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadalin.standin.StandInApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of part 002, each through the launcher run as a program on bin/app.properties.
 */
public class LauncherTest {

    private static final String LAUNCHER = Launcher.class.getName();

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Working folder and launcher log file, set up afresh before each test.
     */
    private File mDir;
    private File mOutput;

    /**
     * Creates bin/launcher.output, along with the bin folder, before every test; assertions read
     * the launcher's log from it after the run.
     */
    @Before
    public void createLauncherOutput() throws Exception {
        mDir = mFolder.getRoot();
        mOutput = new File(mDir, "bin/launcher.output");
        mOutput.getParentFile().mkdirs();
        mOutput.createNewFile();
    }

    @Test
    public void startsMainClassInThisVmAfterPreparing() throws Exception {
        File file = properties(mDir, "JAVA_HOME", "/no/such/java");

        // -jvmarg:greeting=hi is taken out of the application's args, so MAIN_CLASS sees only a
        // and NOGUI.
        String printed = run(mDir, "-Dlauncher.properties.file=" + file, LAUNCHER, "a", "-jvmarg:greeting=hi", "NOGUI");

        assertTrue(printed, printed.contains("stand-in application args: [a, NOGUI]"));
        // No -Dis.new.vm among the printed VM options, so the application ran in the launcher's
        // own VM.
        assertFalse(printed, printed.contains("-Dis.new.vm"));
        assertTrue(text(mOutput).startsWith("LAUNCHER STARTED"));
        assertEquals(System.getProperty("java.home"), load(file).getProperty("JAVA_HOME"));
    }

    @Test
    public void missingMainClassStartsNothing() throws Exception {
        File file = properties(mDir, "MAIN_CLASS", null);

        // The missing MAIN_CLASS is reported in the log, not on the console, and nothing starts.
        String printed = run(mDir, "-Dlauncher.properties.file=" + file, LAUNCHER, "NOGUI");

        assertTrue(text(mOutput).contains("main class is not defined in properties file"));
        assertFalse(printed, printed.contains("stand-in"));
    }

    @Test
    public void failedLaunchShowsADialogOnlyWhenVisibleAndInteractive() throws Exception {
        // Each pair holds the file's APP_ARGS and the command-line argument. NOGUI or SERVICE in
        // either place suppresses the dialog, so only the last pair, which has neither, tries to
        // show one; the test expects that attempt to end in HeadlessException.
        String[][] appArgsAndArg = {{"NOGUI", "x"}, {"SERVICE", "x"}, {"", "NOGUI"}, {"", "x"}};
        for (String[] cases : appArgsAndArg) {
            File file = properties(mDir, "MAIN_CLASS", "no.such.Main", "APP_ARGS", cases[0]);

            String printed = run(mDir, "-Dlauncher.properties.file=" + file, LAUNCHER, cases[1]);

            // Every failed launch prints Launch failed, and the run's last printed line is exit
            // status 1.
            assertTrue(printed, printed.contains("Launch failed"));
            assertTrue(printed, printed.endsWith("exit status 1\n"));
            assertEquals(printed, cases[0].isEmpty() && cases[1].equals("x"), printed.contains("HeadlessException"));
        }
    }

    @Test
    public void startsNewVmWithRewrittenJavaArgsAndAppArgs() throws Exception {
        // The -splash:logo.png in JAVA_ARGS is expected to reach the new VM as -Dsplash=logo.png.
        File file = properties(mDir, "JAVA_ARGS", "-Xmx200m -splash:logo.png", "MAC_JAVA_ARGS", "-Dmac=yes",
                "CLASSPATH", CLASSPATH.replace(':', ';'));

        String printed = run(mDir, "-Dforce.new.vm=true", "-Dos.name=Mac OS X", "-Dlauncher.properties.file=" + file,
                LAUNCHER, "a", "-jvmarg:greeting=hi", "NOGUI");

        assertTrue(printed, printed.contains("stand-in application args: [a, NOGUI, app-arg]"));
        assertTrue(printed, printed.contains("working directory: " + mDir.getAbsolutePath() + "\n"));
        // Options appear in this order: JAVA_ARGS, the -jvmarg values, MAC_JAVA_ARGS, MAIN_CLASS,
        // the properties file path relative to the working folder, and -Dis.new.vm=true last.
        assertTrue(printed, printed.contains("VM options: [-Xmx200m, -Dsplash=logo.png, -Dgreeting=hi, -Dmac=yes, -DMAIN_CLASS="
                + StandInApplication.class.getName() + ", -Dlauncher.properties.file=bin" + File.separator
                + "app.properties, -Dis.new.vm=true]"));
    }

    @Test
    public void pendingChangesReachTheFileAndTheNewVm() throws Exception {
        File file = properties(mDir, "JAVA_ARGS", "-Dgreeting=old");
        // The file holds -Dgreeting=old and the pending file holds -Dgreeting=new, so the values
        // differ.
        File pending = store(new File(file + "_"), "JAVA_ARGS", "-Dgreeting=new");

        String printed = run(mDir, "-Dlauncher.properties.file=" + file, LAUNCHER, "NOGUI");

        // The pending value replaces the old one and -Xmx1200M is appended, both on the new VM and
        // in the saved JAVA_ARGS; a new VM starts without force.new.vm.
        assertTrue(printed, printed.contains("VM options: [-Dgreeting=new, -Xmx1200M, -DMAIN_CLASS="));
        assertEquals("-Dgreeting=new -Xmx1200M", load(file).getProperty("JAVA_ARGS"));
        assertFalse(pending.exists());
    }

    @Test
    public void memoryDefaultsRaiseJavaArgsAndRefusedOptionsAreDropped() throws Exception {
        // The entry keyed by sun.arch.data.model is used over the plain one. Its -Xmx[1%,300,300]m
        // clamps 1% of physical memory to 300, so -Xmx200m is raised to -Xmx300m, and the
        // MaxPermSize option is dropped.
        File file = properties(mDir, "JAVA_ARGS", "-Xmx200m -XX:MaxPermSize=128m",
                "DEFAULT_MEMORY_SETTINGS", "-Xmx[1%,500,500]m",
                "DEFAULT_MEMORY_SETTINGS_" + System.getProperty("sun.arch.data.model"), "-Xmx[1%,300,300]m");

        String printed = run(mDir, "-Dlauncher.properties.file=" + file, LAUNCHER, "NOGUI");

        Properties prepared = load(file);
        // The saved JAVA_ARGS is trimmed because validation can leave a trailing space, and the
        // DEFAULT_MEMORY_SETTINGS key is gone once applied.
        assertEquals("-Xmx300m", prepared.getProperty("JAVA_ARGS").trim());
        assertNull(prepared.getProperty("DEFAULT_MEMORY_SETTINGS"));
        assertTrue(printed, printed.contains("VM options: [-Xmx300m, -DMAIN_CLASS="));

        // A Java home whose java refuses a heap of 1000 MiB or more.
        File java = new File(mDir, "jre/bin/java");
        java.getParentFile().mkdirs();
        // The script exits 1 for -Xmx1???M, which covers 1000M to 1999M, and for any -Xmx followed
        // by ten or more characters; otherwise it runs this VM's java with the same arguments.
        Files.write(java.toPath(), ("#!/bin/sh\nfor a; do case $a in -Xmx1???M|-Xmx??????????*) exit 1;; esac; done\nexec "
                + new File(System.getProperty("java.home"), "bin/java") + " \"$@\"\n").getBytes());
        java.setExecutable(true);
        // JAVA_HOME names the folder above jre/bin, so the launcher uses the script as its java.
        file = properties(mDir, "JAVA_HOME", java.getParentFile().getParent(), "JAVA_ARGS", "-Xss1m");

        printed = run(mDir, "-Dlauncher.properties.file=" + file, LAUNCHER, "NOGUI");

        // This java refuses -Xmx1200M, so the launcher settles on -Xmx800M and saves it after
        // -Xss1m.
        assertEquals("-Xss1m -Xmx800M", load(file).getProperty("JAVA_ARGS"));
        assertTrue(printed, printed.contains("VM options: [-Xss1m, -Xmx800M, -DMAIN_CLASS="));
    }

    @Test
    public void launchInSubprocessPreparesAndReturnsTheNewVm() throws Exception {
        File file = properties(mDir, "CONSOLE", "false");
        // launchInSubprocess reads this system property of the test VM, which stays set after the
        // test.
        System.setProperty("launcher.properties.file", file.getPath());
        final String[] args = {"x"};

        String printed = caughtOutput(() -> Launcher.launchInSubprocess(args), "VM options");

        assertTrue(printed, printed.contains("stand-in application args: [x, app-arg]"));

        // A pending APP_ARGS is merged on the next call, so the new VM gets merged where it got
        // app-arg before.
        store(new File(file + "_"), "APP_ARGS", "merged");
        printed = caughtOutput(() -> Launcher.launchInSubprocess(args), "VM options");

        assertTrue(printed, printed.contains("stand-in application args: [x, merged]"));

        // Launcher holds its state in the static mInstance. Clearing it makes the next call read
        // the file again, now without MAIN_CLASS, so no process comes back.
        Field instance = Launcher.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        properties(mDir, "MAIN_CLASS", null);
        assertNull(caughtOutput(() -> Launcher.launchInSubprocess(args), ""));
    }

    @Test
    public void propertiesFilePreparesWithoutStarting() throws Exception {
        File file = properties(mDir, "JAVA_ARGS", "-Dgreeting=old");
        File pending = store(new File(file + "_"), "APP_ARGS", "merged");

        // PropertiesFile run as a program only prepares: it merges the pending file, writes
        // JAVA_HOME and JAVA_ARGS, ends its log with DONE., and never starts the application.
        String printed = run(mDir, "-Dlauncher.properties.file=" + file, PropertiesFile.class.getName());

        Properties prepared = load(file);
        assertEquals("merged", prepared.getProperty("APP_ARGS"));
        assertEquals(System.getProperty("java.home"), prepared.getProperty("JAVA_HOME"));
        assertEquals("-Dgreeting=old -Xmx1200M", prepared.getProperty("JAVA_ARGS"));
        assertFalse(pending.exists());
        assertTrue(text(mOutput).endsWith("DONE.\n"));
        assertFalse(printed, printed.contains("stand-in"));
    }

    @Test
    public void refusesAVmOlderThan18WithoutStarting() throws Exception {
        File file = properties(mDir);

        // VersionHost sets java.version before starting the launcher. 1.7.0_80, which is 1.708 as
        // a double, is refused as older than 1.8, while 17.0.15 passes.
        String printed = run(mDir, "-Dtest.java.version=1.7.0_80", "-Dlauncher.properties.file=" + file,
                VersionHost.class.getName(), "NOGUI");

        assertTrue(text(mOutput).contains("Required JVM version is not found"));
        assertFalse(printed, printed.contains("stand-in"));

        printed = run(mDir, "-Dtest.java.version=17.0.15", "-Dlauncher.properties.file=" + file,
                VersionHost.class.getName(), "NOGUI");

        assertTrue(printed, printed.contains("stand-in application args: [NOGUI]"));
    }

    @Test
    public void startedApplicationLogsThroughTheLauncher() throws Exception {
        // LoggingApplication calls Launcher.log, error and getJavaHome from inside the launcher's
        // VM, and its greeting comes from the -jvmarg option.
        File file = properties(mDir, "MAIN_CLASS", LoggingApplication.class.getName());

        run(mDir, "-Dlauncher.properties.file=" + file, LAUNCHER, "-jvmarg:greeting=hi", "NOGUI");

        String logged = text(mOutput);
        assertTrue(logged, logged.contains("application log hi\n"));
        assertTrue(logged, logged.contains("application error\n"));
        // getJavaHome is expected to give this VM's java.home, the home the launcher settled on.
        assertTrue(logged, logged.contains("application java home " + System.getProperty("java.home") + "\n"));
    }
}
