/*
 * Holds a simulated body's pose as a rotation matrix plus a position, and keeps a 4x4 world matrix
 * and its inverse in step with them. The rotation and position setters other than setWorldMatrix
 * end in updateMatrices, which rebuilds both frames from the current rotation and position.
 * setInitialState stores the starting position, orientation, angles and velocity, then calls
 * reset. reset rebuilds the pose and seeds predictedPosition one step ahead by velocity scaled by
 * world.bias. The public vectors are plain state slots that the contact and impact code in this
 * package reads and writes directly.
 */
package com.cyvotia.plane;

import com.cyvotia.control.FlightModel;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector3f;

public class RigidBody 
{
    public FlightModel world = null;
    public PlaneData groundContact = null;
    
    /**
     * worldMatrix is [rotation | position] and maps body-local points to world space;
     * inverseWorldMatrix maps world points back, as ImpactResponse does with heading.
     */
    private Matrix4f worldMatrix = new Matrix4f();
    private Matrix4f inverseWorldMatrix = new Matrix4f();
    
    private Vector3f position = new Vector3f();
    private Vector3f negatedPosition = new Vector3f();
    
    private Matrix3f rotation = new Matrix3f();
    private Matrix3f inverseRotation = new Matrix3f();
    /**
     * Scratch matrices reused by rotate so that it allocates nothing per call.
     */
    private Matrix3f tempRotationA = new Matrix3f();
    private Matrix3f tempRotationB = new Matrix3f();
    private Vector3f lastRotationDelta = new Vector3f();
    
    public Point3f initialPosition = new Point3f();
    public Point3f initialOrientation = new Point3f();
    public Point3f initialAngles = new Point3f();
    
    public Vector3f velocity = new Vector3f();
    
    /**
     * Running sum of the deltas given to rotate, wrapped into [0, 2*PI]; the other rotation
     * setters zero it because it no longer describes the matrix.
     */
    public Point3f orientationAngles = new Point3f();
    public Vector3f scratchVector = new Vector3f();
    
    /**
     * reset sets predictedPosition to initialPosition + velocity * world.bias and both
     * lastPosition and previousPosition to initialPosition; WheelContactSolver sets all three
     * equal after a ground snap.
     */
    public Point3f predictedPosition = new Point3f();
    public Point3f lastPosition = new Point3f();
    public Point3f previousPosition = new Point3f();
    public Point3f scratchPoint = new Point3f();
    public Point3f angularTarget = new Point3f();
    public Vector3f tempOffset = new Vector3f();
    
    public Vector3f forceAccumulator = new Vector3f();
    public Vector3f forceScratch = new Vector3f();
    public Vector3f torqueScratch = new Vector3f();
    
    public Vector3f heading = new Vector3f();
    public Vector3f gravity = new Vector3f();
    public Vector3f impulse = new Vector3f();
    public Vector3f verticalVelocity = new Vector3f();
    public Vector3f angularVelocity = new Vector3f();
    public Vector3f dampingForce = new Vector3f();
    public Vector3f frictionForce = new Vector3f();
    public float speed = 0;
    
    public static final int MODE_IDLE = 0;
    public static final int MODE_ACTIVE = 1;
    
    public int mode = MODE_IDLE;
    
    public float torqueLimit = 0;
    public float stiffness = 0;
    public float dampingRatio = 0;
    public float blendWeight = 0;
    public float elapsedTime = 0;
    public float frameTime = 0;
    
    public float dragCoefficientValue = 0f;

    // Tilt of a tilt-rotor model in degrees: 0 in hover, 90 in forward flight.
    public float tiltAngle = 0f;
    
    /**
     * Returns the live internal matrix, not a copy; writing to it changes the rotation without
     * rebuilding the inverse or the 4x4 frames.
     */
    public Matrix3f getRotation()
    {
        return rotation;
    }
    
    public Matrix3f getInverseRotation()
    {
            return inverseRotation;
    }
    
    public Matrix4f getWorldMatrix()
    {
            return worldMatrix;
    }
    
