/*
 * Stand-in for macOS's apple.awt.CToolkit, which only Apple's Java for macOS has. It holds the one
 * call that MacLauncher makes, so that the launcher builds and runs on any system.
 */
package apple.awt;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;

public class CToolkit {

    /**
     * Runs the runnable later, on a thread of its own.
     */
    public static void invokeLater(Runnable runnable, Component component) throws InvocationTargetException {
        new Thread(runnable).start();
    }
}
