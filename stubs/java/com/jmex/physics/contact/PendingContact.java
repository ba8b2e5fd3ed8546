/* Stand-in for jME Physics 2's com.jmex.physics.contact.PendingContact: one ode4j contact between two physics nodes
   (which nodes and geometries touch, where, along which normal, how fast and how deep), with the surface settings
   that go to ode4j's contact joint unless the contact is ignored. */
package com.jmex.physics.contact;

import com.jme.math.Vector3f;
import com.jmex.physics.PhysicsCollisionGeometry;
import com.jmex.physics.PhysicsNode;

import org.ode4j.math.DVector3;
import org.ode4j.math.DVector3C;
import org.ode4j.ode.DBody;
import org.ode4j.ode.DContact;
import org.ode4j.ode.OdeConstants;

public class PendingContact {
    private final DContact contact;
    private final PhysicsCollisionGeometry geometry1;
    private final PhysicsCollisionGeometry geometry2;
    private final DVector3 contactVelocity = new DVector3();
    private boolean ignored;
    private float springConstant;

    /** The contact geometry1 (on a body) makes with geometry2; the normal points from geometry2 toward geometry1. */
    public PendingContact(DContact contact, PhysicsCollisionGeometry geometry1, PhysicsCollisionGeometry geometry2) {
        this.contact = contact;
        this.geometry1 = geometry1;
        this.geometry2 = geometry2;
        contact.geom.g1.getBody().getPointVel(contact.geom.pos, contactVelocity);
        DBody body2 = contact.geom.g2.getBody();
        if (body2 != null) {
            DVector3 velocity2 = new DVector3();
            body2.getPointVel(contact.geom.pos, velocity2);
            contactVelocity.sub(velocity2);
        }
    }

    public PhysicsNode getNode1() {
        return (PhysicsNode) geometry1.getParent();
    }

    public PhysicsNode getNode2() {
        return (PhysicsNode) geometry2.getParent();
    }

    public PhysicsCollisionGeometry getGeometry1() {
        return geometry1;
    }

    public PhysicsCollisionGeometry getGeometry2() {
        return geometry2;
    }

    public Vector3f getContactPosition(Vector3f store) {
        return toJme(contact.geom.pos, store);
    }

    public Vector3f getContactNormal(Vector3f store) {
        return toJme(contact.geom.normal, store);
    }

    /** The velocity of node1's point of contact relative to node2's. */
    public Vector3f getContactVelocity(Vector3f store) {
        return toJme(contactVelocity, store);
    }

    public float getPenetrationDepth() {
        return (float) contact.geom.depth;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public void setBounce(float bounce) {
        contact.surface.bounce = bounce;
        contact.surface.bounce_vel = 0.1;
        contact.surface.mode |= bounce > 0 ? OdeConstants.dContactBounce : 0;
    }

    public void setMu(float mu) {
        contact.surface.mu = mu;
    }

    public void setMuOrthogonal(float muOrthogonal) {
        contact.surface.mu2 = muOrthogonal;
        contact.surface.mode |= OdeConstants.dContactMu2;
    }

    /** Kept with the contact; ode4j's contact joint takes no spring constant of this kind. */
    public void setSpringConstant(float springConstant) {
        this.springConstant = springConstant;
    }

    /** The direction of mu's friction; muOrthogonal's runs across it. */
    public void setFrictionDirection(Vector3f direction) {
        if (direction.lengthSquared() == 0)
            return;
        contact.fdir1.set(direction.x, direction.y, direction.z);
        contact.fdir1.normalize();
        contact.surface.mode |= OdeConstants.dContactFDir1;
    }

    private static Vector3f toJme(DVector3C v, Vector3f store) {
        return (store == null ? new Vector3f() : store).set((float) v.get0(), (float) v.get1(), (float) v.get2());
    }
}
