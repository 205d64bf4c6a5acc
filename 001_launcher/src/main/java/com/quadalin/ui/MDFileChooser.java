package com.quadalin.ui;

import java.awt.Component;

import javax.swing.JFileChooser;

/**
 * Shows the open dialog of the chooser it wraps, as set up by the caller.
 */
public class MDFileChooser {

    private JFileChooser mChooser;

    public MDFileChooser(JFileChooser chooser) {
        mChooser = chooser;
    }

    /**
     * @return the wrapped chooser's result, such as JFileChooser.APPROVE_OPTION
     */
    public int showOpenDialog(Component parent) {
        return mChooser.showOpenDialog(parent);
    }
}
