/*
 * Draws water particle effects beneath a model on its wave node: spray and foam for model type 0,
 * and spray plus a left and a right wake for any other type. updateFromFlight is called each
 * frame. The first call after the model's mainNode exists builds the meshes through initialize and
 * attaches a shared root node. Later calls set colours, sizes and wake directions from altitude or
 * speed. The on/off state in intensity is derived at the end of one call and acted on at the start
 * of the next, when the meshes are detached from or reattached to root. Texture and blend states
 * sit on root and are shared by all meshes, while each mesh has its own depth state.
 */
package com.cyvotia.core;

import com.cyvotia.control.FlightModel;
import com.cyvotia.heli.ModelJme;
import com.jme.bounding.BoundingSphere;
import com.jme.image.Texture;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Disk;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.lwjgl.LWJGLDisplaySystem;
import com.jme.util.TextureManager;
import com.jmex.effects.particles.ParticleFactory;
import com.jmex.effects.particles.ParticleMesh;
import com.jmex.effects.particles.SimpleParticleInfluenceFactory;

public class WaterWakeEffect {

	/**
	 * attached turns true once, when the meshes are built; added tracks whether they are currently
	 * children of root.
	 */
	boolean attached = false;
	/**
	 * Either 0 or 1 after each update. Starting at 1 keeps the meshes attached on the first frame.
	 */
	float intensity = 1;
	ParticleMesh sprayMesh = null;
	ParticleMesh foamMesh = null;
	ParticleMesh leftWake = null;
	ParticleMesh rightWake = null;
	Node root = new Node();
	FlightModel scene = null;
	ModelJme flight = null;

	WindInfluence windInfluence = null;
	SimpleParticleInfluenceFactory.BasicDrag dragInfluence = null;
	SimpleParticleInfluenceFactory.BasicGravity gravityInfluence = null;
	
	public float heightOffset = 0;
	
	private boolean added = false;

    ZBufferState depthOn = null;
    ZBufferState depthOff = null;
    BlendState blendState = null;
    TextureState waterTexture = null;
    
    Disk surfaceDisc = null; 
    Disk backDisc = null; 

	/**
	 * Reads flight.modelState.modelType (0 a helicopter), so the model must be assigned first. Blend, texture, depth states
	 * and the surface disc are created before the meshes because setupMesh reads them.
	 */
	protected void initialize()
	{
	    // setup the blend state draw over the water
		blendState = createBlendState2();
		waterTexture = loadTexture( "Data/water1.jpg" );
		
		 // setupMesh gives every mesh depthOff; only the spray of non-helicopter models is
		 // switched to depthOn afterwards.
		 depthOn = LWJGLDisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
		 depthOn.setEnabled( true );
		 depthOff = LWJGLDisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
		 depthOff.setEnabled( false );

		 // define the disk used to place the wake particles in
		surfaceDisc = new Disk( "disc", 6, 6, 0.05f );
	    surfaceDisc.setLocalTranslation( new Vector3f( 0, 0, 0 ));
	    // This small disk is the emission geometry for every mesh. CullHint.Always keeps the disk
	    // itself from being drawn while particles still spawn on it.
	    surfaceDisc.setCullHint( Spatial.CullHint.Always );
		
		backDisc = new Disk( "disc", 6, 6, 0.05f );
		backDisc.setLocalTranslation( new Vector3f( 0, 0, 0 ));
		backDisc.setCullHint( Spatial.CullHint.Always );
		
        // Helicopters get spray and foam with 10 particles each, and other types get spray and two
        // 40-particle wakes. So foamMesh or the wakes stay null depending on the type.
        if ( flight.modelState.modelType == 0 )
        {
        	sprayMesh = createSpray( null, 10 );
        	foamMesh = createFoam( null, 10 );
	    
	    }
        else
        {
			sprayMesh = createSpray( null, 10 );
			sprayMesh.setRenderState( depthOn );
	        leftWake= createWake( null, 40 );
	        rightWake = createWake( null, 40 );
        }
		
	}
	
