/*
 * Runs the launcher with JVM options and program arguments in a temporary folder, and checks what
 * it printed, what it logged to bin/launcher.output and what it wrote back into the properties
 * file. Options placed before the class name, such as force.new.vm and os.name, steer the
 * launcher's choice between running MAIN_CLASS in its own VM and starting a new one. The
 * subprocess test instead calls Launcher.launchInSubprocess in this VM, so it shares this VM's
 * system properties and Launcher's static state.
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

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of part 001, each through the launcher run as a program on bin/app.properties.
 */
public class LauncherTest {

    /**
     * Class name passed to run as the program to start: JVM options come before it and program
     * arguments after it.
     */
    private static final String LAUNCHER = Launcher.class.getName();

    /**
     * A fresh folder for each test and the working directory of each run, so relative paths such
     * as bin/launcher.output resolve inside it.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void startsMainClassInThisVmWritingJavaHomeAndOutput() throws Exception {
        File dir = mFolder.getRoot();
        // JAVA_HOME starts at a path that does not exist; the last assertion expects the launcher
        // to replace it with the running VM's java.home and save it.
        File file = properties(dir, "JAVA_HOME", "/no/such/java");
        // Created before the run; the assertions then expect the application's lines in this file
        // and not in what the run printed.
        File output = new File(dir, "bin/launcher.output");
        output.createNewFile();

        // Without force.new.vm, the launcher is expected to run MAIN_CLASS in its own VM and pass
        // a and b unchanged.
        String printed = run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER, "a", "b");

        String logged = text(output);
        assertTrue(logged, logged.contains("stand-in application args: [a, b]"));
        assertFalse(logged, logged.contains("launching process"));
        assertFalse(printed, printed.contains("stand-in"));
        assertEquals(System.getProperty("java.home"), load(file).getProperty("JAVA_HOME"));
    }

    @Test
    public void reportsMissingMainClass() throws Exception {
        // A null value leaves the file without MAIN_CLASS, which the launcher must report on the
        // console while starting nothing.
        File file = properties(mFolder.getRoot(), "MAIN_CLASS", null);

        String printed = run(mFolder.getRoot(), "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertTrue(printed, printed.contains("main class is not defined in properties file"));
        assertFalse(printed, printed.contains("stand-in"));
    }

    @Test
    public void startsNewVmWithJavaArgsMacArgsAndAppArgs() throws Exception {
        File dir = mFolder.getRoot();
        // The file's CLASSPATH uses ';' between entries, so this VM's classpath is rewritten from
        // ':' form; the new VM still finds the application, so the launcher maps the separators
        // back.
        File file = properties(dir, "CLASSPATH", CLASSPATH.replace(':', ';'), "MAC_JAVA_ARGS", "-Dmac=yes");

        // force.new.vm starts a second VM, and an os.name of Mac OS X makes the launcher add
        // MAC_JAVA_ARGS.
        String printed = run(dir, "-Dforce.new.vm=true", "-Dos.name=Mac OS X", "-Dlauncher.properties.file=" + file,
                LAUNCHER, "a");

        // The new VM gets the command-line a, followed by the file's APP_ARGS, which here is
        // app-arg.
        assertTrue(printed, printed.contains("stand-in application args: [a, app-arg]"));
        assertTrue(printed, printed.contains("working directory: " + dir.getAbsolutePath() + "\n"));
        // Options appear in this order: JAVA_ARGS (here -Xmx200m), then MAC_JAVA_ARGS, then
        // MAIN_CLASS as a system property.
        assertTrue(printed, printed.contains("VM options: [-Xmx200m, -Dmac=yes, -DMAIN_CLASS="));
    }

    @Test
    public void consoleNamesAFileOrLeavesTheOutputUnread() throws Exception {
        File dir = mFolder.getRoot();
        // A CONSOLE value other than false names a file in the working folder that takes the new
        // VM's output in place of the console.
        File file = properties(dir, "CONSOLE", "child.log");

        String printed = run(dir, "-Dforce.new.vm=true", "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertFalse(printed, printed.contains("stand-in"));
        assertTrue(text(new File(dir, "child.log")).contains("stand-in application args: [app-arg]"));

        // With CONSOLE=false the process still starts, but its output is not printed, so only the
        // launching line shows.
        properties(dir, "CONSOLE", "false");
        printed = run(dir, "-Dforce.new.vm=true", "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertTrue(printed, printed.contains("launching process"));
        assertFalse(printed, printed.contains("stand-in"));
    }

    @Test
    public void mergesPendingChangesOnlyWhenAKeyDiffers() throws Exception {
        File dir = mFolder.getRoot();
        File file = properties(dir);
        // Pending changes sit next to the properties file, under the same name plus '_'. A
        // JAVA_ARGS value that differs from the file's is merged, forces a new VM without
        // force.new.vm, and the pending file is deleted.
        File pending = store(new File(file + "_"), "JAVA_ARGS", "-Xmx222m");

        String printed = run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertTrue(printed, printed.contains("VM options: [-Xmx222m,"));
        assertEquals("-Xmx222m", load(file).getProperty("JAVA_ARGS"));
        assertFalse(pending.exists());

        // The same value again: it now equals the file's value, so the pending file is still
        // deleted but MAIN_CLASS runs in the launcher's own VM.
        store(pending, "JAVA_ARGS", "-Xmx222m");
        printed = run(dir, "-Dlauncher.properties.file=" + file, LAUNCHER);

        assertTrue(printed, printed.contains("stand-in application args: []"));
        assertFalse(printed, printed.contains("launching process"));
        assertFalse(pending.exists());
    }

    @Test
    public void launchInSubprocessReturnsTheNewVm() throws Exception {
        File file = properties(mFolder.getRoot(), "CONSOLE", "false");
        // launchInSubprocess finds the file through this system property of the test VM, which
        // stays set after the test.
        System.setProperty("launcher.properties.file", file.getPath());
        final String[] args = {"x"};

        String printed = caughtOutput(() -> Launcher.launchInSubprocess(args), "VM options");

        assertTrue(printed, printed.contains("stand-in application args: [x, app-arg]"));

        // A pending APP_ARGS is merged before the next call, so the new VM gets merged where it
        // got app-arg before.
        store(new File(file + "_"), "APP_ARGS", "merged");
        printed = caughtOutput(() -> Launcher.launchInSubprocess(args), "VM options");

        assertTrue(printed, printed.contains("stand-in application args: [x, merged]"));

        // Launcher keeps the loaded properties in the static mProperties. Clearing it makes the
        // next call read the file again, now rewritten without MAIN_CLASS, so no process comes
        // back.
        Field cache = Launcher.class.getDeclaredField("mProperties");
        cache.setAccessible(true);
        cache.set(null, null);
        properties(mFolder.getRoot(), "MAIN_CLASS", null);
        assertNull(caughtOutput(() -> Launcher.launchInSubprocess(args), ""));
    }

    @Test
    public void javaVersionDecidesAChosenJavaHome() {
        // Reads the version of the Java found in a home folder; for this VM's own home it must
        // equal java.version as converted by getJavaVersionAsDouble.
        double version = LauncherUtilites.getJavaVersion(new File(System.getProperty("java.home")));

        assertEquals(LauncherUtilites.getJavaVersionAsDouble(System.getProperty("java.version")), version, 0);
        assertTrue(version >= 1.4);
        // A folder with no Java in it yields 0.
        assertEquals(0, LauncherUtilites.getJavaVersion(mFolder.getRoot()), 0);
    }

    @Test
    public void macLauncherRunsLauncherForAnOpenedFile() throws Exception {
        File dir = mFolder.getRoot();
        File file = properties(dir);

        // OpenFileHost starts MacLauncher with a and then opens doc.txt as the OS would. The args
        // are expected to gain SHELL_OPEN_PROJECT and the file name, with no APP_ARGS value among
        // them.
        String printed = run(dir, "-Dlauncher.properties.file=" + file, "-Dopen.file=doc.txt",
                OpenFileHost.class.getName(), "a");

        assertTrue(printed, printed.contains("stand-in application args: [a, SHELL_OPEN_PROJECT, doc.txt]"));
    }
}
