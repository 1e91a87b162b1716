/*
 * Thread that sleeps about five seconds, then calls DataOpt.verify(), ignoring any exception from
 * the sleep.
 */
package myt.fwaq;

import myt.util.DataOpt;

public class test
    extends Thread
{
    public test()
    {

    }

    public void run()
    {
        try
        {
            Thread.sleep(5000);
        } catch (Exception ee)
        {

        }
        DataOpt.verify();
    }
}
