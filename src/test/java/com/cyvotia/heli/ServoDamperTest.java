package com.cyvotia.heli;

import static org.junit.Assert.*;

import org.junit.Test;

public class ServoDamperTest {

	/** The step of main(): from -1 to a demand of 0, at most maxRate (2 / 0.1 per second), settling within half the deadband. */
	@Test
	public void stepResponseIsRateLimitedAndSettlesInTheDeadband() {
		ServoDamper sd = new ServoDamper();
		sd.setOutput(-1);
		sd.setMode(ServoDamper.MODE_1);
		sd.setTimeConstant(0.1f);
		sd.setDeadband(0.2f);
		float last = -1;
		for (int i = 0; i < 100; i++) {
			float out = sd.update(0, 0.01f);
			assertTrue(Math.abs(out - last) <= 20 * 0.01f + 1e-5f);
			last = out;
		}
		assertEquals(0, last, 0.1f);
	}

	@Test
	public void mode6PassesTheDemandClamped() {
		ServoDamper sd = new ServoDamper(ServoDamper.MODE_6, 0.2f, 0, 0.2f);
		assertEquals(0.3f, sd.update(0.3f, 0.01f), 0);
		assertEquals(-1f, sd.update(-4f, 0.01f), 0);
	}
}
