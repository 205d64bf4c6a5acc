package com.quadalin.launcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

/**
 * The main launcher of the platform.
 */
public final class Launcher implements LauncherConstants {

    /**
     * Created lazily by getLauncher without locking; the static log and error methods do nothing
     * until it exists.
     */
    private static Launcher mInstance = null;

    private Logger mLog;

    private PropertiesFile mPropertiesFile;

    private Launcher() {
        mPropertiesFile = new PropertiesFile();
        mLog = mPropertiesFile.getLogger();
    }

    private static Launcher getLauncher() {
        if (mInstance == null) {
            mInstance = new Launcher();
        }
        return mInstance;
    }

    public static Process launchInSubprocess(String[] args) {
        return getLauncher().launch(args);
    }

    /**
     * Launches java process starting default launcher class.
     * Output of the subprocess is copied to the system output.
     *
     * @param args arguments that is passed to new VM
     * @return started subprocess or null if it was not started
     */
    private Process launch(String[] args) {
        try {
            // Switched to non-interactive before prepare, because this path runs inside a host
            // program rather than from a user's command line.
            mPropertiesFile.setInteractive(false);
            if (!mPropertiesFile.prepare(args)) {
                return null;
            }
            Properties additional = new Properties();
            // Forces copying of the child's output to this process's streams, whatever CONSOLE the
            // properties file sets.
            additional.put(CONSOLE, "stdout");
            return launchNewVM(args, additional);
        } catch (Exception e) {
            mLog.error("Error while starting subprocess", e);
            return null;
        }
    }

    public static void main(String[] args) {
        getLauncher().start(args);
    }

    public static String getJavaHome() throws Exception {
        return getLauncher().mPropertiesFile.getJavaHome();
    }

    /**
     * Does nothing until the launcher singleton has been created, so calls made before main or
     * launchInSubprocess are dropped.
     */
    public static void log(String message) {
        if (mInstance != null) {
            mInstance.mLog.log(message);
        }
    }

    public static void error(String message, Throwable t) {
        if (mInstance != null) {
            mInstance.mLog.error(message, t);
        }
    }

