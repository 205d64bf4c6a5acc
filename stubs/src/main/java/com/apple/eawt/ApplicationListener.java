/*
 * Stand-in for macOS's com.apple.eawt.ApplicationListener, which only Apple's Java for macOS has:
 * the handlers that MacLauncher implements.
 */
package com.apple.eawt;

import java.util.EventListener;

public interface ApplicationListener extends EventListener {

    void handleAbout(ApplicationEvent e);

    void handleOpenApplication(ApplicationEvent e);

    void handleOpenFile(ApplicationEvent e);

    void handlePreferences(ApplicationEvent e);

    void handlePrintFile(ApplicationEvent e);

    void handleQuit(ApplicationEvent e);

    void handleReOpenApplication(ApplicationEvent e);
}
