/*
 * Drives a jME particle smoke effect hung under a model's scene node. The first update that sees a
 * non-null main node calls setup, which resets the defaults and picks a preset by the listener's
 * mode. It then overrides them from a per-model text file through loadParams, or writes that file
 * with saveParams when it is absent, and builds the disc emitter, particle mesh, render states and
 * influences under rootNode. Later update calls attach or detach that subtree as activate and
 * deactivate decide, hide the emitter outside the throttle window, feed wind into offset and
 * advance the geometry by the simulation's bias.
 */
package com.cyvotia.core;

import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.ModelJme;
import com.cyvotia.heli.RCModel;
import com.jme.bounding.BoundingSphere;
import com.jme.image.Texture;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Node;
import com.jme.scene.shape.Disk;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.lwjgl.LWJGLDisplaySystem;
import com.jme.util.TextureManager;
import com.jmex.effects.particles.ParticleController;
import com.jmex.effects.particles.ParticleFactory;
import com.jmex.effects.particles.ParticleMesh;
import com.jmex.effects.particles.SimpleParticleInfluenceFactory;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URL;
import java.util.StringTokenizer;

import javax.vecmath.Matrix3f;

public class SmokeEmitter {
	ParticleMesh particleMesh=null;
	/**
	 * Own subtree holding the disc and the particle mesh, attached once to the model's main node
	 * or to the given attach node in setup, so update can detach and reattach the effect without
	 * touching the model.
	 */
	Node rootNode=new Node();
	FlightModel simulation=null;
	ModelJme vehicle=null;
	
	Disk disc=null;
	WindInfluence influence=null;
	SimpleParticleInfluenceFactory.BasicDrag dragInfluence=null;
	SimpleParticleInfluenceFactory.BasicGravity gravityInfluence=null;
	
	/**
	 * Only the y part is used, scaled by gravityCoef in setup: with the 0.1 set there this gives
	 * -0.00002 per unit mass.
	 */
	Vector3f gravity=new Vector3f(0.0f,-.0002f,.0f);
	Vector3f offset=new Vector3f(0.0f,0.0f,0.0f);
	
	Vector3f emissionDirection=new Vector3f(0.f,0.f,-1.f); 
	Vector3f emitterPosition=new Vector3f(0.0f,0.0f,0.0f);
	
	float maxAngle=0.15f;
	float minLifeTime=500.f;
	float maxLifeTime=2500.f;
	float startSize=0.02f;
	float endSize=1.6f;
	float initialVelocity=3.f;
	/**
	 * Kept as a float because every file value is read as one; setup casts it to int when building
	 * the mesh, so 200.0 gives 200 particles.
	 */
	float particleCount=200.f;
	float dragCoef=1.f;
	float gravityCoef=1.f;
	float emitterSize=0.05f;
	
	/**
	 * The numeric flags here hold 1 or 0, as written and read in the params file (for example
	 * enableSmoke 0 turns the effect off).
	 */
	float enabled=1.f;	
	float throttleTrigger=0.f;
	float throttleStop=110.f;
	float textureFlag=0.f;
	/**
	 * Handed to the mesh's first ParticleController in setup.
	 */
	float precision=0.0199f;
	
	ColorRGBA startColor=new ColorRGBA(0.6f,0.6f,0.7f,0.05f);
	ColorRGBA endColor=new ColorRGBA(0.7f,0.7f,0.9f,0.0015f);
	String smokeTexture="Data/flaresmall.jpg";
	
	float throttle=0.f;	
    private boolean attached=false;
    /**
     * Set by activate and deactivate; update attaches the subtree only while this is non-zero.
     */
    private float active=0.0f;
    /**
     * Recomputed on each update from the throttle window; it chooses whether the disc sits at
     * diskPosition or at hiddenPosition.
     */
    private float inView=1.0f;
    
    Vector3f diskPosition=new Vector3f();
    /**
     * Far-below spot the disc is moved to when the throttle is outside the trigger and stop
     * percents.
     */
    Vector3f hiddenPosition=new Vector3f(0.0f,-10000.0f,0.0f);
    
    javax.vecmath.Vector3f windVelocity=new javax.vecmath.Vector3f();
    javax.vecmath.Vector3f emissionDirectionCopy=new javax.vecmath.Vector3f(); 
    Vector3f rotatedEmissionDirection=new Vector3f(); 	
	
	public void activate()
	{
		active=1.0f;
	}
	
