/*
 * Runs a jME SimpleGame demo of a fractal terrain under a SkyDome. simpleInitGame builds the
 * terrain first and then the dome. From then on, each frame simpleUpdate holds the camera 10 units
 * above the ground and updates the dome, and simpleRender renders it. terrain and skyDome are
 * assigned only during initialisation, so the per-frame methods rely on SimpleGame running
 * simpleInitGame before its first update. addSunFlare builds a lens flare carried by a
 * directional-light node attached to a given node.
 */
package com.cyvotia.ui;

import com.jme.app.AbstractGame;
import com.jme.app.SimpleGame;
import com.jme.bounding.BoundingBox;
import com.jme.bounding.BoundingSphere;
import com.jme.image.Image;
import com.jme.image.Texture;
import com.jme.light.DirectionalLight;
import com.jme.light.LightNode;
import com.jme.math.Vector3f;
import com.jme.renderer.Renderer;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Box;
import com.jme.scene.state.CullState;
import com.jme.scene.state.TextureState;
import com.jme.system.DisplaySystem;
import com.jme.util.TextureManager;
import com.jmex.effects.LensFlare;
import com.jmex.effects.LensFlareFactory;
import com.jmex.terrain.TerrainPage;
import com.jmex.terrain.util.FaultFractalHeightMap;
import com.jmex.terrain.util.ProceduralTextureGenerator;

import javax.swing.ImageIcon;

public class SkyDomeDemo extends SimpleGame
{
	    
	    private SkyDome skyDome; 
	    private TerrainPage terrain; 
	    /**
	     * A single vector is reused every frame to hold the camera's new location.
	     */
	    private Vector3f cameraPosition = new Vector3f(); 

	    @Override 
	    protected void simpleUpdate() 
	    { 
	        cameraPosition.x = cam.getLocation().x; 
	        // Keep the camera 10 units above the terrain surface. 
	        float height = terrain.getHeight(cam.getLocation());
	        // When the terrain height under the camera is NaN, the camera keeps its current height
	        // instead of being snapped.
	        cameraPosition.y = Float.isNaN(height) ? cam.getLocation().y : height + 10;

	        cameraPosition.z = cam.getLocation().z; 

	        // Update position of camera based on its height over terrain surface. 
	        cam.setLocation(cameraPosition); 
	        // The dome is updated after the camera has moved, so it works from this frame's camera
	        // location.
	        skyDome.update();
	    } 
	    
		LensFlare lensFlare =null;    
	    protected void simpleRender()
	    {
	    	skyDome.render();
	    }

		/**
		 * Loads four RGBA8 flare textures from the classpath with bilinear filtering. Each texture
		 * state is enabled and applied as soon as it is built.
		 */
		void addSunFlare(Node rootNode) {

			// initialise the lens flare
			TextureState[] flareTextures = new TextureState[4];

			final ClassLoader classLoader = SkyDome.class.getClassLoader();
			final Renderer renderer = DisplaySystem.getDisplaySystem().getRenderer();
			final Texture.MinificationFilter minificationFilter = 
				Texture.MinificationFilter.BilinearNearestMipMap;
			final Texture.MagnificationFilter magnificationFilter =
				Texture.MagnificationFilter.Bilinear;
			final Image.Format format = Image.Format.RGBA8;

			// setup flare textures
			flareTextures[0] = renderer.createTextureState();
			flareTextures[0].setTexture(TextureManager.loadTexture(
				classLoader.getResource("jmetest/data/texture/flare1.png"),
				minificationFilter,
				magnificationFilter,
				format, 1.0f, true));
			flareTextures[0].setEnabled(true);
			flareTextures[0].apply();

			flareTextures[1] = renderer.createTextureState();
			flareTextures[1].setTexture(TextureManager.loadTexture(
				classLoader.getResource("jmetest/data/texture/flare2.png"),
				minificationFilter,
				magnificationFilter,
				format, 1.0f, true));
			flareTextures[1].setEnabled(true);
			flareTextures[1].apply();

			flareTextures[2] = renderer.createTextureState();
			flareTextures[2].setTexture(TextureManager.loadTexture(
				classLoader.getResource("jmetest/data/texture/flare3.png"),
				minificationFilter,
				magnificationFilter,
				format, 1.0f, true));
			flareTextures[2].setEnabled(true);
			flareTextures[2].apply();

			flareTextures[3] = renderer.createTextureState();
			flareTextures[3].setTexture(TextureManager.loadTexture(
				classLoader.getResource("jmetest/data/texture/flare4.png"),
				minificationFilter,
				magnificationFilter,
				format, 1.0f, true));
			flareTextures[3].setEnabled(true);
			flareTextures[3].apply();

			LensFlare flare = LensFlareFactory.createBasicLensFlare("flare", flareTextures);
			
			// Sets the flare intensity to 0.5.
			flare.setIntensity(0.5f);
			
			// add a directional light
			
			LightNode sunNode = new LightNode("SunNode");
			sunNode.setLight(new DirectionalLight());
			
			Vector3f min = new Vector3f(-0.1f,-0.1f,-0.1f);
			Vector3f max = new Vector3f(0.1f,0.1f,0.1f);
			Box b = new Box("lightbox", min, max);
			b.setModelBound(new BoundingBox());
			b.updateModelBound();
		
			// With light combining turned off, the lights above the sun node in the tree do not
			// affect it.
			sunNode.setLightCombineMode(Spatial.LightCombineMode.Off);

			//apply flare to the light
			sunNode.attachChild(flare);
			
			// The flare position set next is relative to the sun node, because the flare is that
			// node's child.
			rootNode.attachChild(sunNode);
			//set position of flare
			flare.setLocalTranslation(new Vector3f(100,140,0));

		}

