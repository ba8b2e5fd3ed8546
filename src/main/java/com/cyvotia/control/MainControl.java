package com.cyvotia.control;

import com.cyvotia.core.CommandThread;

/**
 * The queue of load, attach and detach tasks (FlightModel.sensorTask). Its thread is not
 * started: MainControl2 takes one task off it each frame.
 */
public class MainControl extends CommandThread
{
    FlightModel game = null;

    public MainControl(FlightModel ctx)
    {
        game = ctx;
    }
}
