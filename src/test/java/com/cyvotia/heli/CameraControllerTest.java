package com.cyvotia.heli;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.jme.math.Vector3f;
import com.jme.renderer.lwjgl.LWJGLCamera;

/**
 * The pilot's camera as the frame loop calls it once a frame (FlightModel.txThread.updateModel), on a
 * jME camera that keeps its data without GL.
 */
public class CameraControllerTest {

	static FlightModel ctx;

	@BeforeClass
	public static void context() throws Exception {
		ctx = Headless.context();
		FlightModel.app.camera = new LWJGLCamera(ctx.screenWidth, ctx.screenHeight, true);
		ctx.netTask.setDefaultFov();
	}

	static RCModel modelAt(float x, float y, float z) {
		RCModel m = new ModelJme(ctx);
		m.active = true;
		m.modelUpdater.predictedPosition.set(x, y, z);
		return m;
	}

	/**
	 * The mode the program runs (lagTime and servoOffsetE keep their start values): the camera stands at
	 * the pilot's eye, looks straight at the model, and zooms by the model's distance between the
	 * params' start and end zoom distances (100 and 300 by default: a nearer model gets 10 degrees).
	 */
	@Test
	public void cameraLooksFromTheEyeAtTheModelAndZooms() {
		ctx.txThread.updateModel(modelAt(20, 6, -30));
		assertEquals(5f * Math.PI / 180f, ctx.netTask.getFov(), 1e-6f);
		LWJGLCamera cam = FlightModel.app.camera;
		assertEquals(0f, cam.getLocation().distance(new Vector3f(0, ctx.eyeHeight, 0)), 1e-5f);
		Vector3f toModel = new Vector3f(20, 6 - ctx.eyeHeight, -30).normalizeLocal();
		assertEquals(1f, cam.getDirection().dot(toModel), 1e-5f);
		assertEquals(0.5f, cam.getScreenCoordinates(new Vector3f(20, 6, -30)).x / ctx.screenWidth, 1e-3f);
		// halfway between the zoom distances, halfway between 10 and 39 degrees
		ctx.txThread.updateModel(modelAt(0, ctx.eyeHeight, -200));
		assertEquals(24.5f / 2 * Math.PI / 180f, ctx.netTask.getFov(), 1e-4f);
	}
}
