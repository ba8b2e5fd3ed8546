/* Stand-in for Xith3D's com.xith3d.scenegraph.Texture: keeps the image a texture is made of. */
package com.xith3d.scenegraph;

import java.awt.image.BufferedImage;

public class Texture {
    private final BufferedImage image;

    public Texture(BufferedImage image) {
        this.image = image;
    }
}
