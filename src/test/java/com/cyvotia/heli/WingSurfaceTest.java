package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyvotia.Headless;

/**
 * A propeller whose airfoil is not one of the NACA tables reads its polars from a text file found
 * through the class path (PhysicsPropeller.onInit) and uses the custom type 3.
 */
public class WingSurfaceTest {

	@Rule
	public TemporaryFolder folder = Headless.classpathFolder();

	@Test
	public void customPolarFileGivesLiftAndDragOnBothSides() throws Exception {
		File polar = new File(folder.getRoot(), "MyFoil.txt");
		Files.write(polar.toPath(), Arrays.asList("// positive angles: lift, then drag", "0 90 180", "0 1 0", "0 90 180",
				"0.1 2 0.1", "", "// negative angles", "0 -90 -180", "0 -0.8 0", "0 -90 -180", "0.2 1.5 0.2"));
		WingSurface airfoil = new WingSurface("Propeller");
		airfoil.readAirfoilFile(folder.getRoot().getName() + "/MyFoil.txt");
		airfoil.setAirfoilType(3);
		assertEquals(0.5f, airfoil.liftForAngle(45f), 1e-5f);
		assertEquals(-0.4f, airfoil.liftForAngle(-45f), 1e-5f);
		assertEquals(1.05f, airfoil.dragForAngle(45f), 1e-5f);
		assertEquals(0.85f, airfoil.dragForAngle(-45f), 1e-5f);
		assertEquals(0.5f, airfoil.liftForAngle(135f), 1e-5f);
	}

	/** Blade pitch at 90 degrees on a standard airfoil gives the table's last drag, its largest. */
	@Test
	public void standardDragAt90DegreesIsTheTablesLast() {
		assertEquals(1.81f, new WingSurface("Propeller").dragForAngle(90f), 1e-5f);
	}
}