    /**
     * getRotationScale copies the upper 3x3 into rotation, and the position comes from the
     * translation column m03, m13, m23.
     */
    public void setWorldMatrix( Matrix4f mat )
    {
            worldMatrix.set( mat );
            worldMatrix.getRotationScale(rotation);
            position.x = worldMatrix.m03;
            position.y = worldMatrix.m13;
            position.z = worldMatrix.m23;
    }
    
    public Matrix4f getInverseWorldMatrix()
    {
            return inverseWorldMatrix;
    }
    
    public Vector3f getPosition()
    {
    	return position;
    }

    /**
     * Refills one shared vector on each call, so an earlier result held by a caller changes too.
     */
    public Vector3f getNegatedPosition()
    {
    	negatedPosition.set(-position.x, -position.y, -position.z);
    	return negatedPosition;
    }

    /**
     * world must be non-null before reset or setInitialState runs, since reset reads world.bias.
     */
    public RigidBody(FlightModel flightWorld, PlaneData contactPoints)
    {
        world = flightWorld;
        groundContact = contactPoints;
    }

    public void setInitialState(Tuple3f position, Tuple3f orientation, Tuple3f angle, Tuple3f velocity)
    {
        initialPosition.set(position);
        initialOrientation.set(orientation);
        initialAngles.set(angle);
        
        // velocity goes into both velocity and verticalVelocity before reset, because reset uses
        // velocity for the predicted position.
        this.velocity.set(velocity);
        verticalVelocity.set(velocity);
    	
        reset();
    }
    
    public void setInitialStateWithRotation(Tuple3f position, Matrix3f orientation, Tuple3f angle, Tuple3f velocity)
    {
        initialPosition.set(position);
        initialAngles.set(angle);
        
        this.velocity.set(velocity);
        verticalVelocity.set(velocity);
    	
        resetWithRotation(orientation);
    }

    public void reset()
    {
    	// Angles are zeroed and matrices set to identity first, so rotate applies
    	// initialOrientation from an unrotated start; rotate builds the frames with the old
    	// position, then setPosition rebuilds them with the new one.
    	orientationAngles.scale(0);
    	rotation.setIdentity();
        inverseRotation.setIdentity();
        worldMatrix.setIdentity();
        inverseWorldMatrix.setIdentity();
    	rotate(initialOrientation);
    	setPosition(initialPosition);
    	angularTarget.set(initialAngles);
    	
        // Example: velocity (0, 0, 20) with bias 0.05 gives predictedPosition = initialPosition +
        // (0, 0, 1).
        Vector3f start = new Vector3f(velocity);
        start.scale(world.bias);
        
        predictedPosition.set( initialPosition );
        predictedPosition.add( start );
        
        lastPosition.set( initialPosition );
        previousPosition.set( initialPosition );
    }
    
    public void resetWithRotation(Matrix3f orientation)
    {
    	orientationAngles.scale(0);
    	// Using the transpose as the inverse relies on orientation being orthonormal;
    	// orientationAngles stays zero whatever orientation is given.
    	rotation.set(orientation);
        inverseRotation.transpose(orientation);
        worldMatrix.setIdentity();
        inverseWorldMatrix.setIdentity();
    	setPosition(initialPosition);
    	angularTarget.set(initialAngles);
    	
        Vector3f start = new Vector3f(velocity);
        start.scale(world.bias);
        
        predictedPosition.set( initialPosition );
        predictedPosition.add( start );
        
        lastPosition.set( initialPosition );
        previousPosition.set( initialPosition );
    }
    
    public void resetRotation()
    {
            rotation.setIdentity();
            
        orientationAngles.scale(0);
        
        rotate(initialOrientation);
    }
    
    /**
     * Post-multiplying applies rotDelta about the body's own axes rather than the world axes.
     */
    public void multiplyRotation( Matrix3f rotDelta )
    {
            orientationAngles.scale(0);

        rotation.mul(rotDelta);
        
        inverseRotation.transpose(rotation);
        
        updateMatrices();
    }
    
    public void setRotation( Matrix3f rotDelta )
    {
            orientationAngles.scale(0);

        rotation.set(rotDelta);
        
        inverseRotation.transpose(rotation);
        
        updateMatrices();
    }
    
