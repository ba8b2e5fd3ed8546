package com.cyvotia.heli;

import static org.junit.Assert.*;

import org.junit.Test;

import com.cyvotia.control.FlightModel;
import com.cyvotia.plane.PlaneModel;

/** Control parts linked and stepped as PlaneModel2.linkParts/updateGeometry do it: inputs found by name and type, one setSimContext a frame. */
public class ControlPartsTest {

	static FlightModel sim = new FlightModel();
	static PlaneModel plane = new PlaneModel(sim);

	static <T extends SimPart> T part(T p, String... lines) {
		for (String line : lines) p.parseParamLine(line);
		p.onInit();
		return p;
	}

	/** A governor's full signal through a servo: link ratio and trim, then the rate-limited damper, clamped on reading. */
	@Test
	public void servoFollowsItsInputThroughTheDamper() {
		Governor gov = part(new Governor("gov"));
		Servo servo = part(new Servo("s1"), "inputName gov", "inputType governor", "servoLinkRatio 0.5", "servoLinkTrim 0.1", "servoType 6");
		servo.findControllingInput(new ControlInput2[] { new Receiver("gov"), gov });
		servo.attachSimContext(plane);
		gov.setSimContext(plane);
		servo.setSimContext(plane);
		assertEquals(0.6f, servo.readChannel(1), 1e-6f);
		assertEquals(0f, servo.readChannel(2), 0f);

		// reversed governor, ratio 2: beyond -1, clamped when read
		gov.parseParamLine("reverseDirection 1");
		servo.parseParamLine("servoLinkRatio 2");
		servo.setSimContext(plane);
		assertEquals(-1f, servo.readChannel(1), 0f);
	}

	/** A mixer passes its two inputs on as its channels 1 and 2. */
	@Test
	public void mixerPassesBothInputsOn() {
		Governor a = part(new Governor("a"));
		Governor b = part(new Governor("b"), "reverseDirection 1");
		SimMixer mixer = part(new SimMixer("mix"), "input1Name a", "input1Type governor", "input2Name b", "input2Type governor");
		mixer.connectInputs(new ControlInput2[] { a, b });
		a.setSimContext(plane);
		b.setSimContext(plane);
		mixer.setSimContext(plane);
		assertEquals(1f, mixer.readChannel(1), 0f);
		assertEquals(-1f, mixer.readChannel(2), 0f);
		Servo servo = part(new Servo("s2"), "inputName mix", "inputType mixer", "servoType 6");
		servo.findControllingInput(new ControlInput2[] { mixer });
		servo.setSimContext(plane);
		assertEquals(1f, servo.readChannel(1), 0f);
	}

	/** Rate gyro: stick minus the body's rate over the maximum rate, times the gain; heading hold integrates. */
	@Test
	public void gyroCountersTheBodyRate() {
		Governor stick = part(new Governor("stick"));
		GyroControl gyro = part(new GyroControl("gyro"), "input1Name stick", "input1Type governor", "gyroAxis y",
				"maxRotationsPerSec 1", "gain 1");
		gyro.findSources(new ControlInput2[] { stick });
		stick.setSimContext(plane);
		float maxRate = 2 * 3.14159265f;
		plane.rigidBody.scratchVector.set(0, maxRate / 2, 0);
		gyro.setSimContext(plane);
		assertEquals(0.5f, gyro.readChannel(1), 1e-5f);
		gyro.parseParamLine("reverseDirection 1");
		assertEquals(-0.5f, gyro.readChannel(1), 1e-5f);
		plane.rigidBody.scratchVector.set(0, 0, 0);
	}

	/** Throttle from its input, load from the driven shaft: the motor spins up from rest and its rpm reaches the shafts by their gear ratios. */
	@Test
	public void engineSpinsUpUnderThrottle() {
		sim.timeStep = 0.01f;
		Governor thr = part(new Governor("thr"));
		EngineModel motor = part(new EngineModel("m1"), "inputThrotName thr", "inputThrotType governor");
		motor.bindThrottle(new ControlInput2[] { thr });
		motor.attachSimContext(plane);
		thr.setSimContext(plane);
		float rpm = 0;
		for (int i = 0; i < 200; i++) {
			motor.computeAction(2, 0.0001f, 0, plane);
			motor.setSimContext(plane);
			assertTrue(motor.outputRpm >= rpm);
			rpm = motor.outputRpm;
		}
		assertTrue(rpm > 1000);
		assertEquals(5 * motor.outputRpm, motor.computeAction(2, 0.0001f, 0, plane), 1e-3f);
		assertEquals(0f, motor.computeAction(9, 0.0001f, 0, plane), 0f);
		// no throttle: no power, braking only
		thr.parseParamLine("reverseDirection 1");
		for (int i = 0; i < 50; i++) {
			motor.computeAction(2, 0.0001f, 0, plane);
			motor.setSimContext(plane);
		}
		assertTrue(motor.outputRpm < rpm);
	}
}