	/**
	 * Called once per frame. Only the first call made while mainNode is set builds and attaches
	 * the meshes. The colour updates below dereference the meshes of the current mode, so calls
	 * before that build return at once.
	 */
	public void updateFromFlight( ModelJme flight )
	{
		// flight must be stored before initialize runs, because initialize reads
		// flight.modelState.
		this.scene = flight.flightModel;
		this.flight = flight;
		
		if ( flight.mainNode != null )
		{
			if ( attached == false )
			{
				attached = true;				
				initialize( );
				
				flight.waveNode.attachChild( root );
				// Geometric and render state are refreshed so root picks up the wave node's
				// transforms and states.
				flight.waveNode.updateGeometricState( 0.0f, true );
				flight.waveNode.updateRenderState( );

				root.attachChild( surfaceDisc );
				
				// warmUp(60) runs each emitter ahead so particles are already spread out on the
				// first drawn frame.
				if ( sprayMesh != null ) sprayMesh.warmUp(60);
				if ( foamMesh != null ) foamMesh.warmUp(60);
				if ( leftWake != null ) leftWake.warmUp(60);
				if ( rightWake != null ) rightWake.warmUp(60);
						
				if ( sprayMesh != null ) root.attachChild( sprayMesh );
				if ( foamMesh != null ) root.attachChild( foamMesh );
				if ( leftWake != null ) root.attachChild( leftWake );
				if ( rightWake != null ) root.attachChild( rightWake );
				
				added = true;
			}
		}
			
		// Until mainNode has been seen, nothing is built, and the updates below would dereference
		// null meshes.
		if ( attached == false ) return;
			
		// intensity comes from the previous call. When it is 0 and the meshes are attached, they
		// are detached and this frame's update is skipped. On the next call amount is computed
		// again, and a nonzero amount sets intensity to 1, so the call after that reattaches them.
		if ( intensity == 0 )
		{
			if ( added == true )
			{
				root.detachChild( surfaceDisc );
				
				if ( sprayMesh != null ) root.detachChild( sprayMesh );
				if ( foamMesh != null ) root.detachChild( foamMesh );
				if ( leftWake != null ) root.detachChild( leftWake );
				if ( rightWake != null ) root.detachChild( rightWake );
				
				added = false;
				
				return;
			}
		}
		else
		{
			if ( added == false )
			{
				root.attachChild( surfaceDisc );

				if ( sprayMesh != null ) root.attachChild( sprayMesh );
				if ( foamMesh != null ) root.attachChild( foamMesh );
				if ( leftWake != null ) root.attachChild( leftWake );
				if ( rightWake != null ) root.attachChild( rightWake );
				
				added = true;
			}
		}
		
        float amount = 0;
        
        if ( flight.modelState.modelType == 0 )
        {
	        // spray appears at low altitude
        	float altitude = flight.modelUpdater.getPosition().y - 0.3f;
        	
        	// Altitude above an offset of 0.3 is clamped to 0..10 and then inverted. A y of 5.3
        	// gives altitude 5 and amount 0.5, and any y of 10.3 or more gives 0, which switches
        	// the effect off.
        	if ( altitude > 10 )
        	{
        		altitude = 10;
        	}
        	
        	if ( altitude < 0 )
        	{
        		altitude = 0;
        	}
        	
        	float amountAltitude = 1-(altitude)/10.0f;
        	
        	amount = amountAltitude;
        	
        	// if ready to cutoff, turn spray off
        	if ( flight.listener.crashTrigger == 1 ) amount = 0;
        	if ( flight.listener.lowRotorFlag == 1 ) amount = 0;
        	
        	// Alpha falls with amount while end size grows: at amount 0.5 the start alpha is 0.1
        	// and the end size is 4.
        	sprayMesh.setStartColor( new ColorRGBA( 0.8f, 0.8f, 0.95f, 0.2f * amount ) );  
        	sprayMesh.setEndColor( new ColorRGBA( 0.6f, 0.6f, 75f, 0.06f * amount ) );
        	sprayMesh.setEndSize(2 + ( 4 * ( 1f - amount ) ) );
        	
        	foamMesh.setStartColor( new ColorRGBA( 0.8f, 0.8f, 0.95f, 0.2f * amount ) );  
        	foamMesh.setEndColor( new ColorRGBA( 0.6f, 0.6f, 75f, 0.06f * amount ) );
        	foamMesh.setEndSize(2 + ( 4 * ( 1f - amount ) ) );
        		
        }
        else
        {
	        // Speed is capped at 5 and mapped to 0.01..1.01; for example, 2.5 gives 0.51. The 0.01
	        // floor keeps a stopped model's effect on unless a crash, brake or low-rotor flag
	        // forces 0.
	        float amountSpeed = flight.modelUpdater.velocity.length();
	        
	        if ( amountSpeed > 5 ) amountSpeed = 5;
	        
	        amount = 0.01f + (amountSpeed / 5.0f) ;
	        
	        // if ready to cutoff, turn spray off
	        if ( flight.listener.crashTrigger == 1 ) amount = 0;
	        if ( flight.listener.brake > 0.0f ) amount = 0;
	        if ( flight.listener.lowRotorFlag == 1 ) amount = 0;
	        
	    	// Spray uses 1 - amount, so it fades as speed rises while the wakes, scaled by amount,
	    	// grow.
	    	sprayMesh.setStartColor( new ColorRGBA( 0.8f, 0.8f, 0.95f, 0.2f * ( 1 - amount ) ) );  
	    	sprayMesh.setEndColor( new ColorRGBA( 0.6f, 0.6f, 75f, 0.06f * ( 1 - amount ) ) );
	    	sprayMesh.setEndSize(1.8f + ( amount * 2.0f ) );
	    	          
	        leftWake.setStartColor( new ColorRGBA( 0.8f, 0.8f, 95f, 0.04f * amount ) );
	        leftWake.setEndColor( new ColorRGBA( 0.8f, 0.8f, 95f, 0.22f * amount ) );
	        rightWake.setStartColor( new ColorRGBA( 0.8f, 0.8f, 95f, 0.04f * amount ) );
	        rightWake.setEndColor( new ColorRGBA( 0.8f, 0.8f, 95f, 0.22f * amount ) );	        
	        
	        Vector3f direction = null;
	        
	        // A fixed offset in model space is rotated by the model's rotation, its height is
	        // dropped and the rest is renormalized, giving a horizontal emission direction for the
	        // left wake. The right wake repeats this with z negated, which mirrors it.
	        javax.vecmath.Vector3f unit = new javax.vecmath.Vector3f( 0.4f, 0.0f, 0.3f );
	        flight.modelUpdater.getRotation( ).transform( unit );

	 	    // remove elevation			        
	 	    unit.y = 0;
	 	    
	 	    // re-normalize if it has x and z components	        		       	       
	 	    unit.normalize( ); 

	 	    direction = new Vector3f( unit.x, 0, unit.z );
	 	    	 	            	      
	        leftWake.setEmissionDirection( direction );
	        // Wake particle speed is proportional to amount, so a stopped model emits almost
	        // motionless particles.
	        leftWake.setInitialVelocity(0.04f*amount);

	        unit = new javax.vecmath.Vector3f( 0.4f, 0.0f, -0.3f );
	        flight.modelUpdater.getRotation( ).transform( unit );

	 	    // remove elevation			        
	 	    unit.y = 0;
	 	    
	 	    // re-normalize if it has x and z components	        		       	       
	 	    unit.normalize( ); 

	 	    direction = new Vector3f( unit.x, 0, unit.z );
	 	    
	        rightWake.setEmissionDirection( direction );
	        rightWake.setInitialVelocity(0.04f*amount);	        
        }
        
        // turn the effect on/off
        if ( amount == 0 )
        {
        	// amount is exactly 0 only when a cutoff flag is set, or for a helicopter at a y of
        	// 10.3 or more.
        	intensity = 0;
        }
        else
        {
        	intensity = 1;
        }
        
		// Each existing mesh is stepped with a fixed 0.01 time slice rather than the frame time.
		if ( sprayMesh != null ) sprayMesh.updateRenderState( );        
		if ( sprayMesh != null ) sprayMesh.updateGeometricState( 0.01f, true );
        
		if ( foamMesh != null ) foamMesh.updateRenderState( );        
		if ( foamMesh != null ) foamMesh.updateGeometricState( 0.01f, true );
        
		if ( leftWake != null ) leftWake.updateRenderState( );        
		if ( leftWake != null ) leftWake.updateGeometricState( 0.01f, true );

		if ( rightWake != null ) rightWake.updateRenderState( );        
		if ( rightWake != null ) rightWake.updateGeometricState( 0.01f, true );
	}
	
