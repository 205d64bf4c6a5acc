package com.quadalin.launcher;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This class simulates auto-flushing behaviour.
 * A background thread flushes the wrapped stream periodically.
 */
public class TimedFlushOutputStream extends OutputStream {

    private OutputStream mOut;
    private long mInterval;
    private long mLastFlushTime;
    private boolean mAvailable;
    private volatile boolean mExit;
    private Thread mTimer;

    /**
     * The timer thread inherits the daemon status of the constructing thread. It stops only after
     * close, at its next wake-up.
     */
    public TimedFlushOutputStream(OutputStream out, long flushInterval) {
        if (out == null) {
            throw new NullPointerException("Stream cannot be null");
        }
        mOut = out;
        mInterval = flushInterval;
        mTimer = new Thread() {
            public void run() {
                while (!mExit) {
                    synchronized (mTimer) {
                        try {
                            // Nothing notifies mTimer, so this acts as a sleep of mInterval ms. An
                            // interval of 0 would wait forever.
                            mTimer.wait(mInterval);
                        } catch (InterruptedException ex) {
                        }
                    }
                    // Flushes only unflushed data, and at most once per interval.
                    if (mAvailable && System.currentTimeMillis() - mLastFlushTime > mInterval) {
                        try {
                            flush();
                        } catch (IOException ex) {
                        }
                    }
                }
            }
        };
        mTimer.start();
    }

    public TimedFlushOutputStream(OutputStream out) {
        this(out, 500);
    }

    /**
     * Writes value to stream
     * @param b value to write
     * @throws IOException in case when value could not be written
     */
    public synchronized void write(int b) throws IOException {
        mOut.write(b);
        mAvailable = true;
    }

    /**
     * Flushes stream
     * @throws IOException in case when stream is closed
     */
    public synchronized void flush() throws IOException {
        mOut.flush();
        mAvailable = false;
        mLastFlushTime = System.currentTimeMillis();
    }

    /**
     * Closes stream
     * @throws IOException in case when stream could not be closed
     */
    public synchronized void close() throws IOException {
        try {
            mOut.close();
        } finally {
            mAvailable = false;
            // Long.MAX_VALUE makes the elapsed time negative, so the timer never flushes a closed
            // stream. The timer stops even when the wrapped stream fails to close.
            mLastFlushTime = Long.MAX_VALUE;
            mExit = true;
        }
    }
}
