/*
 * Tests the static helpers of SceneUtil. Model folders are found as class path resources, so the
 * file tests write into a temporary folder under the test classes' root and pass its name as the
 * prefix. Apart from the number rules, loadLandscape is tested by the tasks it leaves on the
 * model's commandThread.
 */
package com.cyvotia.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.junit.Test;

import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.Landscape;

/** SceneUtil: the model and landscape loads, the params files, and the number rules every model uses. */
public class SceneUtilTest {

	/** A fresh folder on the system class path (the test classes' root), which the resource loaders search. */
	static File classPathFolder() throws Exception {
		// For a directory build the code source is the classes folder itself. Going through toURI
		// turns escapes such as %20 back into characters.
		File root = new File(SceneUtilTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		File dir = Files.createTempDirectory(root.toPath(), "tmp").toFile();
		// deleteOnExit deletes in the reverse order of registration. The files registered after
		// the folder are removed first, so the folder is empty when its turn comes.
		dir.deleteOnExit();
		return dir;
	}

	@Test
	public void readsModelTypeAndVersionOfTheShippedModels() {
		// The array is {modelType, verNumber}.
		assertArrayEquals(new float[] { 1f, 0f }, SceneUtil.readModelParams("models/", "AileronTrainer"), 0f);
		assertArrayEquals(new float[] { 0f, 0f }, SceneUtil.readModelParams("models/", "Raptor60Easy"), 0f);
		// no such model: zeros
		assertArrayEquals(new float[] { 0f, 0f }, SceneUtil.readModelParams("models/", "NoSuchModel"), 0f);
	}

	@Test
	public void modelParamsTakeTheExactKeyAndTheLastLine() throws Exception {
		File dir = classPathFolder();
		new File(dir, "M").mkdir();
		File params = new File(dir, "M/params.txt");
		params.deleteOnExit();
		// modelTypeOld is another key and is passed over, and the later modelType 3 replaces
		// modelType 2. The blank line is skipped, and verNumber x does not stop the later
		// verNumber 1.5. The result is {3, 1.5}.
		Files.write(params.toPath(), Arrays.asList("modelTypeOld 7", "modelType 2", "verNumber x", "", "modelType 3",
				"verNumber 1.5"));
		assertArrayEquals(new float[] { 3f, 1.5f }, SceneUtil.readModelParams(dir.getName() + "/", "M"), 0f);
	}

	@Test
	public void orderParamsSortsTheFileInPlace() throws Exception {
		File dir = classPathFolder();
		File params = new File(dir, "params.txt");
		params.deleteOnExit();
		Files.write(params.toPath(), Arrays.asList("weight 2", "aileronGain 1", "modelType 0"));
		SceneUtil.orderParams(dir.getName() + "/params.txt");
		// The lines are sorted as plain text and written back to the same file.
		assertEquals(Arrays.asList("aileronGain 1", "modelType 0", "weight 2"), Files.readAllLines(params.toPath()));
	}

	@Test
	public void sanitizeZeroesNaNAndCapsInfinities() {
		assertEquals(0f, SceneUtil.sanitize(Float.NaN), 0f);
		assertEquals(1000f, SceneUtil.sanitize(Float.POSITIVE_INFINITY), 0f);
		assertEquals(-1000f, SceneUtil.sanitize(Float.NEGATIVE_INFINITY), 0f);
		assertEquals(-3.5f, SceneUtil.sanitize(-3.5f), 0f);
		Vector3f v = new Vector3f(1f, Float.NaN, 2f);
		SceneUtil.sanitize(v);
		// One NaN component zeroes the whole vector, not just itself.
		assertEquals(new Vector3f(0f, 0f, 0f), v);
		Point3f p = new Point3f(Float.NEGATIVE_INFINITY, 4f, Float.POSITIVE_INFINITY);
		SceneUtil.sanitize(p);
		assertEquals(new Point3f(-1000f, 4f, 1000f), p);
		Vector4f q = new Vector4f(1f, 2f, Float.NaN, 7f);
		SceneUtil.sanitize(q);
		// For the four-component vector the NaN zeroes x, y and z, but w keeps its 7.
		assertEquals(new Vector4f(0f, 0f, 0f, 7f), q);
		com.jme.math.Vector3f j = new com.jme.math.Vector3f(Float.POSITIVE_INFINITY, 1f, 1f);
		SceneUtil.sanitize(j);
		assertEquals(1000f, j.x, 0f);
	}

	/** The stick curve: b > 0 gives x^(1-b), b <= 0 gives x^(1/(1+b)), b held within +-0.95; 0 and 1 stay put. */
	@Test
	public void biasCurveBendsBetweenZeroAndOne() {
		assertEquals(0.5f, SceneUtil.biasCurve(0f, 0.5f), 1e-6f);
		// b = 0.5 gives 0.25^0.5 = 0.5, and b = -0.5 below gives 0.25^2 = 0.0625.
		assertEquals((float) Math.pow(0.25, 0.5), SceneUtil.biasCurve(0.5f, 0.25f), 1e-6f);
		assertEquals((float) Math.pow(0.25, 2), SceneUtil.biasCurve(-0.5f, 0.25f), 1e-6f);
		// 3 is held to 0.95, so both calls give the same value.
		assertEquals(SceneUtil.biasCurve(0.95f, 0.3f), SceneUtil.biasCurve(3f, 0.3f), 0f);
		assertEquals(SceneUtil.biasCurve(-0.95f, 0.3f), SceneUtil.biasCurve(-3f, 0.3f), 0f);
		assertEquals(1f, SceneUtil.biasCurve(-0.7f, 1f), 1e-6f);
		assertEquals(0f, SceneUtil.biasCurve(0.7f, 0f), 1e-6f);
		// the models pass |x| and put the sign back
		assertEquals(-0.5f, SceneUtil.sign(-0.2f) * SceneUtil.biasCurve(0f, 0.5f), 1e-6f);
		// sign(0) is 0, so a centred stick stays at zero whatever the curve does.
		assertEquals(0f, SceneUtil.sign(0f), 0f);
	}

	@Test
	public void decodeSpacesTurnsEveryEscapeIntoASpace() {
		// Each %20 becomes one space, so two in a row give two spaces.
		assertEquals("/landscapes/Osage  Park/", SceneUtil.decodeSpaces("/landscapes/Osage%20%20Park/"));
	}

	/** Loading a field queues the removal of the field before it (FlightModel starts with an empty one), then the load. */
	@Test
	public void loadLandscapeQueuesRemoveThenLoad() {
		FlightModel model = new FlightModel();
		Landscape before = model.mainMenu;
		Landscape next = SceneUtil.loadLandscape(model, "landscapes/", "Osage Park", "models/", "Raptor60Easy", true);
		// The returned field is the one now kept in mainMenu.
		assertSame(next, model.mainMenu);
		assertEquals("landscapes/Osage Park", model.texturePath);
		assertEquals("models/Raptor60Easy", model.customPath);
		// dequeue gives the tasks in the order they were queued, so the removal comes out first.
		Task remove = model.commandThread.dequeue();
		assertEquals(Task.KIND_REMOVE, remove.kind);
		assertSame(before, remove.listener);
		Task load = model.commandThread.dequeue();
		assertEquals(Task.KIND_LOAD, load.kind);
		assertSame(next, load.listener);
		assertEquals("landscapes/Osage Park", load.name);
		// Exactly one removal and one load were queued.
		assertNull(model.commandThread.dequeue());
	}
}
