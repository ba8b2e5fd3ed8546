package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.vecmath.Matrix3f;
import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;

/**
 * The heli models as the program runs them: Landscape.loadModel picks the class from the model's
 * params.txt and loads it, the frame loop activates it and steps it with the fixed time step, the
 * pilot's sticks reach it through GamePadControl.
 */
public class HeliModelFlightTest {

	static FlightModel ctx;

	/** Models are found through the class path, so the model folder lies in one of its folders. */
	@Rule
	public TemporaryFolder folder = Headless.classpathFolder();

	@BeforeClass
	public static void context() throws Exception {
		ctx = Headless.fieldContext();
	}

	/** A model folder with params.txt and the default heli's body, loaded and activated. */
	RCModel load(int verNumber) throws Exception {
		return load(verNumber, "");
	}

	RCModel load(int verNumber, String params) throws Exception {
		File model = new File(folder.getRoot(), "Heli");
		if (!model.exists()) {
			new File(model, "data").mkdirs();
			Files.copy(Paths.get(ClassLoader.getSystemResource("models/Raptor60Easy/data/body.ac").toURI()),
					new File(model, "data/body.ac").toPath());
			FileWriter w = new FileWriter(new File(model, "params.txt"));
			w.write("modelType 0\nverNumber " + verNumber + "\n" + params);
			w.close();
		}
		ctx.loaderView.addLandscape2("field", new com.jme.scene.Node("field")); // a new physics space, as a field load gives
		return Headless.loadModel(ctx, folder.getRoot().getName() + "/", "Heli");
	}

	/** Ticks of MainControl2's fixed-step loop with the collective/throttle stick at the given value. */
	float fly(RCModel m, float stick, int ticks) {
		ctx.dataTask.throttle = stick;
		for (int i = 0; i < ticks; i++) {
			ctx.bias = ctx.period * ctx.mass;
			m.update(null);
			m.render(null);
		}
		float y = m.modelUpdater.predictedPosition.y;
		assertFalse(Float.isNaN(y));
		return y;
	}

	/**
	 * Stick down the model rests on its skids while the rotor spins up; stick up it lifts off and
	 * climbs. Once the trial has ended the check zeroes the lift and it stays on the ground.
	 */
	void climbsAndStopsWhenTheTrialEnds(int verNumber, Class<?> type) throws Exception {
		climbsAndStopsWhenTheTrialEnds(verNumber, "", type);
	}

	void climbsAndStopsWhenTheTrialEnds(int verNumber, String params, Class<?> type) throws Exception {
		RCModel m = load(verNumber, params);
		assertSame(type, m.getClass());
		float ground = m.modelUpdater.predictedPosition.y;
		assertEquals(ground, fly(m, -1f, 200), 0.05f);
		assertTrue(fly(m, 1f, 300) > ground + 1f);

		float remaining = ctx.config.remaining;
		try {
			ctx.config.remaining = 0;
			m = load(verNumber, params);
			assertEquals(ground, fly(m, 1f, 500), 0.05f);
		} finally {
			ctx.config.remaining = remaining;
			ctx.config.active = 0;
		}
	}

	@Test
	public void modelBaseFlies() throws Exception {
		climbsAndStopsWhenTheTrialEnds(0, ModelBase.class);
	}

	/** params.txt is sorted before it is read, so a blank line comes first: it is passed over and the keys are read. */
	@Test
	public void blankParamsLineIsPassedOver() throws Exception {
		assertEquals(55f, ((ModelBase) load(0, "\ncyclicPower 55\n")).cyclicPower, 0f);
	}

	@Test
	public void heliModel3Flies() throws Exception {
		climbsAndStopsWhenTheTrialEnds(1, HeliModel3.class);
	}

	/** Climbing at a ceiling set a metre above the ground, the body is held under it. */
	@Test
	public void heliModel3IsHeldUnderTheCeiling() throws Exception {
		RCModel m = load(1);
		float ceiling = m.modelUpdater.predictedPosition.y + 1f, y2 = ctx.mainMenu.gymY2;
		try {
			ctx.mainMenu.gymY2 = ceiling;
			for (int i = 0; i < 300; i++)
				assertTrue(fly(m, 1f, 1) <= ceiling);
		} finally {
			ctx.mainMenu.gymY2 = y2;
		}
	}

