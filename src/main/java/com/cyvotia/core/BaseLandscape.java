package com.cyvotia.core;

import com.cyvotia.control.FlightModel;

/**
 * Base of every object that lives in the frame loop (landscape, models, transmitter). It is the
 * Listener a load Task is handed to: onTask loads the object in the background, then MainControl2
 * drives finishLoad, onAttach/onActivate, update/render on each tick and onDetach/onRemove, which
 * reach the subclass's own loadObject, attach, nextFrame, updateScene and detach.
 */
public class BaseLandscape implements Listener
{
    /** The FlightModel this object belongs to; the subclasses read it under these names. */
    public FlightModel context = null;
    public FlightModel ctx = null;
    public FlightModel flight = null;
    public FlightModel flightModel = null;
    public FlightModel simulation = null;
    public FlightModel sim = null;
    public FlightModel world = null;

    /** Set when the object is done; the frame loop then releases and drops it. */
    public boolean finished = false;
    /** Objects at level 100 are updated after all others. */
    public float level = 0.0f;

    public BaseLandscape()
    {
    }

    public BaseLandscape(FlightModel context)
    {
        this.context = context;
        this.ctx = context;
        this.flight = context;
        this.flightModel = context;
        this.simulation = context;
        this.sim = context;
        this.world = context;
    }

    /** Background load: the task's name is the path or model name to load. */
    public void onTask(Task task)
    {
        loadObject(task.name);
    }

    public int loadObject(String path)
    {
        return load(path);
    }

    /** Landscape's loader; loadObject reaches it. */
    public int load(String path)
    {
        return 0;
    }

    public void handleEvent(Task task)
    {
    }

    public void refresh(Task task)
    {
    }

    /** The id this object is known by, e.g. to ModelPhysics. */
    public String getName()
    {
        return toString();
    }

    public String getOwner()
    {
        return getName();
    }

    public void attach()
    {
    }

    public void detach()
    {
    }

    /** Landscape's per-frame work (refresh) and task hook (handleEvent) are reached from here. */
    public void nextFrame(Task task)
    {
        refresh(task);
    }

    public void updateScene(Task task)
    {
        handleEvent(task);
    }

    /** Frame hook of an object that counts frames itself. */
    public void onFrame(Task task)
    {
    }

    public void finishLoad()
    {
    }

    public void onAttach()
    {
        attach();
    }

    public void onActivate()
    {
    }

    public void update(Task task)
    {
        nextFrame(task);
    }

    public void render(Task task)
    {
        updateScene(task);
    }

    public void onDetach()
    {
        detach();
    }

    public void onRemove()
    {
        detach();
    }

    public void cleanup()
    {
    }

    public void release()
    {
        detach();
    }

    public float getLevel()
    {
        return level;
    }

    public float getVersion()
    {
        return modelSubtype;
    }

    /** The model's name and its numeric type and subtype from params.txt (Landscape.loadModel sets them). */
    public String modelName = "";
    public float modelTypeValue = 0.0f;
    public float modelSubtype = 0.0f;

    public void setModelType(float val)
    {
        modelTypeValue = val;
    }

    public void setModelSubtype(float val)
    {
        modelSubtype = val;
    }
}
