/* Stand-in for Xith3D's com.xith3d.scenegraph.Canvas3D: the AWT area the scene is drawn on, with its size. */
package com.xith3d.scenegraph;

public class Canvas3D extends java.awt.Canvas {
}
