/*
 * Test helper shared by the parts' tests: writes a launcher's properties file in a test folder and
 * runs a launcher, or a test host, as a child VM on the test classpath, where the part's own
 * classes come first.
 */
package com.quadalin.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

public final class ChildVm {

    public static final String CLASSPATH = System.getProperty("java.class.path");

    private ChildVm() {
    }

    /**
     * Writes dir/bin/app.properties: MAIN_CLASS the stand-in application, CLASSPATH the test
     * classpath, JAVA_ARGS -Xmx200m, APP_ARGS app-arg, then the given keys and values.
     */
    public static File properties(File dir, String... keysAndValues) throws IOException {
        List<String> all = new ArrayList<String>(Arrays.asList("MAIN_CLASS", StandInApplication.class.getName(),
                "CLASSPATH", CLASSPATH, "JAVA_ARGS", "-Xmx200m", "APP_ARGS", "app-arg"));
        all.addAll(Arrays.asList(keysAndValues));
        return store(new File(dir, "bin/app.properties"), all.toArray(new String[all.size()]));
    }

    /**
     * Writes the keys and values as a properties file; a null value leaves its key out.
     */
    public static File store(File file, String... keysAndValues) throws IOException {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.remove(keysAndValues[i]);
            if (keysAndValues[i + 1] != null) {
                properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        properties.store(out, null);
        out.close();
        return file;
    }

    public static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        properties.load(in);
        in.close();
        return properties;
    }

    public static String text(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Runs java, headless, on the test classpath with the given options, class and arguments, in
     * dir and with no input. Returns what it printed on both streams and a last line "exit status
     * N".
     */
    public static String run(File dir, String... javaArgs) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-cp", CLASSPATH));
        cmd.addAll(Arrays.asList(javaArgs));
        Process process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = process.getInputStream().read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out + "exit status " + process.waitFor() + "\n";
    }

    /**
     * Calls a launch in this VM with empty input and System.out caught, waits for the process that
     * it returns and for the expected text to be copied. Returns the caught text, or null when the
     * launch returned no process.
     */
    public static String caughtOutput(Callable<Process> launch, String expected) throws Exception {
        PrintStream out = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream caught = new ByteArrayOutputStream();
        System.setOut(new PrintStream(caught, true));
        System.setIn(new ByteArrayInputStream(new byte[0]));
        try {
            Process process = launch.call();
            if (process == null) {
                return null;
            }
            process.waitFor();
            for (int i = 0; i < 100 && !caught.toString().contains(expected); i++) {
                Thread.sleep(50);
            }
            return caught.toString();
        } finally {
            System.setOut(out);
            System.setIn(in);
        }
    }
}
