/*
 * Draws the public image field stretched to the canvas's current width and height, scaling each
 * axis on its own; while image is null, paint draws nothing.
 */
package com.cyvotia.ui;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

class ImageCanvas   extends Canvas  {
    public BufferedImage    image   = null;
    @Override
    public void paint(Graphics graphics)   {
        Graphics2D  g   = (Graphics2D)graphics;
        if(image == null)   {
            return;
        }
        g.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), 0, 0, image.getWidth(), image.getHeight(), this);
    }
}
