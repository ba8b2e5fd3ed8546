package com.cyvotia.control;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.Task;

/** MainControl2's frame, as the objects it updates see it. */
public class FrameLoopTest {

	/**
	 * A frame longer than a tick runs several fixed-step ticks; in each the objects read the tick's time (their
	 * finite differences divide a tick's motion by it), and after them the frame keeps its own time for the frame rate.
	 */
	@Test
	public void eachTickHandsTheObjectsTheTicksTime() throws Exception {
		FlightModel model = Headless.context();
		final List<Float> seen = new ArrayList<Float>();
		model.ui.gameObjects.add(new BaseLandscape(model) {
			public void update(Task task) {
				seen.add(world.timeStep);
			}
		});
		// the first frame starts the timer; the next, 0.1 s later, runs its ticks
		model.ui.sleepOneTick();
		Thread.sleep(100);
		model.ui.sleepOneTick();
		assertTrue(seen.size() >= 9);
		for (float t : seen)
			assertEquals(model.period * model.mass, t, 1e-6f);
		assertTrue(model.timeStep >= 0.1f);
	}
}
