/*
 * Holds a named magnitude and offset; describe joins the three with single spaces, e.g. "tail",
 * 1.5, 0.2 gives "tail 1.5 0.2".
 */
package com.cyvotia.heli;

public class RenderPart {
	String name="";
	float magnitude=0;
	
	float offset=0;
	
	public RenderPart(String name, float magnitude, float offset) {
		this.name=name;
		this.magnitude=magnitude;
		this.offset=offset;
	}
	
	public float getMagnitude() { return this.magnitude; }
	public float getOffset() { return offset; }
	public String getName() { return name; }
	
	public String describe() { 
		return ""+name+" "+magnitude+" "+offset; 
	}
}