	@Test
	public void heliModelFlies() throws Exception {
		climbsAndStopsWhenTheTrialEnds(4, "physicsMode 0\nrotorInertia 32.4\n", HeliModel.class);
	}

	@Test
	public void heliModel4Flies() throws Exception {
		climbsAndStopsWhenTheTrialEnds(5, "physicsMode 0\nrotorInertia 32.4\n", HeliModel4.class);
	}

	/**
	 * With no physicsMode line HeliModel4 and HeliModel2 fly on the physics engine: the body rests on the field's
	 * ground box, climbs under collective, answers the sticks and stays down once the trial has ended.
	 */
	@Test
	public void heliModel4FliesOnThePhysicsEngine() throws Exception {
		climbsAndStopsWhenTheTrialEnds(5, "rotorInertia 32.4\n", HeliModel4.class);
		answersTheSticks(5, "rotorInertia 32.4\n", HeliModel4.class);
	}

	@Test
	public void heliModel2FliesOnThePhysicsEngine() throws Exception {
		climbsAndStopsWhenTheTrialEnds(3, HeliModel2.class);
		answersTheSticks(3, "", HeliModel2.class);
	}

	/** Each frame hands the model's place to its rotor sound, which plays from there. */
	@Test
	public void heliModel4sSoundFollowsIt() throws Exception {
		RCModel m = load(5, "physicsMode 0\nrotorInertia 32.4\n");
		fly(m, 1f, 300);
		assertEquals(0f, m.listener.position.distance(m.modelUpdater.predictedPosition), 1e-4f);
	}

	/** GamePadControl's signs: the stick forward (up arrow) gives a positive elevator, right (right arrow, S) a negative aileron and rudder. */
	static final float FORWARD = 1, RIGHT = -1;
	static final int NOSE_DOWN = 0, ROLL_RIGHT = 1, YAW_RIGHT = 2, AHEAD = 3, RIGHTWARD = 4;

	/**
	 * Lifted off, the sticks held for a tenth of a second: the body's turn in that time and its drift
	 * 0.6 s later, in the pilot's terms. The bodies' axes (as the models' free-move modes move them):
	 * nose at -x, y up, right at -z; turns are post-multiplied in body axes.
	 */
	float[] stickResponse(int verNumber, String params, Class<?> type, float elevator, float aileron, float rudder)
			throws Exception {
		RCModel m = load(verNumber, params + "groundEffectCoef 0\n"); // no random ground-effect wobble
		assertSame(type, m.getClass());
		float ground = m.modelUpdater.predictedPosition.y;
		for (int i = 0; fly(m, 1f, 1) < ground + 0.5f; i++)
			assertTrue(i < 1000);
		Matrix3f start = new Matrix3f(m.modelUpdater.getRotation());
		Vector3f drift = new Vector3f(m.modelUpdater.getPosition());
		ctx.dataTask.elevator = elevator;
		ctx.dataTask.aileron = aileron;
		ctx.dataTask.rudder = rudder;
		fly(m, 0.3f, 10);
		Matrix3f turn = new Matrix3f();
		turn.mulTransposeLeft(start, m.modelUpdater.getRotation());
		ctx.dataTask.elevator = ctx.dataTask.aileron = ctx.dataTask.rudder = 0;
		fly(m, 0.3f, 60);
		drift.sub(m.modelUpdater.getPosition(), drift);
		start.transpose();
		start.transform(drift);
		return new float[] { (turn.m10 - turn.m01) / 2, (turn.m12 - turn.m21) / 2, (turn.m20 - turn.m02) / 2,
				-drift.x, -drift.z };
	}

