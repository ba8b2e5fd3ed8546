package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.vecmath.Matrix4f;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvotia.control.FlightModel;

/** TcpServer (accept loop on its own port) driven by TelemetryClient, over a heli model as Landscape.loadModel sets it. */
public class TcpServerTest {

	static FlightModel sim;
	static ModelBase heli;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		sim = new FlightModel();
		heli = new ModelBase(sim);
		sim.lastThrottle = 0;
		sim.connection = heli;
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// the accept loop never ends (it rebinds after a loss): a daemon thread
		Thread t = new Thread(new TcpServer(sim, port));
		t.setDaemon(true);
		t.start();
	}

	static TelemetryClient connect() throws Exception {
		TelemetryClient client = new TelemetryClient();
		for (int i = 0; i < 100 && !client.connected; i++) {
			client.connect("localhost", port);
			if (!client.connected) Thread.sleep(50);
		}
		assertTrue(client.connected);
		return client;
	}

	/** The client's session of main(): telemetry, take control, send sticks, give control back. */
	@Test
	public void clientReadsTelemetryAndTakesTheSticks() throws Exception {
		Matrix4f m = new Matrix4f();
		m.rotY(0.5f);
		m.setTranslation(new javax.vecmath.Vector3f(1, 2, 3));
		heli.rigidBody.setWorldMatrix(m);
		heli.rigidBody.orientationAngles.set(0.1f, 0.2f, 0.3f);
		heli.rotorSpeedRatio = 0.75f;
		heli.bladeRatio = 4f;
		heli.cameraX = 0.25f;
		heli.cameraZ = -0.5f;
		sim.dataTask.aileron = 1f;
		sim.dataTask.elevator = -1f;

		TelemetryClient client = connect();
		RotorState state = client.parseTelemetry(client.sendCommand("getTelemetry-2"));
		assertEquals(m.m02, state.rotation.m02, 1e-6f);
		assertEquals(m.m20, state.rotation.m20, 1e-6f);
		assertEquals(0.1f, state.rollAngle, 1e-6f);
		assertEquals(0.3f, state.yawAngle, 1e-6f);
		assertEquals(1f, state.stickAile, 0f);
		assertEquals(-1f, state.stickElev, 0f);
		assertEquals(2f, state.speed.y, 0f); // the body's position
		assertEquals(0.75f, state.mainRotRpm, 0f);
		assertEquals(4f, state.realBladePitch, 0f);
		assertEquals(0.25f, state.tiltX, 0f);
		assertEquals(-0.5f, state.tiltZ, 0f);

		// sticks are refused until control is requested
		assertEquals("err 5", client.sendCommand("setControls-2 0.1 0.2 0.3 0.4 0.5 0.6"));
		assertEquals("ok", client.sendCommand("requestControl-2"));
		assertEquals(1f, sim.targetPitch, 0f);
		client.damp(state);
		state = client.parseTelemetry(client.sendCommand("setControls-2 " + state.stickAile + " " + state.stickElev + " 0.3 0.4 0.5 0.6"));
		assertEquals(0.3f, sim.dataTask.aileronFallback, 1e-6f);
		assertEquals(-0.3f, sim.dataTask.elevatorFallback, 1e-6f);
		assertEquals(0.3f, sim.dataTask.throttleFallback, 0f);
		assertEquals(0.4f, sim.dataTask.rudderFallback, 0f);
		assertEquals(0.5f, sim.dataTask.throttleHoldFallback, 0f);
		assertEquals(0.6f, sim.dataTask.aileronSwitchFallback, 0f);
		assertEquals(0.75f, state.mainRotRpm, 0f);
		assertEquals("ok", client.sendCommand("releaseControl-2"));
		assertEquals(0f, sim.targetPitch, 0f);
		client.disconnect();
	}

	/** Two commands in one write get their two replies, in order. */
	@Test
	public void pipelinedCommandsAreAnsweredInOrder() throws Exception {
		TelemetryClient client = connect();
		client.socket.setSoTimeout(5000);
		client.out.print("echo 1\necho 2\n");
		client.out.flush();
		assertEquals("server echo: >>>echo 1", client.in.readLine());
		assertEquals("server echo: >>>echo 2", client.in.readLine());
		client.disconnect();
	}

	/** A line longer than the server's buffer ends that client's session instead of hanging its listener. */
	@Test
	public void overlongLineEndsTheSession() throws Exception {
		TelemetryClient client = connect();
		client.socket.setSoTimeout(5000);
		client.out.println("echo " + "x".repeat(1000));
		assertNull(client.in.readLine());
		client.disconnect();
	}

	/** Error replies, model lines and a dropped connection, as one client sees them. */
	@Test
	public void protocolRulesAndErrors() throws Exception {
		TelemetryClient client = connect();
		assertEquals("err 3", client.sendCommand("fly-2"));
		assertEquals("server echo: >>>echo hi", client.sendCommand("echo hi"));
		// positions need a model line first
		assertEquals("err 131", client.sendCommand("setModelPosition-2 1 2 3"));
		// names that leave models/ are refused
		assertEquals("err 3", client.sendCommand("modelName ../secret"));
		assertEquals("err 3", client.sendCommand("modelName /etc/passwd"));
		// a model line queues the display model; its positions go into its entries
		assertEquals("ok", client.sendCommand("modelName F16"));
		assertEquals("ok", client.sendCommand("setModelPosition-2 1 2 3"));
		// registered under the listener's name, "srv" and a sequence number
		RCModel shown = null;
		for (int i = 0; i <= sim.state && shown == null; i++) shown = sim.ui.findModel("srv" + i, "F16");
		assertEquals(1f, shown.getEntryCount(), 0f);
		assertEquals("3", shown.getEntry(0)[3]);
		// before a model is loaded the reply holds a still body; a plane fills e4 only
		sim.lastThrottle = -1;
		RotorState none = client.parseTelemetry(client.sendCommand("getTelemetry-2"));
		assertEquals(0f, none.rotation.m00, 0f);
		assertEquals(0f, none.mainRotRpm, 0f);
		com.cyvotia.plane.PlaneModel plane = new com.cyvotia.plane.PlaneModel(sim);
		plane.planeData.updateFactor = 0.5f;
		plane.rigidBody.getPosition().set(7, 8, 9);
		sim.connection = plane;
		sim.lastThrottle = 1;
		RotorState flown = client.parseTelemetry(client.sendCommand("getTelemetry-2"));
		assertEquals(8f, flown.speed.y, 0f);
		assertEquals(0.5f, flown.stopEngineFlag, 0f);
		assertEquals(0f, flown.mainRotRpm, 0f);
		sim.connection = heli;
		sim.lastThrottle = 0;
		// a dropped client ends its listener; a new one is served
		client.disconnect();
		TelemetryClient next = connect();
		assertEquals("server echo: >>>echo again", next.sendCommand("echo again"));
		next.disconnect();
		// no server on the port: the client says so and sends nothing
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		TelemetryClient offline = new TelemetryClient();
		offline.connect("localhost", closed.getLocalPort());
		assertFalse(offline.connected);
		assertNull(offline.sendCommand("echo"));
		offline.disconnect();
	}
}
