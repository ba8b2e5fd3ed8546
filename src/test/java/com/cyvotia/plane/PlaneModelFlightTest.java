package com.cyvotia.plane;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.Task;
import com.cyvotia.heli.RCModel;

public class PlaneModelFlightTest {

	static FlightModel ctx;

	/** The models are found through the class path, so the temporary model folder lies in one of its folders. */
	@Rule
	public TemporaryFolder folder = Headless.classpathFolder();

	@BeforeClass
	public static void context() throws Exception {
		// the field is loaded before the model, and gives the physics its ground
		ctx = Headless.fieldContext();
		ctx.texturePath = ctx.skyPath + ctx.parkName;
	}

	/** A model folder as the setup writes it: params.txt and the shipped plane's data/Model.ac. */
	RCModel load(int subtype, String params) throws Exception {
		return load(subtype, params, null);
	}

	/** With an fmodel text, that file gives the part-based model its parts. */
	RCModel load(int subtype, String params, String fmodel) throws Exception {
		File models = folder.newFolder();
		File model = new File(models, "Plane");
		new File(model, "data").mkdirs();
		Files.copy(Paths.get(ClassLoader.getSystemResource("models/AileronTrainer/data/Model.ac").toURI()),
				new File(model, "data/Model.ac").toPath());
		// the part-based model reads its parts from fmodel.ac
		if (fmodel == null)
			Files.copy(new File(model, "data/Model.ac").toPath(), new File(model, "data/fmodel.ac").toPath());
		else
			Files.write(new File(model, "data/fmodel.ac").toPath(), fmodel.getBytes());
		// on the physics engine the model stands and rolls on its collision body's main gear (here the fuselage)
		String body = new String(Files.readAllBytes(new File(model, "data/Model.ac").toPath()));
		Files.write(new File(model, "data/colbody.ac").toPath(), body.replace("\"fuselage\"", "\"maingear\"").getBytes());
		FileWriter w = new FileWriter(new File(model, "params.txt"));
		w.write("modelType 1\nverNumber " + subtype + "\nparamModelName Model.ac\n" + params);
		w.close();
		ctx.loaderView.addLandscape2("field", new com.jme.scene.Node("field")); // a new physics space, as a field load gives
		return Headless.loadModel(ctx, folder.getRoot().getName() + "/" + models.getName() + "/", "Plane");
	}

	/** A shipped model, on a new field's physics space. */
	RCModel loadShipped(String name) throws Exception {
		ctx.loaderView.addLandscape2("field", new com.jme.scene.Node("field"));
		return Headless.loadModel(ctx, "models/", name);
	}

	/** A plain load of the subtype: the shipped AT-6 Harvard flies PlaneModel3 (verNumber 5). */
	RCModel load(int subtype) throws Exception {
		return subtype == 5 ? loadShipped("AT-6 Harvard") : load(subtype, "");
	}

	/** Ticks of MainControl2's fixed-step loop, a frame of one period each. */
	void run(BaseLandscape m, int steps) {
		for (int i = 0; i < steps; i++) {
			ctx.timeStep = ctx.period;
			ctx.bias = ctx.period * ctx.mass;
			m.update(null);
			m.render(null);
		}
	}

	/** The nose's direction in the world: the models fly along body -x. */
	static Vector3f nose(RCModel m) {
		Vector3f n = new Vector3f(-1, 0, 0);
		m.modelUpdater.getRotation().transform(n);
		return n;
	}

	/** Loads the model, rolls it at full throttle, then holds the elevator; returns the nose's rise. */
	float pitchWith(int subtype, float elevator) throws Exception {
		RCModel m = load(subtype);
		ctx.dataTask.throttle = 1f;
		ctx.dataTask.elevator = 0f;
		run(m, 200);
		float before = nose(m).y;
		ctx.dataTask.elevator = elevator;
		run(m, 50);
		ctx.dataTask.elevator = 0f;
		return nose(m).y - before;
	}

