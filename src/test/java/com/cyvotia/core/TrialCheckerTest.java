package com.cyvotia.core;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.net.ServerSocket;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.SocketClient;
import com.cyvotia.ui.ClearView;
import com.cyvotia.ui.StatusBar;

/** The trial as the start joins it: ClearView builds the FlightModel and its TrialChecker over the licence store. */
public class TrialCheckerTest {

	static ClearView view;

	@BeforeClass
	public static void freshStore() throws Exception {
		// The registry stand-in keeps its file under user.home, fixed when it is first used.
		Headless.tempHome();
		view = new ClearView();
	}

	/** A new checker over the same store, as a restart would make. */
	TrialChecker restart() {
		view.context.config = new TrialChecker(view);
		view.context.config.checkVersion();
		return view.context.config;
	}

	@Test
	public void freshStoreStartsTheTrial() {
		TrialChecker trial = restart();
		assertEquals(1f, trial.status, 0f);
		assertEquals(900f, trial.remaining, 0f);
		assertEquals("900", trial.settings.read("v001"));
		assertEquals("2", trial.settings.read("v002"));
		assertFalse(view.context.isAllowedModel("SomeOtherModel"));
		assertTrue(view.context.isAllowedModel("Raptor60Easy"));
	}

	@Test
	public void activationCodesAreRefused() {
		LicenceManager licence = new LicenceManager();
		assertFalse(licence.activate("1234-5678-9012"));
		assertFalse(licence.activate(licence.getComputerId()));
		assertFalse(licence.isActivated());
		assertFalse(licence.isLicensed());
		assertEquals(1f, restart().status, 0f);
	}

	@Test
	public void countsOnlyWhileTheElevatorMovesOffline() throws Exception {
		TrialChecker trial = restart();
		FlightModel model = view.context;
		model.thrInput = 0f;
		model.eleInput = 0f;
		assertEquals(0, trial.updateState(10f));
		assertEquals(900f, trial.remaining, 0f);

		model.eleInput = 0.5f;
		assertEquals(0, trial.updateState(10f));
		assertEquals(890f, trial.remaining, 0.001f);

		// a setup dialog open: no count
		model.thrInput = 1f;
		assertEquals(0, trial.updateState(10f));
		assertEquals(890f, trial.remaining, 0.001f);
		model.thrInput = 0f;

		// online: no count
		ServerSocket server = new ServerSocket(0);
		model.model = new SocketClient(model, "localhost", server.getLocalPort());
		model.model.connect("localhost", server.getLocalPort());
		assertTrue(model.model.isConnected());
		assertEquals(0, trial.updateState(10f));
		assertEquals(890f, trial.remaining, 0.001f);
		model.model.close();
		server.close();
		model.model = null;
		model.eleInput = 0f;
	}

	@Test
	public void endOfTheTrialIsReported() throws Exception {
		// The first report shows the end message in the message bar, a window.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		TrialChecker trial = restart();
		FlightModel model = view.context;
		Frame frame = new Frame();
		frame.setSize(400, 300);
		frame.setVisible(true);
		model.uiHandler = new StatusBar(frame, "", false, model);
		model.thrInput = 0f;
		model.eleInput = 0.5f;
		trial.remaining = 1f;
		assertTrue(trial.updateState(2f) > 0);
		assertTrue(trial.updateState(2f) > 0);
		model.eleInput = 0f;
		// the message bar shows on the Swing thread
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals(1, model.menuIndex);
		frame.dispose();
	}
}