	public void deactivate()
	{
		active=0.0f;
	}
	
	/** Set effect emission direction, this will rotate with the model body.
	 */
	public void setEmissionDirection(float x,float y,float z)
	{
		emissionDirection.set(x,y,z);
		rotatedEmissionDirection.set(x,y,z);
	}
	
	/**
	 * Also sets diskPosition, which update applies to the disc on each call while it is in view,
	 * so this can move the emitter after setup too.
	 */
	public void setEmitterPosition(float x,float y,float z)
	{
		emitterPosition.set(x,y,z);
		diskPosition.set(x,y,z);
	}	

	/**
	 * Each call stores the model and its simulation; the first call with a non-null main node
	 * builds everything, and the attach node is only read in that call.
	 */
	public void update(ModelJme model,com.jme.scene.Node attachNode) {
		if(enabled==0.0f)
			return;
		
		simulation=model.simulation;
		vehicle=model;
		
		if(vehicle.mainNode!=null)
		{		
			if(particleMesh==null)
				setup(attachNode);
		}
		
		// Checked again because loadParams in setup may have set enabled to 0, in which case setup
		// returns before building the mesh.
		if(enabled==0.0f)
			return;
		
		if(particleMesh==null)
			return;
		
		// Throttle is mapped to a percent scale: (throttle+1)*50, so -1 gives 0, 0.2 gives 60 and
		// 1 gives 100. It is then compared with the trigger and stop percents.
		if(((model.listener.throttle+1.0f)*50.0f)>=throttleTrigger && ((model.listener.throttle+1.0f)*50.0f)<= throttleStop)
		{
			inView=1.0f;
		}
		else 
		{
			inView=0.0f;
		}
		
		// While inactive the subtree is detached once and then left alone; attached keeps detach
		// and attach from repeating on each call.
		if(active==0.0f)
		{
			if(attached)
			{
				rootNode.detachChild(disc);
				rootNode.detachChild(particleMesh);
				
				attached=false;
			}	
			
			return;
		}
		
		if(!attached)
		{
			rootNode.attachChild(disc);
 			rootNode.attachChild(particleMesh);
			
			attached=true;
		}
			

		// Without a connection the wind and throttle keep their last values, which start as zero.
		RCModel rc=(RCModel)simulation.connection;

		if(rc!=null)
			windVelocity=rc.getEventBuffer().forceVector;

		// The wind force is negated into offset, the vector handed to the WindInfluence in setup.
		offset.set(-windVelocity.x,-windVelocity.y,-windVelocity.z);
		influence.setStrength(1.0f);
		
		
		if(rc!=null)
			throttle=rc.getThrottleLevel();
		
		// limit random direction based on vertical speed 
		if(throttle==0.0f)
		{
			if(model.listener.climbRate<-.002f && model.listener.pitch>.3f)
				emissionDirection.y=Math.abs(emissionDirection.y);
			else
				emissionDirection.y=-Math.abs(emissionDirection.y);
				
			particleMesh.setEmissionDirection(new Vector3f(emissionDirection));
			particleMesh.updateGeometricState(.0f, true);
		}
		
		emissionDirectionCopy.set(emissionDirection.x,emissionDirection.y,emissionDirection.z);
		
		
		// rotate with model body
		if(model.listener.tiltAngle>.0f)
		{
			Matrix3f rotation=new Matrix3f();
			rotation.setIdentity();
			rotation.rotZ(-model.listener.tiltAngle*0.017453292f);
			rotation.transform(emissionDirectionCopy);
			
			rotatedEmissionDirection.set(emissionDirectionCopy.x,emissionDirectionCopy.y,emissionDirectionCopy.z);
		}
		
		// The disc is the mesh's emission geometry, so moving it away takes the emission point
		// with it.
		if(inView==1.0f)
		{
			disc.setLocalTranslation(diskPosition);
		}
		else 
		{
			disc.setLocalTranslation(hiddenPosition);
		}
			
		
		disc.updateGeometricState(simulation.bias, true);		
  
		particleMesh.updateRenderState();
	
		particleMesh.updateGeometricState(simulation.bias, true);		
	}

	
	
