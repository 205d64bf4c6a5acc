/*
 * Stand-in for macOS's com.apple.eawt.ApplicationEvent, which only Apple's Java for macOS has: an
 * event with the file it concerns and whether a listener handled it.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {

    private final String mFilename;
    private boolean mHandled;

    public ApplicationEvent(Object source, String filename) {
        super(source);
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    public boolean isHandled() {
        return mHandled;
    }

    public void setHandled(boolean handled) {
        mHandled = handled;
    }
}
