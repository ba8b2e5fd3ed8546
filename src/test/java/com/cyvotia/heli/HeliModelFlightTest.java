package com.cyvotia.heli;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cyvotia.control.FlightModel;
import com.cyvotia.ui.ClearView;
import com.cyvotia.ui.StatusBar;
import com.jme.system.DisplaySystem;
import com.jme.system.dummy.DummySystemProvider;

public class HeliModelFlightTest {

	static FlightModel ctx;
	static File classpathRoot;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder(classpathRoot);

	@BeforeClass
	public static void context() throws Exception {
		classpathRoot = new File(ClassLoader.getSystemResource("").toURI());
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		DisplaySystem.setSystemProvider(new DummySystemProvider());
		ctx = new ClearView().context;
		Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		ctx.uiHandler = (StatusBar) ((sun.misc.Unsafe) f.get(null)).allocateInstance(StatusBar.class);
		ctx.loaderView.addLandscape2("field", new com.jme.scene.Node("field"));
	}

	RCModel load(int subtype) throws Exception {
		File model = new File(folder.getRoot(), "Heli");
		new File(model, "data").mkdirs();
		Files.copy(Paths.get(ClassLoader.getSystemResource("models/Raptor60Easy/data/body.ac").toURI()),
				new File(model, "data/body.ac").toPath());
		FileWriter w = new FileWriter(new File(model, "params.txt"));
		w.write("modelType 0\nverNumber " + subtype + "\n");
		w.close();
		ctx.modelsAltPath = folder.getRoot().getName() + "/";
		ctx.defaultModel = "Heli";
		ctx.customPath = ctx.modelsAltPath + ctx.defaultModel;
		Method loadModel = Landscape.class.getDeclaredMethod("loadModel");
		loadModel.setAccessible(true);
		loadModel.invoke(ctx.mainMenu);
		ctx.connection.onAttach();
		ctx.connection.onActivate();
		return (RCModel) ctx.connection;
	}

	void run(RCModel m, int steps) {
		for (int i = 0; i < steps; i++) {
			ctx.bias = ctx.period * ctx.mass;
			m.update(null);
			m.render(null);
			if (i % 20 == 0) System.out.println("step " + i + " pos " + m.modelUpdater.predictedPosition + " v " + m.modelUpdater.verticalVelocity + dump(m));
		}
	}

	static String dump(Object m) {
		StringBuilder b = new StringBuilder();
		for (String n : new String[] { "rotorRpm", "bladeRatio", "bladeForce", "cyclicInput", "collectiveInput", "throttleInput", "tailInput", "crashTimer", "rotorEnergy" }) {
			for (Class c = m.getClass(); c != null; c = c.getSuperclass()) {
				try {
					Field f = c.getDeclaredField(n);
					f.setAccessible(true);
					Object v = f.get(m);
					if (n.equals("crashTimer")) v = ((com.cyvotia.plane.CrashTimer) v).state + ":" + ((com.cyvotia.plane.CrashTimer) v).label;
					b.append(" " + n + "=" + v);
					break;
				} catch (Exception e) {
				}
			}
		}
		if (m instanceof RCModel) { RCModel r=(RCModel)m; javax.vecmath.Vector3f up=new javax.vecmath.Vector3f(0,1,0); r.modelUpdater.getWorldFrame().transform(up); b.append(" up="+up+" angT="+r.modelUpdater.angularTarget+" hi="+r.planeData.heliIndex+" sc="+java.util.Arrays.toString(r.planeData.pointScalars)); }
		return b.toString();
	}

	void fly(int subtype) throws Exception {
		RCModel m = load(subtype);
		System.out.println(subtype + " " + m.getClass() + " pos " + m.modelUpdater.predictedPosition);
		ctx.dataTask.throttle = 1f;
		run(m, 300);
		ctx.dataTask.throttle = -1f;
		run(m, 300);
	}

	@Test public void mb() throws Exception { fly(0); }
	@Test public void h4() throws Exception { fly(5); }
	@Test public void h() throws Exception { fly(4); }
	@Test public void h2() throws Exception { fly(3); }
	@Test public void h3() throws Exception { fly(1); }
}
