/*
 * Renders a 3D radio transmitter model into a 256x256 texture and shows it as an inset quad near
 * the bottom centre of the screen. The model's stick parts turn with the current control inputs.
 * Each update2 call builds the render target and loads the model lazily, releases them when
 * hidden, poses the axes, keeps the quad placed for the screen size and re-renders only on some
 * frames. The model has its own root, host.app.txNode, while the quad hangs under
 * host.app.rootNode.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.CameraController;
import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.ac3d.ModelLoader;
import com.jme.image.Texture;
import com.jme.image.Texture2D;
import com.jme.renderer.Camera;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.renderer.TextureRenderer;
import com.jme.renderer.TextureRenderer.Target;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.Spatial.CullHint;
import com.jme.scene.Spatial.LightCombineMode;
import com.jme.scene.TexCoords;
import com.jme.scene.TriMesh;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.TextureState;
import com.jme.util.geom.BufferUtils;

import java.nio.FloatBuffer;
import java.util.Iterator;
import java.util.List;

import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * RadioTxCamera creates and displays the remote control screen
 * 3D textured billboard. 
 * 
 */
public class RadioTxCamera 
{
	FlightModel host = null;
	TextureRenderer renderer = null;
	Texture2D texture = null;
	Quad quad = null;
	
	float renderScale = 1.2f;
	float degToRad = (float)Math.PI/180f;
	float fieldOfView = 8.9f;
	float baseDistance = 5.f;
	/**
	 * Needs degToRad and fieldOfView declared above it; 8.9 degrees gives about 0.0777 rad.
	 */
	private float halfFovRadians = ((fieldOfView/2.f)*degToRad);
	
	boolean visible = false;
	boolean quadShown = true;
	/**
	 * Once set, update2 and createRenderTarget return at once.
	 */
	boolean unsupported = false;
	float quadWidth = 130;
	float quadHeight = 50;
	/**
	 * Screen size the quad was last placed for; zero forces the next placement, which setVisible
	 * relies on.
	 */
	float lastWidth = 0;
	float lastHeight = 0;	
	
	//optimize render speed 
	int updateInterval = 3;
	long frameCount = 0;
	CameraController controller = null;
	Node rootNode = new Node();
	Node modelNode = new Node();
	
	//our model`s moveable parts
	Node axis1Translate = new Node();
	/**
	 * loadModel fills these parts, and updateAxes turns only the Rotate nodes.
	 */
	Node axis1Rotate = new Node();	
	Node axis2Translate = new Node();
	Node axis2Rotate = new Node();	
	Node axis3Translate = new Node();
	Node axis3Rotate = new Node();	
	Node axis4Translate = new Node();
	Node axis4Rotate = new Node();	
	
	public RadioTxCamera(FlightModel hostnew)
	{
		host = hostnew;
	}
	
	public void setVisible(boolean showit)
	{
		visible = showit;
		lastWidth = 0;
		lastHeight = 0;
	}
	
	public boolean isVisible()
	{
		return visible;
	}
		
	public void setModel(RCModel rcmodel) { update2(rcmodel); }

	/**
	 * While hidden with no renderer this does nothing, so an unseen inset allocates no render
	 * target.
	 */
	public void update2(RCModel rcmodel)
	{
		//not supported
		if( unsupported == true )
			return;
		
		//no need
		if( visible == false && renderer == null)
			return;
		
		//prepare if needed
		if(renderer == null)
			createRenderTarget();
		
		//no renderer
		if( renderer == null)
			return;
		
		//hide radio tx control
		if(visible == false)
		{
			if(quadShown)
			{
				quad.setCullHint(CullHint.Always);
				quadShown = false;
				// Dropping the renderer means that showing again runs createRenderTarget once
				// more, so the old renderer and its quad are released here.
				renderer.cleanup();
				host.app.rootNode.detachChild(quad);
				renderer = null;
			}
			
			return;

		}
		
		//no model by now
		if(host.app.txNode == null)
			return;
		
		//update
		updateAxes();
		updateQuadPlacement();
		quad.setCullHint(CullHint.Always);
		frameCount++;
		
		//render less often at low speed
		float currInterval = updateInterval;
		// Slower flight means rarer redraws: below 20 every 50th update, below 10 every 100th,
		// otherwise every 3rd. With frameCount 101 and groundSpeed 15, 101 % 50 is 1, so that
		// update renders.
		if(host.groundSpeed < 20) currInterval = 50;
		if(host.groundSpeed < 10) currInterval = 100;

		//redraw
		if( frameCount % currInterval == 1)
			renderer.render(host.app.txNode, texture);
		
		quad.setCullHint(CullHint.Never);
		quadShown = true;
		
		if(rcmodel != null)
		{
			// The 0.1 x offset makes the view direction (-0.1,-4,0) about 178.6 degrees from up,
			// inside lookAt's limit; looking straight down would be rejected.
			lookAt(renderer.getCamera(), new Point3f(.1f,4f,0), new Point3f(0,0,0), new Vector3f(0,1,0));
		}
		else
			quad.setCullHint(CullHint.Always);		
	}
	
