package com.cyvotia.core;

import com.jme.image.Texture;
import com.jme.scene.Skybox;

/**
 * The sky box around the scene, its faces textured by slot: 0 back, 1 right, 2 left, 3 front,
 * 4 down, 5 up, as seen along jME's default view (-Z) once Landscape.attach has turned the box by
 * its fixed rotation (pi about X, then pi/2 about Y), which brings jME's Up face to the bottom.
 */
public class SkyBoxShape extends Skybox
{
    static final Skybox.Face[] FACES = { Skybox.Face.West, Skybox.Face.North, Skybox.Face.South,
					 Skybox.Face.East, Skybox.Face.Up, Skybox.Face.Down };

    public SkyBoxShape(String name, float xExtent, float yExtent, float zExtent)
    {
	super(name, xExtent, yExtent, zExtent);
    }

    public void setFaceTexture(int slot, Texture texture)
    {
	setTexture(FACES[slot], texture);
    }
}
