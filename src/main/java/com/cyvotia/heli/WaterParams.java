package com.cyvotia.heli;

import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;

/**
 * This class holds the user view settings 
 *
 */
public class WaterParams {

	/**
	 * position of the 'global' model in world coordinates
	 */
	public float originX = 0;
	   
    /**
     * position of the 'global' model in world coordinates
     */
	public float originY = 0;
   
	
	/**
     * position of the 'global' model in world coordinates
     */
	public float originZ = 0;
   
	/** fog density */
	public float fogDensity = 0.03f;

	/** horizon adjustment */  
	public float horizonOffset = -0.14f;

	/** camera distance */
	public float cameraDistance = 4.0f; 
	  
	/** view distance */
	public float viewDistance = 500f;
	  
	/** near distance */
	public float nearDistance = 300f;
	  
	/** view pitch angle */
	public float pitch = 0f;
	  
	/** view yaw angle */
	public float yaw = 0f;
	
	/**
	 * Sky and fog start with the same opaque colour, in RGBA components from 0 to 1.
	 */
	public ColorRGBA skyColor = new ColorRGBA(0f, 0f, 0.1f, 1.0f); 
	public ColorRGBA fogColor = new ColorRGBA(0f, 0f, 0.1f, 1.0f);
	/**
	 * Up is +Y.
	 */
	public Vector3f upVector = new Vector3f(0f,1f,0f);
	  
	  
	
	
}
