package com.quadalin.launcher;

import apple.awt.CToolkit;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Launcher for Mac OS X. It is similar to the regular Launcher but also handles
 * Apple application events, for instance opening a file on a running launcher
 * or by double clicking on a data file.
 */
public class MacLauncher implements ApplicationListener, Runnable {

    /**
     * Set in main before the listener is registered. Every run passes these arguments on to
     * Launcher.main.
     */
    private static String[] ARGS;

    private Vector<String> mFiles = new Vector<String>();

    /**
     * True while a run is scheduled but not yet started, so several events within that window
     * share one run.
     */
    private boolean mHasEvent;

    /* (non-Javadoc)
     * @see com.apple.eawt.ApplicationListener#handleAbout(com.apple.eawt.ApplicationEvent)
     */
    @Override
    public void handleAbout(ApplicationEvent e) {
        log(e);
    }

    /**
     * Schedules run at most once until it starts. Events arriving meanwhile only add files to
     * mFiles.
     */
    private synchronized void handleLater() {
        try {
            if (!isHasEvent()) {
                log("Registering event...");
                CToolkit.invokeLater(this, null);
                setHasEvent(true);
            } else {
                log("Event already registered.");
            }
        } catch (InvocationTargetException ex) {
            log(null, ex);
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public synchronized void run() {
        // Cleared first so an event arriving during this run schedules another one. The handlers
        // synchronize on this object, so they wait until this run returns.
        setHasEvent(false);

        if (mFiles.size() > 0) {
            final int length = MacLauncher.ARGS.length;
            // Each file gets its own Launcher.main call with the original arguments plus
            // SHELL_OPEN_PROJECT and the file. ARGS ["-x"] with files a and b gives ["-x",
            // "SHELL_OPEN_PROJECT", "a"], then the same array ending in "b". The array is reused
            // and only its last slot changes.
            final String[] finalArgs = new String[length + 2];
            System.arraycopy(MacLauncher.ARGS, 0, finalArgs, 0, length);
            finalArgs[length] = "SHELL_OPEN_PROJECT";

            log("Will open " + mFiles.size() + " files");

            for (final String file : mFiles) {
                finalArgs[length + 1] = file;
                log("Running Launcher with arguments ("
                    + finalArgs.length + "): "
                    + Arrays.toString(finalArgs));
                Launcher.main(finalArgs);
            }

            mFiles.clear();
        } else {
            // No files were queued: start with the original arguments
            log("Running Launcher with default arguments");
            Launcher.main(MacLauncher.ARGS);
        }

    }

    /* (non-Javadoc)
     * @see com.apple.eawt.ApplicationListener#handleOpenApplication(com.apple.eawt.ApplicationEvent)
     */
    @Override
    public synchronized void handleOpenApplication(ApplicationEvent e) {
        log(e);
        handleLater();
        e.setHandled(true);
    }

    /* (non-Javadoc)
     * @see com.apple.eawt.ApplicationListener#handleOpenFile(com.apple.eawt.ApplicationEvent)
     */
    @Override
    public synchronized void handleOpenFile(ApplicationEvent e) {
        log(e);
        mFiles.add(e.getFilename());
        handleLater();
        e.setHandled(true);
    }

    /* (non-Javadoc)
     * @see com.apple.eawt.ApplicationListener#handlePreferences(com.apple.eawt.ApplicationEvent)
     */
    @Override
    public void handlePreferences(ApplicationEvent e) {
        log(e);
    }

    /* (non-Javadoc)
     * @see com.apple.eawt.ApplicationListener#handlePrintFile(com.apple.eawt.ApplicationEvent)
     */
    @Override
    public void handlePrintFile(ApplicationEvent e) {
        log(e);
    }

    /* (non-Javadoc)
     * @see com.apple.eawt.ApplicationListener#handleQuit(com.apple.eawt.ApplicationEvent)
     */
    @Override
    public void handleQuit(ApplicationEvent e) {
        log(e);
        // A quit that is not marked handled is cancelled.
        e.setHandled(true);
    }

    /* (non-Javadoc)
     * @see com.apple.eawt.ApplicationListener#handleReOpenApplication(com.apple.eawt.ApplicationEvent)
     */
    @Override
    public synchronized void handleReOpenApplication(ApplicationEvent e) {
        log(e);
        handleLater();
        e.setHandled(true);
    }

    /**
     * Same as Launcher's properties file lookup.
     */
    private static String getPropFileName() {
        String propFileName = System.getProperty("launcher.properties.file");
        return new File(propFileName).getAbsolutePath();
    }

    public static void main(String[] args) {
        PrintStream printStream = null;

        File outputFile = new File(new File(MacLauncher.getPropFileName()).getParentFile(), Launcher.LAUNCHER_OUTPUT_FILE);

        if (outputFile.exists() && outputFile.canWrite()) {
            try {
                printStream = new PrintStream(new FileOutputStream(outputFile));
                System.setErr(printStream);
                System.setOut(printStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        log("Starting with arguments (" + args.length + "): "
            + Arrays.toString(args));

        MacLauncher.ARGS = args;

        // register as application listener, then schedule the launch
        log("Initializing MacLauncher...");
        final MacLauncher launcher = new MacLauncher();
        log("MacLauncher initialized.\nRegistering Application listener...");
        try {
            Application.getApplication().addApplicationListener(launcher);
        } catch (Throwable ex) {
            log("Failed registering Application listener.", ex);
            // Without the listener no events arrive, so the launcher exits with 1.
            System.exit(1);
        }
        log("Application listener registered.\nFinishing.");
        // The first run is scheduled only here. If an open-file event arrives before it runs, that
        // run opens the file instead of starting with the default arguments.
        launcher.handleLater();
    }

    /**
     * Sets if the application has a pending event to be run
     * @param hasEvent true if the application is expecting.
     */
    public void setHasEvent(final boolean hasEvent) {
        this.mHasEvent = hasEvent;
    }

    /**
     * Returns true if the application is expecting an event to be sent.
     */
    public boolean isHasEvent() {
        return mHasEvent;
    }

    /**
     * Logs an event.
     */
    public static void log(final ApplicationEvent e) {
        log("ApplicationEvent: " + (e.isHandled() ? "handled" : "unhandled")
            + " file: " + e.getFilename()
            + ". Source: " + e.getSource());
    }

    /**
     * Logs a message string.
     */
    public static void log(final String msg) {
        System.out.println("MacLauncher LOG: " + msg);
        System.out.println(getStackTrace(2));
    }

    /**
     * Returns a stack trace of the specified maximum depth.
     * The first two frames (this method and its caller) are skipped.
     *
     * @param depth maximum number of frames
     * @return the frames, one per line
     */
    public static String getStackTrace(final int depth) {
        StringBuilder text = new StringBuilder();

        final StackTraceElement[] trace = new Throwable().getStackTrace();

        // Index 0 is this method and 1 its caller. With depth 2 from log, the two frames above log
        // are printed.
        for (int i = 2; i < Math.min(trace.length, depth + 2); i++) {
            text.append(trace[i].toString());
            text.append('\n');
        }

        return text.toString();
    }

    /**
     * Logs a message string on this throwable.
     */
    public static void log(final String msg, final Throwable t) {
        System.err.println("MacLauncher ERROR: " + msg);
        t.printStackTrace();
        System.err.println(getStackTrace(2));
    }
}
