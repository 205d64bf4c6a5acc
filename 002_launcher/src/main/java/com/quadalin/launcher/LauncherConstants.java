package com.quadalin.launcher;

public interface LauncherConstants {

    /**
     * System property forcing the launcher to start a new VM.
     */
    String FORCENEWVM = "force.new.vm";

    /**
     * Set to true on every command line the launcher builds for a child VM.
     */
    String ISNEWVM = "is.new.vm";

    /**
     * This property is defined to redirect system output into file.
     * It can contain one of:
     * <ul>
     * <li>"stdout", "stderr" or "true" - copies to system output and error streams (default)
     * <li>"false" - do not redirect
     * <li>file name to redirect output to file.
     * </ul>
     */
    String CONSOLE = "CONSOLE";

    String APP_ARGS = "APP_ARGS";
    String CLASSPATH = "CLASSPATH";
    String JAVA_ARGS = "JAVA_ARGS";
    String MAC_JAVA_ARGS = "MAC_JAVA_ARGS";
    String BOOT_CLASSPATH = "BOOT_CLASSPATH";
    String JAVA_HOME = "JAVA_HOME";
    /**
     * Passed to the child relative to its working directory.
     */
    String LAUNCHER_PROPERTIES_FILE = "launcher.properties.file";
    String MAIN_CLASS = "MAIN_CLASS";
    String DEFAULT_MEMORY_SETTINGS = "DEFAULT_MEMORY_SETTINGS";
}
