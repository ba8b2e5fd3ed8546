package com.cyvotia.ui;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.cyvotia.Headless;

/** ClearViewRunner's calculators print what their formulas give, checked against figures worked out by hand. */
public class ClearViewRunnerTest {

	@Test
	public void energyTableAndDefaultCasePrintTheirFormulas() {
		Headless.tempHome();
		ClearViewRunner runner = new ClearViewRunner();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			runner.printEnergyTable();
			runner.runDefaultCase();
		} finally {
			System.setOut(out);
		}
		String text = printed.toString();
		// 0.5 * (0.5 * 245 * 0.25^2) * (200 / 60 * 2 pi)^2 = 0.5 * 7.65625 * 438.649 = 1679.20 J = 0.46645 Wh
		assertEquals(1679.20f, value(text, "energy="), 0.05f);
		assertEquals(0.46645f, value(text, " wh="), 1e-4f);
		// the same rotor in pounds and inches: 540.1354 lb * 0.45359 = 245 kg, 19.68504 in * 0.0254 = 0.5 m
		assertEquals(1679.20f, value(text, "energy1="), 0.05f);
		// 0.5 * (1 * 1 * 0.35^2) * (150 / 60 * 2 pi)^2 = 15.1128 J
		assertEquals(15.1128f, value(text, "150 energy="), 1e-3f);
		// 12 in, 6 in pitch, 6000 rpm: angle atan(6 / 12 pi) = 9.0431 deg, lift 0.49 + 4.0431 * 0.062 = 0.74067,
		// drag 0.0180861; force 5.0835492e-11 * 6000^2 * 9^4 = 12.00714, thrust 0.74067 * 12.00714 = 8.89333 N
		assertEquals(907.48f, value(text, "grams="), 0.05f);
		// 12.00714 * 0.0180861 * 0.1524 m = 0.033096 N m, times 6000 * 2 pi / 60 = 20.7946 W
		assertEquals(20.7946f, value(text, "watts="), 1e-3f);
	}

	static float value(String text, String name) {
		Matcher m = Pattern.compile(Pattern.quote(name) + "([-0-9.E]+)").matcher(text);
		m.find();
		return Float.parseFloat(m.group(1));
	}
}
