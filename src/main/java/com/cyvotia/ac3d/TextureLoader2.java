package com.cyvotia.ac3d;

import com.xith3d.scenegraph.Texture;
import com.xith3d.scenegraph.Texture2D;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads a Xith3D texture from an image URL. A missing or unreadable image gives null, which
 * leaves the appearance untextured.
 */
public class TextureLoader2 {

  public static Texture loadTexture(URL url)
  {
    if (url==null)
      return null;
    try
    {
      BufferedImage image=ImageIO.read(url);
      if (image==null)
        return null;
      return new Texture2D(image);
    } catch (IOException ex)
    {
      return null;
    }
  }
}
