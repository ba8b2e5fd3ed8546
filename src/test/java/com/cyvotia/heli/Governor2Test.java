package com.cyvotia.heli;

import static org.junit.Assert.*;

import org.junit.Test;

/** The tail gyro of the heli models: heading hold (computeRateDamping) and rate mode (computeStabilizer). */
public class Governor2Test {

	@Test
	public void headingHoldPushesTowardTheStickAndRateModeDamps() {
		Governor2 hold = new Governor2();
		// stick right at 4*pi rad/s for 0.25 s with no yaw: half a turn behind
		float out = hold.computeRateDamping(1f, 0f, 0.25f);
		assertEquals(0.5f * 2 * 0.1f, out, 1e-6f);
		// yawed past the target: the output turns over
		assertTrue(hold.computeRateDamping(0f, 4f, 0.25f) < 0);
		// a large gap saturates
		Governor2 far = new Governor2();
		far.setGain(100);
		assertEquals(1f, far.computeRateDamping(1f, 0f, 1f), 0f);

		Governor2 rate = new Governor2();
		assertEquals(0.5f * 2 * 0.04f, rate.computeStabilizer(0.5f, 0f, 0.01f), 1e-6f);
		// a change of the yaw rate drives the output by itself, clamped
		rate.setGain(100);
		assertEquals(1f, rate.computeStabilizer(0f, 0.5f, 0.01f), 0f);
		assertEquals(-1f, rate.computeStabilizer(0f, 0f, 0.01f), 0f);
	}
}