	/**
	 * Against a run with neutral sticks: elevator forward pitches the nose down and the model moves
	 * ahead, aileron right rolls right and drifts right, rudder right yaws the nose right; each stick
	 * turns the body about its own axis only.
	 */
	void answersTheSticks(int verNumber, String params, Class<?> type) throws Exception {
		float[] neutral = stickResponse(verNumber, params, type, 0, 0, 0);
		float[] elevator = stickResponse(verNumber, params, type, FORWARD, 0, 0);
		float[] aileron = stickResponse(verNumber, params, type, 0, RIGHT, 0);
		float[] rudder = stickResponse(verNumber, params, type, 0, 0, RIGHT);
		turnsOnlyAbout(NOSE_DOWN, elevator, neutral);
		turnsOnlyAbout(ROLL_RIGHT, aileron, neutral);
		turnsOnlyAbout(YAW_RIGHT, rudder, neutral);
		assertTrue("elevator: ahead", elevator[AHEAD] - neutral[AHEAD] > 0.03f);
		assertTrue("aileron: drift right", aileron[RIGHTWARD] - neutral[RIGHTWARD] > 0.03f);
	}

	static void turnsOnlyAbout(int axis, float[] run, float[] neutral) {
		for (int i = 0; i < 3; i++)
			if (i == axis)
				assertTrue("turn " + i, run[i] - neutral[i] > 0.05f);
			else
				assertEquals("turn " + i, neutral[i], run[i], 0.01f);
	}

	@Test
	public void modelBaseAnswersTheSticks() throws Exception {
		answersTheSticks(0, "", ModelBase.class);
	}

	@Test
	public void heliModel3AnswersTheSticks() throws Exception {
		answersTheSticks(1, "", HeliModel3.class);
	}

	@Test
	public void heliModelAnswersTheSticks() throws Exception {
		answersTheSticks(4, "physicsMode 0\nrotorInertia 32.4\n", HeliModel.class);
	}

	@Test
	public void heliModel4AnswersTheSticks() throws Exception {
		answersTheSticks(5, "physicsMode 0\nrotorInertia 32.4\n", HeliModel4.class);
	}

	/**
	 * Stick auto-centring (Controller Setup's check box writes yawTrim): while it is on, each reset
	 * hands GamePadControl the task that takes the sticks' present positions as their centres.
	 */
	@Test
	public void resetRecentresTheSticksWhenAutoCentringIsOn() throws Exception {
		for (int verNumber : new int[] { 0, 3, 5 }) {
			RCModel m = load(verNumber, "physicsMode 0\nrotorInertia 32.4\n");
			for (float on = 0; on <= 1; on++) {
				ctx.yawTrim = on;
				while (ctx.dataTask.dequeue() != null)
					;
				m.update(new com.cyvotia.core.Task(com.cyvotia.core.Task.RESET));
				com.cyvotia.core.Task task = ctx.dataTask.dequeue();
				assertEquals(m.getClass().getName(), on == 1, task != null && task.kind == com.cyvotia.core.Task.VIEW_RESET);
			}
			deleteTree(new File(folder.getRoot(), "Heli"));
		}
		ctx.yawTrim = 0;
	}

	/**
	 * The flight model hands each frame's state to its ModelRenderer; the display model the renderer
	 * loaded (replay mode 4) takes its pose from that frame on its next frame.
	 */
	@Test
	public void displayModelFollowsTheFlightModel() throws Exception {
		RCModel m = load(0);
		ModelJme display = (ModelJme) m.getRenderer().getModel();
		assertEquals(4f, display.getSpeed(), 0f);
		fly(m, 1f, 300);
		display.nextFrame(null);
		assertTrue(display.active);
		assertEquals(0f, display.modelUpdater.predictedPosition.distance(m.modelUpdater.predictedPosition), 1e-4f);
		javax.vecmath.Matrix4f pose = m.modelUpdater.getWorldMatrix();
		assertTrue(pose.epsilonEquals(display.modelUpdater.getWorldMatrix(), 1e-5f));

		// the smoke-on task starts the engine smoke: particles under the display model's node
		display.updateModel(new com.cyvotia.core.Task(com.cyvotia.core.Task.SMOKE_ON));
		for (int i = 0; i < 20; i++)
			display.updateModel(null);
		assertTrue(aliveParticles(display.mainNode) > 0);
	}

