/*
 * Tests SocketClient against real local sockets. The first test runs a TcpServer for a second
 * FlightModel on a daemon thread, queues two samples on the pilot's side and ticks the client,
 * advancing simTime, until it connects. It then finds the mirrored model in the remote model's ui.
 * The second test shows that a refused connection and a server that closes each accepted socket
 * leave the client unconnected, and that a new attempt comes only with a new whole second.
 */
package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import com.cyvotia.control.FlightModel;

/** SocketClient mirrors this pilot's model onto a TcpServer: the model name each whole second, the queued samples every tick. */
public class SocketClientTest {

	/**
	 * Binding port 0 lets the system pick a free port, and closing it leaves that number for the
	 * server.
	 */
	static int freePort() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		return port;
	}

	@Test
	public void sendsTheModelAndItsSamplesToTheServer() throws Exception {
		FlightModel remote = new FlightModel();
		int port = freePort();
		Thread t = new Thread(new TcpServer(remote, port));
		t.setDaemon(true);
		t.start();

		FlightModel sim = new FlightModel();
		SocketClient client = new SocketClient(sim, "localhost", port);
		sim.queueSample(new float[] { 0.5f, 1f, 2f });
		sim.queueSample(new float[] { 0.5f, 4f, 5f });
		// Each tick starts a new whole second, so each one may connect; 500 tries bound the wait.
		for (int i = 0; i < 500 && !client.isConnected(); i++) {
			sim.simTime++;
			client.tick();
		}
		assertTrue(client.isConnected());
		assertNull(sim.pollSampleAsText());

		RCModel shown = null;
		// Server names are "srv" followed by an index from 0 to remote.state.
		for (int i = 0; i <= remote.state && shown == null; i++) shown = remote.ui.findModel("srv" + i, sim.defaultModel);
		assertNotNull(shown);
		assertEquals(2f, shown.getEntryCount(), 0f);
		// Entry 1 holds the second sample, whose last value, 5, shows in column 3.
		assertEquals("setModelPosition-2", shown.getEntry(1)[0]);
		assertEquals("5.0", shown.getEntry(1)[3]);

		client.running = false;
		client.close();
		assertFalse(client.isConnected());
	}

	/** No server, then a server that hangs up at once: nothing is thrown, and only the next whole second connects again. */
	@Test
	public void noServerAndLostConnection() throws Exception {
		FlightModel sim = new FlightModel();
		final ServerSocket server = new ServerSocket(0);
		int port = server.getLocalPort();
		SocketClient client = new SocketClient(sim, "localhost", port);
		// Nothing listens on the port once it is closed, so the connect at simTime 1 is refused.
		server.close();
		sim.simTime = 1;
		client.tick();
		assertFalse(client.isConnected());
		assertNull(client.sendCommand("echo"));

		final ServerSocket hangUp = new ServerSocket(port);
		final int[] accepted = { 0 };
		Thread t = new Thread() {
			public void run() {
				try {
					while (true) {
						hangUp.accept().close();
						synchronized (accepted) { accepted[0]++; }
					}
				} catch (Exception e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
		sim.simTime = 2;
		client.tick();
		assertFalse(client.isConnected());
		// A second tick in the same second makes no attempt, so the accept loop counts two
		// connections: one at second 2 and one at second 3.
		client.tick();
		sim.simTime = 3;
		client.tick();
		assertFalse(client.isConnected());
		hangUp.close();
		// Closing hangUp makes accept throw and ends the loop, so the count is final once join
		// returns.
		t.join(2000);
		assertEquals(2, accepted[0]);
	}
}
