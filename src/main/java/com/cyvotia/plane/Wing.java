/*
 * Models one aerodynamic surface of a rigid body as a flat rectangle and turns the body's motion
 * into lift and drag vectors that other code reads from public fields. Placement is a base matrix
 * (the mount on the body) times a local matrix (deflection or movement). updateMatrices multiplies
 * them into worldMatrix, which maps wing-local points into body space; the body's world matrix
 * then maps body space to world. Each force step takes an airflow vector into wing space, derives
 * a signed angle of attack, looks up a coefficient from a linear stall ramp or a piecewise-linear
 * table, and writes the result in both body space and world space. applyWingForces and
 * updateFromBody write many of the same output fields and both advance lastGroundPoint, so
 * whichever runs last in a step decides what callers see; the table lookups share static
 * active-table fields across every instance.
 */
package com.cyvotia.plane;

import com.cyvotia.core.SceneUtil;
import com.cyvotia.ui.LineRenderer;
import com.jme.renderer.ColorRGBA;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * A wing must be configured before any force or draw call, because those calls read worldMatrix,
 * center, the extents and area that configure sets; both constructors do this.
 */
public class Wing
{
	private SceneUtil sceneUtil = new SceneUtil();

	private Matrix4f worldMatrix = new Matrix4f(); //local to body matrix	
	private Matrix4f invWorldMatrix = new Matrix4f(); //body to local
	/**
	 * Movable part of the placement: moveBy and setDeflection replace its rotation with Euler
	 * angles, and setLocalTranslation sets its translation.
	 */
	private Matrix4f localMatrix = new Matrix4f();
	private Matrix4f invLocalMatrix = new Matrix4f();
	/**
	 * Fixed mount on the body, set by configure. setOffset, setOffsetRotation and setBaseMatrix
	 * change it without calling updateMatrices, so worldMatrix keeps the old mount until the next
	 * moveBy, setDeflection, resetRotation, reverseMove or setLocalTranslation.
	 */
	private Matrix4f baseMatrix = new Matrix4f();
	private Matrix3f spareRotation = new Matrix3f();
	/**
	 * Scratch rotation that every move and offset call overwrites; it carries no state between
	 * calls.
	 */
	private Matrix3f tempRotation = new Matrix3f();
	/**
	 * The corners are kept as the references passed in, not copies. configure reads only corner0
	 * (max x, max z and the single y), corner1.x (min x) and corner2.z (min z).
	 */
	Point3f corner0 = new Point3f(), corner1 = new Point3f(), corner2 = new Point3f(), corner3 = new Point3f();
	/**
	 * Euler angles in radians that resetRotation hands to moveBy, so they are also added to
	 * position.
	 */
	public Point3f pivot = new Point3f();
	/**
	 * Argument of the latest moveBy; reverseMove negates it in place before applying it.
	 */
	private Vector3f offset = new Vector3f();
	/**
	 * Running sum of every moveBy argument since the last setDeflection, which zeroes it; it is
	 * kept apart from the translation stored in localMatrix.
	 */
	private Point3f position = new Point3f();
	/**
	 * Midpoint of the extents in wing-local space; the lift points and the ground point are built
	 * around it.
	 */
	Vector3f center = new Vector3f();
	float bias = 0.0f;
	float spanRatio = 0.0f;
	float spanOffset = 0.0f;
	float chordRatio = 0.0f;
	float chordOffset = 0.0f;
	
	/**
	 * The 9999 sentinels are replaced by configure. Each offset is an extent minus center, so with
	 * xMin below xMax, xMinOffset is minus half the width: x from 0 to 1 gives center 0.5 and
	 * xMinOffset -0.5.
	 */
	float
	xMin=9999,xMax=-9999,
	zMin=9999,zMax=-9999,
	yMin=9999,yMax=-9999,
	
	xMinOffset=0,xMaxOffset=0,
	zMinOffset=0,zMaxOffset=0,
	yMinOffset=0,yMaxOffset=0;	
	/**
	 * Width times depth from configure, replaced by setSurfaceParams or setArea; a corner order
	 * that puts xMin above xMax makes it negative.
	 */
	float area=0.0f;
	
	/**
	 * Lift, or lift plus drag, in body space: worldMatrix has been applied but not the body's
	 * world matrix.
	 */
	public Vector3f forceDisplay=new Vector3f();
	/**
	 * The same force carried on into world space. applyWingForces assigns a new object to this
	 * field each time it builds lift, so a reference taken earlier keeps the old vector.
	 */
	public Vector3f liftDirection=new Vector3f();
	/**
	 * Drag in body space. In updateFromBody, outside its angle window, it holds the airflow
	 * direction without the drag scaling.
	 */
	public Vector3f dragDirection=new Vector3f();
	/**
	 * Drag in world space. updateFromBody carries dragDirection on through the body matrix, while
	 * applyWingForces builds it from the world-space ground velocity.
	 */
	public Vector3f sideDirection=new Vector3f();
	/**
	 * Point where lift acts, in body space once a force step has run; the draw methods take it
	 * through the body's world matrix.
	 */
	public Point3f liftPoint=new Point3f();
	/**
	 * Prop-wash or fin force in body space, from updateSurface or applyFinForces. The aliases
	 * below share this object for as long as it is only changed in place, which is all this class
	 * does to it.
	 */
	public Vector3f momentVector=new Vector3f();
	// The body-space lift, drag and prop-wash vectors under the names the plane models read.
	public Vector3f liftVector=forceDisplay, dragVector=dragDirection, washVector=momentVector, deflection=dragDirection, sideForce=momentVector;
	public float airDensity=1.0f;
	/**
	 * World-space copy of momentVector.
	 */
	public Vector3f dragMoment=new Vector3f();
	/**
	 * Application point from updateSurface, built like liftPoint but without the lift-weight
	 * shrink.
	 */
	public Point3f groundLiftPoint=new Point3f();
	
	/**
	 * Angle of attack folded into -90..90 degrees, so a reversed flow maps back onto the forward
	 * range; for example 150 becomes -30.
	 */
	float normalizedAngle=0.0f;
	public float lift=0.0f;
	public float liftCoefficient=0.0f;
	float pitch=0.0f;
	float angleOfAttack=0.0f;
	float tailAngleOfAttack=0.0f;
	
	float degToRad=(float)(Math.PI/180);
	
	public boolean enabled=false;	
	public boolean debug=false;
	
	/**
	 * World position of the wing center dropped to local y=0. Its change from lastGroundPoint over
	 * the time step gives ground velocity, so it needs exactly one tracking call per step. On the
	 * first call lastGroundPoint is the origin.
	 */
	Point3f groundPoint=new Point3f();
	Point3f lastGroundPoint=new Point3f();
	Vector3f groundVelocity=new Vector3f();
	
	/**
	 * In degrees. configure takes it from PlaneData; updateFromBody overwrites it on each call,
	 * from groundContact for main and fin wings and with 90 for every other type.
	 */
	public float stallAngle=45.0f;
	
	public int wingType=0;
	public static final int TYPE_MAIN=0;
	public static final int TYPE_TAIL=1;
	public static final int TYPE_FIN=2;
	
	/**
	 * When this equals "gear", the force steps skip adding the negated gravity vector to the
	 * airflow.
	 */
	public String partName="";
	
	//parameters for tweaking lift/drag
	private float dragOffset=0.0f,dragScale=1.0f,liftScale=1.0f;
	/**
	 * Only the default constructor reads it, to lay out its corners; field initializers run first,
	 * so it is 1 there.
	 */
	private float chord=1.0f;
	