	/**
	 * Needs surfaceDisc, waterTexture, blendState and depthOff from initialize. The texture and
	 * blend states go on root, so every mesh inherits them unless it sets its own; the depth state
	 * is set per mesh.
	 */
	void setupMesh( ParticleMesh mesh )
	{
        mesh.setRotateWithScene( false );
        mesh.setCameraFacing( false );
		mesh.setGeometry (surfaceDisc);
        root.setRenderState( waterTexture );
        root.setRenderState( blendState );
        mesh.setRenderState( depthOff );

        mesh.setModelBound(new BoundingSphere());
        mesh.updateModelBound();
        mesh.setParticleMass ( 1 );
        
	}
	
	ParticleMesh createSpray( ParticleMesh mesh, int count )
	{				
		return configureSpray( mesh, count, 0.4f, 0.1f );
	}
	
	/**
	 * Reuses mesh when one is given and otherwise builds a new one. from and to are the start and
	 * end alpha, though updateFromFlight overwrites these colours every frame.
	 */
	ParticleMesh configureSpray( ParticleMesh mesh, int count, float from, float to )
	{
	    
		if ( mesh == null ) mesh = ParticleFactory.buildParticles("particles", count);
        mesh.setMaximumAngle(0.15f);
        mesh.setSpeed (0.17f);
        mesh.setMinimumLifeTime(260.0f);
        mesh.setMaximumLifeTime(360.0f);
        mesh.setStartSize(.2f);
        mesh.setEndSize(3.5f);        
        
        mesh.setStartColor( new ColorRGBA( 0.8f, 0.8f, 1.0f, from ) );
        mesh.setEndColor( new ColorRGBA( 0.6f, 0.6f, 8f, to ) );
        mesh.setInitialVelocity (0.0003f);

        setupMesh( mesh );
        
        return mesh;
	}
	
