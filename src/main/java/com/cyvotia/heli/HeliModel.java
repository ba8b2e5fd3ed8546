/*
 * Adds no behaviour of its own; its constructor passes the FlightModel straight to HeliModel2's
 * constructor.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;

/**
 * Heli model implementation
 */
public class HeliModel extends HeliModel2 {
	public HeliModel(FlightModel flightModel) {
		super(flightModel);
	}
}
