package com.cyvotia.heli;

import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.Joint;
import com.jmex.physics.JointAxis;

import java.util.Hashtable;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;

/**
 * Wraps one physics-space joint between two dynamic nodes, plus an optional rotational axis placed
 * from a named scene node.
 */
public class PhysicsJoint {

	Hashtable nodeTable =new Hashtable();
	com.cyvotia.control.FlightModel simulation=null;
	
	// the first node must be a physics node
	// if no second name is given, the default body node is used
	public DynamicPhysicsNode firstNode=null;
	public DynamicPhysicsNode secondNode=null;
	
	String firstName=null;
	String secondName=null;

	Node parentNode=null;
	
	// spatial node of the second part, looked up by name
	Node secondSpatial=null;
	
	// axis joint axis parameters
	String axisName=null;
	Node axisNode=null;
	public JointAxis axis=null;
	public Joint joint=null;
	
	// axis joint vars
	public Vector3f offset=new Vector3f();
	public Vector3f extent=new Vector3f();

	/**
	 * Instances come only from the static factories, which return null rather than a half-built
	 * joint.
	 */
	private PhysicsJoint(){}
	
	
	/**
	 * creates a joint between two given physics nodes
	 * @param simulation
	 * @param firstBody
	 * @param secondBody
	 * @return the joint, or null if it could not be created
	 */
	public static PhysicsJoint createJoint2(
			com.cyvotia.control.FlightModel simulation,
			DynamicPhysicsNode firstBody,
			DynamicPhysicsNode secondBody)
	{
		// Any missing input gives null, and nothing is created in the physics space.
		if(simulation==null) return null;
		if(firstBody==null) return null;
		if(secondBody==null) return null;
		
		PhysicsJoint joint=new PhysicsJoint();
		joint.simulation=simulation;
		
		joint.firstName=firstBody.getName();
		if(secondBody!=null) joint.secondName=secondBody.getName();
		
		joint.firstNode=firstBody;
		joint.secondNode=secondBody;
		
		// The joint is made in the simulation's own physics space. If creation fails, nothing is
		// attached.
		joint.joint=joint.simulation.loaderView.getPhysicsSpace().createJoint();
		if(joint.joint==null) return null;

		joint.joint.attach(joint.firstNode, joint.secondNode);
		
		System.out.println("00000000000 createJoint");
		return joint;
		
	}
	/**
	 * The name argument scopes both physics-node lookups. parentName picks the first body and
	 * name2 the second.
	 */
	public static PhysicsJoint createJointByName(
			com.cyvotia.control.FlightModel simulation,
			String name,
			String parentName,
			String name2) 
	{
		if(simulation==null) return null;
		if(parentName==null) return null;
		
		PhysicsJoint joint=new PhysicsJoint();
		joint.simulation=simulation;

		joint.firstName=parentName;
		joint.secondName=name2;
		
		// find the first physics node, by parentName
		joint.firstNode=joint.simulation.loaderView.findPhysicsNode(name, joint.firstName, 0.01f);
		if(joint.firstNode==null) return null;
		
		// find the second physics node, by name2
		// if no second name is given, use the default body node
		if(joint.secondName!=null){
		joint.secondNode=
			joint.simulation.loaderView.findPhysicsNode(name, joint.secondName, 0.01f);
		if(joint.secondNode==null) return null;
		}
		else{
			// With no second name, the node found by the model name alone is the second body.
			joint.secondNode=
				joint.simulation.loaderView.findNode(name);
			if(joint.secondNode==null) return null;
			
		}
			
		// Each lookup above returns null on failure before this point, so a joint is only created
		// when both bodies exist.
		joint.joint=joint.simulation.loaderView.getPhysicsSpace().createJoint();
		if(joint.joint==null) return null;
		
		joint.joint.attach(joint.firstNode, joint.secondNode);
		
		System.out.println("00000000000 createJoint");
		return joint;
		
	}
	/**
	 * Works on the joint set by a factory. On any early return, axis keeps its old value. When the
	 * node is missing, axisName is still updated while axisNode becomes null.
	 */
	public void createAxis(Matrix4f newWorldTransform, String axisName2, Hashtable nodes) {
		System.out.println("00000000000 createAxis");
		if(axisName2==null) return;
		if(nodes==null) return;
		if(newWorldTransform==null) return;
		System.out.println("1111111111 createAxis");
		// find the relitive local axis Node
		axisName=axisName2;
		axisNode=(Node)nodes.get(axisName);
		if(axisNode==null) return;

		// have the model create a jME joint model
		axis=joint.createRotationalAxis();
		System.out.println("222222221111111111 createAxis");
		// Local Z of the axis node becomes the hinge direction.
		Vector3f dir=new Vector3f(0.0f,0.0f,1.0f);

		com.jme.math.Matrix4f localToWorld=null;
		dir=axisNode.getLocalToWorldMatrix(localToWorld).toRotationMatrix().mult(dir);

		// need to adjust the axis for the loader transform
		Matrix3f tmp=new Matrix3f();
		// Only the rotation/scale part of the loader transform is applied to the direction. The
		// anchor below stays in the axis node's world frame.
		newWorldTransform.getRotationScale(tmp);

		javax.vecmath.Vector3f tdir3=new javax.vecmath.Vector3f(dir.x,dir.y,dir.z);
		tmp.transform(tdir3);
		dir.set(tdir3.x,tdir3.y,tdir3.z);

		axis.setDirection(dir);

		// Translating the origin yields the axis node's world position.
		Vector3f anchor=new Vector3f(0.0f,0.0f,0.0f);
		axisNode.getLocalToWorldMatrix(localToWorld).translateVect(anchor);
		
		joint.setAnchor(anchor);
		System.out.println("333333333333333 createAxis");

	}
			
