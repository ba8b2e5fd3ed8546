/* Stand-in for Xith3D's com.xith3d.image.DirectBufferedImage: an image copied into byte-per-channel RGB(A) layout. */
package com.xith3d.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class DirectBufferedImage extends BufferedImage {
    private DirectBufferedImage(int width, int height, int type) {
        super(width, height, type);
    }

    public static DirectBufferedImage make(BufferedImage source, boolean alpha) {
        DirectBufferedImage image = new DirectBufferedImage(source.getWidth(), source.getHeight(),
                alpha ? TYPE_4BYTE_ABGR : TYPE_3BYTE_BGR);
        Graphics2D g = image.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return image;
    }
}
