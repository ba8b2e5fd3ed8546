/* Stand-in for Xith3D's com.xith3d.scenegraph.TransformGroup: a group that places its children by a transform. */
package com.xith3d.scenegraph;

public class TransformGroup extends Group {
    private Transform3D transform;

    public TransformGroup() {
        this(new Transform3D());
    }

    public TransformGroup(Transform3D transform) {
        this.transform = transform;
    }

    public Transform3D getTransform() {
        return transform;
    }

    public void setTransform(Transform3D transform) {
        this.transform = transform;
    }

    /** The transforms above this group followed by this group's own, as its children see them. */
    public Transform3D getLocalToVworld() {
        Transform3D result = super.getLocalToVworld();
        result.mul(transform);
        return result;
    }
}
