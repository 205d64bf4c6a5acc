package com.quadalin.launcher;

/**
 * Test MAIN_CLASS: an application that logs through the launcher that started it.
 */
public class LoggingApplication {

    public static void main(String[] args) throws Exception {
        Launcher.log("application log " + System.getProperty("greeting"));
        Launcher.error("application error", null);
        Launcher.log("application java home " + Launcher.getJavaHome());
    }
}
