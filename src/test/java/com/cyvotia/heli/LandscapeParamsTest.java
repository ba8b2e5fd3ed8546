package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.vecmath.Point3f;

import org.junit.Test;

import com.cyvotia.control.FlightModel;

/** The field's landscape-params.txt, as the weather dialog saves it (writeParams, then readParams of the same file). */
public class LandscapeParamsTest {

	/** A copy of the shipped field's params in a fresh folder on the class path; returns its resource name. */
	static String fieldParams() throws Exception {
		File root = new File(LandscapeParamsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File dir = Files.createTempDirectory(root.toPath(), "tmp").toFile();
		dir.deleteOnExit();
		File file = new File(dir, "landscape-params.txt");
		file.deleteOnExit();
		Files.copy(Paths.get(ClassLoader.getSystemResource("landscapes/Osage Park/landscape-params.txt").toURI()),
				file.toPath());
		return dir.getName() + "/landscape-params.txt";
	}

	@Test
	public void weatherSavedIsReadBackWithTheFieldsSettings() throws Exception {
		String name = fieldParams();
		FlightModel ctx = new FlightModel();
		Landscape field = new Landscape(ctx);
		field.readParams(name);
		assertEquals(1f, field.loadObjects, 0f);
		assertEquals(1f, field.loadSkyBox, 0f);
		field.windSpeed = 12f;
		field.windDirection = -90f;
		field.windGusts = 30f;
		field.windTurbulence = 40f;
		field.thermalSpeed = 2.5f;
		field.thermalTurbulence = 60f;
		field.initModelPos = new Point3f(1f, 2f, 3f);
		field.writeParams(name);
		field.readParams(name);

		Landscape again = new Landscape(new FlightModel());
		again.readParams(name);
		for (Landscape l : new Landscape[] { field, again }) {
			assertEquals(12f, l.windSpeed, 0f);
			assertEquals(-90f, l.windDirection, 0f);
			assertEquals(30f, l.windGusts, 0f);
			assertEquals(40f, l.windTurbulence, 0f);
			assertEquals(2.5f, l.thermalSpeed, 0f);
			assertEquals(60f, l.thermalTurbulence, 0f);
			assertEquals(1f, l.loadObjects, 0f);
			assertEquals(new Point3f(1f, 2f, 3f), l.initModelPos);
		}
	}

	/** Values past the limits come back held to them; a blank line is skipped and the read goes on. */
	@Test
	public void weatherIsHeldToItsLimits() throws Exception {
		String name = fieldParams();
		Landscape field = new Landscape(new FlightModel());
		File file = new File(ClassLoader.getSystemResource(name).toURI());
		Files.write(file.toPath(), List.of("windSpeed 500", "windDirection -720", "thermalSpeed 1000",
				"windTurbolence -5", "", "windGusts 50"));
		field.readParams(name);
		assertEquals(100f, field.windSpeed, 0f);
		assertEquals(-360f, field.windDirection, 0f);
		assertEquals(10f, field.thermalSpeed, 0f);
		assertEquals(0f, field.windTurbulence, 0f);
		assertEquals(50f, field.windGusts, 0f);
	}
}
