package com.cyvotia.plane;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.heli.LogWriter;

public class PlaneRulesTest {

	/** The params are found through the class path, so the temporary folder lies in one of its folders. */
	@Rule
	public TemporaryFolder folder = Headless.classpathFolder();

	static String[] lines(PlaneData d) {
		LogWriter w = new LogWriter("params");
		w.setWriter(null);
		d.writeParamLines(w);
		String[] l = w.getLines();
		Arrays.sort(l);
		return l;
	}

	/** The sectioned params file, as the setup dialog saves it: every key written is read back under its own name. */
	@Test
	public void paramsRoundTrip() throws Exception {
		FlightModel ctx = new FlightModel();
		ctx.connection = new BaseLandscape(ctx);
		ctx.connection.setModelSubtype(6);
		File model = folder.newFolder("model");
		FileWriter w = new FileWriter(new File(model, "params.txt"));
		w.write("#begin params\nverNumber 6\n#end params\n");
		w.close();
		String path = folder.getRoot().getName() + "/model";

		PlaneData written = new PlaneData(ctx);
		written.readParamsSectioned(path, "/params.txt");
		int i = 0;
		for (Field f : PlaneData.class.getFields())
			if (f.getType() == float.class && !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
					&& !f.getName().equals("verNumber"))
				f.setFloat(written, 100 + i++);
		written.writeParamsSectioned(path, "/params.txt");

		PlaneData read = new PlaneData(ctx);
		read.readParamsSectioned(path, "/params.txt");
		assertArrayEquals(lines(written), lines(read));
	}

	/** A reset places the body and predicts a step of its velocity; a turn and a move make the world matrix and its inverse. */
	@Test
	public void bodyPose() {
		FlightModel ctx = new FlightModel();
		ctx.bias = 0.02f;
		RigidBody body = new RigidBody(ctx, new PlaneData(ctx));
		body.setInitialState(new Point3f(1, 2, 3), new Point3f(), new Point3f(), new Vector3f(10, 0, 0));
		assertEquals(new Point3f(1.2f, 2, 3), body.predictedPosition);
		assertEquals(new Point3f(1, 2, 3), body.lastPosition);

		body.rotate(new Vector3f(0, (float) Math.PI / 2, 0));
		body.setPosition(new Point3f(5, 0, 0));
		Vector3f nose = new Vector3f(-1, 0, 0);
		body.getWorldMatrix().transform(nose);
		assertEquals(0f, nose.x, 1e-5f);
		assertEquals(1f, Math.abs(nose.z), 1e-5f);
		Point3f p = new Point3f(-1, 0, 0);
		body.getWorldMatrix().transform(p);
		body.getInverseWorldMatrix().transform(p);
		assertEquals(-1f, p.x, 1e-5f);
		assertEquals(0f, p.z, 1e-5f);
		Matrix4f both = new Matrix4f(body.getWorldMatrix());
		both.mul(body.getInverseWorldMatrix());
		Matrix4f identity = new Matrix4f();
		identity.setIdentity();
		assertTrue(both.epsilonEquals(identity, 1e-5f));
	}

	/** A gust's force rises to its share of the wind and falls back to none: the wind and the thermal never leave their range. */
	@Test
	public void gustsStayWithinTheirShare() {
		FlightModel ctx = new FlightModel();
		ctx.bias = 0.1f;
		ctx.mainMenu.windSpeed = 10;
		ctx.mainMenu.windGusts = 50;
		ctx.mainMenu.thermalSpeed = 4;
		ctx.mainMenu.thermalTurbulence = 50;
		SuspensionModel wind = new SuspensionModel();
		for (int i = 0; i < 600; i++) {
			wind.update(ctx);
			assertTrue(i + ": " + wind.forceVector, wind.forceVector.x >= 4.999f && wind.forceVector.x <= 10.001f);
			assertTrue(i + ": " + wind.forceVector, wind.forceVector.y >= -4.001f && wind.forceVector.y <= -1.999f);
		}
	}

	/** An armed crash timer runs ready, armed, impact for its phase time, recover for its phase length, done, then rests. */
	@Test
	public void crashTimerPhases() {
		CrashTimer t = new CrashTimer();
		t.restart();
		assertEquals(t.stateArmed, t.advance(0.5f), 0f);
		assertEquals(t.stateImpact, t.advance(0.5f), 0f);
		for (int i = 0; i < 3; i++)
			assertEquals(t.stateImpact, t.advance(0.5f), 0f);
		assertEquals(t.stateRecover, t.advance(0.5f), 0f);
		for (int i = 0; i < 4; i++)
			assertEquals(t.stateRecover, t.advance(0.5f), 0f);
		assertEquals(t.stateDone, t.advance(0.5f), 0f);
		assertEquals(0f, t.advance(0.5f), 0f);
		assertEquals(0f, t.advance(0.5f), 0f);
		assertEquals(t.initialPhaseTime, t.phaseTime, 0f);
	}
}
