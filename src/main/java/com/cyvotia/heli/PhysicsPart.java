/*
 * Base for model parts whose scene nodes are moved by the physics code. The static create factory
 * accepts a target node named '<base>_tg' whose single child is a node named '<base>_rot'. It
 * chooses a subclass from the name prefix, attaches both nodes and runs the part's parameter
 * loading, returning null when any check fails. Position and rotation setters act on the rotation
 * node. A renderGroupName, defaulting to the channel name and overridable by a parameter line,
 * becomes a numeric code in onInit.
 */
package com.cyvotia.heli;

import com.cyvotia.core.CameraController;
import com.cyvotia.plane.PlaneModel;
import com.jme.math.Vector3f;
import com.jme.scene.Node;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;

/**
 * <p>Implement a physics scene model part</p>
 * <p><strong>Filename:   PhysicsPart.java</strong></p>
 */
public abstract class PhysicsPart extends SimPart {

    private Node targetNode = null;
    private Node rotationNode = null;
    Node rootNode = null;
    /**
     * Type codes are mutable static floats compared with ==; create assigns the literals 0 to 4,
     * so these fields must keep those values for parts to be built.
     */
    public static float propellerType = 0;
    public static float liftSurfaceType = 1;
    public static float tailRotorType = 2;
    public static float mainRotorType = 3;
    public static float sphereType = 4;
    Vector3f position = new Vector3f();
    float rotationAngle = 0.0f;
    float lastAngle = 0.0f;
    /**
     * Holds one of the type codes above; create sets it.
     */
    float partType = 0.0f;
    String renderGroupName = "none";
    private float  renderGroupCode = 0;
    public PhysicsPart(String logicName, String channelName) {
        super(logicName, channelName);
        renderGroupName = channelName;
    }

    public Node getTargetNode() {
        return targetNode;
    }

    public Node getRotationNode() {
        return rotationNode;
    }
    public String getRenderGroupName() {
        return this.renderGroupName;
    }
    /**
     * Returns the cached vector itself, so a caller that changes it alters the stored position
     * without moving the node.
     */
    public Vector3f getPosition() {
        return position;
    }

    public abstract void update(PlaneModel sim);


    public static PhysicsPart create(Node targetNode, PlaneModel plane) {
        //check node configuration
        Node xrotationNode = null;
        PhysicsPart part = null;
        if (targetNode == null) {
            return null;
        }
        if (targetNode.getName() == null) {
            return null;
        }
        if (targetNode.getChild(0) == null) {
            return null;
        }
        if ( targetNode.getChildren().size() != 1) {
           return null;
        }

        if ( !(targetNode.getChild(0) instanceof Node)) {
           return null;
        }
        xrotationNode = (Node)targetNode.getChild(0);

        if (targetNode.getName() == null) {
            return null;
        }
        if (xrotationNode.getName() == null) {
            return null;
        }

        // extract and test first part of node name
        String targetNodeName = targetNode.getName();
        // At least four characters, so the base name left after removing '_tg' is not empty.
        if (targetNodeName.length() < 4) {
            return null;
        }
        if (!targetNodeName.substring(targetNodeName.length() - 3).equals("_tg")) {
            return null;
        }
        // 'MainRotor_tg' with a child named 'MainRotor_rot' passes the checks, giving base
        // 'MainRotor' and type 3.
        String baseName = targetNodeName.substring(0,targetNodeName.length() - 3);

        // test 2nd part
        if (xrotationNode.getName() == null) {
            return null;
        }
        if (!xrotationNode.getName().equals(baseName + "_rot")) {
            return null;
        }

        // Defaults to the lift surface type; a name starting with Propeller, TailRotor, MainRotor
        // or Sphere changes it.
        float partType = 1.0f;
        // pick the part type from the node name prefix
        if (targetNode.getName().indexOf("Propeller") == 0) {
            partType = 0;
        }
        if (targetNode.getName().indexOf("TailRotor") == 0) {
            partType = 2;
        }
        if (targetNode.getName().indexOf("MainRotor") == 0) {
            partType = 3;
        }
        if (targetNode.getName().indexOf("Sphere") == 0) {
            partType = 4;
        }

        if (partType == propellerType) {
            part = new PhysicsPropeller(baseName);
        }
        if (partType == liftSurfaceType) {
            part = new LiftSurface(baseName);
        }
        if (partType == tailRotorType) {
            part = new TailRotorPitch(baseName);
        }
        if (partType == mainRotorType) {
            part = new MainRotor(baseName);
        }
        if (partType == sphereType) {
            part = new DragSphere(baseName);
        }
        // Setup on the new part runs in this order: texture path, parameter directory and
        // sections, readParams, saveParams, then the simulation context. An exception from the
        // last step makes create return null.
        part.stripKeyword(plane.context.texturePath);
        part.partType = partType;
        part.targetNode = targetNode;
        part.rotationNode = xrotationNode;
        System.out.println("all test are fine, PhysicsPart created, name="
                           + part.getChannelName());
        part.setParamDir(plane.getModelPath() + plane.getModelType() + "/");
        part.setParamCache(plane.planeData.sections);
        part.readParams();
        part.saveParams();
        try {
          part.setSimContextIfPresent(plane);
        } catch (Exception e) {
           part = null;
        }


        return part;
    }