	/** Ground, thrust and elevator, as the frame loop drives the model picked by the params' subtype. */
	void fly(int subtype, boolean elevatorPitches) throws Exception {
		RCModel m = load(subtype);
		RigidBody body = m.modelUpdater;
		ctx.dataTask.elevator = 0f;

		// no thrust: the wheels (on the physics engine, the collision body's gear) hold it where it stands
		ctx.dataTask.throttle = -1f;
		run(m, 100);
		Point3f start = new Point3f(body.predictedPosition);
		run(m, 100);
		assertEquals(0f, start.distance(body.predictedPosition), 0.005f);
		assertTrue(start.y > 0.05f);

		// full throttle: it rolls off along its heading, faster and faster
		ctx.dataTask.throttle = 1f;
		Vector3f heading = nose(m);
		run(m, 50);
		Vector3f moved = new Vector3f(body.predictedPosition);
		moved.sub(start);
		float speed = body.speed;
		run(m, 50);
		assertTrue(moved.length() > 1f);
		assertTrue(moved.dot(heading) > 0.95f * moved.length());
		assertTrue(body.speed > speed);

		// the elevator pitches the nose one way or the other
		if (!elevatorPitches)
			return;
		float level = pitchWith(subtype, 0f);
		float up = pitchWith(subtype, 1f) - level;
		float down = pitchWith(subtype, -1f) - level;
		assertTrue(up * down < 0);
		assertTrue(Math.abs(up - down) > 0.01f);
	}

	@Test
	public void planeModel() throws Exception {
		// With PlaneData's default control coefficients (elevCoef 1) the elevator barely moves the nose; see sticksTurnTheModelAsThePilotExpects.
		fly(0, false);
	}

	@Test
	public void planeModel3() throws Exception {
		fly(5, true);
		// the shipped AT-6 Harvard rolls on its gear and, with the elevator held up, leaves the ground
		RCModel m = load(5);
		ctx.dataTask.throttle = -1f;
		ctx.dataTask.elevator = 0f;
		run(m, 100);
		ctx.dataTask.throttle = 1f;
		run(m, 300);
		float ground = m.modelUpdater.predictedPosition.y;
		ctx.dataTask.elevator = -1f;
		run(m, 100);
		ctx.dataTask.elevator = 0f;
		assertTrue(m.modelUpdater.predictedPosition.y > ground + 1f);
	}

	/** In the air at 15 m/s along the nose (the model's own start pose and speed), with the control coefficients the easy setup gives. */
	static final String AIRBORNE = "useModelInitPos 1\ninitModelPos 0 30 0\ninitModelRot 0 0 0\ninitSpeedVect -15 0 0\n"
			+ "elevCoef 90\nelevWashCoef 30\nruderCoef 40\nruderWashCoef 80\n";

	/** A plane start stored with the field overrides the model's own start, and leaves the model's start speed (which the setup saves) as it was. */
	@Test
	public void fieldStartKeepsTheModelsStartSpeed() throws Exception {
		for (int subtype : new int[] { 0, 5 }) {
			ctx.mainMenu.initPlanePos = new Point3f(0, 30, 0);
			ctx.mainMenu.initPlaneRotMat = new javax.vecmath.Matrix3f(1, 0, 0, 0, 1, 0, 0, 0, 1);
			ctx.mainMenu.initPlaneSpeedVect = new Vector3f(-5, 0, 0);
			try {
				assertEquals(new Vector3f(-15, 0, 0), load(subtype, AIRBORNE).planeData.initSpeedVect);
			} finally {
				ctx.mainMenu.initPlanePos = null;
				ctx.mainMenu.initPlaneRotMat = null;
				ctx.mainMenu.initPlaneSpeedVect = null;
			}
		}
	}

	/** In orbit mode (specialMode 2) the aileron stick moves the model 20 units a second. */
	@Test
	public void orbitModeMovesAtTheStickSpeed() throws Exception {
		RCModel m = load(0, "useModelInitPos 1\ninitModelPos 5 30 5\nspecialMode 2\n");
		ctx.dataTask.throttle = 0f;
		ctx.dataTask.aileron = 1f;
		run(m, 1);
		float path = 0;
		for (int i = 0; i < 50; i++) {
			Point3f last = new Point3f(m.modelUpdater.predictedPosition);
			run(m, 1);
			path += last.distance(m.modelUpdater.predictedPosition);
		}
		ctx.dataTask.aileron = 0f;
		assertEquals(20f * 50 * ctx.bias, path, 0.1f);
	}

	/** At full throttle, 0.3 s of one stick (0 elevator, 1 aileron, 2 rudder): how far the nose rises, the model rolls right and the nose turns right. */
	float[] turnWith(int subtype, int stick, float value) throws Exception {
		RCModel m = load(subtype, AIRBORNE);
		ctx.dataTask.throttle = 1f;
		run(m, 20);
		Vector3f nose = nose(m), right = new Vector3f(0, 0, -1);
		m.modelUpdater.getRotation().transform(right);
		float[] sticks = new float[3];
		sticks[stick] = value;
		ctx.dataTask.elevator = sticks[0];
		ctx.dataTask.aileron = sticks[1];
		ctx.dataTask.rudder = sticks[2];
		run(m, 30);
		ctx.dataTask.elevator = ctx.dataTask.aileron = ctx.dataTask.rudder = 0f;
		Vector3f now = new Vector3f(0, 0, -1);
		m.modelUpdater.getRotation().transform(now);
		return new float[] { nose(m).y - nose.y, right.y - now.y, nose(m).dot(right) };
	}

