package com.cyvotia.ui;

import java.nio.FloatBuffer;

import com.jme.image.Texture;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Node;
import com.jme.scene.Skybox;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.FogState;
import com.jme.system.DisplaySystem;
import com.jme.util.geom.BufferUtils;

/**
 * Skybox shaded from a horizon colour at the bottom of its sides to a zenith colour at the top,
 * over the side, top and bottom textures. getSkyState gives the fog in the horizon colour that
 * blends the scene into the sky; the box itself is drawn without that fog.
 */
public class Skybox2 extends Node {

	private static final long serialVersionUID = 1L;

	private Skybox box;
	private FogState skyState;

	/**
	 * @param size the far plane distance; the box fits inside it and the fog ends there
	 * @param sideTexture texture of the four sides
	 * @param topTexture texture of the top face
	 * @param bottomTexture texture of the bottom face, or null for none
	 * @param fogStart distance where the fog begins
	 * @param horizonColor RGBA of the horizon and of the fog
	 * @param zenithColor RGBA of the top of the sky
	 */
	public Skybox2(float size, Texture sideTexture, Texture topTexture, Texture bottomTexture, float fogStart,
			float[] horizonColor, float[] zenithColor) {
		super("Skybox2");
		ColorRGBA horizon = new ColorRGBA(horizonColor[0], horizonColor[1], horizonColor[2], horizonColor[3]);
		ColorRGBA zenith = new ColorRGBA(zenithColor[0], zenithColor[1], zenithColor[2], zenithColor[3]);

		// Half the far distance keeps the box corners (extent * sqrt(3)) inside the far plane.
		float extent = size * 0.5f;
		box = new Skybox("skybox", extent, extent, extent);
		Skybox.Face[] sides = { Skybox.Face.North, Skybox.Face.South, Skybox.Face.East, Skybox.Face.West };
		for (int i = 0; i < sides.length; i++) {
			box.setTexture(sides[i], sideTexture);
			shadeFace(box.getFace(sides[i]), horizon, zenith);
		}
		box.setTexture(Skybox.Face.Up, topTexture);
		shadeFace(box.getFace(Skybox.Face.Up), zenith, zenith);
		if (bottomTexture != null)
			box.setTexture(Skybox.Face.Down, bottomTexture);
		shadeFace(box.getFace(Skybox.Face.Down), horizon, horizon);

		skyState = DisplaySystem.getDisplaySystem().getRenderer().createFogState();
		skyState.setColor(horizon);
		skyState.setDensityFunction(FogState.DensityFunction.Linear);
		skyState.setStart(fogStart);
		skyState.setEnd(size);
		skyState.setEnabled(true);

		// The scene's fog is switched off for the box, so the sky keeps its own colours.
		FogState noFog = DisplaySystem.getDisplaySystem().getRenderer().createFogState();
		noFog.setEnabled(false);
		box.setRenderState(noFog);

		attachChild(box);
		updateRenderState();
	}

	/**
	 * Vertices below the face centre get the low colour, those above it the high colour; the
	 * texture is modulated by them.
	 */
	private void shadeFace(Quad face, ColorRGBA low, ColorRGBA high) {
		FloatBuffer vertices = face.getVertexBuffer();
		FloatBuffer colors = BufferUtils.createColorBuffer(face.getVertexCount());
		for (int i = 0; i < face.getVertexCount(); i++) {
			ColorRGBA c = vertices.get(i * 3 + 1) > 0 ? high : low;
			colors.put(c.r).put(c.g).put(c.b).put(c.a);
		}
		colors.rewind();
		face.setColorBuffer(colors);
	}

	/**
	 * Centres the box on the given point, normally the camera location, so the sky never gets
	 * closer.
	 */
	public void updatePosition(Vector3f location) {
		getLocalTranslation().set(location);
	}

	/**
	 * The fog in the horizon colour, to be set on the scene the sky surrounds.
	 */
	public FogState getSkyState() {
		return skyState;
	}
}
