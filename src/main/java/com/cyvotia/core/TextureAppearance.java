/*
 * Builds a Xith3D Appearance around a textured image: the constructor creates transparency,
 * rendering and texture attribute objects, applies default settings, disables depth buffering and
 * then loads the image into a texture. Each setter changes a held attributes object and sets it on
 * the appearance again, and the getters return those same held objects.
 */
package com.cyvotia.core;

import com.xith3d.image.DirectBufferedImage;
import com.xith3d.loaders.texture.TextureLoader;
import com.xith3d.scenegraph.Appearance;
import com.xith3d.scenegraph.RenderingAttributes;
import com.xith3d.scenegraph.Texture2D;
import com.xith3d.scenegraph.TextureAttributes;
import com.xith3d.scenegraph.TransparencyAttributes;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.vecmath.Color4f;

public class TextureAppearance
{
    private TransparencyAttributes transparencyAttributes = null;
    private RenderingAttributes renderingAttributes = null;
    private TextureAttributes textureAttributes = null;
    private Appearance appearance = null;
    private Texture2D texture = null;

    public Appearance getAppearance()
    {
	return appearance;
    }

    public void setDepthEnabled(boolean b)
    {
	// Works only after the constructor has created renderingAttributes; the same holds for the
	// other setters and their attribute objects.
	this.renderingAttributes.setDepthBufferEnable(b);
	this.appearance.setRenderingAttributes(renderingAttributes);
    }

    public RenderingAttributes getRenderingAttributes()
    {
	return renderingAttributes;
    }

    public void configureTransparency
    (int mode, 
     int blendFunction1, int blendFunction2, float transparency)
    {
	// XXX change to constants
	transparencyAttributes.setTransparencyMode(mode);
	transparencyAttributes.setTransparency(transparency);
	// The first blend argument becomes the destination function and the second the source, the
	// reverse of the usual source-then-destination order.
	transparencyAttributes.setDstBlendFunction(blendFunction1);
	transparencyAttributes.setSrcBlendFunction(blendFunction2);
	this.appearance.setTransparencyAttributes
	    (transparencyAttributes);
    }

    public void setOpacity
    (float opacity)
    {
	// Stores the complement of the opacity, so an opacity of 0.75 is saved as a transparency of
	// 0.25.
	transparencyAttributes.setTransparency(1.0f - opacity);
	this.appearance.setTransparencyAttributes
	    (transparencyAttributes);

    }

    public TransparencyAttributes getTransparencyAttributes()
    {
	return transparencyAttributes;
    }

    public void configureTexture
    (int mode, Color4f blendColor, int perspectiveCorrectionMode)
    {
	// XXX change to constants
	if(blendColor != null)
	    {
		// A null color leaves the current blend color unchanged while mode and perspective
		// correction are still applied.
		textureAttributes.setTextureBlendColor(blendColor);
	    }
	textureAttributes.setTextureMode(mode);
	textureAttributes.setPerspectiveCorrectionMode(perspectiveCorrectionMode);
	this.appearance.setTextureAttributes(textureAttributes);
    }

    public TextureAttributes getTextureAttributes()
    {
	return textureAttributes;
    }


    public void loadTexture(String filename)
    {
	BufferedImage i=null;

	// try loading as a resource
	URL url = this.getClass().getResource(filename);
	
	// The name is tried as a class resource first. If reading that throws, for example because no
	// resource was found, it is read as a file path instead. If both fail, the file read error is rethrown.
	try
	    {
		i = ImageIO.read(url);
	    }
	catch(Exception e)
	    {
		// try loading from file
		try
		    {
			File file = new File(filename);
			i = ImageIO.read(file);
		    }
		catch(Exception e2)
		    {
			throw new IllegalArgumentException("Cannot read texture image: " + filename, e2);
		    }
	    }

	DirectBufferedImage awtImage = DirectBufferedImage.make(i, false);
	// The built texture is kept for getTexture and attached to the appearance; loading again
	// replaces both.
	texture = (Texture2D)TextureLoader.getInstance().constructTexture(awtImage, "RGB", false, 3, 3, 3, false, 4);
	this.appearance.setTexture(texture);
    }

    public Texture2D getTexture()
    {
	return this.texture;
    }

    TextureAppearance(String filename)
    {
	transparencyAttributes = new TransparencyAttributes();
	renderingAttributes = new RenderingAttributes();
	textureAttributes = new TextureAttributes();
	appearance = new Appearance();

	// These calls must follow the four creations above, since each one dereferences the attribute
	// objects or the appearance.
	this.configureTransparency(2, 1, 2, 0.0f);
	this.setDepthEnabled(false);
	this.configureTexture(2, null, 0);

	// Loads last, after the defaults are set; an unreadable image throws IllegalArgumentException
	// out of the constructor.
	this.loadTexture(filename);
    }



}