	    @Override 
	    protected void simpleInitGame() 
	    { 
	        display.setTitle("TestSkyDome"); 

	        // With two-sided lighting, back faces are lit as well as front faces.
	        lightState.setTwoSidedLighting(true);
	        
	        initTerrain(); 

	        initSkyDome(); 
	    } 

	    private void initTerrain() 
	    {
	        
	    	// Create a fractal ground terrain, textured by blending grass, dirt and rock textures with a detail texture.
	    	
	        CullState cs = DisplaySystem.getDisplaySystem().getRenderer().createCullState(); 
	        // Back faces are culled, so the terrain is drawn only from above.
	        cs.setCullFace(CullState.Face.Back); 
	        cs.setEnabled(true); 

	        // A 257-sample height map is split into 33-sample blocks; TerrainPage sizes take the
	        // form 2^n+1. With a horizontal scale of 10, the terrain spans about 2560 units on
	        // each side.
	        FaultFractalHeightMap heightMap = new FaultFractalHeightMap(257, 32, 0, 255, 0.75f); 
	        Vector3f terrainScale = new Vector3f(10, 0.75f, 10); 
	        heightMap.setHeightScale(0.001f); 
	        terrain = new TerrainPage("Terrain", 33, heightMap.getSize(), terrainScale,heightMap.getHeightMap()); 
	        // Texture unit 1 is marked as the detail unit with a repeat of 128, which matches the
	        // detail texture placed in unit 1 below.
	        terrain.setDetailTexture(1, 128); 
	        terrain .setRenderState(cs); 
	    	
	        float fScale = 1.2f;
	        Vector3f vScale = new Vector3f(5.0f * fScale,3.75f * fScale,5.0f * fScale);
	        Vector3f vMin = new Vector3f(-5.0f * fScale,-3.75f * fScale,-5.0f * fScale);

	        rootNode.attachChild(terrain);
	        
	        // Blend the ground textures by terrain height with a Procedural Texture Generator.

	        ProceduralTextureGenerator pt = new ProceduralTextureGenerator(heightMap);
	        // Each ground texture gets low, optimal and high heights for the blend: grass up to
	        // 155, dirt between 0 and 220, and rock from 155 upward. createTexture then bakes a
	        // 512-pixel texture from the blend.
	        pt.addTexture(new ImageIcon(SkyDomeDemo.class.getClassLoader().getResource(
		            "jmetest/data/texture/grassb.png")), -128, 0, 155);
	        pt.addTexture(new ImageIcon(SkyDomeDemo.class.getClassLoader().getResource(
		            "jmetest/data/texture/dirt.jpg")), 0, 155, 220);
	        pt.addTexture(new ImageIcon(SkyDomeDemo.class.getClassLoader().getResource(
		            "jmetest/data/texture/highest.jpg")), 155, 220, 512);		
	        pt.createTexture(512);
	        
	        // Create a resource texture for 'Detail Texture' and apply to our Fault Terrain
	        
	        TextureState tonto = DisplaySystem.getDisplaySystem().getRenderer().createTextureState();
	            tonto.setEnabled( true );
	        
	         Texture plainTexture = TextureManager.loadTexture(pt.getImageIcon().getImage(),Texture.MinificationFilter.BilinearNearestMipMap,
	            Texture.MagnificationFilter.Bilinear,  true);

	         tonto.setTexture( plainTexture , 0 );
	        
	         Texture detailTexture= TextureManager.loadTexture(SkyDomeDemo.class.getClassLoader().getResource(
	    	            "jmetest/data/texture/Detail.jpg"),
	    	            Texture.MinificationFilter.BilinearNearestMipMap,
	    	            Texture.MagnificationFilter.Bilinear,
	    	            Image.Format.Guess,
	    	            1.0f,
	    	            true);
	    	tonto.setTexture(detailTexture , 1);

	    	detailTexture.setWrap(Texture.WrapMode.Repeat);
	    	
	    	// Unit 0 multiplies the baked texture by the lit primary colour, so lighting shades
	    	// the ground.
	    	plainTexture.setApply(Texture.ApplyMode.Combine);
	    	plainTexture.setCombineFuncRGB(Texture.CombinerFunctionRGB.Modulate);
	    	plainTexture.setCombineSrc0RGB(Texture.CombinerSource.TextureUnit0);
	    	plainTexture.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
	    	plainTexture.setCombineSrc1RGB(Texture.CombinerSource.PrimaryColor);
	    	plainTexture.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);		
	    	plainTexture.setCombineScaleRGB(Texture.CombinerScale.One);
	    	