	int index=0;
	int indexCounter=0;
	
	/**
	 * Each lookup pairs ascending angles in degrees with the values at the same index. Every angle
	 * table starts at 0 and ends at 90 and must match its value table in length, because the
	 * lookup reads entry i-1 and relies on a clamped angle never lying below the first entry.
	 */
	static float [] angleTableA=
	{
		0.0f,
		5.0f,
		10.0f,
		16.0f,
		20.0f,
		25.0f,
		30.0f,
		45.0f,
		50.0f,
		60.0f,
		80.0f,
		90.0f
	};

	static float [] valueTableA=
	{
		0.0f,
		0.49f,
		0.8f,
		.7f,
		.75f,
		.85f,
		1.0f,
		1.1f,
		1.05f,
		0.9f,
		0.35f,
		0.0f
	};

	static float [] angleTableB=
	{
		0.0f,
		5.0f,
		10.0f,
		12.0f,
		14.0f,
		15.0f,
		17.0f,
		20.0f,
		35.0f,
		40.0f,
		55.0f,
		60.0f,
		90.0f
	};

	static float [] valueTableB=
	{
		0.0f,
		0.54f,
		0.95f,
		1.1f,
		0.63f,
		0.6200000f,
		0.61f,
		0.65f,
		1.05f,
		1.1f,
		1.0f,
		0.9f,
		0.0f
	};
	
	static float [] angleTableC=
	{
		0.0f,
		5.0f,
		10.0f,
		14.0f,
		16.0f,
		20.0f,
		22.0f,
		35.0f,
		40.0f,
		45.0f,
		50.0f,
		60.0f,
		90.0f
	};

	static float [] valueTableC=
	{
		0.0f,
		0.5f,
		1.0f,
		1.1f,
		0.6f,
		0.61f,
		0.63f,
		0.9f,
		1.05f,
		1.06f,
		1.02f,
		0.65f,
		0.0f
	};
	
	static float [] dragAngleTable0=
	{
		0.0f,
		10.0f,
		11.0f,
		20.0f,
		25.0f,
		30.0f,
		50.0f,
		60.0f,
		70.0f,
		80.0f,
		90.0f
	};	
	
	static float [] dragValueTable0=
	{
		0.0f,
		.02f,
		.11f,
		.30f,
		.40f,
		.60f,
		1.30f,
		1.50f,
		1.70f,
		1.80f,
		1.810f
	};	
	static float [] dragAngleTable1=
	{
		0.0f,	
		12.0f,
		14.0f,
		20.0f,
		25.0f,
		60.0f,	
		70.0f,
		80.0f,
		90.0f
	};			
	static float [] dragValueTable1=
	{
		0.0f,
		.01f,
		.15f,
		.30f,
		.40f,
		1.55f,
		1.70f,
		1.80f,
		1.85f
	};		
	static float [] dragAngleTable2=
	{
		0.0f,
		10.0f,
		12.0f,
		15.0f,	
		17.0f,
		20.0f,
		25.0f,
		50.0f,
		65.0f,			
		75.0f,
		90.0f
	};		

	
	static float [] dragValueTable2=
	{
		0.0f,
		.01f,
		.04f,
		.10f,	
		.20f,
		.29f,
		.40f,				
		1.30f,
		1.60f,
		1.80f,
		1.90f
	};	
	
	/**
	 * Static, so shared by every Wing. Each lookup repoints them, and a lookup with a type other
	 * than 0, 1 or 2 reuses whichever lift or drag pair the last call left here.
	 */
	static float [] activeAngleTable=angleTableA;
	static float [] activeValueTable=valueTableA;
	
	public float totalDrag=0.0f;
	
	public float speedThreshold=3.0f;
	
	/**
	 * Builds a unit-chord default: the corners give x from 0 to 1 and z from -0.5 to 0.5, so area
	 * is 1 and center is (0.5,0,0). The mount is the identity at the body origin and the type is
	 * main wing.
	 */
	public Wing(PlaneData data)
	{
		Matrix3f m=new Matrix3f();
		m.setIdentity();
		
		this.configure(m, new Vector3f(), new Point3f(chord,0,chord/2), new Point3f(0,0,chord/2), new Point3f(0,0,-chord/2), new Point3f(-chord/2,0,-chord/2), data, Wing.TYPE_MAIN);
	}
	
	public Wing(Matrix3f rot, Vector3f pos, Point3f c0, Point3f c1, Point3f c2, Point3f c3, PlaneData data, int inType)
	{
		this.configure(rot, pos, c0, c1, c2, c3, data, inType);
	}
	
	/**
	 * The corners are read as a rectangle: c0 gives the max x and z and the only y, c1 the min x,
	 * c2 the min z; c3 is stored but not read here. The local move is reset to identity before the
	 * world matrix is rebuilt, so reconfiguring drops any earlier deflection.
	 */
	public void configure(Matrix3f rot, Vector3f pos, Point3f c0, Point3f c1, Point3f c2, Point3f c3, PlaneData data, int inType)
	{	
		this.corner0=c0;
		this.corner1=c1;
		this.corner2=c2;
		this.corner3=c3;
						
		this.baseMatrix.setIdentity();
		this.baseMatrix.setRotation(rot);
		this.baseMatrix.setTranslation(pos);

		this.localMatrix.setIdentity();
		this.invLocalMatrix.setIdentity();
		this.updateMatrices();

		this.xMin=c1.x;
		this.xMax=c0.x;
		this.yMin=c0.y;
		this.yMax=c0.y;
		this.zMin=c2.z;
		this.zMax=c0.z;	
		
		this.center.x=(xMin+xMax)/2.0f;
		this.center.y=(yMin+yMax)/2.0f;
		this.center.z=(zMin+zMax)/2.0f;

		this.xMinOffset=xMin-center.x;
		this.xMaxOffset=xMax-center.x;
		this.zMinOffset=zMin-center.z;
		this.zMaxOffset=zMax-center.z;
		this.yMinOffset=yMin-center.y;
		this.yMaxOffset=yMax-center.y;		
		
		this.area=(xMax-xMin)*(zMax-zMin);
		
		this.stallAngle=data.wingStallDeg;
		
		this.wingType=inType;
		
	}
	
