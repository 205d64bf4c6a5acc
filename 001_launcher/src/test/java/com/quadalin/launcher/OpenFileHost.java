package com.quadalin.launcher;

import com.apple.eawt.Application;

/**
 * Test host for MacLauncher: starts it as macOS does, then opens the document named by the
 * system property "open.file" through the stand-in Application, as the OS does.
 */
public class OpenFileHost {

    public static void main(String[] args) {
        MacLauncher.main(args);
        Application.getApplication().openFile(System.getProperty("open.file"));
    }
}
