/* Stand-in for jME Physics 2's com.jmex.physics.DynamicPhysicsNode: a node moved by the physics space. It keeps
   its mass, centre of mass, principal moments of inertia, linear and angular velocity and the forces and torques
   added since the last step; its position and rotation are the node's local translation and rotation. */
package com.jmex.physics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Spatial;

public abstract class DynamicPhysicsNode extends PhysicsNode {
    private float mass = 1;
    private final Vector3f centerOfMass = new Vector3f();
    private final Vector3f inertia = new Vector3f(1, 1, 1);
    private final Vector3f linearVelocity = new Vector3f();
    private final Vector3f angularVelocity = new Vector3f();
    private final Vector3f force = new Vector3f();
    private final Vector3f torque = new Vector3f();
    private boolean resting;

    protected DynamicPhysicsNode(PhysicsSpace space) {
        super(space);
    }

    /** Sets the mass, scaling the moments of inertia with it. */
    public void setMass(float mass) {
        if (this.mass > 0 && mass > 0)
            inertia.multLocal(mass / this.mass);
        this.mass = mass;
    }

    /** Sets the principal moments of inertia about the centre of mass, in the node's axes. */
    protected void setInertia(float i11, float i22, float i33) {
        inertia.set(i11, i22, i33);
    }

    /** Mass from the material's density and the volume of the collision geometries, inertia of the box around them. */
    public void computeMass() {
        float volume = 0;
        Vector3f size = new Vector3f();
        if (getChildren() != null)
            for (Spatial child : getChildren())
                if (child instanceof PhysicsCollisionGeometry) {
                    volume += ((PhysicsCollisionGeometry) child).getVolume();
                    Vector3f s = ((PhysicsCollisionGeometry) child).getSize();
                    size.set(Math.max(size.x, s.x), Math.max(size.y, s.y), Math.max(size.z, s.z));
                }
        if (volume <= 0)
            return;
        mass = getMaterial().getDensity() * volume;
        inertia.set(size.y * size.y + size.z * size.z, size.x * size.x + size.z * size.z, size.x * size.x + size.y * size.y);
        inertia.multLocal(mass / 12);
    }

    public void setCenterOfMass(Vector3f centerOfMass) {
        this.centerOfMass.set(centerOfMass);
    }

    public Vector3f getCenterOfMass(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(centerOfMass);
    }

    public Vector3f getLinearVelocity(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(linearVelocity);
    }

    public void setLinearVelocity(Vector3f velocity) {
        linearVelocity.set(velocity);
        resting = false;
    }

    public Vector3f getAngularVelocity(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(angularVelocity);
    }

    public void setAngularVelocity(Vector3f velocity) {
        angularVelocity.set(velocity);
        resting = false;
    }

    /** The sum of the forces added since the last step. */
    public Vector3f getForce(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(force);
    }

    public void addForce(Vector3f force) {
        this.force.addLocal(force);
        resting = false;
    }

    /** Adds a force applied at a point given relative to the centre of mass, in world axes: it also turns the node. */
    public void addForce(Vector3f force, Vector3f at) {
        addForce(force);
        torque.addLocal(at.cross(force));
    }

    /** Stops the node and leaves it still until a force or a velocity is given to it. */
    public void rest() {
        clearDynamics();
        resting = true;
    }

    public void clearDynamics() {
        linearVelocity.zero();
        angularVelocity.zero();
        force.zero();
        torque.zero();
    }

    /** One explicit Euler step of dt seconds about the centre of mass; the forces and torques are then cleared. */
    void step(float dt) {
        if (!isActive() || resting || mass <= 0)
            return;
        Quaternion rotation = getLocalRotation();
        Vector3f centre = rotation.mult(centerOfMass).addLocal(getLocalTranslation());
        centre.scaleAdd(dt, linearVelocity, centre);
        float angle = angularVelocity.length() * dt;
        Quaternion turned = angle > 0 ? new Quaternion().fromAngleAxis(angle, angularVelocity.normalize()).mult(rotation) : rotation;
        linearVelocity.scaleAdd(dt / mass, force, linearVelocity);
        Vector3f bodyTorque = rotation.inverse().mult(torque);
        bodyTorque.set(bodyTorque.x / inertia.x, bodyTorque.y / inertia.y, bodyTorque.z / inertia.z);
        angularVelocity.scaleAdd(dt, rotation.mult(bodyTorque), angularVelocity);
        turned.normalize();
        rotation.set(turned);
        getLocalTranslation().set(centre.subtractLocal(rotation.mult(centerOfMass)));
        force.zero();
        torque.zero();
    }
}