    /**
     * Starts the launcher with command lined arguments.
     */
    private void start(String[] args) {
        LauncherUtilites.logBasicAppInfo(mLog);
        try {
            if (mPropertiesFile.prepare(args)) {
                if (isForceNewVM()) {
                    launchNewVM(args, null);
                } else {
                    startMainClass(args);
                }
            }
        } catch (Exception e) {
            // The dialog is shown only when the launcher is both visible and interactive; the
            // launch then exits with status 1.
            mLog.error("Launch failed", e);
            if (mPropertiesFile.isVisible() && mPropertiesFile.isInteractive()) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                e.printStackTrace(new PrintStream(stream));
                JOptionPane.showMessageDialog(null,
                        "Unexpected error. Please contact support.\n" + stream.toString(),
                        "Launch failed", JOptionPane.ERROR_MESSAGE);
            }
            // System.exit does not return, so the finally block runs only when no exception
            // occurred. Every log write is flushed, so earlier lines are already on disk.
            System.exit(1);
        } finally {
            mLog.close();
        }
    }

    /**
     * Checks is new VM should be started.
     *
     * @return true is new VM should be started
     * @throws Exception on fail
     */
    private static boolean isForceNewVM() throws Exception {
        // Any value other than the exact, case-sensitive "false" forces a new VM, so "False"
        // forces one too. So does lax.main.class being set to any value.
        return !System.getProperties().getProperty(FORCENEWVM, "false").equals("false") ||
                (System.getProperty("lax.main.class") != null);
    }

    /**
     * Replaces directory separators with system specific values.
     *
     * @param path path to correct
     * @return path with corrected path separators.
     */
    private static String changeSeparators(String path) {
        // Both slash kinds become the local separator and both list separators become the local
        // one. For example, on Unix "lib\a.jar;lib/b.jar" becomes "lib/a.jar:lib/b.jar". A drive
        // letter's colon, as in C:\lib\a.jar, stays.
        path = path.replace('/', File.separatorChar);
        path = path.replace('\\', File.separatorChar);
        path = path.replaceAll("(?<!(^|[;:])\\p{Alpha}):|:(?![\\\\/])", File.pathSeparator);
        path = path.replace(';', File.pathSeparatorChar);
        return path;
    }

    private static List<String> getJavaArgs(Properties properties) {
        String jvmArgs = properties.getProperty(JAVA_ARGS);
        // Rewrites "-splash:" (or "-splash" plus one character and a colon) into a system
        // property. For example, "-splash:img.png" becomes "-Dsplash=img.png".
        jvmArgs = Pattern.compile("(-splash.?:)").matcher(jvmArgs).replaceAll("-Dsplash=");
        return LauncherUtilites.convertToList(jvmArgs);
    }

    /**
     * Launches java process starting default launcher class.
     * Output streams are copied asynchronously.
     *
     * @param args arguments that is passed to new VM
     * @param forcedProperties properties overriding the ones from the properties file, may be null
     * @return started subprocess
     */
    private Process launchNewVM(String[] args, Properties forcedProperties) throws Exception {

        List<String> additionalVMArguments = new ArrayList<String>();
        // "-jvmarg:" arguments are taken out of the program arguments here and come back below as
        // -D options.
        args = dropVMArguments(args, additionalVMArguments);
        // The file's values are only defaults, so the forced properties put next override them
        // without changing the file's set.
        Properties properties =
                new Properties(mPropertiesFile.readPropFile());

        if (forcedProperties != null) {
            // mark forced properties
            properties.putAll(forcedProperties);
        }

        List<String> cmd = new ArrayList<String>();

        // set java executable regarding to java home
        //
        String javaExecutableName = LauncherUtilites.
                getJavaExecutableName(properties.getProperty(JAVA_HOME));
        // Falls back to the VM running this launcher when JAVA_HOME has no java executable.
        if (!new File(javaExecutableName).exists()) {
            javaExecutableName = LauncherUtilites.
                    getJavaExecutableName(System.getProperty("java.home"));
        }
        cmd.add(javaExecutableName);

        // Set boot classpath before other arguments.
        //
        String bootClassPath = properties.getProperty(BOOT_CLASSPATH);
        // Must come right after the executable. The /p: form puts these entries ahead of the VM's
        // own boot classes.
        if (bootClassPath != null && bootClassPath.length() > 0) {
            bootClassPath = changeSeparators(bootClassPath);
            bootClassPath = "-Xbootclasspath/p:" + bootClassPath;
            cmd.add(bootClassPath);
        }

        // Set other java arguments
        //
        cmd.addAll(getJavaArgs(properties));
        // Command order is: executable, boot classpath, JAVA_ARGS, -jvmarg properties, Mac
        // arguments, launcher properties, classpath, this class, program arguments, then APP_ARGS.
        for (int i = 0; i < additionalVMArguments.size(); i++) {
            cmd.add("-D" + additionalVMArguments.get(i));
        }

        final String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        mLog.log("osName=" + osName);
        if (osName.contains("mac")) {
            // add Mac specific arguments
            //
            String macJVMArgs = properties.getProperty(MAC_JAVA_ARGS);
            if (macJVMArgs != null) {
                cmd.addAll(LauncherUtilites.convertToList(macJVMArgs));
            }
        }

        cmd.add("-D" + MAIN_CLASS + '=' + properties.getProperty(MAIN_CLASS));

        // corrects passing of the properties file to detect the right working
        // directory since it can have parent directory in its name.
        File app_home = null;
        File propFile = PropertiesFile.getPropertiesFile();
        String propFileName = propFile.getAbsolutePath();
        // When the properties file is not a regular file, its absolute path is passed and app_home
        // stays null, so the child inherits this process's working directory.
        if (propFile.isFile()) {
            app_home = propFile.getParentFile();
            propFileName = propFile.getName();
        }

        if (app_home != null && app_home.isDirectory()) {
            File appHomeParent = app_home.getParentFile();
            // getParentFile is also null for a single-segment relative directory such as "bin", so
            // the canonical form is tried. Only at a real root does this stay null.
            if (appHomeParent == null) {
                // seems we got to the file system root.
                try {
                    appHomeParent = app_home.getCanonicalFile().getParentFile();
                } catch (IOException ex) {
                    // keep the current working directory
                }
            }

            if (appHomeParent != null) {
                // For example, /opt/app/bin/app.properties runs the child in /opt/app with the
                // property set to "bin/app.properties".
                propFileName = app_home.getName() + File.separator + propFileName;
                app_home = appHomeParent;
            }
        }
        cmd.add("-D" + LAUNCHER_PROPERTIES_FILE + "=" + propFileName);
        cmd.add("-D" + ISNEWVM + "=true");

        cmd.add("-cp");
        String classpath = properties.getProperty(CLASSPATH);
        classpath = changeSeparators(classpath);
        cmd.add(classpath);

        // The child runs this same Launcher class. is.new.vm=true above marks its command line.
        cmd.add(Launcher.class.getName());
        String appArgs = properties.getProperty(APP_ARGS);

        cmd.addAll(Arrays.asList(args));
        // APP_ARGS come after the caller's arguments.
        cmd.addAll(LauncherUtilites.convertToList(appArgs));

        String[] cmdArray = cmd.toArray(new String[cmd.size()]);
        mLog.log("launching process:" + cmd + " from:" + app_home);

        final Process process = Runtime.getRuntime().exec(cmdArray, null, app_home);

        final String redirectTo = properties.getProperty(CONSOLE, "stdout");
        if (!redirectTo.equalsIgnoreCase("false")) {
            OutputStream err;
            OutputStream out;
            // Any other value is a file name relative to the child's working directory. Output and
            // error then share one FileOutputStream.
            if (!redirectTo.equalsIgnoreCase("stdout") && !redirectTo.equalsIgnoreCase("stderr") && !redirectTo.equalsIgnoreCase("true")) {
                File file = new File(app_home, redirectTo);
                mLog.log("redirecting stream to file " + file.getAbsolutePath());
                err = out = new FileOutputStream(file);
            } else {
                mLog.log("redirecting stream to system output");
                err = System.err;
                out = System.out;
            }

            // start copy streams via threads
            //
            final Thread readFromErr = new Thread(new StreamCopy(process.getErrorStream(), err, mLog));
            // The copy threads are daemons, so they never keep this VM alive on their own. The
            // stdin copier is never joined.
            readFromErr.setDaemon(true);
            readFromErr.start();
            final Thread readFromOut = new Thread(new StreamCopy(process.getInputStream(), out, mLog));
            readFromOut.setDaemon(true);
            readFromOut.start();
            Thread writeTo = new Thread(new StreamCopy(System.in, process.getOutputStream(), mLog));
            writeTo.setDaemon(true);
            writeTo.start();

            // Wait until all copies and process is terminated asynchronously
            //
            new Thread() {
                @Override
                public void run() {
                    try {
                        process.waitFor();
                        readFromErr.join();
                        readFromOut.join();
                    } catch (InterruptedException ex) {
                        mLog.error(null, ex);
                    }
                }
            }.start();
        }

        mLog.log("process started.");
        return process;
    }

    /**
     * Starts the platform class in the VM.
     *
     * @param arguments started arguments.
     * @throws Exception if error occures
     */
    private void startMainClass(String[] arguments) throws Exception {
        List<String> vmArguments = new ArrayList<String>();
        arguments = dropVMArguments(arguments, vmArguments);
        Class mainClass = Class.forName(mPropertiesFile.getMainClassToStart());
        mLog.log("starting:" + mainClass.getName());
        StringBuilder args = new StringBuilder();
        for (int i = 0; i < arguments.length; i++) {
            args.append(arguments[i]).append(' ');
        }
        mLog.log("with args:" + args);

        Method method = mainClass.getMethod("main", String[].class);

        // apply "-jvmarg:name=value" arguments as system properties
        for (int i = 0; i < vmArguments.size(); i++) {
            String vmArgument = vmArguments.get(i);
            int index = vmArgument.indexOf('=');
            // A name of one or more characters is applied, as in "-jvmarg:a=1". A trailing "="
            // gives an empty value.
            if (index > 0) {
                String propertyName = vmArgument.substring(0, index);
                String propertyValue = (vmArgument.length() > index) ? vmArgument.substring(index + 1) : "";
                System.setProperty(propertyName, propertyValue);
            }
        }

        // The properties are set before invoking main, so the started class sees them. Wrapping
        // the array keeps reflection from spreading it as separate arguments.
        method.invoke(null, new Object[]{arguments});
        mLog.log("main class started.");
    }

    private static String[] dropVMArguments(String[] arguments, List<String> vmArguments) {
        List<String> programArguments = new ArrayList<String>();
        String jvmArgumentPrefix = "-jvmarg:";
        for (int i = 0; i < arguments.length; i++) {
            String argument = arguments[i];
            // The prefix match is case-sensitive. Both lists keep the original order.
            if (argument.startsWith(jvmArgumentPrefix)) {
                vmArguments.add(argument.substring(jvmArgumentPrefix.length()));
            } else {
                programArguments.add(argument);
            }
        }
        return programArguments.toArray(new String[programArguments.size()]);
    }

    private static final class StreamCopy implements Runnable {

        private final InputStream inStream;
        private final OutputStream outStream;
        private final Logger mLog;

        private StreamCopy(InputStream inStream, OutputStream outStream, Logger log) {
            this.inStream = inStream;
            this.outStream = outStream;
            mLog = log;
        }

        /**
         * Copies until end of input. Neither stream is closed, and an IOException only logs and
         * ends the thread.
         */
        public void run() {
            try {
                LauncherUtilites.copyWithBlocking(inStream, outStream);
            } catch (IOException ex) {
                mLog.error(null, ex);
            }
        }
    }
}