	public Matrix4f getWorldMatrix()
	{
		return this.worldMatrix;
	}
	public Matrix4f getInvWorldMatrix()
	{
		return this.invWorldMatrix;
	}		
	/**
	 * Leaves the local rotation equal to the Euler angles t, because moveBy replaces the rotation
	 * reset here, and leaves position equal to t. The local translation is left as it was.
	 */
	public void setDeflection(Tuple3f t)
	{
		this.position.scale(0);
		this.localMatrix.getRotationScale(this.tempRotation);
		this.tempRotation.setIdentity();
		this.localMatrix.setRotation(this.tempRotation);
		this.invLocalMatrix.setRotation(this.tempRotation);	
		this.moveBy(t);
	}
	/**
	 * The rotation ends as the Euler angles in pivot, not the identity, and pivot is added to
	 * position.
	 */
	public void resetRotation()
	{
		this.localMatrix.getRotationScale(this.tempRotation);
		this.tempRotation.setIdentity();
		this.localMatrix.setRotation(this.tempRotation);
		this.invLocalMatrix.setRotation(this.tempRotation);	
		this.moveBy(this.pivot);
	}	
	public void setPosition(float x, float y, float z)
	{
		this.setLocalTranslation(new Vector3f(x,y,z));	
	}	
	/**
	 * Undoes the position change of the last moveBy. moveBy rebuilds the rotation from the negated
	 * angles, so after moveBy(0.1,0,0) the local rotation is rotX(-0.1), not the one held before.
	 * offset stays negated, so a second call reapplies the move.
	 */
	public void reverseMove()
	{
		this.offset.scale(-1);
		this.moveBy(this.offset);
	}
	/**
	 * t must be a Vector3f or the cast throws. Only the translation changes; the rotation set by
	 * moveBy is kept.
	 */
	public void setLocalTranslation(Tuple3f t)
	{
		this.localMatrix.setTranslation((Vector3f)t);
		this.invLocalMatrix.invert(localMatrix);
		this.updateMatrices();	
	}
	/**
	 * t is used twice: it is added to position as a translation, and it is read as Euler angles in
	 * radians for a new local rotation that replaces the old one rather than adding to it. The
	 * inverse rotation can be the transpose because eulerToMatrix yields a pure rotation.
	 */
	public void moveBy(Tuple3f t)
	{
		this.offset.set(t);
		this.position.add(t);	
		this.localMatrix.getRotationScale(this.tempRotation);
		this.eulerToMatrix(this.tempRotation, t);
		this.localMatrix.setRotation(this.tempRotation);
		this.tempRotation.transpose();
		this.invLocalMatrix.setRotation(this.tempRotation);
		this.updateMatrices();	
	}
	
	/**
	 * World = base × local, so a wing-local point takes the local deflection first and the mount
	 * second. A singular matrix makes invert throw; the exception is swallowed, so callers get no
	 * sign of it.
	 */
	void updateMatrices()
	{
		try
		{	
			this.worldMatrix.set(this.baseMatrix);
			this.worldMatrix.mul(this.localMatrix);
			this.invWorldMatrix.invert(this.worldMatrix);	
		}
		catch(Exception e) {}
	}
	/**
	 * t must be a Vector3f; see baseMatrix for when this change takes effect.
	 */
	public void setOffset(Tuple3f t)
	{
		this.baseMatrix.setTranslation((Vector3f)t);
	}
	
	/**
	 * Replaces the mount rotation with the Euler angles t, in radians, and keeps the mount
	 * translation.
	 */
	public void setOffsetRotation(Tuple3f t)
	{
		this.baseMatrix.getRotationScale(this.tempRotation);
		this.eulerToMatrix(this.tempRotation, t);
		this.baseMatrix.setRotation(this.tempRotation);
	}
	public void setBaseMatrix(Matrix4f matrix)
	{
		this.baseMatrix.set(matrix);
	}
	
	/**
	 * Builds m = Rx·Ry·Rz from radians, so on a column vector Z turns first, then Y, then X; for
	 * example (0,0,π/2) maps +x to +y. Any earlier content of m is discarded.
	 */
	public void eulerToMatrix(Matrix3f m, Tuple3f rot)
	{
		m.setIdentity();
		Matrix3f mi=new Matrix3f();
		mi.setIdentity();
		mi.rotX(rot.x);
		m.mul(mi);
		mi.setIdentity();
		mi.rotY(rot.y);
		m.mul(mi);
		mi.setIdentity();
		mi.rotZ(rot.z);
		m.mul(mi);			
	}
	
	/**
	 * Returns the live field, so a caller's changes alter the wing's position sum.
	 */
	public Point3f getPosition()
	{
		return this.position;
	}
	
	/**
	 * The scales and offset are read only by applyWingForces; the area override is used by every
	 * force step.
	 */
	public void setSurfaceParams(float a, float l, float d, float o)
	{
		this.area=a;
		this.liftScale=l;
		this.dragScale=d;
		this.dragOffset=o;
	}

	public void setDragOffset(float o) {this.dragOffset=o;}
	// PlaneModel calls the force steps under these names.
	public void update(RigidBody body) {applyWingForces(body);}
	/**
	 * updateForces runs updateFromBody and updateDamping runs updateSurface. updateFromBody also
	 * advances lastGroundPoint, just as applyWingForces does.
	 */
	public void updateForces(RigidBody body) {updateFromBody(body);}
	public void updateDamping(RigidBody body) {updateSurface(body);}
	public float getDragOffset() {return this.dragOffset;}
	public void setDragScale(float d) {this.dragScale=d;}
	public float getDragScale() {return this.dragScale;}
	public void setLiftScale(float l) {this.liftScale=l;}
	public float getLiftScale() {return this.liftScale;}
	public void setArea(float a) {this.area=a;}
	public float getArea() {return this.area;}
	
	
	/**
	 * Post-increment: the first call returns 0, the next 1.
	 */
	public int nextIndex()
	{
		int currentIndex=this.indexCounter;
		this.indexCounter++;
		return currentIndex;	
	}
	public void setIndex(int newIndex)
	{
		this.index=newIndex;
	}	
	
	/**
	 * Outlines the rectangle at yMin in world space by taking each corner through the wing's world
	 * matrix and then the body's. Exceptions from drawing are swallowed.
	 */
	public void drawSurfaceBox(LineRenderer r, RigidBody b)
	{
		try
		{
			Point3f p0=new Point3f(this.xMax,this.yMin,this.zMin);
			Point3f p1=new Point3f(this.xMax,this.yMin,this.zMax);
			Point3f p2=new Point3f(this.xMin,this.yMin,this.zMax);
			Point3f p3=new Point3f(this.xMin,this.yMin,this.zMin);
			this.worldMatrix.transform(p0);
			this.worldMatrix.transform(p1);
			this.worldMatrix.transform(p2);
			this.worldMatrix.transform(p3);
			
			b.getWorldMatrix().transform(p0);	
			b.getWorldMatrix().transform(p1);
			b.getWorldMatrix().transform(p2);
			b.getWorldMatrix().transform(p3);
			
			
			r.addLine(p0, p1, ColorRGBA.red);
			r.addLine(p1, p2, ColorRGBA.red);
			r.addLine(p2, p3, ColorRGBA.red);
			r.addLine(p3, p0, ColorRGBA.red);			
		}
		catch(Exception e) {}
	}
	
	/**
	 * liftPoint is already in body space, so only the body's matrix is applied to it. The yellow
	 * arrow sums the raw lift and side vectors before normalizing, so it leans toward the larger
	 * force; the blue and white arrows are unit directions.
	 */
	public void drawVelocityArrows(LineRenderer r, RigidBody body)
	{		
		try
		{
			//lift vector is blue
			//side vector is white
			//lift+side vector is yellow
			
			Point3f origin=new Point3f(this.liftPoint);
			body.getWorldMatrix().transform(origin);
			
			Vector3f liftDir=new Vector3f(this.liftDirection);
			Vector3f sideDir=new Vector3f(this.sideDirection);
			Vector3f yellowDir=new Vector3f(liftDir);
			yellowDir.add(sideDir);
			
			liftDir.normalize();
			sideDir.normalize();
			
			r.addLine(origin, liftDir, ColorRGBA.gray, ColorRGBA.blue);
						
			r.addLine(origin, sideDir, ColorRGBA.gray, ColorRGBA.white);
			
			yellowDir.normalize();			
			r.addLine(origin, yellowDir, ColorRGBA.gray, ColorRGBA.yellow);
						
		}
		catch(Exception e) {}
	}
	
