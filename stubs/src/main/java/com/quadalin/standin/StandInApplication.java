/*
 * Stand-in for the application that a launcher starts (the MAIN_CLASS of the sample properties
 * files). It prints what it was started with, so that the launcher's work can be seen.
 */
package com.quadalin.standin;

import java.lang.management.ManagementFactory;
import java.util.Arrays;

public class StandInApplication {

    public static void main(String[] args) {
        System.out.println("stand-in application args: " + Arrays.toString(args));
        System.out.println("stand-in application working directory: " + System.getProperty("user.dir"));
        System.out.println("stand-in application max heap: " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + "M");
        System.out.println("stand-in application VM options: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
    }
}