	/**
	 * Each call starts from fixed defaults, so params read for one model never carry over into the
	 * next setup.
	 */
	protected void setup(Node attachNode)
	{
		particleCount=200.0f;
		dragCoef=.1f;
		gravityCoef=.1f;
		emitterSize=0.05f;
		
		enabled=1.0f;		
		throttleTrigger=0.f;
		throttleStop=110.f;	
		textureFlag=0.0f;
		precision=0.0199f;	
		smokeTexture="Data/flaresmall.jpg";	
		
		// Mode 0 selects the slower, fainter preset; any other mode gives longer life, faster and
		// brighter particles. The file values loaded below override either one.
		if(vehicle.listener.mode==0.0f)
		{
			maxAngle=0.15f;
			minLifeTime=700.0f;
			maxLifeTime=1900.0f;
			startSize=.001f;
			endSize=1.2f;
			initialVelocity=3.f;			
			startColor=new ColorRGBA(0.6f,0.6f,0.65f,0.033f);
			endColor=new ColorRGBA(0.8f,0.8f,0.9f,0.0125f);		
		}
		else
		{
			maxAngle=0.15f;
			minLifeTime=1433.0f;
			maxLifeTime=2400.0f;
			startSize=.05f;
			endSize=1.2f;
			initialVelocity=5.0f;				
			startColor=new ColorRGBA(0.9f,0.9f,1.f,0.09f);
			endColor=new ColorRGBA(0.8f,0.8f,1.0f,0.0015f);			
		}
		
		String particleName="EngineSmoke";
		String directory="";
		
		directory=vehicle.getModelPath()+vehicle.getModelType()+"/";
		
		if(attachNode!=null)
			particleName=attachNode.getName();
		
		// The file is <modelPath><modelType>/<node name>.txt, or EngineSmoke.txt when there is no
		// attach node.
		String fileName=particleName+".txt";
		
		String path="";

		path=vehicle.getModelPath()+vehicle.getModelType()+"/"+fileName;

		
		// A missing file is created here from the values just set, so the next run reads them
		// back.
		loadParams(path);
		
				
		
		
		// Stops before any render objects exist when the file sets enableSmoke to 0; particleMesh
		// then stays null.
		if(enabled==0.0f)
			return;
		BlendState as;
		
		as = LWJGLDisplaySystem.getDisplaySystem().getRenderer().createBlendState();
		as.setBlendEnabled(true);
		
		// Source alpha onto a destination factor of one adds each particle to what is behind it,
		// and the alpha test drops fully clear texels.
		as.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        as.setDestinationFunction(BlendState.DestinationFunction.One);
        
        as.setTestEnabled(true);
        as.setTestFunction(BlendState.TestFunction.GreaterThan);
	

        as.setEnabled(true);
		
	
		
		TextureState ts = LWJGLDisplaySystem.getDisplaySystem().getRenderer().createTextureState();
		
		String texturePath="Data/flaresmall.jpg";
		
		// Only useTextureName 1 swaps the built-in texture for smokeTextureName, looked up under
		// the model's folder through the class loader.
		if(textureFlag==1.0f)
			texturePath=directory+smokeTexture;
		
		ts.setTexture(
            TextureManager.loadTexture(
            		SmokeEmitter.class.getClassLoader().getResource(
            		texturePath),
                Texture.MinificationFilter.BilinearNearestMipMap,
                Texture.MagnificationFilter.Bilinear));
		
		ts.setEnabled(true);
		
		ZBufferState zstate = LWJGLDisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
		// The z-buffer state is disabled and set on the particle mesh below.
		zstate.setEnabled(false);
		
		
		RCModel rc=(RCModel)simulation.connection;
		if(rc!=null)
			throttle=rc.getThrottleLevel();
		
		
		// With no attach node the emission direction and point come from the model state;
		// otherwise the values set through the two setters beforehand are used.
		if(attachNode==null)
		{
			emissionDirection=new Vector3f(vehicle.modelState.smokeExostVect.x,vehicle.modelState.smokeExostVect.y,vehicle.modelState.smokeExostVect.z);
			emitterPosition=new Vector3f(vehicle.modelState.smokeExostPoint.x,vehicle.modelState.smokeExostPoint.y,vehicle.modelState.smokeExostPoint.z);
		}

		diskPosition=new Vector3f(emitterPosition);
		disc = new Disk("disc",6,6,emitterSize);
		disc.setLocalTranslation(diskPosition);
		// The disc is never drawn; it only serves as the emission shape.
		disc.setCullHint(com.jme.scene.Spatial.CullHint.Always);
		
		particleMesh = ParticleFactory.buildParticles("particles", (int)particleCount );

		emissionDirection.normalizeLocal();
		particleMesh.setEmissionDirection(new Vector3f(emissionDirection));
		
		particleMesh.setMaximumAngle(maxAngle);
	    
		particleMesh.setSpeed(1.0f);
		
	    ((ParticleController)particleMesh.getController(0)).setPrecision(precision);
	    
		particleMesh.setMinimumLifeTime(minLifeTime);
		particleMesh.setMaximumLifeTime(maxLifeTime);
		particleMesh.setStartSize(startSize);
		particleMesh.setEndSize(endSize);
		particleMesh.setStartColor(startColor);
		particleMesh.setEndColor(endColor);
		// The file value is scaled down by 1000, so an initialVelocity of 3 gives 0.003.
		particleMesh.setInitialVelocity(0.001f*initialVelocity);
		particleMesh.setGeometry(disc);
		particleMesh.setRotateWithScene(true);
	    particleMesh.setCameraFacing(true);
	    
	    rootNode.setRenderState(ts);
        rootNode.setRenderState(as);
        particleMesh.setRenderState(zstate);
        
	    particleMesh.setModelBound(new BoundingSphere());
        particleMesh.updateModelBound();
        
        
        influence=new WindInfluence(simulation,this,throttle,0.01f,offset,true, false);
        particleMesh.addInfluence(influence);
        
        particleMesh.setParticleMass(1.0f);
        
        if(dragCoef!=0.0f)
        {
        	// A dragCoef of 0 adds no drag; the default 0.1 gives a drag of 0.001.
        	dragInfluence=(SimpleParticleInfluenceFactory.BasicDrag)SimpleParticleInfluenceFactory.createBasicDrag(0.01f*dragCoef);
        	particleMesh.addInfluence(dragInfluence);
        }
        
        gravityInfluence=(SimpleParticleInfluenceFactory.BasicGravity)SimpleParticleInfluenceFactory.createBasicGravity(new Vector3f(0.f,gravity.y*gravityCoef,0.f),false);
        
        // The gravity influence is always built but only added when gravityCoef is non-zero.
        if(gravityCoef!=0.0f)
        	particleMesh.addInfluence(gravityInfluence);
		
		
		if(attachNode==null)
		{	
			vehicle.mainNode.attachChild(rootNode);
		}
		else
		{
			attachNode.attachChild(rootNode);
		}
		
		
		particleMesh.updateGeometricState(.01f, true);
		// Runs the system ahead so smoke is already spread out when it first shows.
		particleMesh.warmUp(60);
		
	}
	