	/**
	 * Draws only the normalized sum of the lift and side vectors, starting at the lift point.
	 */
	public void drawLiftArrow(LineRenderer r, RigidBody body)
	{		
		try
		{
			//lift+side vector is yellow
			
			Point3f origin=new Point3f(this.liftPoint);
			body.getWorldMatrix().transform(origin);
			
			Vector3f liftDir=new Vector3f(this.liftDirection);
			Vector3f sideDir=new Vector3f(this.sideDirection);
			Vector3f yellowDir=new Vector3f(liftDir);
			yellowDir.add(sideDir);			
			
			yellowDir.normalize();			
			r.addLine(origin, yellowDir, ColorRGBA.gray, ColorRGBA.yellow);
						
		}
		catch(Exception e) {}
	}	
	
	/**
	 * Matrix4f.transform on a Vector3f ignores translation, so the moment is only rotated into
	 * world space and then shortened to 1%.
	 */
	public void drawMomentArrow(LineRenderer r, RigidBody body)
	{		
		try
		{
			Point3f a=new Point3f(0,0,0);
			this.getWorldMatrix().transform(a);
			body.getWorldMatrix().transform(a);
			
			Vector3f b=new Vector3f(this.momentVector);			
			body.getWorldMatrix().transform(b);
			b.scale(.01f);
			
			r.addLine(a, b, ColorRGBA.white, ColorRGBA.white);
		}
		catch(Exception e) {}
	}
		
	/**
	 * The axes go through rotation only, while the origin also takes both translations. Red is
	 * local x, white is y and blue is z.
	 */
	public void drawAxes(LineRenderer r, RigidBody body)
	{
		try
		{
			Vector3f l=new Vector3f(1.0f,0.0f,0.0f);
			Vector3f h=new Vector3f(0.0f,1.0f,0.0f);
			Vector3f b=new Vector3f(0.0f,0.0f,1.0f);				
			
			this.worldMatrix.transform(l);
			this.worldMatrix.transform(h);
			this.worldMatrix.transform(b);
			
			body.getWorldMatrix().transform(l);
			body.getWorldMatrix().transform(h);
			body.getWorldMatrix().transform(b);
			
			Point3f origin=new Point3f(0,0,0);
			this.worldMatrix.transform(origin);
			body.getWorldMatrix().transform(origin);

			r.addLine(origin, l, ColorRGBA.red);
			r.addLine(origin, b, ColorRGBA.blue);
			r.addLine(origin, h, ColorRGBA.white);				
		}
		catch(Exception e) {}
	}
	
