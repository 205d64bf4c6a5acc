package com.quadalin.launcher;

/**
 * Test application: its main returns at once, and a thread that it starts prints a line later.
 */
public class LateOutputApplication
{
    public static void main(String[] args)
    {
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                }
                System.out.println("late output");
            }
        }.start();
    }
}
