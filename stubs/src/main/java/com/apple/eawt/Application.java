/*
 * Stand-in for macOS's com.apple.eawt.Application, which only Apple's Java for macOS has. It keeps
 * the registered listeners, and openFile plays the part of the OS when a document is opened.
 */
package com.apple.eawt;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Application {

    private static final Application APPLICATION = new Application();

    private final List<ApplicationListener> mListeners = new CopyOnWriteArrayList<ApplicationListener>();

    public static Application getApplication() {
        return APPLICATION;
    }

    public void addApplicationListener(ApplicationListener listener) {
        mListeners.add(listener);
    }

    /**
     * Hands an open-file event for the file to every listener, as the OS does when a document of
     * the application is opened.
     */
    public void openFile(String filename) {
        for (ApplicationListener listener : mListeners) {
            listener.handleOpenFile(new ApplicationEvent(this, filename));
        }
    }
}
