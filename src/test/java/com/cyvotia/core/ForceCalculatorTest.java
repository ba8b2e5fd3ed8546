package com.cyvotia.core;

import static org.junit.Assert.*;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

/** The inertial force the models take from their last three positions. */
public class ForceCalculatorTest {

	ForceCalculator calc = new ForceCalculator();

	@Test
	public void forceOpposesTheAcceleration() {
		// x = t^2 sampled at t = 2, 1, 0 (newest first): acceleration 2 along x over a span of 2
		Vector3f f = calc.computeForce(new Point3f(4, 0, 0), new Point3f(1, 0, 0), new Point3f(0, 0, 0), 3f, 2f, 100f);
		assertEquals(new Vector3f(-6f, 0f, 0f), f);
		// steady motion: no force
		assertEquals(new Vector3f(0f, 0f, 0f),
				calc.computeForce(new Point3f(0, 2, 2), new Point3f(0, 1, 1), new Point3f(0, 0, 0), 3f, 2f, 100f));
	}

	@Test
	public void forceIsHeldToTheLimitAndBadInputGivesNone() {
		Vector3f f = calc.computeForce(new Point3f(0, 40, 30), new Point3f(), new Point3f(), 1f, 2f, 10f);
		assertEquals(10f, f.length(), 1e-4f);
		assertEquals(-0.8f, f.y / 10f, 1e-5f);
		assertNull(calc.computeForce(new Point3f(), new Point3f(), new Point3f(), 1f, 0f, 10f));
		assertNull(calc.computeForce(new Point3f(Float.NaN, 0, 0), new Point3f(), new Point3f(), 1f, 1f, 10f));
		assertNull(calc.computeForce(null, new Point3f(), new Point3f(), 1f, 1f, 10f));
	}
}
