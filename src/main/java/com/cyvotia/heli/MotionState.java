/*
 * Holds one object's name, box sizes, radius, friction, density, position, velocity, spin and
 * further physics values, with getters and setters. Both constructors set name, sizes, radius,
 * friction and density, and the longer one also sets the position. Mass, heading, drag, angle and
 * spin keep their zero defaults. toParamString and describe produce the same space-separated text
 * from name, density, sizes, radius, friction and position.
 */
package com.cyvotia.heli;

import com.jme.math.Vector3f;

/**
 * Name, size, shape and position of an object.
 */
public class MotionState
{

	String name = "";
	/**
	 * Both constructors overwrite the size, radius, friction and density defaults.
	 */
	float sizeX = 1000, sizeY = 1000, sizeZ = 1000, radius = 100, angle = 0, friction = 1.0f,
		mass = 0, heading = 0, drag = 0, density = 0;
	float scale = 1;
	Vector3f velocity = new Vector3f();
	float spin = 0;
	float posX = 0, posY = 0, posZ = 0;


	/** Used to set size and shape */
	public MotionState(float density, String modelName, float xDim, float yDim, float zDim, float radius, float friction)
	{
		this.name = modelName;
		sizeX = xDim;
		sizeY = yDim;
		sizeZ = zDim;
		this.radius = radius;
		this.friction = friction;
		this.density = density;
		posX = 0;
		posY = 0;
		posZ = 0;
	}

	/** Also sets the position */
	public MotionState(float density, String modelName, float xDim, float yDim, float zDim, float radius, float friction, float x, float y, float z)
	{
		this.name = modelName;
		sizeX = xDim;
		sizeY = yDim;
		sizeZ = zDim;
		this.radius = radius;
		this.friction = friction;
		this.density = density;
		posX = x;
		posY = y;
		posZ = z;
	}


    public void setPosX(float posX)
    {
        this.posX = posX;
    }

    /**
     * The position getters box the float into a Float.
     */
    public Float getPosX()
    {
        return posX;
    }

    public void setPosY(float posY)
    {
        this.posY = posY;
    }

    public Float getPosY()
    {
        return posY;
    }

    public void setPosZ(float posZ)
    {
        this.posZ = posZ;
    }

    public Float getPosZ()
    {
        return posZ;
    }

    public void setName(String name){this.name = name;}
    public String getName(){return name;}
    /** The breakPart line values after the name, in the order PlaneData reads them. */
    public String toParamString(){return name+" "+density+" "+sizeX+" "+sizeY+" "+sizeZ+" "+radius+" "+friction+" "+posX+" "+posY+" "+posZ;}

	public void setVelocity(Vector3f velocity) {
		// Copies the components into the existing vector, so this object does not keep the
		// caller's vector.
		this.velocity.set(velocity);
	}

	public Vector3f getVelocity() {
		// Returns the internal vector itself, so changing it changes this state.
		return this.velocity;
	}

    public void setSpin(float spin)
    {
        this.spin = spin;
    }
    public float getSpin(){return spin;}

    public float getVerticalSpeed()
    {
		return velocity.y;
    }

    public float getHorizontalSpeed()
    {
        // Speed in the x-z plane only; velocity (3, 7, 4) gives 5.
        return (float)Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
    }


    public float getSizeX() {
		return sizeX;
	}

	public void setSizeX(float sizeX) {
		this.sizeX = sizeX;
	}

	public float getSizeY() {
		return sizeY;
	}

	public void setSizeY(float sizeY) {
		this.sizeY = sizeY;
	}

	public float getSizeZ() {
		return sizeZ;
	}

	public void setSizeZ(float sizeZ) {
		this.sizeZ = sizeZ;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public float getFriction() {
		return friction;
	}

	public void setDensity(float density) {
		this.density = density;
	}

	public float getDensity() {
		return density;
	}

	public void setFriction(float friction) {
		this.friction = friction;
	}

	public float getHeading() {
		return heading;
	}

	public void setHeading(float heading) {
		this.heading = heading;
	}

	public float getMass() {
		return mass;
	}

	public void setMass(float mass) {
		this.mass = mass;
	}

	public float getDrag() {
		return drag;
	}

	public void setDrag(float drag) {
		this.drag = drag;
	}


	/**
	 * Appending the boxed Float positions prints them as Float.toString does, so the result
	 * matches toParamString exactly, e.g. "rotor 0.5 1.0 2.0 1.0 0.3 1.0 0.0 0.0 0.0".
	 */
	public String describe() {
		return new StringBuilder().append(this.getName()).append(" ").append(this.getDensity()).append(" ")
			.append(this.getSizeX()).append(" ").append(this.getSizeY()).append(" ").append(this.getSizeZ()).append(" ")
			.append(this.getRadius()).append(" ")
			.append(this.getFriction()).append(" ").append(this.getPosX()).append(" ").append(this.getPosY()).append(" ").append(this.getPosZ())
			.toString();
	}


}
