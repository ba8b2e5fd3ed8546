/*
 * Holds where a model is loaded from: a file, a name, a directory with default "models", and an
 * optional offset.
 */
package com.cyvotia.heli;

import com.jme.math.Vector3f;

public class ModelInfo
	{
	String modelFile = null;
	String modelName = null;
	
	String modelDir = "models";
	
	Vector3f modelOffset = null;
	
	/**
	 * setModelFile stores into modelName, and getModelFile reads modelName back, so each setter
	 * and getter pair round-trips.
	 */
	public void setModelFile(String modelFile)
		{
		this.modelName = modelFile;
		}
	public void setModelDir( String modelDir ) 
		{
		this.modelDir = modelDir;
		}
	public void setModelName(String modelName)
		{
		this.modelFile = modelName;
		}
	public void setModelOffset(float i , float j, float k)
		{
		this.modelOffset = new Vector3f(i, j, k);
		}
	public String getModelFile()
		{
		return modelName;
		}
	public String getModelDir()
		{
		return modelDir;
		}
	public String getModelName()
		{
		return modelFile;
		}
	public Vector3f getModelOffset()
		{
		return modelOffset;
		}
	/**
	 * modelOffset stays null until setModelOffset is called, so the offset getters need that call
	 * first.
	 */
	public float getOffsetX(){
	    return modelOffset.x;
	  }
	  public float getOffsetY(){
	    return modelOffset.y;  
	  }
	  public float getOffsetZ(){
	    return modelOffset.z;
	  }
	}