	    	detailTexture.setApply(Texture.ApplyMode.Combine);
	    	// AddSigned computes previous + detail - 0.5, so mid-grey detail texels leave the
	    	// colour unchanged. A detail texel of 0.6 over a previous value of 0.4 gives 0.5.
	    	detailTexture.setCombineFuncRGB(Texture.CombinerFunctionRGB.AddSigned);
	    	detailTexture.setCombineSrc0RGB(Texture.CombinerSource.CurrentTexture);
	    	detailTexture.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
	    	detailTexture.setCombineSrc1RGB(Texture.CombinerSource.Previous);
	    	detailTexture.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);		
	    	detailTexture.setCombineScaleRGB(Texture.CombinerScale.One);
	    	terrain.setRenderState(tonto);
	        
	    } 

	    private void initSkyDome() 
	    {
	        // The dome gets a bounding sphere and its render states before the sky settings. The
	        // day, location and time values are passed to SkyDome unchanged.
	        skyDome = new SkyDome("skyDome", 
	            new Vector3f(0, 0, 0), 11, 18, 850); 

	        skyDome.setModelBound(new BoundingSphere()); 
	        skyDome.updateModelBound(); 
	        skyDome.updateRenderState(); 

	        skyDome.setUpdateTime(1f); 

	        skyDome.setTimeWarp(1800); 
	        skyDome.setDay(267); 
	        skyDome.setLatitude(-0.9f); 
	        skyDome.setLongitude(-47.083f); 
	        skyDome.setStandardMeridian(-45.0f); 
	        skyDome.setSunPosition(5.75f); 
	        skyDome.setTurbidity(2f); 

	        skyDome.setSunEnabled(true); 
	        skyDome.setExposure(true, 18); 
	        skyDome.setOvercastFactor(0); 
	        skyDome.setGammaCorrection(2.5f); 
	        skyDome.setIntensity(0.7f); 

	       // The dome receives rootNode and is then attached under it.
	       skyDome.setRootNode((Spatial) rootNode); 
	        rootNode.attachChild(skyDome); 
	    } 
	    
	    public static void main( String[] args ) {
	        SkyDomeDemo app = new SkyDomeDemo();
	        // AlwaysShow opens jME's display settings dialog on every start. start() runs the game
	        // loop that calls simpleInitGame and then the per-frame methods.
	        app.setConfigShowMode( AbstractGame.ConfigShowMode.AlwaysShow );

	        app.start();
	    }

  }