	/**
	 * Aerodynamic step that rates the airflow from ground tracking. It refreshes the stall angle
	 * and ground velocity first, so even its early returns advance lastGroundPoint. A blendWeight
	 * of 1 keeps the previous outputs; 2 zeroes lift but leaves the drag and side vectors as they
	 * were.
	 */
	public void updateFromBody(RigidBody body)
	{			
		if (this.wingType==Wing.TYPE_MAIN)
		{
			this.stallAngle=body.groundContact.wingStallDeg;
		}
		else if (this.wingType==Wing.TYPE_FIN)
		{
			this.stallAngle=body.groundContact.wingStallDeg;
		}
		else this.stallAngle=90;

		this.groundPoint=new Point3f();
		this.groundPoint.x+=this.center.x;
		this.groundPoint.y=0.0f;
		this.groundPoint.z+=this.center.z;
		
		this.worldMatrix.transform(this.groundPoint);
		body.getWorldMatrix().transform(this.groundPoint);
		
		//track ground point to get ground velocity
		this.groundVelocity=new Vector3f();		
		this.groundVelocity.x=(this.groundPoint.x-this.lastGroundPoint.x)/body.world.timeStep;
		this.groundVelocity.y=(this.groundPoint.y-this.lastGroundPoint.y)/body.world.timeStep;
		this.groundVelocity.z=(this.groundPoint.z-this.lastGroundPoint.z)/body.world.timeStep;
		this.lastGroundPoint.set(this.groundPoint);		
		
		if (body.blendWeight==1.0f)
		{
			return;
		}
		else if (body.blendWeight==2.0f)
		{
			this.liftDirection.scale(0.0f);			
			this.forceDisplay.scale(0.0f);
			this.lift=0.0f;						
			return;
		}
		
		Vector3f wheelSpeedVector=new Vector3f();
		
		// Ground velocity is replaced by body.heading once it exceeds
		// wingCoef1·|heading|+wingCoef2; with coefficients 1.5 and 2 and |heading| 10, that means
		// anything above 17.
		if (this.groundVelocity.length()>body.groundContact.wingCoef1*body.heading.length()+body.groundContact.wingCoef2) 
		{
			//use sliding speed of body
			wheelSpeedVector.set(body.heading);
		}
		else
		{
			//use equivalent linear speed of wheels rolling
			wheelSpeedVector.set(this.groundVelocity);	
		}

		if (!this.partName.equals("gear"))
		{						
			//add the negated gravity vector to the speed vector
			Vector3f up=new Vector3f();
			up.set(body.gravity);
			up.scale(-1);
			wheelSpeedVector.add(up);
		}

		
		//put into wing space
		body.getInverseWorldMatrix().transform(wheelSpeedVector);
		// Both are vector transforms, so only rotations act: the body inverse and then the wing
		// inverse give the airflow in wing-local axes.
		this.invWorldMatrix.transform(wheelSpeedVector);					

		float speed=body.speed;
		
		// Starts as the horizontal airflow direction and is turned into an application point
		// further down.
		this.liftPoint=new Point3f(wheelSpeedVector.x,0,wheelSpeedVector.z);
		this.sceneUtil.normalize(this.liftPoint);
		
		this.sceneUtil.sanitize(this.liftPoint);

		// W is taken before normalizing, so lift scales with the square of the airflow speed.
		float W=wheelSpeedVector.length();
		this.sceneUtil.normalize(wheelSpeedVector);				
		// Airflow pointing down gives a positive pitch: a unit vector with y=-0.5 gives 30.
		float hpitch=-(float)Math.asin(wheelSpeedVector.y)/degToRad;						
		this.angleOfAttack=0.0f;
		float dotProduct=0.0f;

		//edit results based on direction
		float heading=0.0f;

		// The larger horizontal component decides whether the flow runs forward or backward over
		// the wing.
		if (Math.abs(wheelSpeedVector.x)>Math.abs(wheelSpeedVector.z)) heading=wheelSpeedVector.x;
		else heading=wheelSpeedVector.z;

		// Backward flow maps into the reversed range: pitch 30 gives 150 and pitch -30 gives -150.
		// normalizedAngle later folds these to -30 and 30, so reversing the flow flips the sign of
		// lift.
		if (this.sceneUtil.sign(heading)<0) 
		{
			if (hpitch>0)
				this.angleOfAttack=90.0f+(90.0f-hpitch);					
			else
				this.angleOfAttack=-(180.0f+(hpitch));
		}

		if (this.sceneUtil.sign(heading)>=0)
		{
			this.angleOfAttack=hpitch;
		}
			
		float liftWeight=0.0f;
		
		this.normalizedAngle=this.angleOfAttack;
		if (this.angleOfAttack>90)
		{
			this.normalizedAngle=-180+this.angleOfAttack;						
		}	
		else if (this.angleOfAttack<-90)
		{
			this.normalizedAngle=180+this.angleOfAttack;						
		}							
		// liftWeight is 1 at 0 degrees and 0 at ±90.
		liftWeight=1.0f-Math.abs(this.normalizedAngle)/90.0f;

		{			
			//get wash factor
			float wash=1.0f;		
			float washScale=.75f;					
			// Moves the lift point from the center along the horizontal flow by up to 75% of the
			// half extents, shrinking with liftWeight. On the default wing, with flow along +x at
			// 0 degrees, x = 0.5·0.75+0.5 = 0.875.
			this.liftPoint.x=-this.liftPoint.x*this.xMinOffset*liftWeight*wash*washScale+this.center.x;
			this.liftPoint.z=-this.liftPoint.z*this.zMinOffset*liftWeight*wash*washScale+this.center.z;			
		}
		this.worldMatrix.transform(this.liftPoint);

		Vector4f lv=new Vector4f();



		float normalizedAngle=this.normalizedAngle;
		float absAngle=Math.abs(normalizedAngle/90.0f);

		float lfactor=0.0f;

		// Fins on groundContact version 3 or later use lift table C; every other case uses the
		// linear stall ramp. Both get the absolute angle, so the sign comes from angleOfAttack
		// below.
		if (body.groundContact.verNumber>=3.0f&&this.wingType==Wing.TYPE_FIN)
		{
			lfactor=interpolateLiftTable(Math.abs(normalizedAngle), 2);
			Wing.liftFactor(body, Math.abs(normalizedAngle), this.stallAngle);
		}	
		else
		{
			lfactor=Wing.liftFactor(body, Math.abs(normalizedAngle), this.stallAngle);					
		}

		float rawLift=this.area*body.groundContact.liftConst*W*W*lfactor;
		this.lift=rawLift*sceneUtil.sign(this.angleOfAttack);

		this.lift=sceneUtil.sanitize(this.lift);
		// Lift per unit area, set to 0 for a zero area to avoid dividing by zero.
		if (this.area!=0)
			this.liftCoefficient=this.lift/this.area;
		else
			this.liftCoefficient=0;

		lv.y=this.lift;

		float aeroDrag=0.0f;
		// The frontal drag part uses body.speed, not the airflow speed W.
		float dragWeight=body.groundContact.frontDragCoef*this.area*body.speed*body.speed;

		float dragComponent;
		// Same split as lift: fins on version 3 or later read drag table 2; otherwise drag grows
		// as (angle/90)², so 45 degrees gives 0.25.
		if (body.groundContact.verNumber>=3.0f&&this.wingType==Wing.TYPE_FIN)
		{
			float d=0.0f;
			
			interpolateDragTable(Math.abs(normalizedAngle), 2);
			
			squareNormalized(normalizedAngle);
			
			float xq=this.area*body.groundContact.liftConst*W*W*(interpolateDragTable(Math.abs(normalizedAngle), 2));
			
			float xq2=this.area*body.groundContact.liftConst*W*W*(squareNormalized(normalizedAngle));
			
			dragComponent=xq;
		}	
		else
		{
			dragComponent=this.area*body.groundContact.liftConst*W*W*(squareNormalized(normalizedAngle));	
		}	
		float finalDrag=dragWeight+dragComponent*body.groundContact.wingDragCoef;

		// w is 0, so the 4x4 transforms below only rotate dv.
		Vector4f dv=new Vector4f(wheelSpeedVector);

		// Inside the window, lift is rebuilt perpendicular to the flow. Outside it, lv is just (0,
		// lift, 0) in wing space and dv stays the unscaled flow vector.
		if (Math.abs(normalizedAngle)<3000&&Math.abs(this.normalizedAngle)<89f&&Math.abs(this.normalizedAngle)>0.1f)
		{
			//compute lift at right angle to velocity
			//first get cross product with velocity and up vector
			Vector4f lift=new Vector4f();						
			Vector3f up=new Vector3f(0,1,0);					
			
			//calculate lift + drag
			Vector3f a=new Vector3f(0,0,0);
			// up×v followed by ×v gives the part of the local y axis perpendicular to the flow;
			// its sign is fixed below.
			a.cross(up, wheelSpeedVector);
			up.cross(a,wheelSpeedVector);
			
			lift.set(up.x,up.y,up.z,0);
			lift.normalize();
			
			if (lift.y<0) lift.scale(-1f);
			
			//scale by overall lift
			lift.scale(lv.y);
			
			//make sure lift does not point downward !
			if (lift.y<0) lift.scale(-1f);
			
			// The two earlier flips make it point up whatever the sign of lv.y, so its direction
			// comes only from the flow: it is turned down when the airflow has a positive y
			// component.
			if (wheelSpeedVector.y>0) lift.scale(-1f);
			
			lv.set(lift);
						
			dv.normalize();
			dv.scale(-finalDrag);
		
			lv.add(dv);
		}	

		//get drag vectors
		this.worldMatrix.transform(dv);
		// dragDirection receives the drag in body space; sideDirection then receives the same
		// vector in world space.
		this.dragDirection.x=dv.x;
		this.dragDirection.y=dv.y;
		this.dragDirection.z=dv.z;

		body.getWorldMatrix().transform(dv);
		this.sideDirection.x=dv.x;
		this.sideDirection.y=dv.y;
		this.sideDirection.z=dv.z;
		
		this.sceneUtil.sanitize(this.sideDirection);
		this.sceneUtil.sanitize(this.dragDirection);			

		// forceDisplay receives lift plus drag in body space, and liftDirection the same in world
		// space.
		this.worldMatrix.transform(lv);						
		this.forceDisplay.x=lv.x;
		this.forceDisplay.y=lv.y;
		this.forceDisplay.z=lv.z;
		
		body.getWorldMatrix().transform(lv);
		this.liftDirection.x=lv.x;
		this.liftDirection.y=lv.y;
		this.liftDirection.z=lv.z;

		this.sceneUtil.sanitize(liftDirection);
		this.sceneUtil.sanitize(this.forceDisplay);
		this.sceneUtil.sanitize(this.liftPoint);			
		this.sceneUtil.sanitize(this.angleOfAttack);
		this.sceneUtil.sanitize(this.lift);			
	} 
	
	/**
	 * x is in radians.
	 */
	public static float sinAbs(float x)
	{
		return (float)Math.abs(Math.sin(x));
	}	
	
	/**
	 * The sign is lost: -45 and 45 both give 0.25.
	 */
	public static float squareNormalized(float angle)
	{
		float val=angle/90.0f;
		return val*val;
	}	
	
	/**
	 * Maps x degrees onto a five-point curve spaced 22.5 degrees apart: index = x/22.5, clamped to
	 * 0.001..3.999 so that index+1 stays in range. For example, x=30 gives index 1.333 and a
	 * result of 0.5+0.2·0.333 ≈ 0.567; 90 or more gives about 1.
	 */
	public static float interpolateCurve(float x) 
	{
		x=x/45.0f-1;
		float[] y= { 0f, .5f, .7f, .9f, 1f};
		
		float result=0;
		 
         float index = (((x + 1) / 2) * (y.length - 1));
         
         if (index >= y.length - 1) index = y.length - 1 - .001f;
         if (index <= 0) index = .001f;
         int nearestIndex = (int)Math.floor(index);
         float frac = index - (float)Math.floor(index);
         float interpolated = 0;
         interpolated = y[nearestIndex] + (y[nearestIndex + 1] - y[nearestIndex]) * (frac);
         
         return interpolated;
	}
	