	void updateQuadPlacement()
	{		
		//update camera render if display size changes
		if( lastWidth == host.screenWidth && lastHeight == host.screenHeight)
			return;
						
		lastWidth = host.screenWidth;
		lastHeight = host.screenHeight;		
		
		// The quad's translation is its centre, so its lower edge sits screenHeight/20 above the
		// bottom; on a 600-high screen the 60-high quad is centred at y 60.
		quad.getLocalTranslation().set(host.screenWidth/2f, quadHeight*0.5f + host.screenHeight/20f, 1f);
		quad.updateGeometricState(0.0f, true);
	}
		
	private void createRenderTarget()
	{
		if(unsupported)
			return;
		
		renderer = host.app.displaySystem.createTextureRenderer(256, 256, Target.Texture2D);
		renderer.setBackgroundColor(new ColorRGBA(0f, 0f, 0.2f, 1f));
		
		//currently we use a texture
		texture = new Texture2D();	
	    texture.setWrap(Texture.WrapMode.Clamp);
		
		if(renderer.isSupported())
		{
			//let's add a quad to the root node which contains our rendered tex
			renderer.setupTexture(texture);
			
			System.out.println("Tx camera: Render to texture is supported!");
			
			quadWidth = 130 * renderScale;
			quadHeight = 50 * renderScale;
			quad = new Quad("camQuad", quadWidth, quadHeight);			
			
			//fix texture coordinates
			FloatBuffer fb = BufferUtils.createVector2Buffer(quad.getVertexCount());
			quad.setTextureCoords(new TexCoords(fb));
			
			//move buffer to texture
			fb.put(0.094f).put(0.73f);
			fb.put(0.094f).put(0.29f);
			fb.put(0.92f).put(0.29f);
		    fb.put(0.92f).put(0.73f);


			quad.setRenderQueueMode(Renderer.QUEUE_ORTHO);
			quad.setCullHint(CullHint.Never);
			quad.setLightCombineMode(LightCombineMode.Off);
			
			TextureState state = host.app.displaySystem.getRenderer().createTextureState();
			state.setTexture(texture);
		    quad.setRenderState(state);
		    quad.updateRenderState();	
			
			updateQuadPlacement();			

			// The offscreen camera is set up before loadModel creates txNode; update2 draws
			// nothing until txNode exists.
			setupCamera(renderer.getCamera(), halfFovRadians);
					
			renderer.getCamera().update();
			
			//add created tex rendered quad to root node
			host.app.rootNode.attachChild(quad);			
			host.app.rootNode.updateGeometricState(0, true);
			host.app.rootNode.updateRenderState();
			
			loadModel();
		}
		else
		{
			System.out.println("Tx camera: Render to texture not supported!");
			
			renderer = null;
			unsupported = true;
			// Without render-to-texture support, unsupported makes update2 skip all later frames,
			// and the inset is turned off.
			visible = false;
		}
	}

	/**
	 * Builds an orthonormal frame: left is direction x up, and the new up is the negated direction
	 * x left. It leaves the camera unchanged when the view direction lies within 1 degree (0.01745
	 * rad) of up or its opposite (179 degrees), where these cross products approach zero.
	 */
	public void lookAt(Camera camera, Point3f cameraPosition, Point3f targetPosition, Vector3f upv3)
    {
        if( camera == null )
            return;

        javax.vecmath.Vector3f dir = new javax.vecmath.Vector3f(
        		targetPosition.x - cameraPosition.x,
        		targetPosition.y - cameraPosition.y,
        		targetPosition.z - cameraPosition.z );
        
        double anglecz = dir.angle(upv3);
        
        if( anglecz <= 0.017453292519943295d || anglecz >= 3.12413936106985d)
        {
        	//cannot make steady camera
        	return;
        }
        
    	com.jme.math.Vector3f location = new com.jme.math.Vector3f(cameraPosition.x, cameraPosition.y, cameraPosition.z);
		com.jme.math.Vector3f left = new com.jme.math.Vector3f();
		com.jme.math.Vector3f up = new com.jme.math.Vector3f(0,1,0);
		com.jme.math.Vector3f direction = new com.jme.math.Vector3f(targetPosition.x - cameraPosition.x, targetPosition.y - cameraPosition.y, targetPosition.z - cameraPosition.z );
		left.set(direction.cross(up));
		up.set(direction.cross(left));
		up.x = -up.x;
		up.y = -up.y;
		up.z = -up.z;
		up.normalizeLocal();
		left.normalizeLocal();
		direction.normalizeLocal();

		//update frame
		camera.setFrame(location, left, up, direction);

		camera.setParallelProjection(false);
		camera.update();
    }
   
