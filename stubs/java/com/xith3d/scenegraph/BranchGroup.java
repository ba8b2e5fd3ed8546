/* Stand-in for Xith3D's com.xith3d.scenegraph.BranchGroup: the root group of a sub-graph. */
package com.xith3d.scenegraph;

public class BranchGroup extends Group {
}