	/**
	 * Reads lines of the form name value, matching the names saveParams writes; unknown names are
	 * ignored and a later duplicate wins.
	 */
	void loadParams(String fileName)
	{
		
		String tmpStr;
		try
		{
			URL url=ClassLoader.getSystemResource(fileName);
			System.out.println("jmeParticles: readParams, file name="+fileName);
			if(url==null)
			{			
				System.out.println("jmeParticles: readParams, file name="+fileName+" not found, default values used.");	
				saveParams(fileName);
				return;
			}
			// URL file paths put a slash before a drive letter: /C:/dir/x.txt becomes
			// C:/dir/x.txt.
			tmpStr=url.getFile();
			// Strips the slash before a drive letter ("/C:/") from the URL path before it is used as a file name.
			if(tmpStr.indexOf(':') == 2)
				tmpStr=tmpStr.substring(1);
			fileName=SceneUtil.decodeSpaces(tmpStr);
	
			LineNumberReader lines=new LineNumberReader(new FileReader(fileName));
			
			try
			{
			boolean fileExhausted=true;
			
			while(fileExhausted)	    	
		    {
				String line=lines.readLine();
				
				if(line==null)
				{
					fileExhausted=false;
					continue;
				}
				
				// An empty or one-word line makes nextToken throw, which ends the read through the
				// outer catch and leaves the remaining settings as they were.
				StringTokenizer st=new StringTokenizer(line, " ");
				String token=st.nextToken();
				
				String stringValue=st.nextToken();
				
				Double value=new Double(0);
				
				try
				{
					// An unparseable value is swallowed and leaves 0, so partNumber abc sets
					// particleCount to 0.
					value=new Double(stringValue);
				} catch (Exception e)
				{
				}
				
				if(token.equals("maxAngleInRadians"))
					maxAngle=value.floatValue();
				
				if(token.equals("minLifeTime"))
					minLifeTime=value.floatValue();		
				
				if(token.equals("maxLifeTime"))
					maxLifeTime=value.floatValue();
				
				if(token.equals("startSize"))
					startSize=value.floatValue();			
				
				if(token.equals("endSize"))
					endSize=value.floatValue();
				
				if(token.equals("initialVelocity"))
					initialVelocity=value.floatValue();
				
				if(token.equals("partNumber"))
					particleCount=value.floatValue();
				
				if(token.equals("dragCoef"))
					dragCoef=value.floatValue();	
				
				if(token.equals("gravityCoef"))
					gravityCoef=value.floatValue();	
			
				if(token.equals("emitterSize"))
					emitterSize=value.floatValue();
				
				if(token.equals("enableSmoke"))
					enabled=value.floatValue();		
				
				if(token.equals("precision"))
					precision=value.floatValue();	
			
				if(token.equals("throttleTriggerPercent"))
					throttleTrigger=value.floatValue();	
				
				if(token.equals("throttleStopAfterPercent"))
					throttleStop=value.floatValue();
				
				if(token.equals("useTextureName"))
					textureFlag=value.floatValue();
				
				// Colors take four numbers after the name, as in startColor 0.6 0.6 0.65 0.033,
				// giving red, green, blue and alpha.
				if(token.equals("startColor"))
				{
					float r=value.floatValue();
					value=new Double(st.nextToken());
					float g=value.floatValue();
					value=new Double(st.nextToken());
					float b=value.floatValue();
					value=new Double(st.nextToken());
					float a=value.floatValue();

					startColor=new ColorRGBA(r,g,b,a);
				}				
			
				if(token.equals("endColor"))
				{
					float r=value.floatValue();
					value=new Double(st.nextToken());
					float g=value.floatValue();
					value=new Double(st.nextToken());
					float b=value.floatValue();
					value=new Double(st.nextToken());
					float a=value.floatValue();

					endColor=new ColorRGBA(r,g,b,a);
				}
				
				if(token.equals("smokeTextureName"))
					smokeTexture=parseValue(line);		
		    }
			
			}
			finally
			{
				lines.close();
			}
				
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			System.out.println(ex);
		}	
		
		System.out.println("jmeParticles: readParams: ended");	
		
	}
	
