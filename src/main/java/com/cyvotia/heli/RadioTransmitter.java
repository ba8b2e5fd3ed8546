/*
 * Draws a radio transmitter model in the HUD node and moves its four stick axes with the current
 * control inputs. loadModel loads the model and looks up the axis nodes by name, and attach and
 * detach add or remove transmitterNode from the HUD node. On each task step, update places the
 * transmitter near the start point, turns it toward the flown model, then rotates the sticks
 * through updateAxes. When lagTime equals maxRoll it is instead pinned near the bottom centre of
 * the screen.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.Task;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.jme.math.Vector2f;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.TriMesh;
import com.xith3d.scenegraph.TransformGroup;

import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class RadioTransmitter extends BaseLandscape
{

    TransformGroup rootGroup = new TransformGroup();
	TransformGroup axisGroup = new TransformGroup();
	CameraController orientationHelper = null;

    TransformGroup
            yawGroup = new TransformGroup(),
			dishGroup = new TransformGroup(),
            elevationGroup = new TransformGroup(),
            azimuthGroup = new TransformGroup(),
            baseGroup = new TransformGroup(),
            tiltGroup = new TransformGroup(),
            sweepGroup = new TransformGroup(),
            rotationGroup = new TransformGroup();

	Node transmitterNode = new Node();
	Node modelNode = new Node();

	Node
			axis1Translate = new Node(),
			axis1Rotate = new Node(),
			axis2Translate = new Node(),
			axis2Rotate = new Node(),
			axis3Translate = new Node(),
			axis3Rotate = new Node(),
			axis4Translate = new Node(),
			axis4Rotate = new Node()
		    ;

	FlightModel simulation = null;
    Vector3f targetPosition = new Vector3f();
    Vector3f tempAxis = new Vector3f();
	Matrix3f rotationMatrix = null;

    float scaleFactor = 1;
	float viewAngle = 25;


    public RadioTransmitter(FlightModel flight) {
        super(flight);
        simulation = flight;
        orientationHelper = new CameraController(flight);
    }

	/**
	 * Walks a scene subtree. Meshes whose class is exactly TriMesh are set never culled, unlit and
	 * drawn at z order 1. Nodes of exact class Node are recursed into, and subclasses of either
	 * are left untouched.
	 */
	private void applyOrtho(Spatial spat) {
	if(spat == null) return;
	System.out.println("setOrto: spat=" + spat.getName() + " cn=" + spat.getClass().getName());
	if(spat.getClass().getName().equals("com.jme.scene.TriMesh")) {
		System.out.println("setOrto: mesh=" + spat.getName() + " set to orto");
		TriMesh ts = (TriMesh)spat;

		ts.setCullHint(Spatial.CullHint.Never);
		ts.setLightCombineMode(Spatial.LightCombineMode.Off);
		ts.setZOrder(1);

	} else {
	   if(spat.getClass().getName().equals("com.jme.scene.Node")) {
		   System.out.println("setOrto: ====>NODE=" + spat.getName() + "processed to set to orto");
		   List children = ((Node) spat).getChildren();
		   if(children == null) return;
	        for (Spatial spatial : (List<Spatial>) children) {
	           applyOrtho(spatial);
		   }
		   return;
       }
	 }

	}

	@Override
	public void attach() {
		simulation.app.hudNode.attachChild(transmitterNode);
		simulation.app.hudNode.updateGeometricState(0, true);
		simulation.app.hudNode.updateRenderState();

	}

	@Override
	public void detach() {
		simulation.app.hudNode.detachChild(transmitterNode);
	}

	@Override
	public void update(Task opsTask) {
		// This first pass only finds a direction: tempAxis becomes (p × up) × p, the part of world
		// up perpendicular to the offset p from the start point.
		targetPosition = new Vector3f();
		tempAxis = new Vector3f(0, 1, 0);
		targetPosition.set(simulation.position);
		targetPosition.sub(simulation.startPoint);

		tempAxis.cross(targetPosition, tempAxis);
		tempAxis.cross(tempAxis, targetPosition);
		tempAxis.normalize();
		// Scales that perpendicular to tan(-fov) * |p| * 0.8 before it is added to the model
		// position.
		tempAxis.scale( (float)Math.tan(-simulation.netTask.getFov()) * targetPosition.length() * 0.8f  );

		targetPosition.set(simulation.position);
		targetPosition.add(tempAxis);
		targetPosition.sub(simulation.startPoint);
		targetPosition.normalize();
		// viewAngle is twice the fov in degrees, and scaleFactor = 25 / viewAngle. A 25 degree
		// view puts the transmitter 8 units from the start point and 50 degrees puts it 4; a
		// non-positive angle falls back to 1.
		viewAngle = simulation.netTask.getFov() * 2 / 0.017453292f; //in degrees
		if(viewAngle > 0) scaleFactor = 25 / viewAngle;  else scaleFactor = 1;
		targetPosition.scale(8f * scaleFactor);
		targetPosition.add(simulation.startPoint);

		// In this mode the transmitter is anchored to the screen: the point at 50% width and 4%
		// height, at the model's screen depth, is turned back into world coordinates.
		if(simulation.lagTime == simulation.maxRoll) {
			com.jme.math.Vector3f modelPosition = new com.jme.math.Vector3f(simulation.position.x, simulation.position.y, simulation.position.z);
			com.jme.math.Vector3f vecInCameraCoords = simulation.app.camera.getScreenCoordinates(modelPosition);
			//point at the bottom centre of the screen, at the depth of the model
			com.jme.math.Vector3f camPlanPos = simulation.app.camera.getWorldCoordinates(
					new Vector2f(0.5f * simulation.screenWidth, 0.04f * simulation.screenHeight), vecInCameraCoords.z);
			rotationMatrix = computeRotation( new Point3f(camPlanPos.x, camPlanPos.y, camPlanPos.z));
			modelNode.setLocalRotation( simulation.netTask.fromJmeMatrix3(rotationMatrix));
			// Only the vertical start offset is removed before normalising. The point is then set
			// at distance 180 / viewAngle (7.2 for 25 degrees) and the height restored.
			camPlanPos.y -= simulation.startPoint.y;
			camPlanPos.normalizeLocal();
			camPlanPos.multLocal(180 * (1 / viewAngle));
			camPlanPos.y += simulation.startPoint.y;
			transmitterNode.setLocalTranslation(camPlanPos);
		} else {
			// Otherwise the model turns toward the flown model's position and sits at the target
			// point computed above.
			rotationMatrix = computeRotation(simulation.position);
			modelNode.setLocalRotation( simulation.netTask.fromJmeMatrix3(rotationMatrix));
			transmitterNode.setLocalTranslation(new com.jme.math.Vector3f(targetPosition.x, targetPosition.y, targetPosition.z));
		}

		transmitterNode.updateGeometricState(0, true);
		updateAxes();
	}//end update

	/**
	 * Builds rotY(-yaw) * rotZ(pitch + roll offset + 0.2), where yaw is the point's heading in the
	 * x-z plane and pitch its elevation above that plane. For example, (0,0,5) gives yaw pi/2 and
	 * pitch 0, and with no roll offset the result is rotY(-pi/2) * rotZ(0.2).
	 */
	public Matrix3f computeRotation(Point3f point) {
		Point3f p2 = new Point3f(point.x, 0, point.z);
		float yaw = 0;
		float rZ = 0;
		yaw = (float)Math.acos(p2.x / (float)Math.sqrt(p2.x * p2.x + p2.z * p2.z));
			// A point on the y axis makes the acos argument 0/0, which yields NaN, so yaw becomes
			// 0. Negating for z < 0 covers the full circle.
			if (yaw != yaw)
				yaw = 0;
			if (p2.z < 0)
		               yaw = -yaw;

		float yawCos = (float)Math.cos(yaw);
		float yawSin = (float)Math.sin(yaw);

		float pitch = 1.5707964f - (new Vector3f(0,1,0)).angle(new Vector3f(point.x, point.y, point.z)); // elevation above the horizontal plane

		Matrix3f rot_yaw = new Matrix3f();
		Matrix3f rot_roll = new Matrix3f();

               float rollA = 0;
			   // The roll offset follows lagTime: 0.2, 0.6 or -0.6. If several of these fields
			   // hold equal values, the later check wins.
			   if(simulation.lagTime == simulation.jitter) rollA = 0.2f;
			   if(simulation.lagTime == simulation.maxRoll) rollA = 0.6f;
			   if(simulation.lagTime == simulation.maxPitch) rollA = -0.6f;
			rZ = pitch + (rollA + 0.2f);

			if (yaw == yaw)
				rot_yaw.rotY(-yaw);
			else
				rot_yaw.rotY(0);
			// A NaN angle, as from a zero point vector, falls back to a zero rotation.
			if (rZ == rZ)
				rot_roll.rotZ(rZ);
			else
				rot_roll.rotZ(0);

		   rot_yaw.mul(rot_roll);
		return rot_yaw;
	}

	public void updateAxes()
	{

		// Each stick turns 0.6 rad per unit of input, about its X axis only; aileron and throttle
		// turn the opposite way.
		rotateAxis(simulation, -simulation.dataTask.aileron * 0.6f, 0, 0, axis1Rotate);
		rotateAxis(simulation, simulation.dataTask.elevator * 0.6f, 0, 0, axis2Rotate);
		rotateAxis(simulation, -simulation.dataTask.throttle * 0.6f, 0, 0, axis3Rotate);
		rotateAxis(simulation, simulation.dataTask.rudder * 0.6f, 0, 0, axis4Rotate);
	}

	/**
	 * Returns Rx * Ry * Rz. rotX overwrites the identity and zero angles are skipped, so (0,0,0)
	 * gives the identity.
	 */
	private Matrix3f buildRotation(float x, float y, float z)
	{
		Matrix3f mat = new Matrix3f();
		Matrix3f tempMat = new Matrix3f();
		mat.setIdentity();

		if(x != 0) mat.rotX(x);

		if(y != 0)
		{
			tempMat.setIdentity();
			tempMat.rotY(y);
			mat.mul(tempMat);
		}

		if(z != 0)
		{
			tempMat.setIdentity();
			tempMat.rotZ(z);
			mat.mul(tempMat);
		}

		return mat;
	}
	private void rotateAxis(FlightModel simulation, float x, float y, float z, Spatial spat)
	{
		if(spat == null) return;
		spat.setLocalRotation( simulation.netTask.fromJmeMatrix3(buildRotation(x, y, z)));
		spat.updateGeometricState(0, true);
	}

	@Override
	public int loadObject(String objectFileName)
	{

		// The file name argument is passed on, but loadModel does not use it.
		return loadModel(objectFileName);
	}

	public int loadModel(String objectFileName)
	{
		// The path is fixed whatever objectFileName is, and result stays 0 whether loading
		// succeeds or throws.
		String path1 = "Data/" + "RadioTx.ac";
		int result = 0;
		Node node = null;
		try
		{
			System.out.println("RadioTX: loadObjectJme: " + path1);
			Ac3dModelLoader modelLoader = ModelLoader.load(path1);
			modelNode = modelLoader.loadNode();
			transmitterNode.attachChild(modelNode);

			// Adds the scene lights through the CameraController created in the constructor.
			orientationHelper.addSceneLights(transmitterNode);

			// Only the *_rot nodes are turned by updateAxes; this class stores the *_tg nodes but
			// never moves them.
			axis1Translate = (Node) modelLoader.namedNodes.get("Axis1_tg");
			axis1Rotate = (Node) modelLoader.namedNodes.get("Axis1_rot");
			axis2Translate = (Node) modelLoader.namedNodes.get("Axis2_tg");
			axis2Rotate = (Node) modelLoader.namedNodes.get("Axis2_rot");
			axis3Translate = (Node) modelLoader.namedNodes.get("Axis3_tg");
			axis3Rotate = (Node) modelLoader.namedNodes.get("Axis3_rot");
			axis4Translate = (Node) modelLoader.namedNodes.get("Axis4_tg");
			axis4Rotate = (Node) modelLoader.namedNodes.get("Axis4_rot");
		} catch (Exception e)
		{
			System.out.println("while loading " + node);
			e.printStackTrace();
		}
		return result;
	}

}
