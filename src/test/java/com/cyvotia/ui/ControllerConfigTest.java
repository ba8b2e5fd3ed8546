package com.cyvotia.ui;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** controller.txt: what the controller dialog's Accept saves and the input thread reads at start. */
public class ControllerConfigTest {

	/** A file like controller.txt, in a fresh folder on the class path; returns its resource name. */
	static String controllerFile(String... lines) throws Exception {
		File root = new File(ControllerConfigTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File dir = Files.createTempDirectory(root.toPath(), "tmp").toFile();
		dir.deleteOnExit();
		File file = new File(dir, "controller.txt");
		file.deleteOnExit();
		Files.write(file.toPath(), Arrays.asList(lines));
		return dir.getName() + "/controller.txt";
	}

	@Test
	public void acceptedMapIsReadBackAtStart() throws Exception {
		String name = controllerFile("controllerIndex -1");
		ControllerConfig saved = new ControllerConfig();
		saved.controllerIndex = 2;
		saved.controllerName = "Com Port /dev/ttyUSB0";
		saved.throttleAxis = 3;
		saved.throttleAxisReversed = 1;
		saved.rudderAxis = 4;
		saved.aileronAxis = 1;
		saved.aileronAxisReversed = 1;
		saved.elevatorAxis = 2;
		saved.holdOn = 5;
		saved.holdOff = 6;
		saved.idleOn = 7;
		saved.idleOff = 8;
		saved.saveToFile(name);
		ControllerConfig read = new ControllerConfig();
		read.loadFromFile(name);
		assertEquals(2, read.controllerIndex);
		assertEquals("Com Port /dev/ttyUSB0", read.controllerName);
		assertEquals(3, read.throttleAxis);
		assertEquals(1, read.throttleAxisReversed);
		assertEquals(4, read.rudderAxis);
		assertEquals(0, read.rudderAxisReversed);
		assertEquals(1, read.aileronAxis);
		assertEquals(1, read.aileronAxisReversed);
		assertEquals(2, read.elevatorAxis);
		assertEquals(0, read.elevatorAxisReversed);
		assertEquals(5, read.holdOn);
		assertEquals(6, read.holdOff);
		assertEquals(7, read.idleOn);
		assertEquals(8, read.idleOff);
	}

	/** Unknown keys are skipped, a bad number reads 0, a missing key or file leaves the default. */
	@Test
	public void unknownKeysBadNumbersAndMissingFiles() throws Exception {
		ControllerConfig read = new ControllerConfig();
		read.elevatorAxis = 9;
		read.loadFromFile(controllerFile("controllerName Keyboard", "axesX 4", "axesT two", "axesA 3"));
		assertEquals("Keyboard", read.controllerName);
		assertEquals(0, read.throttleAxis);
		assertEquals(3, read.aileronAxis);
		assertEquals(9, read.elevatorAxis);
		read.loadFromFile("noSuchFolder/controller.txt");
		assertEquals(3, read.aileronAxis);
	}

	/** A map saved with no controller name reads back whole. */
	@Test
	public void mapWithNoControllerNameIsReadWhole() throws Exception {
		String name = controllerFile("controllerIndex -1");
		ControllerConfig saved = new ControllerConfig();
		saved.controllerName = "";
		saved.idleOff = 8;
		saved.saveToFile(name);
		ControllerConfig read = new ControllerConfig();
		read.loadFromFile(name);
		assertEquals("", read.controllerName);
		assertEquals(8, read.idleOff);
	}

	/** The live map takes the dialog's map; axis settings alone leave the chosen controller. */
	@Test
	public void copiesTakeTheMapAndAxisSettings() {
		ControllerConfig dialog = new ControllerConfig();
		dialog.controllerName = "Pad";
		dialog.controllerIndex = 1;
		dialog.elevatorAxis = 2;
		dialog.idleOff = 3;
		dialog.axisCount = 8;
		ControllerConfig live = new ControllerConfig();
		live.copyAxisSettings(dialog);
		assertEquals("Undefined", live.controllerName);
		assertEquals(2, live.elevatorAxis);
		assertEquals(3, live.idleOff);
		assertTrue(live.hasAnyValue());
		live.copyFrom(dialog);
		assertEquals("Pad", live.controllerName);
		assertEquals(1, live.controllerIndex);
		assertEquals(0, live.axisCount);
		assertFalse(new ControllerConfig().hasAnyValue());
	}
}
