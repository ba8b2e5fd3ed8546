package com.cyvotia.core;

import static org.junit.Assert.*;

import net.java.games.input.Component;
import net.java.games.input.Controller;

import org.junit.Test;

import com.cyvotia.control.FlightModel;

/** The keyboard as a controller, and every controller as GamePadControl wraps it. */
public class KeyboardReaderTest {

	/** Four axes read the keyboard axes the input thread moves, each named after the keys that move it. */
	@Test
	public void keyboardAxesReadTheKeyboardInput() {
		FlightModel model = new FlightModel();
		KeyboardReader keyboard = new KeyboardReader(model.keyboardName, model);
		model.keyboardInput.keyThrottle = -1f;
		model.keyboardInput.keyAileron = 0.25f;
		model.keyboardInput.keyElevator = -0.5f;
		model.keyboardInput.keyRudder = 0.75f;
		Component[] axes = keyboard.getComponents();
		assertEquals(4, axes.length);
		assertTrue(keyboard.poll());
		assertEquals(0.25f, axes[0].getPollData(), 0f);
		assertEquals(-0.5f, axes[1].getPollData(), 0f);
		assertEquals(-1f, axes[2].getPollData(), 0f);
		assertEquals(0.75f, axes[3].getPollData(), 0f);
		// the arrow layout: left/right aileron, up/down elevator, Q/W throttle, A/S rudder
		assertEquals("L/R Arrows", axes[0].getName());
		assertEquals("Up/Dn Arrows", axes[1].getName());
		assertEquals("Keys Q/W", axes[2].getName());
		assertEquals("Keys A/S", axes[3].getName());
		assertTrue(axes[0].isAnalog());
		assertEquals("Keyboard", keyboard.getName());
		assertEquals(Controller.Type.GAMEPAD, keyboard.getType());
	}

	/** The wrapper renames the controller and adds four buttons, read from the channel table, after its axes. */
	@Test
	public void wrappedControllerAddsTheButtonsAfterTheAxes() {
		FlightModel model = new FlightModel();
		model.keyboardInput.keyElevator = 0.5f;
		WrappedController wrapped = new WrappedController("Keyboard***01***",
				new KeyboardReader(model.keyboardName, model), model.panel);
		Component[] all = wrapped.getComponents();
		assertEquals(8, all.length);
		assertEquals("Keyboard***01***", wrapped.getName());
		assertEquals(0.5f, all[1].getPollData(), 0f);
		model.panel.setIntAt(1, 1);
		assertEquals("F2", all[5].getName());
		assertEquals(1f, all[5].getPollData(), 0f);
		assertEquals(0f, all[4].getPollData(), 0f);
		assertFalse(all[5].isAnalog());
		assertTrue(wrapped.poll());
		assertEquals(Controller.Type.GAMEPAD, wrapped.getType());
	}

	/** A serial reader before its first frame has no components: the wrapper still gives the four buttons. */
	@Test
	public void wrapperOfAControllerWithoutComponentsHasOnlyTheButtons() {
		FlightModel model = new FlightModel();
		SerialReader port = new SerialReader("Com Port none", null, model);
		Component[] all = new WrappedController("Com Port none", port, model.panel).getComponents();
		assertEquals(4, all.length);
		assertEquals("F1", all[0].getName());
	}
}
