/*
 * Appends launcher messages to launcher.output beside the properties file, but only when that file
 * already exists and is writable; otherwise log is silent. One shared instance is made by the
 * first getLogger call. error always writes to the console and also to the file while logging.
 */
package com.quadalin.launcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * <p>Log file writer. It does not check uniqueness of log file.</p>
 */
public final class Logger {

    private static final String LAUNCHER_OUTPUT_FILE = "launcher.output";

    private static Logger mLogger;

    private PrintStream mPrintStream = null;

    private Logger(File propertiesFile) {
        File outputFile = new File(propertiesFile.getParentFile(), LAUNCHER_OUTPUT_FILE);
        // The file is never created here, so an existing launcher.output is what turns logging on.
        if (!outputFile.exists() || !outputFile.canWrite()) {
            return;
        }

        try {
            mPrintStream = new PrintStream(new FileOutputStream(outputFile, true));
        } catch (FileNotFoundException e) {
            // mPrintStream is still null, so this reports to the console only.
            error("Failed to initialize log file " + outputFile, e);
        }
    }

    /**
     * Later calls return the first instance and ignore their argument.
     */
    public static Logger getLogger(File propertiesFile) {
        if (mLogger == null) {
            mLogger = new Logger(propertiesFile);
        }
        return mLogger;
    }

    public boolean isLogging() {
        return mPrintStream != null;
    }

    public void log(String message) {
        if (isLogging()) {
            mPrintStream.println(message);
            mPrintStream.flush();
        }
    }

    public void error(String message, Throwable t) {
        if (message != null) {
            System.out.println(message);
        }
        if (t != null) {
            t.printStackTrace();
        }

        if (isLogging()) {
            if (message != null) {
                mPrintStream.println(message);
            }
            if (t != null) {
                t.printStackTrace(mPrintStream);
            }
            mPrintStream.flush();
        }
    }

    public void close() {
        if (isLogging()) {
            mPrintStream.close();
        }
    }
}
