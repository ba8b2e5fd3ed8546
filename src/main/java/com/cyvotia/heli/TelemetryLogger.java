package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;

/**
 * a class to log the model telemetry to a file
 * 
 */
public class TelemetryLogger implements Runnable {

	// number of seconds of idle to trigger close of the file
	int idleTimeout = 300;

	String filePath = "currentpath";

	FlightModel simulation = null;

	/**
	 * This is volatile so that another thread clearing it stops the run loop.
	 */
	public volatile boolean running = true;

	volatile boolean logging = false;

	public PrintWriter writer = null;

	float lastLogTime = 0; // time at which the log file was opened

	private float lastSimTime = 0; // track the last whole second handled

	int sleepMillis = 10;

	float frameRate = 0;

	float frameCount = 0;

	public TelemetryLogger(FlightModel s) {
		this.simulation = s;
	}

	public void run() {
		// An exception in tick closes the file, but the loop keeps running.
		while (running) {
			try {
				tick();
			} catch (Exception e) {
				close();
			}
		}
		close();
	}

	/**
	 * tick the collector, once per second of sim time update the rate and names
	 */
	public void tick() {

		// The once-per-second block runs only when simTime lands exactly on a whole number. Steps
		// such as 0.3, 1.3, 2.3 never trigger it.
		if (simulation.simTime % 1 == 0 && simulation.simTime != lastSimTime) {
			lastSimTime = simulation.simTime;
			// dump all the resource names into the log file
			this.logModelName();
			this.logLandscapeName();

			if (!running)
				return;

			// loop rate
			frameRate = frameCount / 1f;
			frameCount = 0;

			// adjust the sleep timer to keep the loop rate between 57 and 63
			if (frameRate > 63)
				sleepMillis++;
			if (frameRate < 57)
				sleepMillis--;
			if (sleepMillis < 0)
				sleepMillis = 0;

			// close the telemetry file if the idle timeout is exceeded
			if (logging && lastLogTime > 0 ) {
				// The timeout counts from when the file was opened, not from the last write.
				if (simulation.simTime - lastLogTime > idleTimeout) {
					close();
				}
			}
		}
		// The tick that reset the count counts toward the new second.
		frameCount++;

		this.logPositions();

		if (!running)
			return;

		try {
			Thread.sleep(sleepMillis);
		} catch (Exception te) {
		}

	}

	/**
	 * log the model name 
	 */
	public void logModelName() {
		if (!logging) return;
		this.writeLine("modelName " + simulation.defaultModel);
	}

	/**
	 * log the landscape name 
	 */
	public void logLandscapeName() {
		if (!logging) return;
		this.writeLine("landscapeName " + simulation.parkName);
	}

	/**
	 * write each position out as a line of text to the telemetry file
	 */
	public void logPositions() {
		if (!logging) return;
		// send each position qued up so far
		try {
			// Drains the queue until it returns null. An exception abandons the rest.
			String packChars = simulation.pollSampleAsText();
			while (packChars != null) {
				this.writeLine("setModelPosition-2 " + packChars);
				packChars = simulation.pollSampleAsText();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * write a line of telemetry to the file 
	 * 
	 * @param line
	 */
	public synchronized String writeLine(String line) {
		String retVal = null;

		// Always returns null.
		if (!logging) return retVal;

		// PrintWriter reports I/O errors through checkError instead of throwing, so this catch
		// sees only runtime exceptions.
		try {
			writer.println(line);
		} catch (Exception e) {
			try {
				writer.close();
			} catch (Exception te) {
			}
			logging = false;
		}

		return retVal;
	}

	/**
	 * open the telemetry file for logging 
	 * @param inPath
	 * @param idleSeconds
	 * @return  0=open , -1=error opening the file 
	 */
	public synchronized int open(String inPath, int idleSeconds) {
		// don't open it twice 
		if (logging) {
			// A second open keeps the current path and timeout.
			return 0;
		}

		filePath = inPath;
		idleTimeout = idleSeconds;

		logging = false;

		try {
			// set the path to the system resource file
	        URL resourceName = ClassLoader.getSystemResource(filePath);
			// A path found as a system resource is replaced by its URL file part, with the leading
			// '/' stripped and spaces decoded. Otherwise the path is used as given. The file is
			// truncated.
			if (resourceName != null) {
				filePath = resourceName.getFile();
				if (filePath.indexOf(':') == 2) {
					filePath = filePath.substring(1);
				}
				filePath = SceneUtil.decodeSpaces(filePath);
			}

			writer = new PrintWriter(new
					FileOutputStream(filePath, false));

			// This must be set before the name lines, because writeLine drops lines while logging
			// is false.
			logging = true;

			// log the model name 
			this.logModelName();
			// log the landscape name 
			this.logLandscapeName();

			lastLogTime = simulation.simTime;

			return 0;

		} catch (Exception e) {
			logging = false;
			return -1;
		}
	}

	public synchronized void close() {
		if (!logging) return;
		try {
			System.out.println("FileClient: close: closing the file !");
			if (writer != null) {
				writer.close();
			}
		} catch (Exception te) {
		}
		lastLogTime = 0;
		logging = false;
	}

}
