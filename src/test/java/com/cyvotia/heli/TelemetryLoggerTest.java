package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyvotia.control.FlightModel;

/** The flight recorder writes the lines FileServer replays: names on open and each whole second, one line per queued sample. */
public class TelemetryLoggerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsNamesAndSamplesUntilTheIdleTimeout() throws Exception {
		FlightModel sim = new FlightModel();
		TelemetryLogger logger = new TelemetryLogger(sim);
		File file = new File(folder.getRoot(), "flight.txt");
		sim.simTime = 5;
		assertEquals(0, logger.open(file.getPath(), 10));
		sim.queueSample(new float[] { 0.5f, 1f, 2f });
		logger.tick();
		sim.simTime = 6;
		sim.queueSample(new float[] { 0.5f, 3f });
		logger.tick();
		// the same second again writes no names
		logger.tick();
		// 11 seconds after opening: closed
		sim.simTime = 16;
		logger.tick();
		sim.queueSample(new float[] { 9f });
		logger.tick();

		String names = "modelName " + sim.defaultModel + "|landscapeName " + sim.parkName;
		// on open, then at each new second
		assertEquals(String.join("|", names, names, "setModelPosition-2 0.5 1.0 2.0 ", names, "setModelPosition-2 0.5 3.0 ", names),
				String.join("|", Files.readAllLines(file.toPath())));
		// closed, so the last sample stays queued
		assertEquals("9.0 ", sim.pollSampleAsText());
	}

	@Test
	public void fileThatCannotBeOpenedIsReported() throws Exception {
		FlightModel sim = new FlightModel();
		TelemetryLogger logger = new TelemetryLogger(sim);
		assertEquals(-1, logger.open(new File(folder.getRoot(), "no/such/dir/f.txt").getPath(), 10));
		sim.queueSample(new float[] { 1f });
		logger.tick();
		assertEquals("1.0 ", sim.pollSampleAsText());
	}
}
