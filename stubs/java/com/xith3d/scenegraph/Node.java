/* Stand-in for Xith3D's com.xith3d.scenegraph.Node (Xith3D is not served by any registry):
   a named scene-graph node that knows its parent, with the members the project calls. */
package com.xith3d.scenegraph;

public class Node {
    private String name;
    Group parent;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The transform from this node's coordinates to the world: the product of the group transforms above it. */
    public Transform3D getLocalToVworld() {
        return parent == null ? new Transform3D() : parent.getLocalToVworld();
    }
}
