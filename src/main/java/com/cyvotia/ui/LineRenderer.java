/*
 * Draws a fixed number of line segments as one jME Line, rebuilding its vertex and color buffers
 * on every change. Segment i owns vertices 2i and 2i+1. addLine writes to a ring cursor that wraps
 * to 0 at capacity and overwrites the oldest slot, while setLine and clearLine target a slot
 * directly. Unused and cleared segments sit at y = -1000. Lighting is off and the depth test
 * always passes, so the lines draw over scene geometry.
 */
package com.cyvotia.ui;

import com.cyvotia.control.FlightModel;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.state.ZBufferState;
import com.jme.util.geom.BufferUtils;

import javax.vecmath.Tuple3f;
import javax.vecmath.Tuple4f;

public class LineRenderer {
	int capacity = 20; // number of lines this renderer can contain
	FlightModel context = null;
	Node parent = null;
	
	Vector3f vertices[] = null;
	ColorRGBA colors[] = null;
	int indices[] = null;
	
	Line line = null;

	int cursor = 0;
	
	/**
	 * Returns the current slot and then advances the cursor; with capacity 20, the call that
	 * returns 19 leaves the cursor at 0.
	 */
	private int nextIndex(){
		int index = cursor;
		cursor++;
		if (cursor >= capacity) cursor = 0;
		return index;
	}
	/**
	 * Out-of-range values reset the cursor to 0 rather than clamping, so setCursor(25) with
	 * capacity 20 gives 0.
	 */
	public void setCursor(int index){
		cursor = index;
		if (cursor >= capacity) cursor = 0;
		if (cursor < 0) cursor = 0;
	}
	public int getCursor(){
		return cursor;
	}
	public void setLineWidth(float width){
		line.setLineWidth(width);
	}
	
	public LineRenderer(FlightModel context, int capacity, Node parent) {
		super();
		this.context = context;
		this.capacity = capacity;
		this.parent = parent;

		initialize();
	}
	
	/**
	 * Keeps the field default of 20 segments and attaches to the application's root node.
	 */
	public LineRenderer(FlightModel context){
		this.context = context;
		this.parent = context.app.rootNode;
		initialize();
	}

	public void initialize(){
		
		// Two entries per segment, one for each end point.
		vertices = new Vector3f[capacity * 2];
		colors = new ColorRGBA[capacity * 2];
		indices = new int[capacity * 2];
		
		for (int i = 0; i < capacity * 2; i++) {
			
			vertices[i ] = new Vector3f(0, -1000, 0);
			colors[i ] = new ColorRGBA(1f, 1f, 1f, 1f);
			indices[i] = i;
		}
		
        line = new Line("line", BufferUtils.createFloatBuffer(vertices), null,
                BufferUtils.createFloatBuffer(colors), null);
        parent.attachChild(line);
        line.setLightCombineMode(Spatial.LightCombineMode.Off);

        ZBufferState zbs = context.app.renderer.createZBufferState();
        zbs.setEnabled(true);
        zbs.setFunction(ZBufferState.TestFunction.Always);
        line.setRenderState(zbs);		
        
        line.updateRenderState();

        parent.attachChild(line);
	}
	
	public void addLine(Tuple3f a, Tuple3f b, ColorRGBA color){
		
		addLine(a, b, color, color);
		
	}
	public void addLine(Tuple3f a, Tuple3f b){
		addLine(a, b, ColorRGBA.gray, ColorRGBA.white);
	}
	/**
	 * These overloads drop w and pass a Vector3f, which setLine treats as an offset, not an end
	 * point.
	 */
	public void addLine(Tuple4f a, Tuple4f b, ColorRGBA prevColor, ColorRGBA color){
		addLine(new javax.vecmath.Vector3f(a.x,a.y,a.z), new javax.vecmath.Vector3f(b.x,b.y,b.z),prevColor, color);
	}
	public void addLine(Tuple3f a, Tuple4f b, ColorRGBA prevColor, ColorRGBA color){
		addLine(a, new javax.vecmath.Vector3f(b.x,b.y,b.z), prevColor, color);
	}
	public void addLine(Tuple4f a, Tuple3f b, ColorRGBA prevColor, ColorRGBA color){
		addLine(new javax.vecmath.Vector3f(a.x,a.y,a.z), b, prevColor, color);
	}
	public void addLine(Tuple3f a, Tuple3f b, ColorRGBA prevColor, ColorRGBA color){
		
		int index = nextIndex();
		
		setLine(index, a, b, prevColor, color);
		
	}
	/**
	 * Slots outside 0 to capacity-1 are ignored.
	 */
	public void setLine(int i, Tuple3f a , Tuple3f b, ColorRGBA prevColor, ColorRGBA color){
		if(i >= capacity) return;
		if(i < 0) return;
		
		vertices[i*2].x = a.x;
		vertices[i*2].y = a.y;
		vertices[i*2].z = a.z;

		// a Point3f is the end point itself, anything else is an offset from a
		if((b.getClass().getName().compareTo("javax.vecmath.Point3f")) == 0){
			vertices[i*2+1].x = b.x;
			vertices[i*2+1].y = b.y;
			vertices[i*2+1].z = b.z;			
		}
		else{
			// For example, a=(1,2,3) with b=(0,5,0) gives an end point of (1,7,3).
			vertices[i*2+1].x = a.x + b.x;
			vertices[i*2+1].y = a.y + b.y;
			vertices[i*2+1].z = a.z + b.z;			
		}

		colors[i*2].set(prevColor);
		colors[i*2+1].set(color);
		
		// Both full buffers are rebuilt from the arrays, so each call costs time in proportion to
		// capacity.
		line.setVertexBuffer(BufferUtils.createFloatBuffer(vertices));
		line.setColorBuffer(BufferUtils.createFloatBuffer(colors));
		line.updateGeometricState(0, true);
		line.updateRenderState();
		
	}
	
	public void clearLine(int i){
		

		if(i >= capacity) return;
		if(i < 0) return;

		// Both ends move back to the parked point while their colors stay unchanged.
		vertices[i*2].x = 0;
		vertices[i*2].y = -1000;
		vertices[i*2].z = 0;

		vertices[i*2+1].x = 0;
		vertices[i*2+1].y = -1000;
		vertices[i*2+1].z = 0;
		
		// Only the vertex buffer is refreshed because the colors were not touched.
		line.setVertexBuffer(BufferUtils.createFloatBuffer(vertices));
		
	}


}
