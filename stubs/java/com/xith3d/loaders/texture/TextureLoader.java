/* Stand-in for Xith3D's com.xith3d.loaders.texture.TextureLoader: makes textures from image files and images. */
package com.xith3d.loaders.texture;

import com.xith3d.scenegraph.Texture;
import com.xith3d.scenegraph.Texture2D;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class TextureLoader {
    public static final TextureLoader tf = new TextureLoader();

    private String cachePath = "";

    public static TextureLoader getInstance() {
        return tf;
    }

    /** The folder in which names that are no file of their own are looked up. */
    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }

    /** Reads the named image (a file, a file in the cache path, or a class-path resource); null when none reads. */
    public Texture getTextureClampEdge(String name) {
        try {
            File file = new File(name);
            if (!file.isFile())
                file = new File(cachePath, name);
            URL url = file.isFile() ? file.toURI().toURL() : ClassLoader.getSystemResource(name);
            BufferedImage image = url == null ? null : ImageIO.read(url);
            return image == null ? null : new Texture2D(image);
        } catch (IOException e) {
            return null;
        }
    }

    public Texture constructTexture(BufferedImage image, String format, boolean mipmap, int minFilter, int magFilter,
            int boundaryMode, boolean writeToCache, int anisotropicLevel) {
        return new Texture2D(image);
    }
}
