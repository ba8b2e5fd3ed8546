package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;

/** Part parameters as PlaneData keeps them: saveParams writes a part's section through a LogWriter into the shared cache, readParams parses it back. */
public class SimPartTest {

	static String written(SimPart part) {
		LogWriter lw = new LogWriter(part.getChannelName());
		part.writeParams(lw);
		return String.join("\n", lw.getLines());
	}

	/** Every key a part writes reads back into a fresh part of the same name. */
	@Test
	public void everyPartReadsBackWhatItSaves() {
		Hashtable cache = new Hashtable();
		SimPart[][] pairs = {
				{ new Servo("s1"), new Servo("s1") },
				{ new SimMixer("m1"), new SimMixer("m1") },
				{ new Governor("g1"), new Governor("g1") },
				{ new GyroControl("y1"), new GyroControl("y1") },
				{ new EngineModel("e1"), new EngineModel("e1") },
				{ new Receiver("r1"), new Receiver("r1") } };
		String[] lines = { "debug 1", "breakPartName tail", "servoLinkRatio 0.5", "servoLinkTrim 0.1", "inputChanel 2",
				"inputName rx", "inputType receiver", "controlledPartName rotor", "controlledPartMovement move",
				"controlledPartType mainrotor", "controlledAxisName x", "servoType 6", "servoSpeed 0.3",
				"input1Chanel 3", "input1Name a", "input1Type b", "input2Chanel 4", "input2Name c", "input2Type d",
				"rpm 1500", "reverseDirection 1", "gyroType 1", "maxRotationsPerSec 2", "maxDeflectionAngleDeg 30",
				"gain 0.7", "gyroAxis z", "maxRPM 9000", "powerCurveWatts 0 50 100 80", "inputThrotChanel 5",
				"inputThrotName thr", "inputThrotType mixer", "engineBrakingCoef 0.5", "driveshaft3GearRatio 2",
				"driveshaft2OneWayBB 1", "motorRotatingMass 0.3", "motorRotatingMassDiam 2" };
		for (SimPart[] pair : pairs) {
			String defaults = written(pair[0]);
			for (String line : lines) pair[0].parseParamLine(line);
			assertNotEquals(defaults, written(pair[0]));
			pair[0].setParamCache(cache);
			pair[0].saveParams();
			pair[1].setParamCache(cache);
			pair[1].readParams();
			assertEquals(written(pair[0]), written(pair[1]));
		}
		assertEquals(6, cache.size());
		assertEquals("debug 1.0", ((OptionSpec) cache.get("servo.s1")).values[0]);
		assertEquals("powerCurveWatts 0.0 50.0 100.0 80.0", ((OptionSpec) cache.get("motor.e1")).values[3]);
	}

	/** Without a cache nothing is saved, and readParams leaves the part as it was. */
	@Test
	public void noCacheKeepsTheDefaults() {
		Servo servo = new Servo("s1");
		String defaults = written(servo);
		servo.saveParams();
		servo.readParams();
		assertEquals(defaults, written(servo));
	}
}
