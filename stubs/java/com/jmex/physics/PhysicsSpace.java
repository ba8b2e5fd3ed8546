/* Stand-in for jME Physics 2's com.jmex.physics.PhysicsSpace (jME Physics 2 is not served by any registry), handing
   its work on to the ode4j engine (org.ode4j:core): an ode4j world with gravity along -y and a collision space.
   Each step places the nodes' bodies and collision geometries, collides every pair of geometries, hands each
   contact to the contact callbacks as a PendingContact and lets ode4j resolve those they answer true for (and do
   not ignore), then steps the world and moves each dynamic node to its body. */
package com.jmex.physics;

import com.jmex.physics.contact.ContactCallback;
import com.jmex.physics.contact.PendingContact;
import com.jmex.physics.impl.ode.OdePhysicsSpace;
import com.jmex.physics.material.Material;

import org.ode4j.ode.DBody;
import org.ode4j.ode.DContactBuffer;
import org.ode4j.ode.DContactJoint;
import org.ode4j.ode.DGeom;
import org.ode4j.ode.DJointGroup;
import org.ode4j.ode.DSpace;
import org.ode4j.ode.DWorld;
import org.ode4j.ode.OdeConstants;
import org.ode4j.ode.OdeHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class PhysicsSpace {
    static {
        OdeHelper.initODE2(0);
    }

    final List<PhysicsNode> nodes = new ArrayList<PhysicsNode>();
    private final List<Joint> joints = new ArrayList<Joint>();
    private final List<ContactCallback> contactCallbacks = new ArrayList<ContactCallback>();
    protected final DWorld odeWorld = OdeHelper.createWorld();
    final DSpace geometries = OdeHelper.createHashSpace();
    private final DJointGroup contacts = OdeHelper.createJointGroup();
    private float updateRate = 100;
    private float pendingTime;

    protected PhysicsSpace() {
        odeWorld.setGravity(0, -9.81, 0);
        odeWorld.setContactSurfaceLayer(0.001);
        odeWorld.setContactMaxCorrectingVel(2);
    }

    public static PhysicsSpace create() {
        return new OdePhysicsSpace();
    }

    public abstract DynamicPhysicsNode createDynamicNode();

    public abstract StaticPhysicsNode createStaticNode();

    public Joint createJoint() {
        Joint joint = new Joint(this);
        joints.add(joint);
        return joint;
    }

    public List<ContactCallback> getContactCallbacks() {
        return contactCallbacks;
    }

    /** Steps per second; a rate of 0 or less makes each update one step of the time given. */
    public void setUpdateRate(float updateRate) {
        this.updateRate = updateRate;
    }

    public void update(float time) {
        if (updateRate <= 0) {
            step(time);
            return;
        }
        pendingTime += time;
        float stepSize = 1 / updateRate;
        while (pendingTime >= stepSize) {
            step(stepSize);
            pendingTime -= stepSize;
        }
    }

    /** One world step of dt seconds with the ode4j step function the space is set to. */
    protected abstract void stepWorld(float dt);

    private void step(float dt) {
        if (dt <= 0)
            return;
        for (DGeom geom : geometries.getGeoms())
            geom.disable();
        for (PhysicsNode node : new ArrayList<PhysicsNode>(nodes))
            node.place();
        for (Joint joint : joints)
            joint.place();
        geometries.collide(null, this::collide);
        stepWorld(dt);
        contacts.empty();
        for (Joint joint : joints)
            joint.checkBreaking();
        for (PhysicsNode node : nodes)
            if (node instanceof DynamicPhysicsNode)
                ((DynamicPhysicsNode) node).follow();
    }

    /** The contacts of two geometries of different bodies not held together by a joint, the moving one first. */
    private void collide(Object data, DGeom o1, DGeom o2) {
        if (o1.getBody() == null) {
            DGeom swap = o1;
            o1 = o2;
            o2 = swap;
        }
        DBody b1 = o1.getBody(), b2 = o2.getBody();
        if (b1 == null || b1 == b2 || b2 != null && OdeHelper.areConnectedExcluding(b1, b2, DContactJoint.class))
            return;
        PhysicsCollisionGeometry g1 = (PhysicsCollisionGeometry) o1.getData(), g2 = (PhysicsCollisionGeometry) o2.getData();
        Material m1 = ((PhysicsNode) g1.getParent()).getMaterial(), m2 = ((PhysicsNode) g2.getParent()).getMaterial();
        DContactBuffer buffer = new DContactBuffer(10);
        int count = OdeHelper.collide(o1, o2, 10, buffer.getGeomBuffer());
        for (int i = 0; i < count; i++) {
            buffer.get(i).surface.mode = OdeConstants.dContactApprox1;
            buffer.get(i).surface.mu = Math.min(m1.getMu(), m2.getMu());
            PendingContact contact = new PendingContact(buffer.get(i), g1, g2);
            contact.setBounce(Math.max(m1.getBounce(), m2.getBounce()));
            boolean resolved = contactCallbacks.isEmpty();
            for (ContactCallback callback : contactCallbacks)
                if (resolved = callback.adjustContact(contact))
                    break;
            if (resolved && !contact.isIgnored())
                OdeHelper.createContactJoint(odeWorld, contacts, buffer.get(i)).attach(b1, b2);
        }
    }

    /** Takes every node and joint out of the space. */
    public void delete() {
        for (Joint joint : joints)
            joint.detach();
        for (PhysicsNode node : new ArrayList<PhysicsNode>(nodes))
            node.delete();
        joints.clear();
        contactCallbacks.clear();
    }
}
