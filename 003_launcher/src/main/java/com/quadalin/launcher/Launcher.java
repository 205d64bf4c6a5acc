/*
 * Prepares and starts an application described by a properties file whose path comes from the
 * system property launcher.properties.file. main can send all output to a launcher.output file,
 * then start merges any pending property changes, raises memory options in JAVA_ARGS and records a
 * JAVA_HOME. Then it either calls MAIN_CLASS's main in this VM or spawns a new java process that
 * runs this same class again. The file is loaded once into mProperties and shared by every reader
 * and writer, so fixProperties must run before anything reads it. The child gets is.new.vm=true,
 * which stops it from forcing yet another relaunch.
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
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.annotation.CheckForNull;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class Launcher implements LauncherConstants
{
    /**
     * Lives in the properties file's directory; main redirects output to it only when it already
     * exists, so creating the file switches logging on.
     */
    public static final String LAUNCHER_OUTPUT_FILE = "launcher.output";
    private static final String JAVA_VERSION = "java.version";
    private static final String DEFINED_JAVA_HOME = "defined.java.home";
    /**
     * Compared with the doubles produced by LauncherUtilites.getJavaVersionAsDouble, where 1.4.2
     * becomes 1.42.
     */
    private static final double REQUIRED_JVM_VERSION = 1.4;
    /**
     * Cached file contents; null means the next readPropFile reloads from disk, and fixProperties
     * resets it after rewriting the file.
     */
    private static Properties mProperties = null;

    /**
     * Asks the user for a Java home directory and repeats until the dialog is cancelled (false), a
     * home of at least version 1.4 is saved as JAVA_HOME (true), or saving fails (false).
     */
    public static boolean changeJVM()
    {
        JOptionPane.showMessageDialog(null, "Required JVM version is not found.\nYour java version is " + System.getProperty(JAVA_VERSION) + "\nPlease select new java home directory");
        JFileChooser ch = new JFileChooser();
        ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        while(true)
        {
            int res = new MDFileChooser(ch).showOpenDialog(null);
            if (res == JFileChooser.CANCEL_OPTION)
            return false;
            File file = ch.getSelectedFile();
            print("selected file" + file);
            // Runs that directory's java executable with -version; 0 means nothing runnable or no
            // parsable version was found, which leads to the retry message.
            double version = LauncherUtilites.getJavaVersion(file);
            print("found java version" + version);
            if (version > 0)
            {
            if (version < REQUIRED_JVM_VERSION)
            {

                JOptionPane.showMessageDialog(null, "Selected directory does not contain required java version.\nFound java version is " + version);
                continue;
            }
            String absolutePath = file.getAbsolutePath();
            try
            {
                writeNewJavaHome(absolutePath);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // A failed write ends the loop with false instead of asking again.
            return false;
            }
            else
            {
            JOptionPane.showMessageDialog(null, "Selected file does not contain java vm.");
            continue;
            }
        }
    }

    public static boolean checkJVMVersion()
    {
        // A version that cannot be parsed gives 0, so the check fails.
        double version = getJavaVersion();
        return version >= REQUIRED_JVM_VERSION;
    }
    
    /**
     * Public entry for starting the application from another program; returns the started Process,
     * or null when MAIN_CLASS is missing, the VM is too old or anything throws. Unlike start, it
     * never offers to choose another JVM.
     */
    public static Process launchInSubprocess(String[] args)
    {
        try {
            fixProperties();
            if (getMainClassToStart() == null)
            {
                System.err.println("main class is not defined in properties file, file=" + getPropFileName());
                return null;
            }
            if (!checkJVMVersion())
            {
                System.err.println("Failed to start subprocess, incorrect VM version");
                return null;
            }
            
            try {
                // A failure here is only reported; launchNewVM still falls back to the running
                // VM's java when JAVA_HOME names no executable.
                correctJavaHome();
            } catch (Exception e1) {
                System.err.println("Failed to register new java home" + e1.getMessage());
            }       

            try {
                Properties prop = new Properties();
                // Overrides the file's CONSOLE value without changing the cached properties, so
                // the child's output is always copied to this VM's streams.
                prop.put("CONSOLE", "stdout");
                return launchNewVM(args, prop);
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
    
    public static void main(String[] arg)
    {
        PrintStream printStream = null;
        File outputFile = new File(new File(getPropFileName()).getParentFile(), LAUNCHER_OUTPUT_FILE);
        // FileOutputStream truncates the file, so each launch starts a fresh log.
        if (outputFile.exists() && outputFile.canWrite())
        {
            try
            {
                printStream = new PrintStream(new FileOutputStream(outputFile));
                // Both streams share one PrintStream, so print messages and stack traces end up in
                // the same file in order.
                System.setErr(printStream);
                System.setOut(printStream);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }

        print("launcher started");
        try
        {
        start(arg);
        // Flushed, not closed: the application's threads and the copies of a new VM's output may
        // still write to it.
        if (printStream != null)
        {
            printStream.flush();
        }
        }
        catch (Exception e)
        {
        e.printStackTrace();
        // The stack trace is rendered into a string so it can be shown in the error dialog.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        PrintStream s = new PrintStream(b);
        e.printStackTrace(s);
        JOptionPane.showMessageDialog(null, "Unexpected error. Please contact support.\n" + b.toString(), "Launch failed", JOptionPane.ERROR_MESSAGE);
        if (printStream != null)
        {
            printStream.close();
        }
        System.exit(1);
        }
    }

    /**
     * Chooses the start path: a too-old VM leads to changeJVM and a new VM on the chosen home, or
     * exit code 1 on cancel. A suitable VM gets JAVA_HOME checked and then a new VM when one is
     * forced, or else an in-process call of MAIN_CLASS.
     */
    private static void start(String[] arg) throws Exception
    {
        // Runs first, so every later readPropFile sees the merged file.
        fixProperties();
        // A missing MAIN_CLASS is only logged; start returns normally and main flushes the output.
        if (getMainClassToStart() == null)
        {
        System.err.println("main class is not defined in properties file, file=" + getPropFileName());
        }
        else
        {
        if (checkJVMVersion())
        {
            try
            {
            correctJavaHome();
            }
            catch (Exception e1)
            {
            e1.printStackTrace();
            }
            try
            {
            if (forceNewVM())
            {

                    launchNewVM(arg);
            }
            else
            {
                startMainClass(arg);
            }
            }
            catch (Exception e)
            {
            e.printStackTrace();
            }
        }
        else
        {
            if (changeJVM())
            {
            try
            {
                    // changeJVM stored the new JAVA_HOME in the cached properties, so this launch
                    // uses the chosen home's executable.
                    launchNewVM(arg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            }
            else
            {
            System.exit(1);
            }
        }
        }
    }

    /**
     * Picks the memory defaults for the running data model, e.g. DEFAULT_MEMORY_SETTINGS_64 when
     * sun.arch.data.model is "64", falling back to DEFAULT_MEMORY_SETTINGS; null when the arch
     * property is absent.
     */
    private static String getDefaultMemorySettings() throws Exception
    {
        String arch = System.getProperty("sun.arch.data.model");
        if (arch == null)
        {
            return null;
        }
        final Properties properties = readPropFile();
        String settings = properties.getProperty("DEFAULT_MEMORY_SETTINGS_" + arch);
        if (settings == null)
        {
            settings = properties.getProperty("DEFAULT_MEMORY_SETTINGS");
        }
        return settings;
    }

    /**
     * Raises options in JAVA_ARGS to the configured defaults, e.g. JAVA_ARGS "-Xmx256m" with
     * defaults "-Xmx1g" becomes "-Xmx1g". When the text changes, the file is rewritten and a new
     * VM is forced so the new arguments take effect. Errors are printed and otherwise ignored.
     */
    private static void fixMemory()
    {
        try
        {
            String defaultMemorySettings = getDefaultMemorySettings();
            if (defaultMemorySettings != null)
            {
                final Properties properties = readPropFile();
                String args = properties.getProperty("JAVA_ARGS", "");                
                String mergedArgs = LauncherUtilites.mergeArguments(args, defaultMemorySettings);
                if (!args.equals(mergedArgs))
                {
                    properties.setProperty("JAVA_ARGS", mergedArgs);
                    print("writing new xmx:" + mergedArgs);
                    // The child VM runs with is.new.vm=true, so it writes the file but does not
                    // ask for another relaunch.
                    if (!Boolean.getBoolean("is.new.vm"))
                    {
                        print("forcing new vm");
                        System.setProperty("force.new.vm", "true");
                    }

                    // Stores the cached object itself, so the cache and the file stay the same.
                    FileOutputStream out = new FileOutputStream(getPropFileName());
                    properties.store(out, "");
                    out.close();
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Merges a pending file into the properties file. The merge happens only when at least one
     * pending key differs from the current value; then all pending entries overwrite the current
     * ones and a new VM is forced.
     */
    private static void fixProperties()
    {
        String props = getPropFileName();
        // pending changes are kept next to the properties file with a trailing "_"
        String fixedProps = props + "_";
        File fix = new File(fixedProps);
        if (fix.exists())
        {
            print("found fixable properties in file" + fixedProps);
            Properties old = new Properties();
            Properties newP = new Properties();
            try
            {
                FileInputStream oldInputStream = new FileInputStream(props);
                old.load(oldInputStream);
                oldInputStream.close();
                FileInputStream fileInputStream = new FileInputStream(fixedProps);
                newP.load(fileInputStream);
                fileInputStream.close();
                Iterator iter;
                boolean alreadyFixed = true;
                for (iter = newP.keySet().iterator(); iter.hasNext();)
                {
                    String key = (String)iter.next();
                    String oldValue = old.getProperty(key);
                    String newValue = newP.getProperty(key);
                    // String.valueOf makes a key missing from the old file compare as the text
                    // "null", so any new key counts as a difference.
                    if (!String.valueOf(newValue).equals(String.valueOf(oldValue)))
                    {
                        print("fixable properties and old properties is diferent [ key      ] " + key);
                        print("fixable properties and old properties is diferent [val new] " + String.valueOf(newValue));
                        print("fixable properties and old properties is diferent [val old  ] " + String.valueOf(oldValue));
                        alreadyFixed = false;
                        break;
                    }
                }
                if (!alreadyFixed)
                {
                    old.putAll(newP);
                    print("fixed, storing in" + props);
                    FileOutputStream fileOutputStream = new FileOutputStream(props);
                    old.store(fileOutputStream, "fixing");
                    fileOutputStream.close();
                    // Drops the cache so the next readPropFile loads the merged file.
                    mProperties = null;
                    if (!Boolean.getBoolean("is.new.vm"))
                    {
                        print("forcing new vm");
                        System.setProperty("force.new.vm", "true");
                    }
                }
                print("deleting fixable");
                // Reached only without an exception; after a failure the pending file stays and is
                // tried again on the next start.
                fix.delete();
            }
            catch (Exception e)
            {
                print("exception" + e);
                e.printStackTrace();
            }
        }
        // Runs after the merge, so its readPropFile loads and caches the merged file.
        fixMemory();
    }

    private static boolean forceNewVM() throws Exception
    {
        // Any value other than exactly "false", e.g. "true" or "yes", forces a new VM.
        return !System.getProperties().getProperty("force.new.vm", "false").equals("false") || System.getProperty("lax.main.class") != null;
    }

    private static void correctJavaHome() throws Exception
    {
        // JAVA_HOME is rewritten only when defined.java.home is unset or empty and the file's
        // JAVA_HOME is missing or names a path that does not exist; the running VM's java.home is
        // then stored.
        boolean invalidJavaHome;
        String definedJavaHome = System.getProperty(DEFINED_JAVA_HOME);
        print("definedJavaHome =" + definedJavaHome);
        if (getJavaHome() == null) invalidJavaHome = true;
        else invalidJavaHome = !new File(getJavaHome()).exists();
        if ((definedJavaHome == null || definedJavaHome.length() == 0) && invalidJavaHome)
        {
            print("JAVA_HOME not defined in properties file, defining");
            String systemJavaHome = System.getProperty("java.home");
            print("JAVA_HOME new home:" + systemJavaHome);
            writeNewJavaHome(systemJavaHome);
        }
    }

    /**
     * Changes the shared cached properties and rewrites the whole file from them, so entries
     * changed earlier in this run are saved too.
     */
    private static void writeNewJavaHome(String javaHome) throws Exception
    {
        print("writing new java home:" + javaHome);
        final Properties properties = readPropFile();
        properties.put("JAVA_HOME", javaHome);
        FileOutputStream out = new FileOutputStream(getPropFileName());
        properties.store(out, "");
        out.close();
    }


    public static String getJavaHome() throws Exception
    {
        final Properties prop = readPropFile();
        return prop.getProperty("JAVA_HOME");
    }

    private static String changeSeparators(String path)
    {
        // Both slash kinds become the platform separator, and ':' and ';' become the path
        // separator. For example, "lib/a.jar:lib\b.jar" becomes "lib/a.jar:lib/b.jar" on Unix and
        // "lib\a.jar;lib\b.jar" on Windows. A drive letter's colon, as in C:\lib\a.jar, stays.
        path = path.replace('/', File.separatorChar);
        path = path.replace('\\', File.separatorChar);
        // A colon stays only when it follows a single letter at the start or after ';' or ':' and
        // also comes before a slash; any other colon becomes the path separator.
        path = path.replaceAll("(?<!(^|[;:])\\p{Alpha}):|:(?![\\\\/])", File.pathSeparator);
        // Runs after the colon pass so that both list separators end up as the platform's path
        // separator.
        path = path.replace(';', File.pathSeparatorChar);
        return path;
    }

    private static Process launchNewVM(String[] arg) throws Exception
    {
        return launchNewVM(arg, null);
    }
    
    private static Process launchNewVM(String[] arg, @CheckForNull Properties forcedProperties) throws Exception
    {
        // The file's properties act as defaults under a new object, so forced values hide file
        // values without changing the cache.
        final Properties properties = new Properties(readPropFile());
        if(forcedProperties != null) {
            properties.putAll(forcedProperties);
        }
        List<String> cmd = new ArrayList<String>();
        String javaExecutableName = LauncherUtilites.getJavaExecutableName(properties.getProperty("JAVA_HOME"));
        // Falls back to the running VM's executable when JAVA_HOME is unset or has no java there.
        if (!new File(javaExecutableName).exists())
        {
            javaExecutableName = LauncherUtilites.getJavaExecutableName(System.getProperty("java.home"));
        }
        cmd.add(javaExecutableName);

        String bootClassPath = properties.getProperty("BOOT_CLASSPATH");
        if (bootClassPath != null && bootClassPath.length() > 0)
        {
        bootClassPath = changeSeparators(bootClassPath);
        // The /p form puts these entries in front of the boot class path.
        bootClassPath = "-Xbootclasspath/p:" + bootClassPath;
        cmd.add(bootClassPath);
        }
        String jvmArgs = properties.getProperty("JAVA_ARGS");
        cmd.addAll(LauncherUtilites.convertToList(jvmArgs));
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        print("osName=" + osName);
        if (osName.contains("mac"))
        {
            final String macArgs = properties.getProperty("MAC_JAVA_ARGS");
            if (macArgs != null)
            {
                cmd.addAll(LauncherUtilites.convertToList(macArgs));
            }
        }

        cmd.add("-DMAIN_CLASS=" + properties.getProperty("MAIN_CLASS"));
        cmd.add("-Dlauncher.properties.file=" + getPropFileName());
        cmd.add("-Dis.new.vm=true");
        cmd.add("-cp");
        String classpath = properties.getProperty("CLASSPATH");
        classpath = changeSeparators(classpath);
        cmd.add(classpath);
        // The child runs this class's main again, which reads the same file through
        // launcher.properties.file and, being the new VM, normally calls MAIN_CLASS in-process.
        cmd.add(Launcher.class.getName());
        String appArgs = properties.getProperty("APP_ARGS");
        // Command-line arguments come before APP_ARGS.
        cmd.addAll(Arrays.asList(arg));
        cmd.addAll(LauncherUtilites.convertToList(appArgs));
        // working directory is two levels above the properties file
        String app_home = getPropFileName();
        // For example, "/opt/app/conf/launcher.properties" gives "/opt/app/conf" here and
        // "/opt/app" after the second cut.
        app_home = app_home.substring(0, app_home.lastIndexOf(File.separator));
        while (app_home.endsWith(File.separator)) {
            app_home = app_home.substring(0, app_home.length() - 1);
        }
        app_home = app_home.substring(0, app_home.lastIndexOf(File.separator));
        while (app_home.endsWith(File.separator)) {
            app_home = app_home.substring(0, app_home.length() - 1);
        }
        String[] cmdArray = new String[cmd.size()];
        cmdArray = cmd.toArray(cmdArray);
        print("launching process:" + cmd + " from:" + app_home);
        final Process process = Runtime.getRuntime().exec(cmdArray, null, new File(app_home));
        // "false" copies nothing; "stdout", "stderr" or "true" (any case) copy both child streams
        // to this VM's out and err; any other value is a file under app_home that receives both.
        String redirectTo = properties.getProperty("CONSOLE", "stdout");
        if (!redirectTo.equalsIgnoreCase("false"))
        {
            OutputStream err;
            OutputStream out;
            if (redirectTo.equalsIgnoreCase("stdout") || redirectTo.equalsIgnoreCase("stderr") || redirectTo.equalsIgnoreCase("true"))
            {
            print("redirecting stream to system output");
            err = System.err;
            out = System.out;
            }
            else
            {
            File file = new File(app_home, redirectTo);
            print("redirecting stream to file " + file.getAbsolutePath());
            err = out = new FileOutputStream(file);
            }
            Thread readFromErr = new Thread(new StreamCopy(process.getErrorStream(), err));
            // Daemon copiers do not by themselves keep this VM alive.
            readFromErr.setDaemon(true);
            readFromErr.start();
            Thread readFromOut = new Thread(new StreamCopy(process.getInputStream(), out));
            readFromOut.setDaemon(true);
            readFromOut.start();
            // Forwards this VM's standard input to the child.
            Thread writeTo = new Thread(new StreamCopy(System.in, process.getOutputStream()));
            writeTo.setDaemon(true);
            writeTo.start();
            // This thread is not a daemon, so this VM stays alive, and keeps copying, until the
            // child exits.
            new Thread() {
                    public void run() {
                            try {
                                    process.waitFor();
                            } catch (InterruptedException e) {
                                    e.printStackTrace();
                            }
                    }
            }.start();
        }
        print("process started.");
        return process;
    }

    /**
     * Calls the configured class's static main in this VM; an exception thrown by main reaches the
     * caller wrapped in InvocationTargetException.
     */
    private static void startMainClass(String[] arg) throws Exception
    {
        String className = getMainClassToStart();
        Class mainClass = Class.forName(className);
        print("starting:" + mainClass.getName());
        StringBuilder args = new StringBuilder();
        for (int i = 0; i < arg.length; i++)
        {
        args.append(arg[i]).append(' ');
        }
        print("with args:" + args);
        Method method = mainClass.getMethod("main", new Class[]{String[].class});
        // The receiver is null because main is static, and the array is wrapped so it is passed as
        // one String[] argument.
        method.invoke(null, new Object[]{arg});

        print("main class started.");
    }

    private static String getMainClassToStart() throws Exception
    {
        final Properties properties = readPropFile();
        return properties.getProperty("MAIN_CLASS");
    }

    /**
     * Loads the file once; later calls return the same object, so changes made by one caller are
     * seen by all.
     */
    private static Properties readPropFile() throws Exception
    {
        if (mProperties == null)
        {
        mProperties = new Properties();
        FileInputStream in = new FileInputStream(getPropFileName());
        mProperties.load(in);
        in.close();
        }
        return mProperties;
    }


    private static String getPropFileName()
    {
        // A relative property value is resolved against the current working directory.
        return new File(System.getProperty("launcher.properties.file")).getAbsolutePath();
    }

    private static double getJavaVersion()
    {
        try
        {
            String version = System.getProperty(JAVA_VERSION);
            return LauncherUtilites.getJavaVersionAsDouble(version);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    private static void print(Object o)
    {
        // The "*" prefix sets the launcher's own messages apart from the application's output.
        System.out.println("*" + o);
    }

    private final static class StreamCopy implements Runnable
    {
        private InputStream inStream;
        private OutputStream outStream;

        private StreamCopy(InputStream inStream, OutputStream outStream)
        {
            this.inStream = inStream;
            this.outStream = outStream;
        }

        public void run()
        {
            try
            {
                // Copies until the source reaches end of stream; an IOException is printed and
                // ends the thread.
                LauncherUtilites.copyWithBlocking(inStream, new TimedFlushOutputStream(outStream));
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
