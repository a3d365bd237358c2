package com.bribeno.esec.util;

import java.io.Serializable;

/**
 * A simple stopwatch class. Will measure real time (current time) elapsed.
 */
public class Stopwatch implements Serializable
{
    /** 
    Revision and ID string. 
    **/ 
    public static final transient String RCS_ID = 
        "$Id: Stopwatch.java,v 1.1 2013/08/30 15:31:37 devuser Exp $"; 


    /**
    UID for serialization.
    **/
    private static final  long serialVersionUID = 20051031L;


    /**
     * Currently stopped.
     */
    private static final int STOPPED = 0;


    /**
     * Currently running.
     */
    private static final int RUNNING = 1;


    /**
     * Just initialized.
     */
    private static final int CREATED = 2;


    /**
     * Just reset.
     */
    private static final int RESET = 2;


    /**
     * Status - may be RUNNING, STOPPED or RESET.
     */
    private int status = RESET;


    /**
     * The real time used.
     */
    private double realTime;


    /**
     * The starting time stamp.
     */
    private double startTime;


    /**
     * The time of the first call to start() after creation or reset.
     */
    private double timeStamp;


    /**
     * number of measurements taken.
     */
    private long numMeasures;


    /**
     * Initializes the stopwatch.
     */
    public Stopwatch()
    {
        init();
    }


    /**
     * Initializes the stopwatch.
     *
     */
    private void init()
    {
        // status and timeStamp are left alone here; callers set the status.
        numMeasures = 0;
        startTime = 0.0;
        realTime = 0.0;
    }


    /**
     * Starts the timer.
     */
    public void start()
    {
        // RESET and CREATED share the value 2, so after construction or reset() start takes the
        // CREATED branch and sets a new timeStamp. Calling start while RUNNING does nothing.
        switch ( status )
        {
            case STOPPED :
                // A restart after stop keeps timeStamp and the accumulated realTime.
                startTime = System.currentTimeMillis();
                status = RUNNING;
                break;
            case CREATED :
                timeStamp = startTime = System.currentTimeMillis();
                status = RUNNING;
                break;
        }
    }


    /**
     * Stops the timer and accumulates the elapsed time.
     */
    public void stop()
    {
        if ( status == RUNNING )
        {
            status = STOPPED;
            // Times are milliseconds held in a double; each stop adds one interval and counts one
            // measurement.
            realTime += System.currentTimeMillis() - startTime;
            numMeasures += 1;
        }
    }


    /**
     * Reset times and restart if necessary.
     */
    public void reset()
    {
        init();
        // The status is checked after init has cleared the totals, so a running watch restarts at
        // once with a new timeStamp, and a stopped one waits for start.
        if ( status == RUNNING )
        {
            status = RESET;
            start();
        }
        else
        {
            status = RESET;
        }
    }


    /**
     * Returns the real time (in seconds) so far. If the watch is stopped,
     * will return the accumualted time since the last reset.
     *
     * @return - the real time elapsed (in seconds) so far.
     */
    public double real()
    {
        if ( status == RUNNING )
        {
            // While running, the open interval is included without stopping the watch; dividing by
            // 1000 gives seconds, so 1500 ms gives 1.5.
            return((realTime + (System.currentTimeMillis() - startTime)) / 1000.0);
        }
        else
        {
            return(realTime / 1000.0);
        }
    }


    /**
     * Returns the number of measurements taken.
     *
     * @return the number of measurements taken.
     */
    public long measurements()
    {
        return(numMeasures);
    }


    /**
     * Returns the timestamp of the first call to start() after creation or
     * reset.
     *
     * @return - the timestamp of the first call to start().
     */
    public double timestamp()
    {
        // Milliseconds since the epoch from currentTimeMillis, not seconds; zero until the first
        // start.
        return(timeStamp);
    }
}
