/*
 * Drives smoke emitters for a model: one main emitter plus one emitter per Smoke1_tg, Smoke2_tg
 * and so on node found among the model's named nodes on the first update. start and stop set the
 * shared active flag and switch every emitter present, and each update passes the model to all
 * emitters.
 */
package com.cyvotia.core;

import com.cyvotia.heli.ModelJme;
import com.jme.scene.Node;

public class SmokeEffect
{ 
    SmokeEmitter emitter = new SmokeEmitter();

    SmokeEmitter[] emitters = null;

    public Node[] nodes = null;

    float initialized = 0f;

    private float active = 0f;

    public void setOrigin(float x, float y, float z)
    {
	emitter.setEmissionDirection(x, y, z);
    }

    public void setOffset(float x, float y, float z)
    {
	emitter.setEmitterPosition(x, y, z);
    }

    public void start()
    {
	this.active = 1f;
	this.emitter.activate();
	if(emitters != null)
	    {
		for(int i = 0; i < emitters.length; i++)
		    {
			emitters[i].activate();
		    }
	    }
    }

    public void stop()
    {
	this.active = 0f;
	this.emitter.deactivate();
	if(emitters != null)
	    {
		for(int i = 0; i < emitters.length; i++)
		    {
			emitters[i].deactivate();
		    }
	    }
    }

    public void update(ModelJme model)
    {
	try
	    {
		if(initialized == 0f)
		    {
			// find smoke nodes
			int count = 0;
			// Scans at most 10 names and stops at the first gap, so Smoke1_tg, Smoke2_tg and
			// Smoke4_tg give a count of 2.
			for(int i = 0; i < 10; i++)
			    {
				System.out.println("looking for Smoke" + (i+1) + "_tg");
				Object node = model.namedNodes.get
				    ("Smoke" + (i+1) + "_tg");
				if(node == null)
				    {
					break;
				    }
				else
				    {
					count++;
				    }
			    }
			if(count > 0)
			    {
				nodes = new Node[count];
				emitters = new SmokeEmitter[count];
			    }
			for(int i = 0; i < count; i++)
			    {
				nodes[i] = (Node)model.namedNodes.get
				    ("Smoke" + (i+1) + "_tg");
				emitters[i] = new SmokeEmitter();
				// New emitters copy the current active flag, so a start made before the first
				// update still takes effect.
				if(this.active == 1f)
				    {
					emitters[i].activate();
				    }
				if(this.active == 0f)
				    {
					emitters[i].deactivate();
				    }
				nodes[i].setName("Smoke" + (i+1));
			    }
			    
			// Set only after a scan completes, so discovery and renaming run once; if an exception
			// occurs earlier, the next update scans again.
			initialized = 1f;
		    }
		// The main emitter gets no node while each found emitter gets its own; any exception in
		// update is swallowed.
		emitter.update(model, null);
		if(nodes != null)
		    {					   
			for(int i = 0; i < nodes.length; i++)
			    {
				emitters[i].update(model, nodes[i]);
			    }
		    }				   
	    }
	catch(Exception e)
	    {
	    }
    }

}