	/**
	 * Sets the camera size and perspective frustum from half the field of view (radians).
	 */
	public void setupCamera(Camera cam, float halffov)
	{
		try
		{
		if( cam == null )
		{		
			return;
		}
		
		cam.resize(host.screenWidth, host.screenHeight);
		// Turns the half angle back into a full field of view in degrees, 8.9 by default.
		cam.setFrustumPerspective(halffov*2f/degToRad, 1.3841962f, 0.123f, 2010.f );
		cam.setParallelProjection( false );
		cam.update();		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    //load the objects of the multipart Radio Tx Control		
	//AxisTranslate -> Node -> AxisRotate -> Node -> _main_object_

	public int loadModel()
	{
	    String objectfilename = "Data/RadioTx1.ac";
	    Ac3dModelLoader currloader = null;
 		
		try 
		{
			System.out.println("RadioTX: loadObjectJme: " + objectfilename);
			// Any failure is printed and 0 is still returned; txNode may then stay unset, and
			// update2 skips drawing.
			Ac3dModelLoader loader = ModelLoader.load(objectfilename);			
			modelNode = loader.loadNode();
			
			host.app.txNode = new Node("txNode");
			host.app.txNode.attachChild(modelNode);
		    controller = new CameraController(host);
			controller.addSceneLights(host.app.txNode);
		    
			// applyRotation ignores any part that ends up null.
			axis1Translate = (Node)loader.namedNodes.get("Axis1_tg");
			axis1Rotate = (Node)loader.namedNodes.get("Axis1_rot");
			axis2Translate = (Node)loader.namedNodes.get("Axis2_tg");
			axis2Rotate = (Node)loader.namedNodes.get("Axis2_rot");
			axis3Translate = (Node)loader.namedNodes.get("Axis3_tg");
			axis3Rotate = (Node)loader.namedNodes.get("Axis3_rot");
			axis4Translate = (Node)loader.namedNodes.get("Axis4_tg");
			axis4Rotate = (Node)loader.namedNodes.get("Axis4_rot");
		}
		catch(Exception e)
		{
			System.out.println("while loading " + currloader);
			e.printStackTrace();			
		}
		
		return 0;
	}

    /**
     * Returns Rx(heading)·Ry(pitch)·Rz(roll), with the later factors multiplied on the right. Zero
     * angles are skipped, so all zero gives the identity.
     */
    private Matrix3f buildRotation(float heading, float pitch, float roll)
    {
    	Matrix3f mWorldTrans = new Matrix3f();
    	Matrix3f mWorldTrans2 = new Matrix3f();

    	mWorldTrans.setIdentity();
    	
    	if(heading != 0)
    	{
        	mWorldTrans.rotX(heading);
    	}

    	if(pitch != 0)
    	{
	    	mWorldTrans2.setIdentity();
	    	mWorldTrans2.rotY(pitch);
	    	mWorldTrans.mul(mWorldTrans2);  	
    	}

    	if(roll != 0)
    	{
	    	mWorldTrans2.setIdentity();
	    	mWorldTrans2.rotZ(roll);
	    	mWorldTrans.mul(mWorldTrans2);
    	}
    	
    	return mWorldTrans;
    }

    //apply rotation (radians)
    private void applyRotation(FlightModel host, float heading, float pitch, float roll, Spatial radiotxpart)
    {
    	if(radiotxpart == null)
    		return;
    	
		Matrix3f newrot = buildRotation(heading, pitch, roll);

    	radiotxpart.setLocalRotation( host.netTask.fromJmeMatrix3(newrot) );
    	radiotxpart.updateGeometricState(0,true);    	
    }
    
    //update all rotating parts in the model 
    public void updateAxes()
    {
    	// Each input value turns its part about X by 0.6 rad per unit: aileron and throttle
    	// negatively, elevator and rudder positively. An aileron of 0.5 gives -0.3 rad.
    	float degrad = -0.6f;

		applyRotation(host, host.dataTask.aileron*degrad, 0, 0, axis1Rotate);
		applyRotation(host, host.dataTask.elevator*-degrad, 0, 0, axis2Rotate);
		applyRotation(host, host.dataTask.throttle*degrad, 0, 0, axis3Rotate);
		applyRotation(host, host.dataTask.rudder*-degrad, 0, 0, axis4Rotate); 	
    	
    	//update geometric state
    	host.app.txNode.updateGeometricState(0,true);
    }

	/**
	 * Matches exact class names only, so subclasses of TriMesh or Node are neither changed nor
	 * descended into.
	 */
	private void setRenderQueueRecursive(Spatial item)
	{
		if(item == null)
			return;
		
		if(item.getClass().getName().equals("com.jme.scene.TriMesh"))
		{
			TriMesh ts = ((TriMesh)item); 

			ts.setRenderQueueMode( Renderer.QUEUE_ORTHO );

			ts.updateRenderState();
			return;
		}

		if(item.getClass().getName().equals("com.jme.scene.Node"))
		{
		    List cn = (List)((Node)item).getChildren();

		    if(cn == null)
		    	return;
		    		    	
		    for(Iterator cnit = cn.iterator(); cnit.hasNext();)
		    {
		        Spatial sps = (Spatial)cnit.next();
			    setRenderQueueRecursive(sps);
		    }

			return;
		}
	}
}