	/**
	 * Cross product of a with the xyz of b; w is set to 0 so the result feeds 4x4 transforms as a
	 * direction.
	 */
	Vector4f crossProduct(Vector3f a, Vector4f b)
	{
		Vector4f c=new Vector4f();
		c.x=a.y*b.z-b.y*a.z;
		c.y=a.z*b.x-b.z*a.x;	
		c.z=a.x*b.y-b.x*a.y;
		c.w=0;
		return c;
	}
	
	/**
	 * Rises linearly to 1 at stall and falls linearly to 0 at 90; groundContact version 1 or later
	 * cubes the falling branch. With stall 15, an angle of 10 gives 0.667, and 52.5 gives 0.5, or
	 * 0.125 cubed. Stall 90 with an angle above 90 divides by zero, and stall 0 with angle 0 gives
	 * 0/0. A negative angle negates the result, though the callers here pass absolute values.
	 */
	public static float liftFactor(RigidBody body, float angle, float stall)
	{
		//compute lift / drag curve with x=stall at 1.0
		
		float value=0.0f;
		
		float absAngle=Math.abs(angle);
		
		if (absAngle<=stall)
		{
			//slope is 1./stall
			value=absAngle/stall;
		}	
		else
		{
			//slope is -1./(90.0-stall)
			value=1.0f-(absAngle-stall)/(90.0f-stall);
			if (body.groundContact.verNumber>=1.0f) value=value*value*value;
		}
		
		if (value>1.0f) value=1.0f;
		if (angle<0.0f) value=-value;		
		
		return value;		
	}
	
	/**
	 * ratio is 1, so this is x/90 clamped to -1..1: 135 gives 1 and -45 gives -0.5.
	 */
	public static float clampNormalized(float x)
	{
		float ratio=1.0f/(90.0f/90.0f);
		float result=(x/90.0f)*ratio;
		
		if (result>1.0f) result=1.0f;
		if (result<-1.0f) result=-1.0f;
		
		return result;	
	}
	
	/**
	 * Prop-wash step. The flow direction comes only from the body-space x part of body.heading,
	 * taken into wing space; the magnitude comes from body.speed. Lift acts along the wing's own y
	 * axis rather than across the flow, and lands in momentVector (body space) and dragMoment
	 * (world space).
	 */
	public void updateSurface(RigidBody body)
	{
		Vector3f impulse=new Vector3f();
		impulse.set(body.impulse);					
	
		//put into body space
		body.getInverseWorldMatrix().transform(impulse);						
		
		//get heading			
		Vector3f heading=new Vector3f();						
		heading.set(body.heading);
		body.getInverseWorldMatrix().transform(heading);
		// Zeroing y and z keeps only the body-space x component, so the angle depends only on the
		// wing's mount and deflection.
		heading.y=0;
		heading.z=0;

		impulse.add(heading);				
		
		this.invWorldMatrix.transform(heading);				
		float speed=body.speed;				
	
		this.groundLiftPoint=new Point3f(heading.x,0,heading.z);
		this.sceneUtil.normalize(this.groundLiftPoint);
		
		this.sceneUtil.sanitize(this.groundLiftPoint);

		this.sceneUtil.normalize(heading);
				
		float hpitch=-(float)Math.asin(heading.y)/degToRad;
		
		this.tailAngleOfAttack=0.0f;
		float dotProduct=0.0f;

		//edit results based on direction
		float headingDir=0.0f;

		if (Math.abs(heading.x)>Math.abs(heading.z)) headingDir=heading.x;
		else headingDir=heading.z;

		if (this.sceneUtil.sign(headingDir)<0) 
		{
			if (hpitch>0)
				this.tailAngleOfAttack=90.0f+(90.0f-hpitch);					
			else
				this.tailAngleOfAttack=-(180.0f+(hpitch));
		}

		if (this.sceneUtil.sign(headingDir)>=0)
		{
			this.tailAngleOfAttack=hpitch;
		}

		float liftWeight=0.0f;
		float normalizedAngle=this.tailAngleOfAttack;
		if (this.tailAngleOfAttack>90) 
		{
			normalizedAngle=-180+this.tailAngleOfAttack;
		}
		else if (this.tailAngleOfAttack<-90) 
		{
			normalizedAngle=180+this.tailAngleOfAttack;
		}
		liftWeight=1.0f-Math.abs(normalizedAngle)/90.0f;

		float wash=1.0f;
		float washScale=.75f;
		
		// Same shift as the wing lift point, but without liftWeight and at 75%, so the point stays
		// off center even near 90 degrees.
		this.groundLiftPoint.x=-this.groundLiftPoint.x*this.xMinOffset*wash*washScale+this.center.x;
		this.groundLiftPoint.z=-this.groundLiftPoint.z*this.zMinOffset*wash*washScale+this.center.z;			
		
		this.worldMatrix.transform(this.groundLiftPoint);
			
		Vector4f lv=new Vector4f();
		
		float test=Math.abs(normalizedAngle/90f);

		float factor=0.0f;
		// groundContact version 1 or later takes the stall angle from surfacePropWashStallDeg.
		if (body.groundContact.verNumber>=1.0f)
		{
			factor=liftFactor(body, Math.abs(normalizedAngle), body.groundContact.surfacePropWashStallDeg);
		}
		else
			factor=liftFactor(body, Math.abs(normalizedAngle), this.stallAngle);
		
		float lift=this.area*body.groundContact.liftConst*body.speed*body.speed*factor;
		lift=lift*sceneUtil.sign(this.tailAngleOfAttack);
		
		lift=sceneUtil.sanitize(lift);

		lv.y=lift;

		// lv is (0, lift, 0, 0), so worldMatrix turns it into the wing's y axis scaled by lift, in
		// body space.
		this.worldMatrix.transform(lv);						
		this.momentVector.x=lv.x;
		this.momentVector.y=lv.y;
		this.momentVector.z=lv.z;

		body.getWorldMatrix().transform(lv);			
		this.dragMoment.x=lv.x;
		this.dragMoment.y=lv.y;
		this.dragMoment.z=lv.z;

		this.sceneUtil.sanitize(this.dragMoment);	
		this.sceneUtil.sanitize(this.momentVector);	
		this.sceneUtil.sanitize(this.groundLiftPoint);
		this.sceneUtil.sanitize(this.tailAngleOfAttack);
		this.sceneUtil.sanitize(lift);
	} 
	