    public float getPartType() {
        return partType;
    }

    /**
     * Works only after create has set the rotation node; moves that node and updates the cached
     * position.
     */
    public void setPosition(float x, float y, float z) {

         rotationNode.setLocalTranslation(new Vector3f(x, y, z));
         position.set(x, y, z);
    }

    public void setRotation(float x, float y, float z) {

      // Angles are in radians, as the vecmath rot methods expect.
      Matrix3f m = buildRotationMatrix(x, y, z);
        rotationNode.setLocalRotation(CameraController.fromJmeMatrix3(m));


    }
    /**
     * Converts a world point into the body frame in place, applying the body's inverse world
     * matrix to a Point3f.
     */
    void toBodyFrame(PlaneModel plane, Vector3f outPoint) {
        Point3f testPoint = new Point3f(outPoint.x, outPoint.y, outPoint.z);
        plane.body.getInverseWorldMatrix().transform(testPoint);
        outPoint.set(testPoint.x, testPoint.y, testPoint.z);
    }
    /**
     * Converts into the world frame in place; the value is wrapped as a vecmath Vector3f rather
     * than a point.
     */
    void toWorldFrame(PlaneModel plane, Vector3f outPoint) {
        javax.vecmath.Vector3f testPoint = new javax.vecmath.Vector3f(outPoint.x, outPoint.y, outPoint.z);
        plane.body.getWorldMatrix().transform(testPoint);
        outPoint.set(testPoint.x, testPoint.y, testPoint.z);
    }
    /**
     * Builds Rx(roll)·Ry(pitch)·Rz(yaw); because mul multiplies on the right, a vector is turned
     * by yaw first, then pitch, then roll. A zero angle leaves its factor as the identity.
     */
    Matrix3f buildRotationMatrix(float roll, float pitch, float yaw) {
        Matrix3f m = new Matrix3f();
        Matrix3f m2 = new Matrix3f();
        m.setIdentity();
        if (roll != 0) {
              m.rotX(roll);
        }
        if (pitch != 0) {
              m2.setIdentity();
              m2.rotY(pitch);
              m.mul(m2);
        }
        if (yaw != 0) {
              m2.setIdentity();
              m2.rotZ(yaw);
              m.mul(m2);
        }
        return m;
    }
    @Override
    public void parseParamLine(String paramLine) {
		super.parseParamLine(paramLine);
		try {

                // The superclass sees every line first; here only a renderGroupName line with a
                // value is used, and lines of fewer than two words are ignored.
                String[] parts = paramLine.trim().split("\\s+");
                String lbl = null;
                String value = null;

                if (parts.length < 2) return;
                lbl = parts[0];

                value = parts[1];
                Double ddouble = new Double(0);
                try {
                    ddouble = new Double(value);
                }
                catch(Exception e) {


                }

                if (lbl.equals("renderGroupName")) {
                    this.renderGroupName = value;

                }

		}
		catch (Exception e1) {
		   e1.printStackTrace();
                   System.out.println(e1);
		}
	}
    public float getRenderGroupCode() {
        return this.renderGroupCode;
    }

    @Override
    public void onInit() {
        super.onInit();
    // convert render group name to a numeric code
          renderGroupCode = 0;
           // Names must match exactly, case included: Prop to Prop3 map to 1–4, tail and tail1 to
           // 5–6, rotor and rotor1 to 7–8, and anything else stays 0.
           if (renderGroupName.equals("Prop")) {
              renderGroupCode = 1;
          }
          if (renderGroupName.equals("Prop1")) {
              renderGroupCode = 2;
          }
            if (renderGroupName.equals("Prop2")) {
              renderGroupCode = 3;
          }
            if (renderGroupName.equals("Prop3")) {
              renderGroupCode = 4;
          }
            if (renderGroupName.equals("tail")) {
              renderGroupCode = 5;
          }
            if (renderGroupName.equals("tail1")) {
              renderGroupCode = 6;
             }
           if (renderGroupName.equals("rotor")) {
              renderGroupCode = 7;
          }
            if (renderGroupName.equals("rotor1")) {
              renderGroupCode = 8;
          }


    }


	/**
	 * write the parameters
	 * @param writer LogWriter
	 */
	@Override
	public void writeParams(LogWriter writer) {
		super.writeParams(writer);
		// Written in the form parseParamLine reads, so the name survives a save and a reload.
		writer.writeLine("renderGroupName " + this.renderGroupName);




	}

}
