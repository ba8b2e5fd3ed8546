package com.cyvotia.heli;

import static org.junit.Assert.*;

import org.junit.Test;

import com.cyvotia.control.FlightModel;

/** The flight-record player: the queue owner opens each requested file and a listener replays it into a display model. */
public class FileServerTest {

	static RCModel find(FlightModel ctx, String name) {
		RCModel found = null;
		for (int i = 0; i <= ctx.state && found == null; i++) found = ctx.ui.findModel("srv" + i, name);
		return found;
	}

	@Test
	public void replaysARecordIntoItsModelUntilStopped() throws Exception {
		FlightModel ctx = new FlightModel();
		ctx.netClient = new FileServer(ctx);
		// the queue owner polls forever: a daemon thread
		Thread owner = new Thread(ctx.netClient);
		owner.setDaemon(true);
		owner.start();
		ctx.netClient.loadModel("records", "flight.txt");
		RCModel shown = null;
		for (int i = 0; i < 200 && (shown == null || shown.getEntryCount() < 3); i++) {
			Thread.sleep(20);
			shown = find(ctx, "F16");
		}
		assertNotNull(shown);
		// rows before the model line are dropped on the first pass; at the end the file starts again
		assertEquals("1.0", shown.getEntry(0)[1]);
		assertEquals("2.0", shown.getEntry(1)[1]);
		assertEquals("0.0", shown.getEntry(2)[1]);
		assertTrue(ctx.netClient.getParamCache());
		assertTrue(shown.isWithinThreshold());

		// preserveState ends the listener, which expires its model
		ctx.netClient.getChannelName();
		assertFalse(ctx.netClient.getParamCache());
		for (int i = 0; i < 100 && shown.isWithinThreshold(); i++) Thread.sleep(20);
		assertFalse(shown.isWithinThreshold());
		ctx.netClient.isDisabled();
	}

	@Test
	public void missingFileAndSavedState() {
		FlightModel ctx = new FlightModel();
		FileServer server = new FileServer(ctx);
		assertNull(server.setTypeName("records/missing.txt"));
		assertNotNull(server.setTypeName("records/flight.txt"));

		// only the first save is kept until a restore
		FileServer.stateSaved = false;
		server.readParams();
		String model = ctx.defaultModel;
		ctx.defaultModel = "Other";
		server.readParams();
		assertTrue(server.disable());
		assertEquals(model, server.savedModelName);
		assertEquals(ctx.parkName, server.savedLandscapeName);
		FileServer.stateSaved = false;
	}
}
