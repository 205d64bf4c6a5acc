/*
 * Starts a configured Java application from a properties file named by the system property
 * launcher.properties.file, either in this VM or in a new one. Pending changes in a sibling file
 * with "_" appended are merged first, then the running VM is checked against version 1.4, and
 * JAVA_HOME is recorded if needed. After that, MAIN_CLASS's main is invoked by reflection, or a
 * java command line is built that runs Launcher again in a child VM. The child's output and input
 * are relayed by StreamCopy threads. All methods share the cached mProperties, which readPropFile
 * fills lazily and fixProperties resets after rewriting the file.
 */
package com.quadalin.launcher;

import com.quadalin.ui.MDFileChooser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Launcher implements LauncherConstants {

    /**
     * Lives next to the properties file, and main redirects output into it only if it already
     * exists and is writable; it is never created here.
     */
    public final static String LAUNCHER_OUTPUT_FILE = "launcher.output";
    private static final String JAVA_VERSION = "java.version";
    private static final String DEFINED_JAVA_HOME = "defined.java.home";
    /**
     * Compared with getJavaVersionAsDouble output, so "1.4.2_05" gives 1.4205 and passes, while
     * "1.3.1" gives 1.31 and fails.
     */
    private static final double REQUIRED_JVM_VERSION = 1.4d;
    /**
     * Filled on the first readPropFile call, and filled again after fixProperties merges pending
     * changes into the file.
     */
    private static Properties mProperties = null;

    /**
     * @return true if new java home was defined
     */
    public static boolean changeJVM() {
        JOptionPane.showMessageDialog(null, "Required JVM version is not found.\n"
                + "Your java version is " + System.getProperty(JAVA_VERSION) + "\n"
                + "Please select new java home directory");

        JFileChooser ch = new JFileChooser();
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Ends only through a return: on cancel, or after a directory with a Java of at least 1.4
        // has been chosen and writing it was attempted.
        while (true) {
            int res = new MDFileChooser(ch).showOpenDialog(null);
            if (res == JFileChooser.CANCEL_OPTION) {
                return false;
            }
            File file = ch.getSelectedFile();
            print("selected file" + file);
            // A result of 0 or less means no executable ran or its output could not be parsed.
            double version = LauncherUtilites.getJavaVersion(file);
            print("found java version" + version);
            if (version <= 0) {
                JOptionPane.showMessageDialog(null, "Selected file does not contain java vm.");
            } else if (version < REQUIRED_JVM_VERSION) {
                JOptionPane.showMessageDialog(null, "Selected directory does not contain required java version.\nFound java version is " + version);
            } else {
                String absolutePath = file.getAbsolutePath();
                try {
                    // Updates the cached properties as well as the file, so a following
                    // launchNewVM uses the chosen home; a failed write returns false without
                    // asking again.
                    writeNewJavaHome(absolutePath);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
        }
    }

    /**
     * Checks the VM running this code, not the one configured in JAVA_HOME; a version that cannot
     * be parsed yields 0 and so counts as too old.
     */
    public static boolean checkJVMVersion() {
        double version = getJavaVersion();
        return version >= REQUIRED_JVM_VERSION;
    }


    /**
     * Unlike start, this never shows the JVM chooser and never runs the main class in this VM; it
     * returns the child process, or null on any failure.
     */
    public static Process launchInSubprocess(String[] args) {
        try {
            fixProperties();
            
            if (getMainClassToStart() == null) {
                System.err.println("main class is not defined in properties file, file=" + getPropFileName());
                return null;
            }
            
            if (!checkJVMVersion()) {
                System.err.println("Failed to start subprocess, incorrect VM version");
                return null;
            }

            // A failure here does not stop the launch, because launchNewVM falls back to the
            // running VM's executable.
            try {
                correctJavaHome();
            } catch (Exception e) {
                System.err.println("Failed to register new java home" + e.getMessage());
            }

            try {
                Properties additional = new Properties();
                // Overrides any CONSOLE value in the file, so the child's output is always copied
                // to this VM's own streams.
                additional.put("CONSOLE", "stdout");
                return launchNewVM(args, additional);
            } catch (Exception e) {
                System.err.println("Failed to start subprocess");
                e.printStackTrace(System.err);
            }          
        } catch (Exception e) {
            System.err.println("Error while starting subprocess");
            e.printStackTrace(System.err);
        }
        return null;
    }

    
    public static void main(String[] args) {
        PrintStream printStream = null;

        // The properties file path is absolute, so getParentFile gives its directory even when the
        // property was relative.
        File outputFile = new File(new File(getPropFileName()).getParentFile(), LAUNCHER_OUTPUT_FILE);

        if (outputFile.exists() && outputFile.canWrite()) {
            try {
                // FileOutputStream truncates the file, so each run replaces the previous run's
                // output.
                printStream = new PrintStream(new FileOutputStream(outputFile));
                System.setErr(printStream);
                System.setOut(printStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        print("launcher started");
        try {
            start(args);
            // Flushed, not closed: the application's threads and the copies of a new VM's output
            // may still write to it.
            if (printStream != null) {
                printStream.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The trace is captured as text so the dialog can show it.
            e.printStackTrace(new PrintStream(stream));
            JOptionPane.showMessageDialog(null, "Unexpected error. Please contact support.\n" + stream.toString(), "Launch failed", JOptionPane.ERROR_MESSAGE);
            if (printStream != null) {
                printStream.close();
            }
            Runtime.getRuntime().exit(1);
        }
    }

    private static void start(String[] args) throws Exception {
        // Must run before anything reads the properties, because it clears the cache after
        // rewriting the file.
        fixProperties();
        if (getMainClassToStart() != null) {
            if (checkJVMVersion()) {
                try {
                    correctJavaHome();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                try {
                    // True after fixProperties merged changes, so new JAVA_ARGS or CLASSPATH
                    // values take effect in a fresh VM instead of this one.
                    if (forceNewVM())
                        launchNewVM(args);
                    else
                        startMainClass(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A chosen home was just written into the cached properties, so the relaunch uses
                // that home's executable.
                if (changeJVM()) { // java is changed
                    try {
                        launchNewVM(args);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Runtime.getRuntime().exit(1);
                }
            }
        } else {
            System.err.println("main class is not defined in properties file, file=" + getPropFileName());
        }

    }

    private static void fixProperties() {
        String props = getPropFileName();
        // Pending changes are expected at the properties path plus "_", e.g. launcher.properties_.
        String fixedProps = props + "_";

        File fix = new File(fixedProps);
        if (fix.exists()) {
            print("found fixable properties in file" + fixedProps);
            Properties old = new Properties();
            Properties newP = new Properties();
            try {
                FileInputStream oldInputStream = new FileInputStream(props);
                old.load(oldInputStream);
                oldInputStream.close();

                FileInputStream fileInputStream = new FileInputStream(fixedProps);
                newP.load(fileInputStream);
                fileInputStream.close();

                boolean alreadyFixed = true;
                for (Iterator iter = newP.keySet().iterator(); iter.hasNext();) {
                    String key = (String) iter.next();
                    String oldValue = old.getProperty(key);
                    String newValue = newP.getProperty(key);
                    // String.valueOf turns a missing old value into "null", so a key that exists
                    // only in the pending file counts as a difference; the first difference ends
                    // the loop.
                    if (!String.valueOf(newValue).equals(String.valueOf(oldValue))) {
                        print("fixable properties and old properties is diferent [ key      ] " + key);
                        print("fixable properties and old properties is diferent [val new] " + String.valueOf(newValue));
                        print("fixable properties and old properties is diferent [val old  ] " + String.valueOf(oldValue));
                        alreadyFixed = false;
                        break;
                    }
                }
                if (alreadyFixed == false) {
                    // putAll keeps every current key the pending file does not mention and
                    // replaces those it does.
                    old.putAll(newP);
                    print("fixed, storing in" + props);
                    FileOutputStream fileOutputStream = new FileOutputStream(props);
                    old.store(fileOutputStream, "fixing");
                    fileOutputStream.close();
                    // Clears the cache so the next readPropFile reads the merged file.
                    mProperties = null;

                    print("forcing new vm");
                    System.setProperty("force.new.vm", "true");
                }
                print("deleting fixable");
                // Reached both after a merge and when the values already matched; an exception
                // skips it, so the pending file stays and is retried on the next launch.
                fix.delete();
            } catch (Exception e) {
                print("exception" + e);
                e.printStackTrace();
            }

        }
    }

    private static boolean forceNewVM() throws Exception {
        // Any value other than "false", such as "true" or "", forces a new VM, as does any
        // lax.main.class setting.
        return !System.getProperties().getProperty("force.new.vm", "false").equals("false") || System.getProperty("lax.main.class") != null;
    }

    private static void correctJavaHome() throws Exception {
        String definedJavaHome = System.getProperty(DEFINED_JAVA_HOME);
        print("definedJavaHome =" + definedJavaHome);
        boolean invalidJavaHome;
        if (getJavaHome() == null) {
            invalidJavaHome = true;
        } else {
            invalidJavaHome = !(new File(getJavaHome())).exists();
        }

        // Writes only when defined.java.home is unset or empty and JAVA_HOME is missing or names a
        // path that does not exist, e.g. a deleted /opt/jdk is replaced by the running VM's
        // java.home.
        if (((definedJavaHome == null)||(definedJavaHome.length() == 0))
                && invalidJavaHome) {
            print("JAVA_HOME not defined in properties file, defining");
            String systemJavaHome = System.getProperty("java.home");
            print("JAVA_HOME new home:" + systemJavaHome);
            writeNewJavaHome(systemJavaHome);
        }
    }

    private static void writeNewJavaHome(String javaHome) throws Exception {
        print("writing new java home:" + javaHome);
        Properties properties = readPropFile();
        // Changes the shared cached object, so memory and file stay in agreement after the store
        // below.
        properties.put("JAVA_HOME", javaHome);
        FileOutputStream out = new FileOutputStream(getPropFileName());
        properties.store(out, "");
        out.close();
    }

    public static String getJavaHome() throws Exception {
        Properties prop = readPropFile();
        return prop.getProperty("JAVA_HOME");
    }

    /**
     * Accepts either slash style and either list separator. On Windows "lib/a.jar:lib/b.jar"
     * becomes "lib\a.jar;lib\b.jar". A drive letter's colon, as in C:\lib\a.jar, stays.
     */
    private static String changeSeparators(String path) {
        path = path.replace('/', File.separatorChar);
        path = path.replace('\\', File.separatorChar);
        // A colon is kept only when it follows a single letter at the start or after a separator
        // and is followed by a slash, as in C:\lib; every other colon becomes the platform
        // separator, e.g. on Unix "lib\a.jar;lib\b.jar" ends as "lib/a.jar:lib/b.jar".
        path = path.replaceAll("(?<!(^|[;:])\\p{Alpha}):|:(?![\\\\/])", File.pathSeparator);
        path = path.replace(';', File.pathSeparatorChar);
        return path;
    }

    private static Process launchNewVM(String[] args) throws Exception {
        return launchNewVM(args, null);
    }
        
    private static Process launchNewVM(String[] args, Properties forcedProperties) throws Exception {
        // The cached properties serve as defaults, so the forced values below override them
        // without changing the cache.
        Properties properties = new Properties(readPropFile());
        if(forcedProperties != null) {
            properties.putAll(forcedProperties);
        }
        
        ArrayList cmd = new ArrayList();
        String javaExecutableName = LauncherUtilites.getJavaExecutableName(properties.getProperty("JAVA_HOME"));
        // If the configured home has no executable, e.g. bin/javaw.exe on Windows, the running
        // VM's own executable is used instead.
        if(!(new File(javaExecutableName).exists())) {
        	javaExecutableName = LauncherUtilites.getJavaExecutableName(System.getProperty("java.home"));
        }
        cmd.add(javaExecutableName);
        String bootClassPath = properties.getProperty("BOOT_CLASSPATH");
        if ((bootClassPath != null) && (bootClassPath.length() > 0)) {
            bootClassPath = changeSeparators(bootClassPath);
            // With /p: the entries go in front of the boot class path.
            bootClassPath = "-Xbootclasspath/p:" + bootClassPath;
            cmd.add(bootClassPath);
        }
        String jvmArgs = properties.getProperty("JAVA_ARGS");
        // JAVA_ARGS is split on spaces and tabs, with double quotes grouping a token.
        cmd.addAll(LauncherUtilites.convertToList(jvmArgs));

        // set additional mac specific arguments if specified
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        print("osName=" + osName);
        if (osName.indexOf("mac") >= 0) {
        	String macJVMArgs = properties.getProperty("MAC_JAVA_ARGS");
            if (macJVMArgs != null) {
                cmd.addAll(LauncherUtilites.convertToList(macJVMArgs));
            }
        }
        
        // The child runs Launcher again on the same properties file; force.new.vm set in this VM
        // does not carry over, so unless JAVA_ARGS sets it or lax.main.class, the child invokes
        // the main class itself.
        cmd.add("-DMAIN_CLASS=" + properties.getProperty("MAIN_CLASS"));
        cmd.add("-Dlauncher.properties.file=" + getPropFileName());
        cmd.add("-cp");
        String classpath = properties.getProperty("CLASSPATH");
        classpath = changeSeparators(classpath);
        cmd.add(classpath);
        cmd.add(Launcher.class.getName());
        String appArgs = properties.getProperty("APP_ARGS");
        // Command-line arguments come before the APP_ARGS from the file.
        cmd.addAll(Arrays.asList(args));
        cmd.addAll(LauncherUtilites.convertToList(appArgs));
        String app_home = getPropFileName();
        // Removes the file name and then its directory, so /opt/app/conf/launcher.properties gives
        // /opt/app as the child's working directory; the loops drop trailing separators.
        app_home = app_home.substring(0, app_home.lastIndexOf(File.separator));
        while (app_home.endsWith(File.separator))
            app_home = app_home.substring(0, app_home.length() - 1);
        app_home = app_home.substring(0, app_home.lastIndexOf(File.separator));
        while (app_home.endsWith(File.separator))
            app_home = app_home.substring(0, app_home.length() - 1);

        String[] cmdArray = new String[cmd.size()];
        cmdArray = (String[]) cmd.toArray(cmdArray);
        print("launching process:" + cmd + " from:" + app_home);
        // A null environment lets the child inherit this process's environment.
        final Process process = Runtime.getRuntime().exec(cmdArray, null, new File(app_home));
        String redirectTo = properties.getProperty("CONSOLE", "stdout");
        // "false" leaves the child's streams uncopied; "stdout", "stderr" and "true" all send its
        // error and output to this VM's matching streams.
        if(!redirectTo.equalsIgnoreCase("false")) {
            OutputStream err;
            OutputStream out;
            if (redirectTo.equalsIgnoreCase("stdout") || redirectTo.equalsIgnoreCase("stderr") || redirectTo.equalsIgnoreCase("true")) {
                print("redirecting stream to system output");
                err = System.err;
                out = System.out;
            }
            else {
                // Any other value is a file relative to app_home, e.g. CONSOLE=logs/app.log gives
                // /opt/app/logs/app.log, and both streams share it.
                File file = new File(app_home, redirectTo);
                print("redirecting stream to file " + file.getAbsolutePath());
                err = out = new FileOutputStream(file);
            }
            Thread readFromErr = new Thread(new StreamCopy(process.getErrorStream(), err));
            // Daemon threads so the copiers alone do not keep this VM alive.
            readFromErr.setDaemon(true);
            readFromErr.start();
            Thread readFromOut = new Thread(new StreamCopy(process.getInputStream(), out));
            readFromOut.setDaemon(true);
            readFromOut.start();
            // Relays this VM's standard input to the child.
            Thread writeTo = new Thread(new StreamCopy(System.in, process.getOutputStream()));
            writeTo.setDaemon(true);
            writeTo.start();
            // This non-daemon waiter keeps this VM alive until the child exits, so the copier
            // threads keep relaying output until then.
            new Thread() {
                public void run() {
                    try {
                        process.waitFor();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }.start();
        }
        print("process started.");
        return process;
    }

    /**
     * Runs the application's main on the calling thread, in this VM, using the class loader that
     * loaded Launcher.
     */
    private static void startMainClass(String[] args) throws Exception {
        String className = getMainClassToStart();
        Class mainClass = Class.forName(className);
        print("starting:" + mainClass.getName());
        StringBuffer argsText = new StringBuffer();
        for (int i = 0; i < args.length; i++) {
            argsText.append(args[i]).append(' ');
        }
        print("with args:" + argsText);
        Method method = mainClass.getMethod("main", new Class[]{String[].class});
        // The argument array is wrapped so it arrives as one String[] parameter; null is passed
        // because main is static.
        method.invoke(null, new Object[]{args});
        // Printed only after the invoked main returns.
        print("main class started.");
    }

    private static String getMainClassToStart() throws Exception {
        Properties properties = readPropFile();
        return properties.getProperty("MAIN_CLASS");
    }

    private static Properties readPropFile() throws Exception {
        // Loaded once; a missing file raises FileNotFoundException to the caller.
        if (mProperties == null) {
            mProperties = new Properties();
            FileInputStream in = new FileInputStream(getPropFileName());
            mProperties.load(in);
            in.close();
        }
        return mProperties;
    }

    private static String getPropFileName() {
        // A relative path is resolved against the current working directory.
        return new File(System.getProperty("launcher.properties.file")).getAbsolutePath();
    }

    private static double getJavaVersion() {
        try {
            String version = System.getProperty(JAVA_VERSION);
            return LauncherUtilites.getJavaVersionAsDouble(version);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0d;
    }

    private static void print(Object o) {
        // Goes to launcher.output when main has redirected System.out there.
        System.out.println("*" + o);
    }

    /**
     * Copies a stream of the spawned process in a separate thread.
     */
    private final static class StreamCopy implements Runnable {
        private InputStream inStream;
        private OutputStream outStream;

        private StreamCopy(InputStream inStream, OutputStream outStream) {
            this.inStream = inStream;
            this.outStream = outStream;
        }

        public void run() {
            try {
                // Copies one byte at a time until end of stream, and the wrapper flushes the
                // target about every 500 ms while data is pending.
                LauncherUtilites.copyWithBlocking(inStream, new TimedFlushOutputStream(outStream));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
