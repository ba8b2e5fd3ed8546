package com.cyvotia.core;

/**
 * A sensor sample slot the plane models declare (chase and cockpit cameras, slip filters) and
 * leave unset; no code reads or writes one yet.
 */
public class SensorReading
{
}