	ParticleMesh createFoam( ParticleMesh mesh, int count )
	{
		if ( mesh == null ) mesh = ParticleFactory.buildParticles("particles", count);
        mesh.setMaximumAngle(0.15f);
        mesh.setSpeed (0.17f);
        mesh.setMinimumLifeTime(160.0f);
        mesh.setMaximumLifeTime(160.0f);
        mesh.setStartSize(.2f);
        mesh.setEndSize(1.5f);        
        mesh.setStartColor( new ColorRGBA( 0.8f, 0.8f, 1.0f, 0.8f ) );
        mesh.setEndColor( new ColorRGBA( 0.6f, 0.6f, 8f, 0.1f ) );
        mesh.setInitialVelocity (0.0003f);
        
        setupMesh( mesh );
        
        return mesh;
	}
	
	ParticleMesh createWake( ParticleMesh mesh, int count )
	{	    
		if ( mesh == null ) mesh = ParticleFactory.buildParticles("particles", count);
        mesh.setMaximumAngle(0.15f);
        mesh.setSpeed (0.12f);
        mesh.setMinimumLifeTime(160.0f);
        mesh.setMaximumLifeTime(260.0f);
        mesh.setStartSize(.2f);
        mesh.setEndSize(1.3f);        
        // The end colour is set before the start colour, and the alpha grows from 0.001 to 0.2
        // over a particle's life.
        mesh.setEndColor( new ColorRGBA( 0.8f, 0.8f, 1.0f, 0.2f ) );        
        mesh.setStartColor( new ColorRGBA( 0.6f, 0.6f, 8f, 0.001f ) );        
        mesh.setInitialVelocity (0.0003f);
        
        // This later call replaces the 0.15 set above, narrowing the wake's spread.
        mesh.setMaximumAngle( 0.06283186f );
                
        mesh.setMinimumAngle( 0f );	         
        setupMesh( mesh );
        
        // Set after setupMesh, this texture on the mesh overrides the water texture inherited from
        // root.
        mesh.setRenderState( loadTexture( "Data/flaresmall.jpg" ) );

        return mesh;
	}

	ParticleMesh createBubbles( ParticleMesh mesh, int count )
	{		
		if ( mesh == null ) mesh = ParticleFactory.buildParticles("particles", 20);
        mesh.setMaximumAngle(0.15f);
        mesh.setSpeed (0.17f);
        mesh.setMinimumLifeTime(160.0f);
        mesh.setMaximumLifeTime(160.0f);
        mesh.setStartSize(.2f);
        mesh.setEndSize(1.5f);        
        mesh.setStartColor( new ColorRGBA( 0.8f, 0.8f, 1.0f, 0.2f ) );
        mesh.setEndColor( new ColorRGBA( 0.6f, 0.6f, 8f, 0.006f ) );
        mesh.setInitialVelocity (0.1f);
        
        setupMesh( mesh );
        
        return mesh;
	}
    
    /**
     * Source alpha added onto the destination gives additive blending, and fragments failing the
     * GreaterThan alpha test are discarded.
     */
    BlendState createBlendState2( ) {
        BlendState as = LWJGLDisplaySystem.getDisplaySystem().getRenderer( ).createBlendState();
        as.setBlendEnabled(true);
        as.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        as.setDestinationFunction(BlendState.DestinationFunction.One);
        as.setTestEnabled(true);
        as.setTestFunction(BlendState.TestFunction.GreaterThan);
        as.setEnabled(true);
        return as;
    }	

    /**
     * The file is looked up as a class-path resource through SmokeEmitter's class loader. It uses
     * mipmapped bilinear minification and bilinear magnification.
     */
    TextureState loadTexture( String fn ) {
        TextureState ts = LWJGLDisplaySystem.getDisplaySystem().getRenderer( ).createTextureState();
        ts.setTexture(
            TextureManager.loadTexture(
                SmokeEmitter.class.getClassLoader().getResource(
                fn),
                Texture.MinificationFilter.BilinearNearestMipMap,
                Texture.MagnificationFilter.Bilinear));
        ts.setEnabled(true);
        return ts;
    }
}
