/* Stand-in for Xith3D's com.xith3d.scenegraph.Group: a node that keeps its children in order. */
package com.xith3d.scenegraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Group extends Node {
    private final List<Node> children = new ArrayList<Node>();

    public void addChild(Node child) {
        if (child.parent != null)
            child.parent.children.remove(child);
        children.add(child);
        child.parent = this;
    }

    public Node getChild(int index) {
        return children.get(index);
    }

    public Enumeration<Object> getAllChildren() {
        return Collections.enumeration(new ArrayList<Object>(children));
    }
}
