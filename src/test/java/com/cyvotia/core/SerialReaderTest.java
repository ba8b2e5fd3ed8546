package com.cyvotia.core;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;

import javax.comm.CommPortIdentifier;

import net.java.games.input.Component;

import org.junit.Test;

import com.cyvotia.control.FlightModel;

/** A transmitter on a serial port: frames of channel bytes after a sync byte become -1..1 axes. */
public class SerialReaderTest {

	File stream;
	FileOutputStream out;

	/** A port whose device is a file the test appends bytes to, as the transmitter would send them. */
	SerialReader open(FlightModel model) throws Exception {
		stream = File.createTempFile("ttyTest", ".bin");
		stream.deleteOnExit();
		out = new FileOutputStream(stream);
		Constructor<CommPortIdentifier> c = CommPortIdentifier.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		return new SerialReader("Com Port COM1", c.newInstance(stream.getPath()), model);
	}

	/** Sends the bytes and waits until the reader has taken all of them. */
	void send(SerialReader reader, int... bytes) throws Exception {
		for (int b : bytes)
			out.write(b);
		out.flush();
		for (int i = 0; i < 300 && reader.inputStream.available() > 0; i++)
			Thread.sleep(10);
		Thread.sleep(30);
	}

	@Test
	public void framesAt9600BaudBecomeAxisValues() throws Exception {
		FlightModel model = new FlightModel();
		SerialReader reader = open(model);
		assertNull(reader.getComponents());
		// sync 0, four channels, sync: the bounds are 80..140 around 110
		send(reader, 0, 110, 140, 80, 125, 0);
		Component[] axes = reader.getComponents();
		assertEquals(4, axes.length);
		assertEquals("channel1", axes[0].getName());
		assertEquals(0f, axes[0].getPollData(), 1e-6f);
		assertEquals(1f, axes[1].getPollData(), 1e-6f);
		assertEquals(-1f, axes[2].getPollData(), 1e-6f);
		assertEquals(0.5f, axes[3].getPollData(), 1e-6f);
		// beyond the bounds: clamped
		send(reader, 200, 10, 110, 110, 0);
		assertEquals(1f, axes[0].getPollData(), 1e-6f);
		assertEquals(-1f, axes[1].getPollData(), 1e-6f);
		reader.closePort();
	}

	/** Calibrate: 1 takes the sticks' rest as centres, 2 records the extremes, 3 makes them the bounds. */
	@Test
	public void calibrationTakesCentresAndExtremes() throws Exception {
		FlightModel model = new FlightModel();
		SerialReader reader = open(model);
		send(reader, 0, 100, 110, 0);
		Component[] axes = reader.getComponents();
		model.rudInput = 1f;
		reader.poll();
		assertEquals(2f, model.rudInput, 0f);
		// channel 1 moves over 60..150; channel 2 stays at rest
		send(reader, 60, 110, 0, 150, 110, 0, 100, 110, 0);
		model.rudInput = 3f;
		reader.poll();
		assertEquals(0f, model.rudInput, 0f);
		send(reader, 60, 110, 0);
		assertEquals(-1f, axes[0].getPollData(), 1e-6f);
		send(reader, 125, 110, 0);
		assertEquals(0.5f, axes[0].getPollData(), 1e-6f);
		// a stick that did not move gets +-30 around its centre
		assertEquals(140f, reader.upperBounds[1], 0f);
		assertEquals(80f, reader.lowerBounds[1], 0f);
		reader.closePort();
	}

	/** At 19200 baud the sync byte is 255 and 0 is a channel value. */
	@Test
	public void syncByteAt19200Is255() throws Exception {
		FlightModel model = new FlightModel();
		model.baudRate = 19200f;
		SerialReader reader = open(model);
		send(reader, 255, 0, 120, 160, 255);
		Component[] axes = reader.getComponents();
		assertEquals(3, axes.length);
		assertEquals(-1f, axes[0].getPollData(), 1e-6f);
		assertEquals(0f, axes[1].getPollData(), 1e-6f);
		assertEquals(1f, axes[2].getPollData(), 1e-6f);
		reader.closePort();
	}
}