	/**
	 * Fin step driven by body.impulse, faded out with speed: the impulse is scaled by
	 * 1-|heading|/maxSpeed, clamped so it is zero at or above maxSpeed. For example, |heading| 30
	 * with maxSpeed 60 halves it. Lift comes from table B and is written to momentVector and
	 * dragMoment.
	 */
	public void applyFinForces(RigidBody body)
	{

		Vector3f impulse=new Vector3f();
		impulse.set(body.impulse);
		
		//scale the impulse down as the speed approaches the maximum speed
		float speedRatio=body.heading.length()/body.groundContact.maxSpeed;
		
		if (speedRatio>1) speedRatio=1.0f;
		
		impulse.scale(1-speedRatio);
		body.getInverseWorldMatrix().transform(impulse);			
		this.invWorldMatrix.transform(impulse);		
		float speed=impulse.length();
		this.sceneUtil.normalize(impulse);

		float hpitch=-(float)Math.asin(impulse.y)/degToRad;
		
		this.tailAngleOfAttack=0.0f;
		float dotProduct=0.0f;

		//edit results based on direction
		float heading=0.0f;

		if (Math.abs(impulse.x)>Math.abs(impulse.z)) heading=impulse.x;
		else heading=impulse.z;

		if (this.sceneUtil.sign(heading)<0) 
		{
			if (hpitch>0)
				this.tailAngleOfAttack=90.0f+(90.0f-hpitch);					
			else
				this.tailAngleOfAttack=-(180.0f+(hpitch));
		}

		if (this.sceneUtil.sign(heading)>=0)
		{
			this.tailAngleOfAttack=hpitch;
		}
		
		float factor=0.0f;
		float normalizedAngle=this.tailAngleOfAttack;
		if (this.tailAngleOfAttack>90) 
		{
			normalizedAngle=-180+this.tailAngleOfAttack;
		}
		else if (this.tailAngleOfAttack<-90) 
		{
			normalizedAngle=180+this.tailAngleOfAttack;
		}
		
		
		float test=Math.abs(normalizedAngle/90f);
	
		factor=interpolateLiftTable(Math.abs(normalizedAngle), 1);
					
		// The faded impulse length serves as the speed here.
		float lift=this.area*body.groundContact.liftConst*speed*speed*factor;
		lift=lift*sceneUtil.sign(this.tailAngleOfAttack);
		
		lift=sceneUtil.sanitize(lift);		
		
		this.momentVector.set(0,1,0);					
		Vector3f sideDir=new Vector3f();
		Vector3f vertDir=new Vector3f();
		vertDir.set(impulse);
		vertDir.normalize();
		// The cross products give the part of local up perpendicular to the flow. It is forced
		// upward and then scaled by the signed lift, so here negative lift points down, unlike in
		// updateFromBody.
		sideDir.cross(this.momentVector,vertDir);
		this.momentVector.cross(vertDir,sideDir);
				
		//make sure lift does not point downward !
		if (this.momentVector.y<0) this.momentVector.scale(-1f);		
		
		this.momentVector.scale(lift);		
		// A Vector3f transform only rotates, so the wing's mount translation does not enter.
		this.worldMatrix.transform(this.momentVector);						
		this.dragMoment.set(this.momentVector);			
		body.getWorldMatrix().transform(this.dragMoment);	
		
		this.sceneUtil.sanitize(this.dragMoment);	
		this.sceneUtil.sanitize(this.momentVector);	
		this.sceneUtil.sanitize(this.groundLiftPoint);
		this.sceneUtil.sanitize(this.tailAngleOfAttack);
		this.sceneUtil.sanitize(lift);
	} 
	
	/**
	 * Prints the wing-local offset and the lift point to standard output on every call, then
	 * returns zero while predictedPosition.y is below 1. Otherwise pitch uses the z distance to
	 * the lift point and roll the x distance, each multiplied by 0.001, the length of
	 * liftDirection and |speed|, with signs from the angle and the side. For example, rz 2, length
	 * 100, speed 50 and positive signs give pitch -10, which -pitch/dx turns into 2 for dx 5. A
	 * zero dx or dz divides by zero.
	 */
	public Point3f computeWingCorrection(RigidBody body, Point3f wingCG, float dx, float dz)
	{
		Point3f p=new Point3f(wingCG);		
		this.invWorldMatrix.transform(p);
		p.x-=this.center.x;
		p.y-=this.center.y;
		p.z-=this.center.z;
			
		System.out.println("wingCG transformed="+p);		
		System.out.println("liftPos="+this.liftPoint);
		
		Point3f cv=new Point3f();
		
		if (body.predictedPosition.y<1.0f) return cv;
						
		//distance from the lift point
		Point3f temp=new Point3f(this.liftPoint);
		
		float signX=this.sceneUtil.sign(p.x-temp.x);
		float signZ=this.sceneUtil.sign(p.z-temp.z);
		float signAngle=this.sceneUtil.sign(this.angleOfAttack);
		float rx=Math.abs(p.x-temp.x);
		float rz=Math.abs(p.z-temp.z);
		float len=new Vector3f(this.liftDirection).length();
		float derivativeLiftToDrag=0.001f;
		float aleron=0.001f;
		
		float pitch=-signAngle*signZ*rz*derivativeLiftToDrag*len*Math.abs(body.speed);
		float roll=-signAngle*signX*rx*aleron*len*Math.abs(body.speed);
		pitch=-pitch/dx;							
		roll=roll/dz;
		
		cv.x=pitch;
		cv.y=0;
		cv.z=roll;
			
		return cv;
	}	
	
	/**
	 * Piecewise-linear lookup: the angle is clamped to 0..90 and the first entry above it bounds
	 * the segment. Type 1 at 7 degrees uses the entries at 5 and 10: 0.54+0.082·2 = 0.704. At 90,
	 * or with a NaN angle, no entry lies above it and the result is 0.
	 */
	public static float interpolateLiftTable(float angle, int type)
	{
		if (type==0)
		{
			activeAngleTable=angleTableA;
			activeValueTable=valueTableA;
		}
		else if (type==1)
		{
			activeAngleTable=angleTableB;
			activeValueTable=valueTableB;			
		}
		else if (type==2)
		{
			activeAngleTable=angleTableC;
			activeValueTable=valueTableC;			
		}		
		if (angle<0.0) angle=0.0f;
		if (angle>90) angle=90.0f;
		float result=0.0f;
		for(int i=0;i<activeAngleTable.length;i++)
		{
			if (angle<activeAngleTable[i])
			{
				float delta=(activeValueTable[i]-activeValueTable[i-1])/(activeAngleTable[i]-activeAngleTable[i-1]); 
				result=activeValueTable[i-1]+delta*(angle-activeAngleTable[i-1]);
				return result;
			}
		}
		return result;
	}
	
	/**
	 * Same lookup as interpolateLiftTable but over the drag tables; an angle of 90 gives the
	 * tables' last value. The call also repoints the shared active tables.
	 */
	public static float interpolateDragTable(float angle, int type)
	{
		if (type==0)
		{
			activeAngleTable=dragAngleTable0;
			activeValueTable=dragValueTable0;
		}
		else if (type==1)
		{
			activeAngleTable=dragAngleTable1;
			activeValueTable=dragValueTable1;			
		}
		else if (type==2)
		{
			activeAngleTable=dragAngleTable2;
			activeValueTable=dragValueTable2;			
		}
	
		if (angle<0.0) angle=0.0f;
		if (angle>90) angle=90.0f;
		float result=0.0f;
		for(int i=0;i<activeAngleTable.length;i++)
		{
			if (angle<activeAngleTable[i])
			{
				float delta=(activeValueTable[i]-activeValueTable[i-1])/(activeAngleTable[i]-activeAngleTable[i-1]); 
				result=activeValueTable[i-1]+delta*(angle-activeAngleTable[i-1]);
				return result;
			}
		}
		// For example, type 1 at 15 degrees interpolates between 14 and 20 to 0.175.
		return (angle>=activeAngleTable[activeAngleTable.length-1]) ? activeValueTable[activeValueTable.length-1] : result;
	}	
	