	String parseValue(String arg)
	{
		// With no space, idx is -1 and the whole trimmed line comes back.
		int idx=arg.indexOf(" ");
		return arg.substring(idx+1).trim();
	}
	
	public void saveParams(String fileName)
	{
		java.net.URL url=ClassLoader.getSystemResource(fileName);
		String tmpStr;
		// An existing resource is overwritten at its resolved path; otherwise the name is used as
		// given, relative to the working directory.
		if(url!=null)
		{			
			System.out.println(url);
			tmpStr=url.getFile();
			if(tmpStr.indexOf(':') == 2)
				tmpStr=tmpStr.substring(1);
			fileName=SceneUtil.decodeSpaces(tmpStr);		
		}
		
		
    	try
    	{
    		PrintWriter pw=new PrintWriter(new FileOutputStream(fileName,false));
    	
	    	// Floats print with a decimal part, so partNumber is written as 200.0; loadParams
	    	// reads it back the same way.
	    	pw.println("maxAngleInRadians "+maxAngle);
	    	pw.println("minLifeTime "+minLifeTime);
	    	pw.println("maxLifeTime "+maxLifeTime);
	    	pw.println("startSize "+startSize);
	    	pw.println("endSize "+endSize);
	    	pw.println("initialVelocity "+initialVelocity);
	    	pw.println("partNumber "+particleCount);
	    	pw.println("dragCoef "+dragCoef);
	    	pw.println("gravityCoef "+gravityCoef);
	    	pw.println("emitterSize "+emitterSize);
	    	pw.println("enableSmoke "+enabled);	
	    	pw.println("precision "+precision);
	    	pw.println("throttleTriggerPercent "+throttleTrigger);
	    	pw.println("throttleStopAfterPercent "+throttleStop);
	    	pw.println("startColor "+startColor.r+" "+startColor.g+" "+startColor.b+" "+startColor.a);
	    	pw.println("endColor "+endColor.r+" "+endColor.g+" "+endColor.b+" "+endColor.a);
	    	pw.println("useTextureName "+textureFlag);
	    	pw.println("smokeTextureName "+smokeTexture);
	    	pw.close();
    	}
    	catch(Exception ex)
		{
    		ex.printStackTrace();
			System.out.println(ex);
		}
		
	}	
	
}
