/*
 * Shows a second camera's view of the scene on a small overlay quad. On the first enabled call,
 * update creates a 256x256 render-to-texture target and the quad. From then on it renders the root
 * node into the texture every few frames and aims the texture camera at the model's predicted
 * position. The quad hangs under the root node it displays, so update hides it around each render;
 * the text nodes textNode and txNode are hidden during the render and restored afterwards. If
 * render to texture is unsupported, every later update returns at once.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.plane.RigidBody;
import com.jme.image.Texture;
import com.jme.image.Texture2D;
import com.jme.renderer.Camera;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.renderer.TextureRenderer;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.TextureState;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class MirrorCamera {

	FlightModel simulation = null;

	TextureRenderer textureRenderer = null;//an external temporary texture renderer
	Texture2D renderTexture = null; 	//the texture which holds the camera image
	Quad cameraQuad = null; //the overlay quad to show the camera view

	float viewScale = 0.25f; //scale relative the screen
	float degToRad = 0.017453292f;
	float fieldOfView = 20; //field of view in degrees
	float minDistance = 5;
	/**
	 * Computed from the two fields above, which are initialised first: (20/2) * 0.017453292 ≈
	 * 0.1745 rad.
	 */
	private float halfFovRad = (fieldOfView/2f) * degToRad; //half field of view in radians

	boolean enabled = false;
	boolean quadVisible = true;

	/**
	 * Counts enabled update calls; only its remainder modulo the render interval matters.
	 */
	long frameCounter = 0;

	/**
	 * Set by initRenderTarget when the renderer lacks render to texture; nothing here clears it.
	 */
	boolean unsupported = false;
    float lastWidth = 0, lastHeight = 0;	//last screen size the quad was placed for

	float quadWidth = 120, quadHeight = 90;
    int updateInterval = 3;

	public MirrorCamera(FlightModel simulation) {
		this.simulation = simulation;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setModel(RCModel model) { update(model); }

	public void update(RCModel model) {
		if(unsupported) return;
		// While disabled and not yet initialised, nothing is created, so the texture renderer
		// exists only once the camera has been enabled.
		if(!enabled && textureRenderer == null) return;
		if(textureRenderer == null) {
			initRenderTarget();
		}
		// initRenderTarget leaves the renderer null when render to texture is unsupported.
		if(textureRenderer == null) return; //still null?
		// When disabled after initialisation, the quad is hidden once; quadVisible stops the cull
		// change from repeating every frame.
		if(!enabled) {
			if(quadVisible) {
				cameraQuad.setCullHint(Spatial.CullHint.Always);
				quadVisible = false;
			}
			return;
		}
		// The quad is a child of rootNode, which is rendered into the texture below, so it is
		// hidden first to keep it out of its own image.
		cameraQuad.setCullHint(Spatial.CullHint.Always);
		syncQuadSize(); //if screen size has changed, adjust the quad position
		frameCounter++;
		//render only every n frames

		float interval = updateInterval;
		// Slow ground speed renders less often: every 50 frames below 20, every 100 below 10,
		// otherwise every 3. With interval 3 the render runs on frames 1, 4, 7 and so on.
		if(simulation.groundSpeed<20) interval = 50;
		if(simulation.groundSpeed<10) interval = 100;
		//throttle the update interval via groundspeed
		if(frameCounter % interval == 1) {
		    // Saving and restoring the hints lets the text overlays keep whatever cull hint they
		    // had before this render.
		    Spatial.CullHint hold = simulation.app.textNode.getCullHint();
		    simulation.app.textNode.setCullHint(Spatial.CullHint.Always);
		    Spatial.CullHint hold2 = simulation.app.txNode.getCullHint();
		    simulation.app.txNode.setCullHint(Spatial.CullHint.Always);

			textureRenderer.render(simulation.app.rootNode, renderTexture);

			simulation.app.textNode.setCullHint(hold);
			simulation.app.txNode.setCullHint(hold2);
		}

		cameraQuad.setCullHint(Spatial.CullHint.Never);
		quadVisible = true;

		//move the camera towards the model, keeping minDistance to it
		if(model != null) {
			RigidBody updater = model.getModelUpdater();
			Point3f origin = new Point3f(0, simulation.eyeHeight, 0);
			// A predicted position of exactly (0,0,0) counts as no prediction, and the camera
			// keeps its pose.
			if(updater != null && updater.predictedPosition != null
					&& (updater.predictedPosition.x != 0 || updater.predictedPosition.y != 0 || updater.predictedPosition.z != 0)) {
			Point3f target = new Point3f(updater.predictedPosition.x, updater.predictedPosition.y, updater.predictedPosition.z);
			Vector3f diff = new Vector3f(-origin.x + target.x, -origin.y + target.y, -origin.z + target.z);
			float dist = diff.length();
			diff.normalize();
			// The camera stops minDistance short of the model. For example, with the eye at
			// (0,2,0), the target 30 away and time scale 4, minDistance is 10 and the camera moves
			// 20 toward the target; within 10 it stays at the eye point. The next render uses the
			// pose set here.
			minDistance = model.getTimeScale() * 2.5f; //distance to model
			float scaleLen = (dist> minDistance) ? (dist- minDistance) : 0;
			diff.scale(scaleLen);
			origin.x += diff.x;
			origin.y += diff.y;
			origin.z += diff.z;

			Vector3f up = new Vector3f(0, 1, 0);
			lookAt(textureRenderer.getCamera(), origin, target, up);
			}
		} else {
			// Without a model the quad is hidden again right after being shown.
			cameraQuad.setCullHint(Spatial.CullHint.Always);
		}

	}

	/**
	 * Creates the texture renderer, its texture and an overlay quad a quarter of the screen size.
	 * It then sets the texture camera's perspective and attaches the quad to rootNode.
	 */
	private void initRenderTarget() {
        if(unsupported) return;

		int texWidth = 256, texHeight = 256;
		textureRenderer = simulation.app.displaySystem.createTextureRenderer(texWidth, texHeight, TextureRenderer.Target.Texture2D);
		textureRenderer.setBackgroundColor(new ColorRGBA(0.667f, 0.667f, 0.851f, 1.0f));

		//1. create the texture
		renderTexture = new Texture2D();
		renderTexture.setWrap(Texture.WrapMode.Clamp);
		if (textureRenderer.isSupported()) {
			textureRenderer.setupTexture(renderTexture);
			System.out.println("Second camera: Render to texture is supported!");

            quadWidth =(float)simulation.screenWidth * viewScale;
			quadHeight= (float)simulation.screenHeight * viewScale;
			cameraQuad = new Quad("camQuad", quadWidth, quadHeight);
			cameraQuad.setRenderQueueMode(Renderer.QUEUE_ORTHO);
			cameraQuad.setCullHint(Spatial.CullHint.Never);
			cameraQuad.setLightCombineMode(Spatial.LightCombineMode.Off);

			TextureState cameraTextureState = simulation.app.displaySystem.getRenderer().createTextureState();
			cameraTextureState.setTexture(renderTexture);

			cameraQuad.setRenderState(cameraTextureState);
			cameraQuad.updateRenderState();
			syncQuadSize();

			setFrustum(textureRenderer.getCamera(), halfFovRad);

			simulation.app.rootNode.attachChild(cameraQuad);
			simulation.app.rootNode.updateGeometricState(0, true);
			simulation.app.rootNode.updateRenderState();

		} else {
			System.out.println("Second camera: Render to texture is not supported!");
			textureRenderer = null;
			unsupported = true;
			// Together with unsupported, this makes every later update return early.
			enabled = false;
		}

	}

	/**
	 * Repositions the quad only when the screen size differs from the last one seen; lastWidth
	 * starts at 0, so the first call always places it. The quad's centre goes to (screenWidth -
	 * quadWidth/2, quadHeight/2), against the right edge at y = 0. quadWidth and quadHeight keep
	 * their values from initRenderTarget.
	 */
	void syncQuadSize() {
		if(lastWidth != simulation.screenWidth || lastHeight != simulation.screenHeight) {
			lastWidth = simulation.screenWidth;
			lastHeight = simulation.screenHeight;
			cameraQuad.getLocalTranslation().set(simulation.screenWidth-quadWidth*0.5f, quadHeight*0.5f, 1);
			cameraQuad.updateGeometricState(0, true);
		}
	}


	public void lookAt(Camera camera, Point3f from, Point3f to, Vector3f worldUp) {
		if(camera == null) return;
		Vector3f dir = new Vector3f(to.x - from.x, to.y - from.y, to.z - from.z);
		// The frame is built only when the view direction is between 1 and 179 degrees from world
		// up; a direction parallel to up would give a zero cross product. Otherwise the camera
		// keeps its previous frame.
		float angle = dir.angle(worldUp);

		//only between 1 and 179 degrees to the up vector
		if ((angle > 0.017453292519943295) && (angle < 3.12413936106985)) {
			com.jme.math.Vector3f left = new com.jme.math.Vector3f();
			com.jme.math.Vector3f up = new com.jme.math.Vector3f(0, 1, 0);
			com.jme.math.Vector3f direction = new com.jme.math.Vector3f(to.x - from.x, to.y - from.y, to.z - from.z);

			com.jme.math.Vector3f camLoc = new com.jme.math.Vector3f(from.x, from.y, from.z);

			left.set(direction.cross(up));
			// left = direction × (0,1,0), then up = direction × left, negated and normalised,
			// which gives an orthogonal frame whose up lies on the world-up side of the direction.
			up.set(direction.cross(left));
			up.x = -up.x; //minus: model view
			up.y = -up.y;
			up.z = -up.z;

			up.normalizeLocal();
			left.normalizeLocal();
			direction.normalizeLocal();

			camera.setFrame(camLoc, left, up, direction);

			camera.setParallelProjection(false);
			camera.update();
		}
	}

	public void setFrustum(Camera camera, float halfFov) {
		try {
         if(camera == null) return;
			camera.resize(simulation.screenWidth, simulation.screenHeight);
			// The angle converts back to degrees: 0.1745*2/0.017453292 = 20. The aspect follows
			// the screen, with near plane 0.123 and far plane 2010.
			camera.setFrustumPerspective((halfFov*2.0f)/degToRad, (float)simulation.screenWidth/ (float)simulation.screenHeight, 0.123f, 2010.0f);
			camera.setParallelProjection(false);
			camera.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