	/**
	 * Main force step, used by update. It rates the airflow from tracked ground velocity and turns
	 * it into wing space. Lift comes from table B and drag from drag table 1, both scaled by
	 * area·W² and the tweak parameters, with no liftConst.
	 */
	public void applyWingForces(RigidBody body)
	{			
		//no forces while blended and below the speed threshold
		if ((body.blendWeight==1.0f||body.blendWeight==2.0f)&&body.speed<speedThreshold) 
		{
			// This return skips ground tracking, so the next call measures ground velocity from
			// the point stored before it.
			this.liftPoint.set(0,0,0);
			this.forceDisplay.scale(0);
			this.liftDirection.scale(0);
			this.lift=0.0f;
			this.sideDirection.scale(0f);
			this.dragDirection.scale(0f);
			
			return;
		}
		
		this.totalDrag=0.0f;

		this.groundPoint=new Point3f();
		this.groundPoint.x+=this.center.x;
		this.groundPoint.y=0.0f;
		this.groundPoint.z+=this.center.z;
		
		this.worldMatrix.transform(this.groundPoint);
		body.getWorldMatrix().transform(this.groundPoint);
		
		//track ground point to get ground velocity
		Vector3f groundVelocity=new Vector3f();
		Vector3f heading=new Vector3f();
		Vector3f impulse=new Vector3f();
		
		
		groundVelocity.x=(this.groundPoint.x-this.lastGroundPoint.x)/body.world.timeStep;
		groundVelocity.y=(this.groundPoint.y-this.lastGroundPoint.y)/body.world.timeStep;
		groundVelocity.z=(this.groundPoint.z-this.lastGroundPoint.z)/body.world.timeStep;
		this.lastGroundPoint.set(this.groundPoint);		
		
		//use the body heading when the ground velocity is too large
		if (groundVelocity.length()>body.groundContact.wingCoef1*body.heading.length()+body.groundContact.wingCoef2) 
		{
			groundVelocity.set(body.heading);
		}
	
		if (!this.partName.equals("gear"))
		{						
			//add the negated gravity vector to the speed vector
			Vector3f up=new Vector3f();
			up.set(body.gravity);
			up.scale(-1);
			groundVelocity.add(up);
		}

		// heading is the airflow in body space; impulse is the same flow in wing space.
		heading.set(groundVelocity);
		body.getInverseWorldMatrix().transform(heading);					
		
		impulse.set(heading);
		this.invWorldMatrix.transform(impulse);		
		
		Vector3f dv=new Vector3f(impulse);
		this.worldMatrix.transform(dv);
		body.getWorldMatrix().transform(dv);

		this.liftPoint=new Point3f(impulse.x,0,impulse.z);
		this.sceneUtil.normalize(this.liftPoint);
		
		this.sceneUtil.sanitize(this.liftPoint);

		float W=impulse.length();

		this.sceneUtil.normalize(impulse);
				
		float hpitch=-(float)Math.asin(impulse.y)/degToRad;
		
		this.angleOfAttack=0.0f;
		float dotProduct=0.0f;

		//edit results based on direction
		float heading_=0.0f;

		if (Math.abs(impulse.x)>Math.abs(impulse.z)) heading_=impulse.x;
		else heading_=impulse.z;

		if (this.sceneUtil.sign(heading_)<0) 
		{
			if (hpitch>0)
				this.angleOfAttack=90.0f+(90.0f-hpitch);					
			else
				this.angleOfAttack=-(180.0f+(hpitch));
		}

		if (this.sceneUtil.sign(heading_)>=0)
		{
			this.angleOfAttack=hpitch;
		}
		
		this.normalizedAngle=this.angleOfAttack;
		
		if (this.angleOfAttack>90)
		{				
			this.normalizedAngle=-180+this.angleOfAttack;
		}
		else if (this.angleOfAttack<-90) 
		{
			this.normalizedAngle=180+this.angleOfAttack;
		}
		

		float liftWeight=1.0f-Math.abs(this.normalizedAngle)/90.0f;							
		
		float wash=1.0f;		
		float washScale=1.0f;			
		// washScale is 1 here: on the default wing at 0 degrees with flow along +x, the point
		// lands on the xMax edge at 1.0, and it slides toward the center as the angle nears 90.
		this.liftPoint.x=-this.liftPoint.x*this.xMinOffset*liftWeight*wash*washScale+this.center.x;
		this.liftPoint.z=-this.liftPoint.z*this.zMinOffset*liftWeight*wash*washScale+this.center.z;						
		
		this.worldMatrix.transform(this.liftPoint);
		
		float lfactor=0.0f;

		lfactor=interpolateLiftTable(Math.abs(this.normalizedAngle), 1);
					
		// For example, area 2, W 10, liftScale 1 and factor 0.704 give 140.8, signed by
		// angleOfAttack.
		float rawLift=this.area*W*W*this.liftScale*lfactor;
		this.lift=rawLift*sceneUtil.sign(this.angleOfAttack);
				
		this.lift=sceneUtil.sanitize(this.lift);
									
		// For example, area 2, W 10, dragScale 1, 15 degrees (0.175) and dragOffset 0.02 give
		// 2·100·0.195 = 39.
		this.totalDrag=this.area*W*W*(this.dragScale*interpolateDragTable(Math.abs(this.normalizedAngle),1)+this.dragOffset);						
		this.totalDrag=this.sceneUtil.sanitize(this.totalDrag);			

		// Vectors are built only for folded angles strictly between 0.01 and 89.99. Otherwise they
		// are zeroed, though totalDrag keeps its value.
		if ((Math.abs(this.normalizedAngle)<89.99f)
			&&Math.abs(this.normalizedAngle)>0.01f)
		{
			//compute lift at right angle to velocity
			//first get cross product with velocity and up vector
			this.liftDirection=new Vector3f(0,1,0);
			
			Vector3f up=new Vector3f();
			Vector3f a=new Vector3f();
			
			//normalized local vehicle velocity vector
			up.set(groundVelocity);
			// Recomputes the wing-space flow from groundVelocity; it matches impulse before that
			// was normalized.
			body.getInverseWorldMatrix().transform(up);
			this.invWorldMatrix.transform(up);
			up.normalize();
			
			a.cross(this.liftDirection,up);
			this.liftDirection.cross(up,a);		
						
			// Forced upward and then scaled by the signed lift, so negative lift points down.
			if (this.liftDirection.y<0) this.liftDirection.scale(-1f);
			this.liftDirection.scale(this.lift);
						
			this.worldMatrix.transform(this.liftDirection);						
			this.forceDisplay.set(this.liftDirection);
			body.getWorldMatrix().transform(this.liftDirection);
			
			// Drag uses the body-space flow and the side force uses the world-space flow, each
			// with magnitude totalDrag and pointing against the flow.
			this.dragDirection.set(heading);
			this.sideDirection.set(groundVelocity);
			
			this.dragDirection.normalize();
			this.sideDirection.normalize();
			
			this.dragDirection.scale(-this.totalDrag);
			this.sideDirection.scale(-this.totalDrag);
			
			this.sceneUtil.sanitize(this.liftDirection);	
			this.sceneUtil.sanitize(this.forceDisplay);	
			this.sceneUtil.sanitize(this.liftPoint);
			this.sceneUtil.sanitize(this.angleOfAttack);
			this.sceneUtil.sanitize(this.lift);
		}	
		else //if lift is zero
		{
			this.dragDirection.scale(0f);
			this.sideDirection.scale(0f);
			this.forceDisplay.scale(0);
			this.liftDirection.scale(0);
			this.lift=0.0f;

			this.sceneUtil.sanitize(this.liftDirection);	
			this.sceneUtil.sanitize(this.forceDisplay);	
			this.sceneUtil.sanitize(this.liftPoint);
			this.sceneUtil.sanitize(this.angleOfAttack);
			this.sceneUtil.sanitize(this.lift);
		}								
	} 
}
