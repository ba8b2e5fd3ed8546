package com.cyvotia.control;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.ui.ClearView;

/** The input thread's tick as the main window joins it: keys and controllers to filtered stick values. */
public class GamePadControlTest {

	static ClearView view;
	FlightModel model;
	GamePadControl pad;

	@BeforeClass
	public static void start() throws Exception {
		Headless.tempHome();
		view = new ClearView();
	}

	@Before
	public void firstTick() {
		model = view.context;
		pad = model.dataTask;
		pad.controller = null;
		model.bias = 0f;
		// a helicopter is loaded: the arrow-key layout
		model.lastThrottle = 0f;
		// the first tick reads controller.txt (no controller chosen: the keyboard flies)
		pad.sleepOneTick();
		assertTrue(pad.initialized);
		// as a model reset does: sticks centred
		model.keyboardInput.reset();
		pad.sleepOneTick();
		assertEquals(0f, pad.elevator, 0f);
	}

	/** Holds a key for about the given time, then lets it go, with input ticks running meanwhile. */
	void hold(int keyCode, long ms) throws InterruptedException {
		model.keyboardInput.pressKeyCode(keyCode);
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			pad.sleepOneTick();
		}
		model.keyboardInput.releaseKeyCode(keyCode);
	}

	@Test
	public void keysMoveTheSticksAndTheTrialSeesTheElevator() throws Exception {
		hold(KeyEvent.VK_UP, 200);
		float elevator = pad.elevator;
		// limitA 2 per second held
		assertTrue("elevator " + elevator, elevator > 0.3f && elevator < 0.9f);
		assertEquals(model.keyboardInput.keyElevator, elevator, 0f);
		assertEquals(elevator, model.eleInput, 0f);
		// the trial clock runs while the elevator is off centre
		float left = model.config.remaining;
		model.config.updateState(1f);
		assertEquals(left - 1f, model.config.remaining, 1e-4f);

		hold(KeyEvent.VK_LEFT, 100);
		assertTrue(pad.aileron > 0f);
		// throttle up from the bottom, at 1.6 per second held
		assertEquals(-1f, pad.throttle, 0f);
		hold(KeyEvent.VK_W, 100);
		assertTrue(pad.throttle > -0.9f);

		// a remote pilot in control (TcpServer's requestControl-2): its sticks replace the keys
		pad.throttleFallback = 0.25f;
		model.targetPitch = 1;
		pad.sleepOneTick();
		model.targetPitch = 0;
		assertEquals(0.25f, pad.throttle, 0f);
	}

	/** Released keys centre the sticks by the frame time; throttle holds; F1..F4 set hold and idle up. */
	@Test
	public void releasedKeysCentreAndSwitchKeysLatch() throws Exception {
		hold(KeyEvent.VK_DOWN, 150);
		hold(KeyEvent.VK_W, 150);
		float throttle = pad.throttle;
		assertTrue(pad.elevator < 0f);
		model.bias = 0.02f;
		for (int i = 0; i < 5; i++)
			pad.sleepOneTick();
		assertEquals(0f, pad.elevator, 0f);
		assertEquals(throttle, pad.throttle, 0f);
		model.bias = 0f;

		hold(KeyEvent.VK_F1, 30);
		assertEquals(1f, pad.throttleHoldSwitch, 0f);
		pad.sleepOneTick();
		assertEquals(1f, pad.throttleHoldSwitch, 0f);
		hold(KeyEvent.VK_F2, 30);
		assertEquals(0f, pad.throttleHoldSwitch, 0f);
		hold(KeyEvent.VK_F4, 30);
		assertEquals(0f, pad.aileronSwitch, 0f);
		hold(KeyEvent.VK_F3, 30);
		assertEquals(1f, pad.aileronSwitch, 0f);

		// a model reset puts the throttle at the bottom and centres the sticks
		model.keyboardInput.reset();
		pad.sleepOneTick();
		assertEquals(-1f, pad.throttle, 0f);
	}

	/**
	 * controller.txt as Controller Setup's keyboard preset saves it: each stick reads its own keys, as the bare
	 * keyboard does, through the mapping and the servo filters.
	 */
	@Test
	public void keyboardPresetIsScaledAndFiltered() throws Exception {
		File root = new File(GamePadControlTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File dir = Files.createTempDirectory(root.toPath(), "tmp").toFile();
		dir.deleteOnExit();
		File file = new File(dir, "controller.txt");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList("controllerIndex 0", "controllerName Keyboard", "axesT 2",
				"axesTRev 0", "axesR 3", "axesRRev 0", "axesA 0", "axesARev 0", "axesE 1", "axesERev 0", "holdOn 6",
				"holdOff 7", "idleOn 4", "idleOff 5"));
		pad.openControllerFile(dir.getName() + "/controller.txt");
		assertNotNull(pad.controller);
		assertEquals("Keyboard", pad.controller.getName());
		assertEquals(2, pad.getControllerType());

		model.keyboardInput.keyThrottle = -1f;
		hold(KeyEvent.VK_UP, 200);
		float key = model.keyboardInput.keyElevator;
		assertTrue(key > 0.2f);
		pad.elevatorFilter.setOutput(0f);
		pad.sleepOneTick();
		float raw = pad.elevatorRaw;
		// scaled over the stick's range (-0.8..0.8 until wider values are seen)
		assertEquals(key / 0.8f, raw, 1e-5f);
		assertTrue(pad.elevator > 0f && pad.elevator < raw);
		for (int i = 0; i < 100; i++)
			pad.sleepOneTick();
		assertEquals(raw, pad.elevator, 0.05f);
		assertEquals(pad.elevator, model.eleInput, 0f);

		// Q/W the throttle (from the bottom, the range seen), the arrows the aileron, A/S the rudder, signed as the bare keyboard's
		hold(KeyEvent.VK_W, 100);
		hold(KeyEvent.VK_LEFT, 100);
		hold(KeyEvent.VK_A, 100);
		pad.sleepOneTick();
		assertTrue(model.keyboardInput.keyThrottle > -0.9f && model.keyboardInput.keyAileron != 0f && model.keyboardInput.keyRudder != 0f);
		assertEquals(model.keyboardInput.keyThrottle, pad.throttleRaw, 1e-5f);
		assertEquals(-model.keyboardInput.keyAileron / 0.8f, pad.aileronRaw, 1e-5f);
		assertEquals(-model.keyboardInput.keyRudder / 0.8f, pad.rudderRaw, 1e-5f);

		// the hold switch on its two channel-table buttons (F3 on, F4 off)
		model.panel.setIntAt(2, 1);
		pad.sleepOneTick();
		assertEquals(1f, pad.throttleHoldSwitch, 0f);
		model.panel.setIntAt(2, 0);
		model.panel.setIntAt(3, 1);
		pad.sleepOneTick();
		assertEquals(0f, pad.throttleHoldSwitch, 0f);
		model.panel.setIntAt(3, 0);

		// the servo dialog's choice is the filter the tick uses: mode 6 passes the stick straight on
		pad.elevatorServo.setKind(com.cyvotia.heli.ServoDamper.MODE_6);
		hold(KeyEvent.VK_DOWN, 100);
		pad.sleepOneTick();
		assertEquals(pad.elevatorRaw, pad.elevator, 0f);
		pad.elevatorServo.setKind(com.cyvotia.heli.ServoDamper.MODE_1);
	}

	/** The controller dialog's live map: copied into currentConfig and flagged, taken on the next tick. */
	@Test
	public void dialogMapIsTakenOnTheNextTick() {
		com.cyvotia.ui.ControllerConfig map = new com.cyvotia.ui.ControllerConfig();
		map.controllerName = "Keyboard";
		map.elevatorAxis = 1;
		map.elevatorAxisReversed = 1;
		pad.currentConfig.copyFrom(map);
		pad.applyMapPending = true;
		model.keyboardInput.keyElevator = 0.4f;
		pad.sleepOneTick();
		assertFalse(pad.applyMapPending);
		assertEquals("Keyboard", pad.controller.getName());
		assertEquals(-0.5f, pad.elevatorRaw, 1e-5f);
		assertEquals(1, pad.controlMap.elevatorAxis);
	}

	/** Controller Setup opened with no controller saved: the sticks fly by the keyboard preset its boxes show. */
	@Test
	public void setupDialogFliesByThePresetItShows() {
		org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		com.cyvotia.ui.ControllerSetupDialog dialog = new com.cyvotia.ui.ControllerSetupDialog(null, "Controller Setup", false, model);
		dialog.running = false;
		pad.sleepOneTick();
		assertEquals("Keyboard", pad.controller.getName());
		assertEquals(2, pad.controlMap.throttleAxis);
		// the reset's throttle, at the bottom: the model stands
		assertEquals(-1f, pad.throttleRaw, 1e-5f);
		dialog.dispose();
	}

	/** Cancel takes back a change that the sticks already flew by, as closing the window does. */
	@Test
	public void setupDialogCancelPutsTheOldMapBack() {
		org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		com.cyvotia.ui.ControllerSetupDialog dialog = new com.cyvotia.ui.ControllerSetupDialog(null, "Controller Setup", false, model);
		dialog.running = false;
		pad.sleepOneTick();
		assertEquals(0, pad.controlMap.throttleAxisReversed);
		for (String text : new String[] { "Reverse", "Cancel" }) {
			for (java.awt.Component c : dialog.getContentPane().getComponents())
				if (c instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) c).getText()))
					((javax.swing.AbstractButton) c).doClick();
			pad.sleepOneTick();
			assertEquals(text.equals("Reverse") ? 1 : 0, pad.controlMap.throttleAxisReversed);
		}
	}
}