	/**
	 * A reload (the field's, after a crash) caches its new display model while the one it replaces
	 * still awaits the frame loop's unload: each display model is cached under a name of its own.
	 */
	@Test
	public void reloadCachesItsNewDisplayModel() throws Exception {
		load(5);
		RCModel display = load(5).getRenderer().getModel();
		assertSame(display, ctx.ui.findModel(display.getServerName(), display.getModelType()));
	}

	static int aliveParticles(com.jme.scene.Spatial s) {
		int alive = 0;
		if (s instanceof com.jmex.effects.particles.ParticleMesh) {
			com.jmex.effects.particles.ParticleMesh mesh = (com.jmex.effects.particles.ParticleMesh) s;
			for (int i = 0; i < mesh.getNumParticles(); i++)
				if (mesh.getParticle(i).getStatus() == com.jmex.effects.particles.Particle.Status.Alive)
					alive++;
		}
		if (s instanceof com.jme.scene.Node && ((com.jme.scene.Node) s).getChildren() != null)
			for (com.jme.scene.Spatial c : ((com.jme.scene.Node) s).getChildren())
				alive += aliveParticles(c);
		return alive;
	}

	/**
	 * HelicopterSetupDialog sets the model's values, saves them with writeParams and reads them back
	 * with readParams. The saved file keeps selecting the same model class, and a second save gives
	 * the same file, so every written key is read under its own name.
	 */
	@Test
	public void setupSavesAndReloadsEachModelsParams() throws Exception {
		for (int verNumber : new int[] { 0, 3, 1, 5 }) {
			ModelBase params = (ModelBase) load(verNumber, "weathervaneCoef 2\n");
			String file = params.getModelPath() + params.getModelType() + "/params.txt";
			params.cyclicPower = 71;
			params.tailRotorPower = 42;
			params.governorRpm = 1700;
			params.modelWeight = 4.5f;
			params.mainBladesDiam = 1.3f;
			params.writeParams(file);
			byte[] saved = Files.readAllBytes(new File(folder.getRoot(), "Heli/params.txt").toPath());
			assertTrue(params.getClass().getName(), new String(saved).contains("weathervaneCoef 2.0"));

			params = (ModelBase) load(verNumber);
			params.readParams(file);
			String type = params.getClass().getName();
			assertEquals(type, 71f, params.cyclicPower, 0f);
			assertEquals(type, 42f, params.tailRotorPower, 0f);
			assertEquals(type, 1700f, params.governorRpm, 0f);
			assertEquals(type, 4.5f, params.modelWeight, 0f);
			assertEquals(type, 1.3f, params.mainBladesDiam, 0f);
			assertArrayEquals(new float[] { 0, verNumber }, SceneUtil.readModelParams(ctx.modelsAltPath, "Heli"), 0f);

			params.writeParams(file);
			assertEquals(type, new String(saved),
					new String(Files.readAllBytes(new File(folder.getRoot(), "Heli/params.txt").toPath())));
			new File(folder.getRoot(), "Heli/params.txt").delete();
			deleteTree(new File(folder.getRoot(), "Heli"));
		}
	}

	/** Setup > Helicopter Auto Pilot saves an aileron gain typed as 150 % at its 100 % limit. */
	@Test
	public void autoPilotGainIsSavedWithinItsLimit() throws Exception {
		org.junit.Assume.assumeFalse(java.awt.GraphicsEnvironment.isHeadless());
		load(0);
		com.cyvotia.ui.AutoPilotSetupDialog dialog = new com.cyvotia.ui.AutoPilotSetupDialog(ctx);
		((javax.swing.JTextField) dialog.getContentPane().getComponent(6)).setText("150"); // the aileron gain field
		dialog.applyEnabled();
		dialog.dispose();
		assertTrue(new String(Files.readAllBytes(new File(folder.getRoot(), "Heli/params.txt").toPath())).contains("apilotAelGain 1.0"));
	}

	static void deleteTree(File f) {
		File[] kids = f.listFiles();
		if (kids != null)
			for (File k : kids)
				deleteTree(k);
		f.delete();
	}
}
