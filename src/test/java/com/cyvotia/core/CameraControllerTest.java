package com.cyvotia.core;

import static org.junit.Assert.*;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.Test;

import com.cyvotia.Headless;
import com.cyvotia.control.FlightModel;
import com.jme.renderer.lwjgl.LWJGLCamera;

/** The camera's zoom presets, its matrix conversions between vecmath and jME, and the planar shadow matrix. */
public class CameraControllerTest {

	/**
	 * The zoom the View menu picks (FlightModel.servoOffsetE), as the fixed and follow views apply it
	 * each frame for the model at (x, y, z) from the eye: 25, 39 or 50 degrees, or by distance from 25
	 * degrees near to 8 at 150 and beyond. getFov holds half the angle in radians.
	 */
	@Test
	public void zoomPresetsSetTheFieldOfView() {
		FlightModel ctx = Headless.context();
		FlightModel.app.camera = new LWJGLCamera(ctx.screenWidth, ctx.screenHeight, true);
		float[] modes = { ctx.fovNarrow, ctx.fovMedium, ctx.servoOffsetA, ctx.servoOffsetB, ctx.servoOffsetB };
		float[] distances = { 300, 300, 300, 50, 400 };
		float[] degrees = { 25, 39, 50, 25 - 17f / 3, 8 };
		for (int i = 0; i < modes.length; i++) {
			ctx.servoOffsetE = modes[i];
			ctx.netTask.adjustZoomForDistance(0.6f * distances[i], 0, -0.8f * distances[i]);
			assertEquals(degrees[i] / 2 * Math.PI / 180, ctx.netTask.getFov(), 1e-6);
		}
	}

	@Test
	public void matrixRoundTripKeepsEveryElementInPlace() {
		Matrix3f m = new Matrix3f(1, 2, 3, 4, 5, 6, 7, 8, 9);
		com.jme.math.Matrix3f j = CameraController.fromJmeMatrix3(m);
		assertEquals(2f, j.get(0, 1), 0f);
		assertEquals(4f, j.get(1, 0), 0f);
		assertEquals(m, CameraController.toVecmathMatrix3(j));
		Matrix4f m4 = new Matrix4f(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16);
		assertEquals(8f, CameraController.fromJmeMatrix4(m4).get(1, 3), 0f);
		// a rotation turns a vector alike in both
		Matrix3f rot = new Matrix3f();
		rot.rotY(0.7f);
		Vector3f v = new Vector3f(1, 2, 3);
		rot.transform(v);
		com.jme.math.Vector3f w = CameraController.fromJmeMatrix3(rot).mult(new com.jme.math.Vector3f(1, 2, 3));
		assertEquals(v.x, w.x, 1e-6f);
		assertEquals(v.z, w.z, 1e-6f);
	}

	/** Every point goes along the light onto the plane. */
	@Test
	public void shadowMatrixProjectsAlongTheLightOntoThePlane() {
		Vector3f light = new Vector3f(0.3f, -1f, 0.5f);
		check(CameraController.createShadowMatrix(light, new Vector3f(0, -1, 0), new Vector3f(0, 2, 0)), light,
				new Vector3f(0, -1, 0), 2f);
		Vector3f tilted = new Vector3f(0.2f, 1f, -0.1f);
		check(CameraController.createShadowMatrix(light, tilted, new Vector3f(0, 2, 0)), light, tilted, 2f);
		// the jME form holds the same matrix
		assertEquals(CameraController.fromJmeMatrix4(CameraController.createShadowMatrix(light, tilted, new Vector3f(0, 2, 0))),
				CameraController.createShadowMatrixJme(light, tilted, new Vector3f(0, 2, 0)));
	}

	void check(Matrix4f shadow, Vector3f light, Vector3f normal, float planeY) {
		Point3f p = new Point3f(1f, 7f, -3f);
		Point3f s = new Point3f(p);
		shadow.transform(s);
		// on the plane n.(s - (0,planeY,0)) = 0
		assertEquals(0f, normal.x * s.x + normal.y * (s.y - planeY) + normal.z * s.z, 1e-4f);
		// s - p lies along the light
		Vector3f d = new Vector3f(s);
		d.sub(p);
		Vector3f cross = new Vector3f();
		cross.cross(d, light);
		assertEquals(0f, cross.length(), 1e-4f);
	}
}