	/**
	 * The sticks as the keys give them (up and right negative): elevator up lifts the nose, aileron right rolls the
	 * model right, rudder right turns the nose right, and the opposite stick the other way.
	 */
	@Test
	public void sticksTurnTheModelAsThePilotExpects() throws Exception {
		// verNumber 0 (the shipped trainer's) and verNumber 4, whose force steps PlaneModel3 also takes
		for (int subtype : new int[] { 0, 4 }) {
			for (int stick = 0; stick < 3; stick++) {
				float toward = turnWith(subtype, stick, -1f)[stick], away = turnWith(subtype, stick, 1f)[stick];
				assertTrue(subtype + "/" + stick + ": " + toward + " " + away, toward > away + 0.01f);
				if (stick > 0)
					assertTrue(subtype + "/" + stick + ": " + toward + " " + away, toward > 0.005f && away < -0.005f);
			}
		}
	}

	/**
	 * The display model the renderer loaded from the shipped Model.ac draws each stick on its own surfaces, as the
	 * frame hands the sticks on: the aileron turns the ailerons, the elevator the elevator, the rudder the rudder.
	 */
	@Test
	public void displayedSurfacesFollowTheirSticks() throws Exception {
		RCModel m = load(0, "");
		com.cyvotia.heli.ModelJme display = (com.cyvotia.heli.ModelJme) m.getRenderer().getModel();
		String[] surfaces = { "LAeleron_rot", "Elevator_rot", "Ruder_rot" };
		for (int stick = 0; stick < 3; stick++) {
			ctx.dataTask.aileron = stick == 0 ? 1f : 0f;
			ctx.dataTask.elevator = stick == 1 ? 1f : 0f;
			ctx.dataTask.rudder = stick == 2 ? 1f : 0f;
			run(m, 1);
			display.nextFrame(null);
			display.animateAllParts();
			for (int s = 0; s < 3; s++) {
				float w = ((com.jme.scene.Spatial) display.namedNodes.get(surfaces[s])).getLocalRotation().w;
				assertEquals(stick + " " + surfaces[s], s == stick, Math.abs(w) < 0.99f);
			}
		}
		ctx.dataTask.aileron = ctx.dataTask.rudder = 0f;
	}

	/** A group whose marker gives the part its frame (x and y axes given), holding the meshes given. */
	static String part(String name, String x, String y, int meshes) {
		return "OBJECT group\nname \"" + name + "\"\nkids " + (meshes + 1) + "\nOBJECT group\nname \"XYZGroup\"\nkids 4\n"
				+ point("OCoord", "0 0 0") + point("XCoord", x) + point("YCoord", y) + point("ZCoord", "0 0 1");
	}

	static String quad(String name, float halfChord, float halfSpan) {
		return "OBJECT poly\nname \"" + name + "\"\nnumvert 4\n" + -halfChord + " 0 " + -halfSpan + "\n" + halfChord + " 0 "
				+ -halfSpan + "\n" + halfChord + " 0 " + halfSpan + "\n" + -halfChord + " 0 " + halfSpan
				+ "\nnumsurf 1\nSURF 0x20\nmat 0\nrefs 4\n0 0 0\n1 1 0\n2 1 1\n3 0 1\nkids 0\n";
	}

	static String point(String name, String xyz) {
		return "OBJECT poly\nname \"" + name + "\"\nnumvert 1\n" + xyz + "\nnumsurf 0\nkids 0\n";
	}

	/** A fuselage, a wing and a propeller; the propeller's engine takes the transmitter's throttle through the receiver. */
	static final String FMODEL = "AC3Db\nMATERIAL \"grey\" rgb 0.5 0.5 0.5  amb 0.2 0.2 0.2  emis 0 0 0  spec 0 0 0  shi 10  trans 0\n"
			+ "OBJECT world\nkids 3\n" + quad("Fuselage", 0.5f, 0.05f)
			+ part("Wing", "1 0 0", "0 1 0", 1) + quad("wing", 0.1f, 0.6f)
			// the propeller's shaft (its y axis) along the nose, body -x
			+ part("Propeller", "0 1 0", "-1 0 0", 0);
	static final String PARTS = "#begin params\nmodelType 1\nverNumber 6\nparamModelName Model.ac\n"
			+ "modelTransmiters Tx\nmodelReceivers Rx\nmodelMotors Engine\n#end params\n"
			+ "#begin receiver.Rx\ninputName Tx\ninputType transmiter\n#end receiver.Rx\n"
			+ "#begin motor.Engine\ninputThrotChanel 3\ninputThrotName Rx\ninputThrotType receiver\n#end motor.Engine\n"
			+ "#begin propeller.Propeller\ninputMotorName Engine\ninputMotorType motor\n#end propeller.Propeller\n";

