/* Stand-in for jME Physics 2's com.jmex.physics.DynamicPhysicsNode: a node moved by the physics space, holding an
   ode4j body at its centre of mass. Before each step the body takes the node's translation and rotation when they
   were changed from outside; after it the node follows the body. Forces at a point take the point relative to the
   centre of mass in the node's axes; mass and inertia come from the box around the collision geometries. */
package com.jmex.physics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Spatial;

import org.ode4j.math.DQuaternionC;
import org.ode4j.math.DVector3C;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DMass;
import org.ode4j.ode.OdeHelper;

public abstract class DynamicPhysicsNode extends PhysicsNode {
    private final DBody body;
    private final Vector3f centerOfMass = new Vector3f();
    private final Vector3f followedTranslation = new Vector3f(Float.NaN, 0, 0);
    private final Quaternion followedRotation = new Quaternion();

    protected DynamicPhysicsNode(PhysicsSpace space) {
        super(space);
        body = OdeHelper.createBody(space.odeWorld);
    }

    protected DBody getOdeBody() {
        return body;
    }

    /** Sets the mass, with the inertia of the box around the collision geometries. */
    public void setMass(float mass) {
        DMass m = boxMass(1);
        m.adjust(mass);
        body.setMass(m);
    }

    /** Mass from the material's density and the volume of the collision geometries, inertia of the box around them. */
    public void computeMass() {
        body.setMass(boxMass(getMaterial().getDensity()));
    }

    private DMass boxMass(float density) {
        float volume = 0;
        Vector3f size = new Vector3f();
        if (getChildren() != null)
            for (Spatial child : getChildren())
                if (child instanceof PhysicsCollisionGeometry) {
                    volume += ((PhysicsCollisionGeometry) child).getVolume();
                    Vector3f s = ((PhysicsCollisionGeometry) child).getSize();
                    size.set(Math.max(size.x, s.x), Math.max(size.y, s.y), Math.max(size.z, s.z));
                }
        DMass mass = OdeHelper.createMass();
        if (volume <= 0)
            size.set(1, 1, 1);
        mass.setBox(density, Math.max(size.x, 0.01f), Math.max(size.y, 0.01f), Math.max(size.z, 0.01f));
        if (volume > 0)
            mass.adjust(density * volume);
        return mass;
    }

    public void setCenterOfMass(Vector3f centerOfMass) {
        this.centerOfMass.set(centerOfMass);
        followedTranslation.x = Float.NaN;
    }

    public Vector3f getCenterOfMass(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(centerOfMass);
    }

    public Vector3f getLinearVelocity(Vector3f store) {
        return toJme(body.getLinearVel(), store);
    }

    public void setLinearVelocity(Vector3f velocity) {
        body.setLinearVel(velocity.x, velocity.y, velocity.z);
        body.enable();
    }

    public Vector3f getAngularVelocity(Vector3f store) {
        return toJme(body.getAngularVel(), store);
    }

    public void setAngularVelocity(Vector3f velocity) {
        body.setAngularVel(velocity.x, velocity.y, velocity.z);
        body.enable();
    }

    /** The sum of the forces added since the last step. */
    public Vector3f getForce(Vector3f store) {
        return toJme(body.getForce(), store);
    }

    public void addForce(Vector3f force) {
        body.addForce(force.x, force.y, force.z);
        body.enable();
    }

    /** Adds a force (world axes) at a point relative to the centre of mass in the node's axes: it also turns the node. */
    public void addForce(Vector3f force, Vector3f at) {
        body.addForceAtRelPos(force.x, force.y, force.z, at.x, at.y, at.z);
        body.enable();
    }

    /** Stops the node and leaves it still until a force or a velocity is given to it, or something hits it. */
    public void rest() {
        clearDynamics();
        body.disable();
    }

    public void clearDynamics() {
        body.setLinearVel(0, 0, 0);
        body.setAngularVel(0, 0, 0);
        body.setForce(0, 0, 0);
        body.setTorque(0, 0, 0);
    }

    public void setActive(boolean active) {
        super.setActive(active);
        if (active)
            body.enable();
        else
            body.disable();
    }

    /** Before a step: a translation or rotation set from outside moves the body there. */
    void place() {
        if (!getLocalTranslation().equals(followedTranslation) || !getLocalRotation().equals(followedRotation)) {
            Vector3f centre = getLocalRotation().mult(centerOfMass).addLocal(getLocalTranslation());
            body.setPosition(centre.x, centre.y, centre.z);
            body.setQuaternion(PhysicsCollisionGeometry.toOde(getLocalRotation()));
            followedTranslation.set(getLocalTranslation());
            followedRotation.set(getLocalRotation());
        }
        super.place();
    }

    /** After a step: the node takes the body's rotation and the translation that puts its centre of mass there. */
    void follow() {
        DQuaternionC q = body.getQuaternion();
        getLocalRotation().set((float) q.get1(), (float) q.get2(), (float) q.get3(), (float) q.get0());
        toJme(body.getPosition(), getLocalTranslation()).subtractLocal(getLocalRotation().mult(centerOfMass));
        followedTranslation.set(getLocalTranslation());
        followedRotation.set(getLocalRotation());
    }

    private static Vector3f toJme(DVector3C v, Vector3f store) {
        return (store == null ? new Vector3f() : store).set((float) v.get0(), (float) v.get1(), (float) v.get2());
    }
}
