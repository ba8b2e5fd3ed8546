/* Stand-in for Xith3D's com.xith3d.scenegraph.Shape3D: a leaf that keeps its geometries and appearance. */
package com.xith3d.scenegraph;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometries and appearance are only kept here and nothing draws them, unlike Xith3D, which
 * renders the shape.
 */
public class Shape3D extends Node {
    private final List<Geometry> geometries = new ArrayList<Geometry>();
    private Appearance appearance;

    public Shape3D() {
    }

    public Shape3D(Geometry geometry, Appearance appearance) {
        setGeometry(geometry);
        this.appearance = appearance;
    }

    public void addGeometry(Geometry geometry) {
        geometries.add(geometry);
    }

    /** The first geometry, or null. */
    public Geometry getGeometry() {
        return geometries.isEmpty() ? null : geometries.get(0);
    }

    public void setGeometry(Geometry geometry) {
        if (geometries.isEmpty())
            geometries.add(geometry);
        else
            geometries.set(0, geometry);
    }

    public Appearance getAppearance() {
        return appearance;
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }
}
