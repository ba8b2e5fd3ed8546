/* Stand-in for Xith3D's com.xith3d.scenegraph.Texture2D: a two-dimensional texture image. */
package com.xith3d.scenegraph;

import java.awt.image.BufferedImage;

public class Texture2D extends Texture {
    public Texture2D(BufferedImage image) {
        super(image);
    }
}
