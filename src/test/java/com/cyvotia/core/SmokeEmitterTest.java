/*
 * Tests the smoke settings file. loadParams reads the file when it exists and writes one with the
 * defaults when it does not. Saving with saveParams and loading again gives the same settings
 * back. Each setting is a line holding a name and a value.
 */
package com.cyvotia.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The smoke settings file of a model node: read when present, written with the defaults when missing. */
public class SmokeEmitterTest {

	@Test
	public void missingFileIsWrittenWithTheDefaults() throws Exception {
		File file = new File(Files.createTempDirectory("smoke").toFile(), "EngineSmoke.txt");
		new SmokeEmitter().loadParams(file.getPath());
		List<String> lines = Files.readAllLines(file.toPath());
		// Eighteen settings, one per line. Counts are written as floats, as partNumber 200.0
		// shows.
		assertEquals(18, lines.size());
		assertTrue(lines.contains("maxAngleInRadians 0.15"));
		assertTrue(lines.contains("partNumber 200.0"));
		assertTrue(lines.contains("enableSmoke 1.0"));
		assertTrue(lines.contains("smokeTextureName Data/flaresmall.jpg"));
	}

	@Test
	public void savedSettingsAreReadBack() throws Exception {
		File dir = SceneUtilTest.classPathFolder();
		File file = new File(dir, "Smoke1.txt");
		file.deleteOnExit();
		// A file already stands at the name, and saveParams replaces its one line, as the
		// read-back shows.
		Files.write(file.toPath(), Arrays.asList("x"));
		String name = dir.getName() + "/Smoke1.txt";
		SmokeEmitter saved = new SmokeEmitter();
		saved.maxAngle = 0.3f;
		saved.particleCount = 50f;
		saved.enabled = 0f;
		saved.throttleTrigger = 20f;
		saved.startColor = new com.jme.renderer.ColorRGBA(0.1f, 0.2f, 0.3f, 0.4f);
		saved.smokeTexture = "Data/my smoke.png";
		saved.saveParams(name);
		SmokeEmitter read = new SmokeEmitter();
		read.loadParams(name);
		assertEquals(0.3f, read.maxAngle, 0f);
		assertEquals(50f, read.particleCount, 0f);
		assertEquals(0f, read.enabled, 0f);
		assertEquals(20f, read.throttleTrigger, 0f);
		// throttleStop was left as a fresh emitter has it, and it reads back as 110.
		assertEquals(110f, read.throttleStop, 0f);
		assertEquals(0.3f, read.startColor.b, 0f);
		assertEquals(0.4f, read.startColor.a, 0f);
		// endColor was never set, and it survives the save and load equal to the saved one.
		assertEquals(saved.endColor, read.endColor);
		assertEquals("Data/my smoke.png", read.smokeTexture);
	}
}
