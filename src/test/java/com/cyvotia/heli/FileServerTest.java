package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.io.File;

import javax.vecmath.Matrix4f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.cyvotia.ui.ScrollingTextPanel;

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

	/** The File menu's round trip: a flight the recorder writes into the records' folder replays there with the same positions until Space. */
	@Test
	public void recordedFlightReplaysItsPositionsUntilSpace() throws Exception {
		FlightModel ctx = Headless.context();
		com.cyvotia.control.SimScene.renderer = com.jme.system.DisplaySystem.getDisplaySystem().getRenderer();
		ctx.uiPanel = new ScrollingTextPanel(ctx, (int) ctx.maxSpeed, ctx.app.textNode);
		File record = new File(ctx.clearView.recordFolder(), "round-trip.txt");
		record.deleteOnExit();
		ModelBase heli = new ModelBase(ctx);
		ctx.connection = heli;
		ctx.sensorReader = new TelemetryLogger(ctx);
		assertEquals(0, ctx.sensorReader.open(record.getPath(), 300));
		Matrix4f m = new Matrix4f();
		m.setIdentity();
		for (int i = 1; i <= 2; i++) {
			m.setTranslation(new Vector3f(i, 2 * i, 3 * i));
			heli.rigidBody.setWorldMatrix(m);
			// as MainControl2.updateHud samples the flight
			ctx.queueSample(ctx.ui.captureState(ctx.sampleIndex));
			ctx.sensorReader.tick();
		}
		ctx.sensorReader.close();

		ctx.netClient = new FileServer(ctx);
		Thread owner = new Thread(ctx.netClient);
		owner.setDaemon(true);
		owner.start();
		ctx.netClient.loadLandscape(ctx.clearView.recordFolder().getName(), record.getName());
		RCModel shown = null;
		for (int i = 0; i < 200 && (shown == null || shown.getEntryCount() < 2); i++) {
			Thread.sleep(20);
			shown = find(ctx, ctx.defaultModel);
		}
		// the world matrix's translation column: m03, m13, m23
		assertEquals("1.0 2.0 3.0", String.join(" ", shown.getEntry(0)[4], shown.getEntry(0)[8], shown.getEntry(0)[12]));
		assertEquals("2.0 4.0 6.0", String.join(" ", shown.getEntry(1)[4], shown.getEntry(1)[8], shown.getEntry(1)[12]));
		assertEquals("Flight Record Player: Press the space bar to stop", ((com.jme.scene.Text) ctx.app.textNode.getChild(2)).getText().toString());

		// Space: the listener ends and its model expires, the state saved before playing is restored
		assertTrue(ctx.netClient.disable());
		ctx.netClient.getBreakPartName();
		assertFalse(ctx.netClient.disable());
		for (int i = 0; i < 100 && shown.isWithinThreshold(); i++) Thread.sleep(20);
		assertFalse(shown.isWithinThreshold());
		assertEquals("", ((com.jme.scene.Text) ctx.app.textNode.getChild(2)).getText().toString());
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
