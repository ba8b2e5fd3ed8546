/*
 * Runs a standalone jME SimpleGame scene: a fault-fractal terrain with height-blended,
 * detail-mapped textures under a Skybox2. main starts the game with the settings dialog shown.
 * simpleInitGame builds the sky, then the terrain, and applies the sky's render state to the root
 * node. simpleUpdate passes the camera position to the sky each frame, relying on the skybox field
 * that simpleInitGame sets before the update loop runs.
 */
package com.cyvotia.ui;

import com.jme.app.AbstractGame;
import com.jme.app.SimpleGame;
import com.jme.image.Image;
import com.jme.image.Texture;
import com.jme.math.Vector3f;
import com.jme.scene.state.CullState;
import com.jme.scene.state.TextureState;
import com.jme.system.DisplaySystem;
import com.jme.util.TextureManager;
import com.jmex.terrain.TerrainPage;
import com.jmex.terrain.util.FaultFractalHeightMap;
import com.jmex.terrain.util.ProceduralTextureGenerator;

import javax.swing.ImageIcon;

public class TerrainDemo extends SimpleGame {

	private Skybox2 skybox;
	private TerrainPage terrain;

	public static void main(String[] args) {
		TerrainDemo app = new TerrainDemo();
		// AlwaysShow makes jME present its display settings dialog on every launch.
		app.setConfigShowMode(AbstractGame.ConfigShowMode.AlwaysShow);
		app.start();
	}

	protected void simpleUpdate() {
		skybox.updatePosition(cam.getLocation());
	}

	protected void simpleInitGame() {
		// Four-component float colours, passed unchanged to the Skybox2 constructor.
		float[] colors = { 0.9843f, 0.5098f, 0.0f, 1.0f };
		float[] colors2 = { 0.2745f, 0.3961f, 0.6196f, 1.0f };

		Texture south = loadTexture("water.png");
		Texture cloud = loadTexture("terrain.png");
		// Takes the camera's far frustum distance and the two loaded textures; the third texture
		// slot is null.
		skybox = new com.cyvotia.ui.Skybox2(cam.getFrustumFar(), south, cloud, null, 60f, colors, colors2);
		rootNode.attachChild(skybox);
		buildTerrain();

		rootNode.setRenderState(skybox.getSkyState());
	}

	private void buildTerrain() {
		// Set up the cull mode
		CullState cs = DisplaySystem.getDisplaySystem().getRenderer().createCullState();
		// Face.None turns culling off, so both sides of every triangle are drawn.
		cs.setCullFace(CullState.Face.None);
		cs.setEnabled(true);
		rootNode.setRenderState(cs);
		// Create a heightmap using the FaultFractalHeightMap
		// class.
		FaultFractalHeightMap heightMap = new FaultFractalHeightMap(257, 32, 0, 255, 0.75f);

		// Create the terrain page.
		Vector3f terrainScale = new Vector3f(2, 0.35f, 2);

		heightMap.setHeightScale(0.001f);
		// 257 = 2^8+1 samples split into blocks of 33 = 2^5+1, the 2^n+1 sizes TerrainPage works
		// with; at an x/z scale of 2, 256 intervals span 512 world units per side.
		terrain = new TerrainPage("Terrain", 33, heightMap.getSize(), terrainScale, heightMap.getHeightMap());

		// Set the detail texture.
		terrain.setDetailTexture(1, 128);

		// Set the position of the terrain to the origin
		Vector3f p = new Vector3f(0, 0, 0);
		terrain.setLocalTranslation(p);

		// Attach the terrain to the rootNode so it'll be
		// rendered
		rootNode.attachChild(terrain);

		// SETUP TERRAIN TEXTURES

		ProceduralTextureGenerator pt = new ProceduralTextureGenerator(heightMap);
		// Each texture gets a low, optimal and high height, and the generator blends them by
		// sample height: grass peaks at 0, dirt at 155, the highest texture at 220.
		// createTexture(512) then renders a 512-pixel colour map.
		pt.addTexture(new ImageIcon(TerrainDemo.class.getClassLoader().getResource("jmetest/data/texture/grassb.png")), -128, 0, 155);
		pt.addTexture(new ImageIcon(TerrainDemo.class.getClassLoader().getResource("jmetest/data/texture/dirt.jpg")), 0, 155, 220);
		pt.addTexture(new ImageIcon(TerrainDemo.class.getClassLoader().getResource("jmetest/data/texture/highest.jpg")), 155, 220, 512);
		pt.createTexture(512);

		TextureState ts = DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
		ts.setEnabled(true);
		// Unit 0 holds the generated colour map with mipmaps; unit 1 holds the detail texture,
		// which repeats across the terrain.
		Texture t1 = TextureManager.loadTexture(pt.getImageIcon().getImage(), Texture.MinificationFilter.BilinearNearestMipMap, Texture.MagnificationFilter.Bilinear, true);
		ts.setTexture(t1, 0);

		Texture t2 = TextureManager.loadTexture(TerrainDemo.class.getClassLoader().getResource("jmetest/data/texture/Detail.jpg"), Texture.MinificationFilter.BilinearNearestMipMap,
				Texture.MagnificationFilter.Bilinear);
		ts.setTexture(t2, 1);
		t2.setWrap(Texture.WrapMode.Repeat);

		t1.setApply(Texture.ApplyMode.Combine);
		// Unit 0 multiplies its texel by the primary colour, the lit vertex colour.
		t1.setCombineFuncRGB(Texture.CombinerFunctionRGB.Modulate);
		t1.setCombineSrc0RGB(Texture.CombinerSource.TextureUnit0);
		t1.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
		t1.setCombineSrc1RGB(Texture.CombinerSource.PrimaryColor);
		t1.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
		t1.setCombineScaleRGB(Texture.CombinerScale.One);

		t2.setApply(Texture.ApplyMode.Combine);
		// AddSigned gives previous + detail − 0.5, so mid-grey detail leaves the colour unchanged
		// and lighter or darker texels shift it.
		t2.setCombineFuncRGB(Texture.CombinerFunctionRGB.AddSigned);
		t2.setCombineSrc0RGB(Texture.CombinerSource.CurrentTexture);
		t2.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
		t2.setCombineSrc1RGB(Texture.CombinerSource.Previous);
		t2.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
		t2.setCombineScaleRGB(Texture.CombinerScale.One);

		terrain.setRenderState(ts);
	}

	Texture loadTexture(String tex) {
		// Resolves the name under jmetest/data/texture/ through SkyDome's class loader and loads
		// it as RGBA8 with anisotropy 1 and the image flipped.
		return TextureManager
				.loadTexture(SkyDome.class.getClassLoader().getResource("jmetest/data/texture/" + tex), Texture.MinificationFilter.BilinearNearestMipMap,
						Texture.MagnificationFilter.Bilinear, Image.Format.RGBA8, 1.0f, true);
	}
}
