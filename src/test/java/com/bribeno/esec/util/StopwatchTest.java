/*
 * Drives a Stopwatch through start, stop, restart and reset. It checks that real time adds up
 * across measurements, that the first start's timestamp is kept, and what reset does to a watch
 * that is running.
 */
package com.bribeno.esec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopwatchTest
{
    @Test
    public void countsMeasurementsAndResets() throws Exception
    {
        Stopwatch watch = new Stopwatch();
        watch.start();
        double first = watch.timestamp();
        Thread.sleep(20);
        watch.stop();
        double afterOne = watch.real();
        // A 20 ms sleep is checked against 0.015 to leave room for clock granularity, so real()
        // reads in seconds.
        assertTrue(afterOne >= 0.015);
        // stopping twice measures nothing more
        watch.stop();
        watch.start();
        // Restarting leaves the timestamp at the first start.
        assertEquals(first, watch.timestamp(), 0.0);
        watch.stop();
        assertEquals(2, watch.measurements());
        // Only start-stop pairs count, so the idle second stop adds neither a measurement nor
        // time.
        assertTrue(watch.real() >= afterOne);

        watch.reset();
        assertEquals(0, watch.measurements());
        assertEquals(0.0, watch.real(), 0.0);
        // a running watch restarts at once on reset
        watch.start();
        watch.reset();
        Thread.sleep(5);
        // Time is above zero only because reset left the watch running.
        assertTrue(watch.real() > 0.0);
    }
}
