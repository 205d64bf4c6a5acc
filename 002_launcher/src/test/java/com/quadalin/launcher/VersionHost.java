package com.quadalin.launcher;

/**
 * Test host: runs the launcher as if this VM reported the version given by "test.java.version".
 */
public class VersionHost {

    public static void main(String[] args) {
        System.setProperty("java.version", System.getProperty("test.java.version"));
        Launcher.main(args);
    }
}