    /**
     * Adds the delta to orientationAngles and post-multiplies the rotation by the delta's X, then
     * Y, then Z rotation.
     */
    public void rotate(Tuple3f orientationDelta)
    {
            lastRotationDelta.set(orientationDelta);

            orientationAngles.add(orientationDelta);
            
            // Keep the accumulated angles within [0, 2*PI].
            if( orientationAngles.x > 2.0f * Math.PI )
                   orientationAngles.x = orientationAngles.x - (2.0f * (float) Math.PI);
            
            // Each axis is wrapped by one step only: 6.5 becomes about 0.217 and -0.1 becomes
            // about 6.183, but a sum above 4*PI would stay above 2*PI.
            if( orientationAngles.x < 0 )
                    orientationAngles.x = (2.0f * (float) Math.PI) + orientationAngles.x;
            
            if( orientationAngles.y > 2.0f * Math.PI )
                   orientationAngles.y = orientationAngles.y - (2.0f * (float) Math.PI);
            
            if( orientationAngles.y < 0 )
                    orientationAngles.y = (2.0f * (float) Math.PI) + orientationAngles.y;
            
            if( orientationAngles.z > 2.0f * Math.PI )
                   orientationAngles.z = orientationAngles.z - (2.0f * (float) Math.PI);
            
            if( orientationAngles.z < 0 )
                    orientationAngles.z = (2.0f * (float) Math.PI) + orientationAngles.z;
            
            // The matrix is built from orientationDelta alone, not from the accumulated angles, so
            // the result depends on the order of the calls.
            tempRotationA.setIdentity();
            tempRotationB.setIdentity();
    
            tempRotationB.rotX( orientationDelta.x );
            tempRotationA.mul( tempRotationB );
            
            tempRotationB.setIdentity();
            tempRotationB.rotY( orientationDelta.y );
            tempRotationA.mul( tempRotationB );
            
            tempRotationB.setIdentity();
            tempRotationB.rotZ( orientationDelta.z );
            tempRotationA.mul( tempRotationB );
            
            rotation.mul( tempRotationA );
       	 	// Normalizing removes the drift that repeated float multiplication builds up, which
       	 	// keeps the transpose below a valid inverse.
       	 	rotation.normalize();
        
        inverseRotation.transpose(rotation);
        
        updateMatrices();
    }
    
    private void updateMatrices()
    {
            worldMatrix.setIdentity();
            inverseWorldMatrix.setIdentity();

            // Matrix4f.set(Matrix3f) fills the upper 3x3 and sets the rest as in an identity
            // matrix, so the translation is cleared before setTranslation writes the position.
            worldMatrix.set(getRotation());
            inverseWorldMatrix.set(getInverseRotation());

            worldMatrix.setTranslation(getPosition());
            // the inverse undoes the move before the turn: its translation is -(R^T p), not -p
            inverseWorldMatrix.invert(worldMatrix);

    }
    
    /**
     * Changing the position also refreshes negatedPosition and both 4x4 frames, with the rotation
     * left unchanged.
     */
    public void setPosition( Tuple3f pos )
    {
        position.set(pos);
        negatedPosition.set(-position.x, -position.y, -position.z);
        
        updateMatrices();
   }
    
    /**
     * Allocates a new vector on each call and then routes through setPosition(Tuple3f).
     */
    public void setPositionComponents(float x, float y, float z)
    {
        setPosition(new Vector3f(x, y, z));
    }

    // The heli models' names: the rotor state they store on the body, and the pose members.
    public float throttle = 0, bladePitch = 0, rotorSpeed = 0, dragScale = 0;

    /**
     * Aliases under the names other models use; each one delegates to the method above without
     * extra logic.
     */
    public void setPosition(float x, float y, float z) { setPositionComponents(x, y, z); }
    public void setOrientation(Matrix3f rot) { setRotation(rot); }
    public Matrix4f getWorldFrame() { return getWorldMatrix(); }
    public Matrix4f getLocalFrame() { return getInverseWorldMatrix(); }
}
