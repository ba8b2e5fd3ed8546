/* Stand-in for Xith3D's com.xith3d.scenegraph.GeomDataInterface: a view on a geometry's float data. */
package com.xith3d.scenegraph;

public interface GeomDataInterface {
    /** The number of floats held. */
    int getCount();

    /** The floats themselves (not a copy). */
    float[] getFloatData();

    void setFloats(int offset, float[] data);
}