	/**
	 * Builds a hinge. The joint is attached first, then its rotational axis is set from the axis
	 * node's Z direction and world position.
	 */
	public static PhysicsJoint createHinge(
			com.cyvotia.control.FlightModel simulation, 
			String mainName,
			Matrix4f newWorldTransform,
			String axisName, 
			String physicsName, 
			String spatialName,
			Hashtable nodes)
	{
		// Allocated before the checks, so every null return simply drops it.
		PhysicsJoint modelJoint=new PhysicsJoint();
		if(simulation==null) return null;
		if(nodes==null) return null;
		if(physicsName==null) return null;

		modelJoint.simulation=simulation;

		modelJoint.firstName=physicsName;
		modelJoint.secondName=spatialName;

		// find the relitive local axis Node
		if(axisName==null) return null;
		modelJoint.axisName=axisName;
		modelJoint.axisNode=(Node)nodes.get(modelJoint.axisName);
		if(modelJoint.axisNode==null) return null;

		// find the first physics node, by name1
		modelJoint.firstNode=simulation.loaderView.findPhysicsNode(mainName,modelJoint.firstName, 1f);
		if(modelJoint.firstNode==null) return null;

		// find the second physics node, by name2
		// if no second name is given, use the default body node
		if(modelJoint.secondName!=null){
			modelJoint.secondSpatial=(Node)nodes.get(modelJoint.secondName);
			if(modelJoint.secondSpatial==null) return null;
			modelJoint.secondNode=simulation.loaderView.findPhysicsNode(mainName,modelJoint.secondName, 1.0f);
			if(modelJoint.secondNode==null) return null;
		}
		else{
			modelJoint.secondNode=
				simulation.loaderView.findNode(mainName);
			if(modelJoint.secondNode==null) return null;
		}

		// have the model create a jME joint model
		modelJoint.joint=simulation.loaderView.getPhysicsSpace().createJoint();
		if(modelJoint.joint==null) return null;
		modelJoint.joint.attach(modelJoint.firstNode, modelJoint.secondNode);

		// The axis is created only after attach, so it belongs to a joint that already has both
		// bodies.
		modelJoint.axis=modelJoint.joint.createRotationalAxis();

		Vector3f dir=new Vector3f(0.0f,0.0f,1.0f);

		com.jme.math.Matrix4f localToWorld=null;
		dir=modelJoint.axisNode.getLocalToWorldMatrix(localToWorld).toRotationMatrix().mult(dir);

		// Same direction correction as createAxis: the axis node's world Z is rotated by the
		// loader transform's rotation/scale.
		Matrix3f tmp=new Matrix3f();
		newWorldTransform.getRotationScale(tmp);

		javax.vecmath.Vector3f tdir3=new javax.vecmath.Vector3f(dir.x,dir.y,dir.z);
		tmp.transform(tdir3);
		dir.set(tdir3.x,tdir3.y,tdir3.z);


		modelJoint.axis.setDirection(dir);

		Vector3f anchor=new Vector3f(0.0f,0.0f,0.0f);
		modelJoint.axisNode.getLocalToWorldMatrix(localToWorld).translateVect(anchor);


		modelJoint.joint.setAnchor(anchor);

		return modelJoint;
	}


}
