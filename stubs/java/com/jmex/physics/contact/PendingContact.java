/* Stand-in for jME Physics 2's com.jmex.physics.contact.PendingContact: a contact between two physics nodes,
   kept as data (which nodes and geometries touch, where, and the surface settings chosen for it). */
package com.jmex.physics.contact;

import com.jme.math.Vector3f;
import com.jmex.physics.PhysicsCollisionGeometry;
import com.jmex.physics.PhysicsNode;

public class PendingContact {
    private PhysicsNode node1;
    private PhysicsNode node2;
    private PhysicsCollisionGeometry geometry1;
    private PhysicsCollisionGeometry geometry2;
    private final Vector3f contactPosition = new Vector3f();
    private final Vector3f contactNormal = new Vector3f();
    private final Vector3f contactVelocity = new Vector3f();
    private float penetrationDepth;
    private boolean ignored;
    private float bounce;
    private float mu;
    private float muOrthogonal;
    private float springConstant;
    private final Vector3f frictionDirection = new Vector3f();

    public PhysicsNode getNode1() {
        return node1;
    }

    public PhysicsNode getNode2() {
        return node2;
    }

    public PhysicsCollisionGeometry getGeometry1() {
        return geometry1;
    }

    public PhysicsCollisionGeometry getGeometry2() {
        return geometry2;
    }

    public Vector3f getContactPosition(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(contactPosition);
    }

    public Vector3f getContactNormal(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(contactNormal);
    }

    public Vector3f getContactVelocity(Vector3f store) {
        return (store == null ? new Vector3f() : store).set(contactVelocity);
    }

    public float getPenetrationDepth() {
        return penetrationDepth;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setBounce(float bounce) {
        this.bounce = bounce;
    }

    public void setMu(float mu) {
        this.mu = mu;
    }

    public void setMuOrthogonal(float muOrthogonal) {
        this.muOrthogonal = muOrthogonal;
    }

    public void setSpringConstant(float springConstant) {
        this.springConstant = springConstant;
    }

    public void setFrictionDirection(Vector3f direction) {
        frictionDirection.set(direction);
    }
}