	/**
	 * PlaneModel2 builds its parts from fmodel.ac and params.txt, and writes params.txt back with every part's
	 * parameters; the file it wrote gives the same model. The throttle drives the engine, the engine the propeller,
	 * whose thrust pulls the model along its heading.
	 */
	@Test
	public void planeModel2() throws Exception {
		load(6, PARTS, FMODEL);
		String written = new String(Files.readAllBytes(Paths.get(ClassLoader.getSystemResource(ctx.customPath + "/params.txt").toURI())));
		RCModel m = load(6, written, FMODEL);
		RigidBody body = m.modelUpdater;
		ctx.dataTask.throttle = -1f;
		run(m, 100);
		Point3f start = new Point3f(body.predictedPosition);
		Vector3f heading = nose(m);
		ctx.dataTask.throttle = 1f;
		run(m, 200);
		Vector3f moved = new Vector3f(body.predictedPosition);
		moved.sub(start);
		assertTrue(moved.length() > 2f);
		assertTrue(moved.dot(heading) > 0.95f * moved.length());
	}

	/**
	 * Space posts the reset task; PlaneModel2 answers it as PlaneModel3 does: Honey Bee FP, flown up and tumbling
	 * down with the throttle cut, stands at its start again, upright and heading as it started, and stays so.
	 */
	@Test
	public void resetPutsTheModelBackAtItsStart() throws Exception {
		RCModel m = loadShipped("Honey Bee FP");
		Point3f start = new Point3f(m.modelUpdater.predictedPosition);
		Vector3f heading = nose(m);
		ctx.dataTask.throttle = 1f;
		ctx.dataTask.aileron = 1f;
		run(m, 300);
		ctx.dataTask.throttle = -1f;
		ctx.dataTask.aileron = 0f;
		run(m, 100);
		assertTrue(start.distance(m.modelUpdater.predictedPosition) > 1f);
		m.update(new Task(Task.RESET));
		assertEquals(0f, start.distance(m.modelUpdater.predictedPosition), 0.01f);
		run(m, 50);
		Vector3f up = new Vector3f(0, 1, 0);
		m.modelUpdater.getRotation().transform(up);
		assertTrue(up.y > 0.99f);
		assertTrue(nose(m).dot(heading) > 0.999f);
	}

	/**
	 * A model switch (File > Load Plane) leaves nothing behind: PlaneModel3 flown in the air, detached and loaded again
	 * answers the sticks as it did the first time (the field's ground level stays where it was).
	 */
	@Test
	public void modelSwitchLeavesNoState() throws Exception {
		float[] first = turnWith(5, 0, 1f);
		ctx.connection.onDetach();
		assertArrayEquals(first, turnWith(5, 0, 1f), 1e-5f);
	}

	/** Setup > Plane Auto Pilot saves an aileron gain typed as 150 % at its 100 % limit. */
	@Test
	public void autoPilotGainIsSavedWithinItsLimit() throws Exception {
		org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		load(0);
		com.cyvotia.ui.AutoPilotSetupDialog2 dialog = new com.cyvotia.ui.AutoPilotSetupDialog2(ctx);
		((javax.swing.JTextField) dialog.getContentPane().getComponent(5)).setText("150"); // the aileron field
		dialog.applySettings();
		dialog.dispose();
		String saved = new String(Files.readAllBytes(Paths.get(ClassLoader.getSystemResource(ctx.customPath + ctx.paramsFile).toURI())));
		assertTrue(saved.contains("apilotAelGain 1.0"));
	}

	/** An ended trial cuts the thrust (TrialChecker's check under the names each model calls). */
	@Test
	public void trialEndCutsThrust() throws Exception {
		for (int subtype : new int[] { 0, 5, 6 }) {
			try {
				ctx.config.remaining = 0f;
				RCModel m = subtype == 6 ? load(6, PARTS, FMODEL) : load(subtype);
				ctx.dataTask.throttle = 1f;
				run(m, 100);
				assertTrue(m.modelUpdater.speed < 0.5f);
			} finally {
				ctx.config.remaining = 900f;
				ctx.config.active = 0f;
			}
		}
	}
}
