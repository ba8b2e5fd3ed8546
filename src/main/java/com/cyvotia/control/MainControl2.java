package com.cyvotia.control;

import com.cyvotia.core.BackgroundRunner;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.CommandThread;
import com.cyvotia.core.DebugLog;
import com.cyvotia.core.Task;
import com.cyvotia.heli.ModelBase;
import com.cyvotia.heli.RCModel;
import com.cyvotia.plane.PlaneData;
import com.cyvotia.plane.PlaneModel;
import com.cyvotia.plane.RigidBody;
import com.cyvotia.ui.LineRenderer;
import com.cyvotia.ui.ScrollingTextPanel;
import com.jme.bounding.BoundingBox;
import com.jme.image.Image;
import com.jme.image.Texture;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.Renderer;
import com.jme.renderer.lwjgl.LWJGLCamera;
import com.jme.renderer.pass.BasicPassManager;
import com.jme.renderer.pass.ShadowedRenderPass;
import com.jme.scene.Spatial;
import com.jme.scene.Text;
import com.jme.scene.shape.Box;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jme.util.TextureManager;
import com.jmex.physics.PhysicsDebugger;
import com.jmex.physics.PhysicsSpace;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.SwingUtilities;
import javax.vecmath.Matrix4f;

/**
 * Drives the frame loop. Each frame's work runs under the game lock. Incoming commands pass from
 * the command thread to commandBuffer and then to commandQueue, where they stay until marked
 * FLAG_SECOND.
 */
public class MainControl2 extends CommandThread
{

    FlightModel game = null;
    ArrayList commandQueue = new ArrayList();
    CameraController exporter = null;
    HashSet gameObjects = new HashSet();
    long frameStamp = 0L;
    volatile float halted = 0.0F;
    float frameTime = 0.0F;
    long logicEndTime = 0L;
    long renderEndTime = 0L;
    long sleepEndTime = 0L;
    public float frameDelta = 0.0F;
    float logicTime = 0.0F;
    float renderTime = 0.0F;
    float sleepTime = 0.0F;
    float targetFps = 30.0F;
    float idleTime = 0.0F;
    float lagTime = 0.0F;
    float frameError = 0.0F;
    float timeAccumulator = 0.0F; // accumulates time between game ticks
    ArrayList commandBuffer = new ArrayList(); // used to buffer incoming commands
    String jpgOutputPath = null; // an optional path for a screen capture output
    String pngOutputPath = null; // an optional path for a screen capture output
    long frameCounter = 0L;
    RCModel currentModel = null; // the model currently selected for display
    Hashtable models = new Hashtable(); // models keyed by server name + model type
    public WaterScene overlay = null;
    int spareCounter = 0;
    int frameInterval = 15;

//  scene content
    public Quaternion rotation; // rotation of box
    public float spinAngle=0; // angle of spinning
    public Vector3f rotationAxis ; // axis of rotation
    public long lastTimestamp =0;

    protected float spareScale;
    float cameraDistance = 40f;

    /**
     * Create the main control.
     * @param ctx the game instance, which gives access to global state...
     */
    public MainControl2(FlightModel ctx)
    {
        game = ctx;
        DebugLog.log("MainControl object initialized");
        exporter = new CameraController(ctx);
    }

    /**
     * Runs one frame: buffers an incoming command, advances the fixed-step
     * game ticks, renders and then sleeps to pace the frame rate.
     */
    @Override
    public synchronized void sleepOneTick()
    {


        // Taken off the queue before the halt check, so once halted each call still removes one
        // command and discards it.
        Task msg = game.commandThread.dequeue();

        if (halted == 1.0f)
        {
            return;
        }

        synchronized (game)
        {
            // buffer the incoming command
            if (msg != null)
            {
                commandBuffer.add(msg);
            }

            // While windX is 1 no ticks run. Zeroing lastPerfTime makes the next running frame
            // re-seed the timer, so the paused time is never added as one huge step.
            if (game.windX == 1.0f)
            {
                game.lastPerfTime = 0L; // force the timer to restart on the next frame
                try
                {
                    Thread.sleep(10);
                }
                catch (Exception jx)
                {
                }
                if (game.app.canvas != null)
                {
                    game.app.canvas.repaint();
                }
                return;

            }

            // do game ticks on timer
            if (game.lastPerfTime == 0L)
            {
                game.frameStartTime = game.perf.highResCounter();
                game.lastPerfTime = game.frameStartTime;
                game.heading = game.frameStartTime;
                game.counter = 0;
            }
            else
            {
                game.counter++;
                game.lastPerfTime = game.perf.highResCounter();
                // Counter ticks converted to seconds: 33000 ticks at a frequency of 1000000 is
                // 0.033 s.
                game.timeStep = (game.lastPerfTime - game.heading) / game.perfFrequency;
                game.heading = game.lastPerfTime;
                // Runs once per second of counter time. groundSpeed gets the frames counted in
                // that second and climb its reciprocal: 30 frames gives 30 and about 0.0333.
                // damping takes offsetZ, which counts ticks. frameStartTime advances by exactly
                // one second rather than to now, so the window does not drift.
                if ((game.lastPerfTime - game.frameStartTime) > game.perfFrequency)
                {
                    game.simTime = game.simTime + 1;
                    game.climb = 1f / (float) game.counter;
                    game.groundSpeed = (float) game.counter;
                    game.counter = 0;
                    game.frameStartTime = game.frameStartTime + game.perfFrequency;
                    game.damping = game.offsetZ;
                    game.offsetZ = 0f;
                }
            }

            frameTime = game.lastPerfTime; // timestamp for start of frame
            frameDelta = (frameTime - sleepEndTime) / game.perfFrequency; // start time minus last sleep end, converted to seconds
            game.pollRate = 0; // tick count in a frame goes here
            // accumulate frame time.
            timeAccumulator = timeAccumulator + game.timeStep;

            Task temp2 = null;
            // Commands move on only in frames that run at least one tick, and at most one buffered
            // command is taken per frame. processCommands runs once per frame however many ticks
            // follow.
            if (timeAccumulator > game.period)
            {
                if (commandBuffer.size() > 0)
                {
                    temp2 = (Task) commandBuffer.get(0);
                    commandBuffer.remove(0);
                    processCommands(temp2);
                }
                else
                {
                    processCommands(null);
                }
            }

            // Fixed-step loop: each pass spends one period and the remainder carries to the next
            // frame. With period 0.02 and 0.05 accumulated, two ticks run and 0.01 is kept. The
            // test is strict, so an accumulator exactly equal to period runs no tick.
            // The models step by the tick, so while the ticks run timeStep holds a tick's time, not the frame's.
            float frameStep = game.timeStep;
            while (timeAccumulator > game.period)
            {
                timeAccumulator = timeAccumulator - game.period;
                game.bias = game.period * game.mass;
                game.timeStep = game.bias;
                game.pollRate++;
                game.offsetZ = game.offsetZ + 1f;

// update all objects except those at level 100

                for (Iterator i = gameObjects.iterator(); i.hasNext();)
                {
                    BaseLandscape l = (BaseLandscape) i.next();
                    if (l == null)
                    {
                        continue;
                    }

                    if (l.getLevel() != 100.0F)
                    {
                        try
                        {
                            if (l.finished)
                            {
                                l.release();
                                i.remove();
                            }
                            else
                            {
                                l.update(temp2);
                                l.render(temp2);
                            }
                        }
                        catch (Exception jx)
                        {
                        }
                    }
                }
// then update the objects at level 100
                for (Iterator i = gameObjects.iterator(); i.hasNext();)
                {
                    BaseLandscape l = (BaseLandscape) i.next();
                    if (l == null)
                    {
                        continue;
                    }

                    if (l.getLevel() == 100.0F)
                    {
                        try
                        {
                            if (l.finished)
                            {
                                l.release();
                                i.remove();
                            }
                            else
                            {
                                l.update(temp2);
                                l.render(temp2);
                            }
                        }
                        catch (Exception jx)
                        {
                        }
                    }
                }
                updateHud(temp2);

                // Only the first tick of a frame sees the command; later ticks in the same frame
                // pass null to update, render and updateHud.
                temp2 = null; // clear command
            }
            game.timeStep = frameStep;

            logicEndTime = game.perf.highResCounter(); // use to compute logic time for frame
            logicTime = (logicEndTime - frameTime) / game.perfFrequency;

            try
            {
                updateRotation();
            }
            catch (Throwable tx)
            {
                game.clearView.pendingMessage = game.clearView.errorText;
                try
                {
                    SwingUtilities.invokeLater(game.clearView);
                    System.out.println("MainControl:repeatWork: ctx.main.SHOW_XITH3D_ERROR1");
                    // From here on every call returns at the halt check, so no further frames run.
                    // The error is shown through invokeLater on the Swing thread.
                    halted = 1.0f; // stop running further frames
                }
                catch (Exception sx)
                {
                    sx.printStackTrace();
                }
            }

            renderEndTime = game.perf.highResCounter(); // use to compute render time for frame
            renderTime = ((float) renderEndTime - logicEndTime) / game.perfFrequency;
            // fuel is the instantaneous frame rate: a 0.04 s step gives 25.
            game.fuel = 1f / game.timeStep;
            game.offsetY = renderTime;
            game.minAltitude = 1f / game.bias;

// adjust the idle time toward the target frame rate
            frameError = ((1f / game.maxAltitude) - (1f / game.fuel)) * 1000f / game.groundSpeed;
            if (game.fuel == 0)
            {
                frameError = 0f;
            }
            if (game.maxAltitude == 0)
            {
                frameError = 0f;
            }
            if (game.groundSpeed == 0)
            {
                frameError = 0f;
            }

            // flapPosition is the sleep length in milliseconds carried from frame to frame. Either
            // flag set to 1 pins it at 100 ms.
            if ((game.gearPosition == 1f) || (game.brakePosition == 1f))
            {
                game.flapPosition = 100;// force to slow down
            }
            else
            {

                // The clamp at zero applies only in this branch.
                if (game.groundSpeed < game.maxAltitude)
                {
                    game.flapPosition = game.flapPosition + frameError;
                    if (game.flapPosition <= 0)
                    {
                        game.flapPosition = 0;
                    }
                }
                else
                {
                    game.flapPosition = game.flapPosition + frameError;
                }
            }
            try
            {// sleep for remaining period
                // The value is truncated to whole milliseconds. At 0 the thread also yields so
                // other threads still get a turn.
                Thread.sleep((int) game.flapPosition);
                if ((int) game.flapPosition == 0)
                {
                    Thread.yield();
                }
            }
            catch (Exception r)
            {
            }
            sleepEndTime = game.perf.highResCounter(); // use to compute sleep time for frame
            sleepTime = ((float) sleepEndTime - renderEndTime) / game.perfFrequency;

            // Average logic time per tick. It is skipped when no tick ran, to avoid dividing by
            // zero.
            if (game.pollRate != 0)
            {
                game.offsetX = logicTime / game.pollRate;
            }

            if (game.app.canvas != null)
            {
                game.app.canvas.repaint();
            }

        }// end synchronize block

    }// end sleepOneTick()


    /**
     * Adds the given command to the pending queue, dispatches every pending
     * command by its kind and then drops the commands that are finished.
     */
    private void processCommands(Task msg)
    {

        try
        {
            // Commands stay queued across calls, and every call re-dispatches all of them. This is
            // what lets loadObject advance its steps on later frames. Unknown kinds are marked
            // finished at once.
            if (msg != null)
            {
                commandQueue.add(msg);
            }
            for (int i = 0;
                    i < commandQueue.size();
                    i++)
            {
                Task temp = (Task) commandQueue.get(i);

                if (temp == null)
                {
                }
                else if (temp != null)
                {
                    DebugLog.log("command received " + temp.kind + " Total cmd=" + commandQueue.size());


                    if (temp.kind == Task.KIND_SLOT_5)
                    {
                        loadObject(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_6)
                    {
                        loadObject(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_7)
                    {
                        loadObject(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_8)
                    {
                        attachObject(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_9)
                    {
                        removeObject(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_10)
                    {
                        activateObject(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_11)
                    {
                        detachObject(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_24)
                    {
                        delay(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_26)
                    {
                        savePng(temp);
                    }
                    else if (temp.kind == Task.KIND_SLOT_27)
                    {
                        saveJpg(temp);
                    }
                    else
                    {
                        temp.state = Task.FLAG_SECOND;
                    }
                }
            }
            boolean go = true;
            // The scan restarts after each removal because remove shifts later indexes. If an
            // exception escapes the dispatch above, nothing is removed in this call, and finished
            // commands are dropped on a later call.
            while (go)
            {
                go = false;
                for (int i = 0;
                        i < commandQueue.size();
                        i++)
                {
                    Task temp = (Task) commandQueue.get(i);
                    if (temp != null && temp.state == Task.FLAG_SECOND)
                    {
                        commandQueue.remove(i);
                        go = true;
                        break;
                    }
                }
            }

            for (int i = 0;
                    i < commandQueue.size();
                    i++)
            {
                Task temp = (Task) commandQueue.get(i);
                if (temp == null)
                {
                }
                else if (temp == msg)
                {
                }
                else
                {
                }

            }//end for
        }//end outer try
        catch (Exception jx)
        {
            System.out.println("exception here");
            System.out.println("MainControl Command Handler Exception: " + jx);
            jx.printStackTrace();
        }

    }// end command handler

    /**
     * Adds the command's object to the set of game objects.
     */
    void attachObject(Task temp)
    {

        try
        {
            // gameObjects is a HashSet, so attaching an object already present has no effect.
            gameObjects.add(temp.listener);
        }
        catch (Exception jx)
        {
            System.out.println("MainControl:loadGameObject:objCol.add ATTACH_OBJECT exception " + jx);
        }
        temp.state = Task.FLAG_SECOND;
    }

    void removeObject(Task temp)
    {
        BaseLandscape o = (BaseLandscape) temp.listener;
        o.onRemove();
        System.out.println("removeGameObject: Before objCol.remove, objCol size=" + gameObjects.size());
        gameObjects.remove(o);
        System.out.println("removeGameObject: After objCol.remove, objCol size=" + gameObjects.size());
        temp.state = Task.FLAG_SECOND;
    }

    void activateObject(Task temp)
    {
        BaseLandscape o = (BaseLandscape) temp.listener;
        gameObjects.add(temp.listener);
        o.onAttach();
        o.onActivate();
        temp.state = Task.FLAG_SECOND;
    }

    void detachObject(Task temp)
    {

        System.out.println("Detach Game Object, inData=" + temp.name);
        // Marks every queued task that refers to the same object, this one included. A load still
        // waiting on its sub task then skips adding the object.
        for (int i = 0;
                i < commandQueue.size();
                i++)
        {
            Task tx = (Task) commandQueue.get(i);
            if (tx != null && tx.listener == temp.listener)
            {
                tx.flags = 1; // pending loads of this object skip adding it
            }
        }
        BaseLandscape o = (BaseLandscape) temp.listener;
        o.onDetach();
        o.cleanup();
        System.out.println("detachGameObject: Before objCol.remove, objCol size=" + gameObjects.size());
        gameObjects.remove(o);
        System.out.println("detachGameObject: After objCol.remove, objCol size=" + gameObjects.size());
        System.out.println("task status = task completed" + temp);
        temp.state = Task.FLAG_SECOND;

    }

    void delay(Task temp)
    {
        try
        {
            // Sleeps on the frame thread while holding the game lock, so the whole frame stalls
            // for timestamp milliseconds.
            Thread.sleep(temp.timestamp);
        }
        catch (Exception rx)
        {
        }
        temp.state = Task.FLAG_SECOND;
    }

    void savePng(Task temp)
    {
        try
        {
            System.out.println("CommandHandler: takePicturePNG: write picture to " + temp.name);
            // Only records the path; renderFrame writes the file after the next displayed frame
            // and then clears it. A second request before that frame replaces the first.
            pngOutputPath = temp.name;
        }
        catch (Exception rx)
        {
            rx.printStackTrace();
        }

        temp.state = Task.FLAG_SECOND;
    }

    void saveJpg(Task temp)
    {
        try
        {
            System.out.println("CommandHandler: takePictureJPG: write picture to " + temp.name);
            jpgOutputPath = temp.name;
        }
        catch (Exception ox)
        {
            ox.printStackTrace();
        }
        temp.state = Task.FLAG_SECOND;
    }

    /**
     * Loads an object in two steps: first a sub task is handed to a background
     * runner, then, once that sub task has finished, the loaded object is
     * finished and, depending on the command kind, attached and added to the
     * set of game objects.
     */
    void loadObject(Task temp)
    {
// create sub task and hand it to the background runner

        if (temp.state == Task.FLAG_NONE)
        {
            Task task = new Task();
            task.name = temp.name;
            task.listener = temp.listener;
            temp.parent = task;
            BackgroundRunner runner = new BackgroundRunner();
            runner.enqueue(task);
            temp.state = Task.FLAG_FIRST;

            // task is queued, return and wait for it to complete
        }
        else if (temp.state == Task.FLAG_FIRST)
        {
            if (temp.parent.state == Task.FLAG_SECOND)
            {

                // temp object action listener holds the loaded object
                BaseLandscape o = (BaseLandscape) temp.listener;
                // finishLoad runs even when the object was detached mid-load. Only the insertion
                // is skipped.
                o.finishLoad();
                // if removed mid load, don't insert it.
                if (temp.flags == 1)
                {
                    temp.state = Task.FLAG_SECOND;
                    return;
                }

                if (temp.kind == Task.KIND_SLOT_7)
                {
                    try
                    {
                        o.onAttach();
                        o.onActivate();
                    }
                    catch (Exception jx)
                    {
                        System.out.println("MainControl:loadGameObject:objCol.add LOAD_OBJECT_AND_ATTACH _attach_ exception " + jx);
                    }

                    try
                    {
                        gameObjects.add(o);
                    }
                    catch (Exception jx)
                    {
                        System.out.println("MainControl:loadGameObject:objCol.add LOAD_OBJECT_AND_ATTACH exception " + jx);
                    }
                }
                if (temp.kind == Task.KIND_SLOT_6)
                {
                    try
                    {
                        gameObjects.add(o);
                    }
                    catch (Exception jx)
                    {
                        System.out.println("MainControl:loadGameObject:objCol.add LOAD_OBJECT_AND_ATTACH exception " + jx);
                    }
                }
                temp.state = Task.FLAG_SECOND;
            }
        }
    }

    /**
     * Finds the next model after the current model among the keys of the given
     * table, looked up in the active models. If the given model is null,
     * returns the first model that is within threshold and whose status is not 2.
     * @return the next model, or null if there is none.
     */
    RCModel findNextModel(Hashtable models, RCModel current)
    {
        Enumeration ke = models.keys();
        String k = null;
        RCModel m;
        RCModel p = null;
        RCModel h = null;
        boolean found = false;
        if (current == null)
        {
            found = true;
        }
        while (ke.hasMoreElements())
        {
            k = (String) ke.nextElement();
            m = (RCModel) this.models.get(k);
            if (m != null)
            {
                if (found)
                {
                    if (m.isWithinThreshold())
                    {
                        if (m.getSpeed() != 2.0F)
                        {
                            return m;
                        }
                    }
                }
                else
                {
                    if (current == m)
                    {
// this is the last model we worked on.
// set flag to pick the next valid one.
                        found = true;
                    }
                }
            }
        }
        if (found)
        {
            if (current == null)
            {
                return null;
            }
            else
            {
                return findNextModel(models, null);
            }
        }
// else did not find the last model in the list
// go back to the beginning
        return findNextModel(models, null);
    }

    /**
     * Choose the model we want to display.  If the currentModel is no longer
     * within threshold then find the next viable model for display.
     */
    private void selectModel()
    {

        RCModel m;
        String k = null;
        Enumeration ke;
        if (currentModel != null)
        {
            m = (RCModel) models.get(currentModel.getServerName() + currentModel.getModelType());
            if (m != null)
            {// make sure this model is still in range

                if (!m.isWithinThreshold())
                {
// find the next good model
                    currentModel = findNextModel(models, currentModel);
                }
                else
                {
// the current model is still viable, leave it alone
                }
            }
            else
            { // reset current model
                currentModel = null;
            }
        }
        if (currentModel == null)
        {
            currentModel = findNextModel(models, null);
        }

        // yawRate 1 is a one-shot request, cleared here, to step to the next model.
        if (game.yawRate == 1f)
        { // select next model for display
            game.yawRate = 0f;
            currentModel = findNextModel(models, currentModel);
        }
    }

    /**
     * Selects the displayed model, passes it on, unloads models out of
     * threshold and updates the HUD panels.
     */
    private synchronized void updateHud(Task temp2)
    {

        // Any exception skips the rest of the HUD update for this tick without a trace.
        try
        {

            selectModel();

            if (currentModel != null)
            {
                game.dataTask.modelInfo = currentModel.listener.variant;
                game.dataTask.sourceTask = currentModel.listener.mode;
                game.dataTask.sourceDepth = currentModel.listener.threshold;
                game.dataTask.sourceIndex = currentModel.listener.channelCount;
                game.dataTask.sourceLimit = currentModel.listener.speed;
                game.dataTask.sourceOffset = currentModel.listener.scale;
            }


            // pass the current model on
            game.sensorThread.setModel(currentModel);
            game.rxThread.setModel(currentModel);
            game.txThread.updateModel(currentModel);

// unload models that are no longer within threshold

            Enumeration ke;
            String k = null;
            RCModel m;

            // Hashtable key enumerations are not fail-fast, so unloadModel removing entries inside
            // this loop does not throw.
            ke = models.keys();
            while (ke.hasMoreElements())
            {
                k = (String) ke.nextElement();

                m = (RCModel) models.get(k);
                if (m != null)
                {
                    if (!m.isWithinThreshold())
                    {
                        unloadModel(m);
                    }
                }
            }

            if (game.config.trialRemaining(game.bias) > 0)
            {
                game.uiPanel.setLine(3, "*** Trial time expired. Thrust set to zero. Activate online to continue. ***");

                if (game.throttle == 1f)
                {
                    game.clearView.statusText = " ";
                }
                else
                {
                    game.clearView.statusText = "    *** Thrust set to 0. Activate online to continue. ***  ";
                }

            }
            else
            {
                game.clearView.statusText = "   Press SpaceBar to reset. ";
                game.uiPanel.hideLine(3);
            }


/// make a copy of the plane state

            frameCounter++;
            // updateHud runs once per tick, so this counts ticks. With sampleIndex 5 a sample is
            // taken on ticks 5, 10, 15 and so on, with time index 5 * bias.
            if (frameCounter % game.sampleIndex == 0)
            {
                float samples[] = captureState(game.sampleIndex);
                game.queueSample(samples);
            }
// end copy

            game.uiPanel.tick(game.bias);
            game.uiPanel.setCursor(0);
            if (game.throttle == 1f && currentModel != null)
            {
                // Speed shown as velocity length times about 2.25, truncated: a length of 10 shows
                // 22.
                String p = "mph: " + (int) (currentModel.getRenderer().getModel().rigidBody.velocity.length() * 2.2499999664723878);

                game.uiPanel.setLine(0, p + "  " + game.glVendor + game.driverString + game.adapter);



            }
            else
            {
                game.uiPanel.hideLine(0);
            }
            if (game.targetRoll == 1f)
            {
                game.uiPanel.setLine(1, game.autoPilotMessage);
            }
            else
            {
// toggle off
                game.uiPanel.hideLine(1);
            }
        }
        catch (Exception ignored)
        {
        }
    }
// end control logic;

    /**
     * Queues a detach of the given model and removes it from the active models.
     */
    public void unloadModel(RCModel model)
    {
        Task task = null;
        // The detach is queued and runs through processCommands on a later call. The model leaves
        // the table right away, so lookups stop finding it first.
        task = new Task(Task.KIND_SLOT_11);
        task.listener = model;
        task.name = "TCPServer: loadModel: =====>remove model before loading " + model.getServerName() + ":" + model.getModelType();
        game.commandThread.enqueue(task);
        removeModel(model.getServerName(), model.getModelType());
    }

    /**
     * Add a new model to the models hashtable.
     */
    public synchronized void putModel(String serverName, String modelType, RCModel model)
    {
        // The key is plain concatenation, so "ab" + "c" and "a" + "bc" share one entry. The first
        // model stored under a key wins; later adds are ignored.
        String name = serverName + modelType;
        if (models.get(name) == null)
        { // don't allow multiple instances of this model
            models.put(name, model);
        }
    }

    /**
     * Return the indicated model from the set of models currently loaded.
     */
    public synchronized RCModel getModel(String serverName, String modelType)
    {
        String name = serverName + modelType;
        return (RCModel) models.get(name);
    }

    /** getModel under the name the model renderer and the servers call it by. */
    public RCModel findModel(String serverName, String modelType)
    {
        return getModel(serverName, modelType);
    }

    /**
     * Remove the model having the given modelType and serverName from the
     * hashtable of active models
     */
    public synchronized void removeModel(String serverName, String modelType)
    {
        String name = serverName + modelType;
        RCModel m;
        m = (RCModel) models.get(name);
        if (m != null)
        {
            models.remove(name);
        }
    }

    /**
     * Removes the given rcModel instance from the hashtable of active models.
     */
    public synchronized void removeModelInstance(RCModel model)
    {
        String name = model.getServerName() + model.getModelType();
        String k = null;
        Enumeration ke;
        ke = models.keys();
        while (ke.hasMoreElements())
        {
            k = (String) ke.nextElement();

            RCModel m = (RCModel) models.get(k);
            // Hashtable holds no null values, so m is never null here. Only the first matching
            // entry is removed.
            if (m.equals(model))
            {
                models.remove(k);
                return;
            }
        }


    }

    /**
     * Return a float array containing current snapshot of the state
     * of the plane.
     * @return The game state float array with space for one additional entry 
     */
    public synchronized float[] getFloatState()
    {

        // Return a new state array with extra space,
        // put the state data in place starting at index 1

        float floatState[] = captureState(1);
        if (floatState == null)
        {
            return null;
        }
        // Result is one longer than the captured state, with index 0 left at 0. For 51 values the
        // array holds 52.
        float[] rs = new float[floatState.length + 1];
        for (int i = 1;
                i < rs.length;
                i++)
        {
            rs[i] = floatState[i - 1];
        }
        return rs;
    }

    public String stateToString(int partial)
    {

        float[] state = captureState(partial);

        StringBuffer sb = new StringBuffer("");

        for (int i = 0;
                i < state.length;
                i++)
        {
            // Every value, the last included, is followed by a space.
            sb.append(state[i] + " ");
        }
        return sb.toString();
    }

    public float[] captureState(int partialIntegration)
    {


        float partialTime = partialIntegration * game.bias;
        float[] resultArray = new float[51];
        RigidBody ibProxy = new RigidBody(null, null);
        PlaneData mdProxy = new PlaneData(null);
        float elevRate = 0f;
        float aelRate = 0f;
        float lift = 0f;
        float c = 0f;
        float a = 0f;
        float b = 0f;
        float d = 0f;
        float e = 0f;
        float interpolation = 0f;
        float o = 0;

        try
        {
            // A connection that is not a PlaneModel throws ClassCastException and is retried as a
            // ModelBase. If both fail, the fresh empty proxies and zero values are used.
            PlaneModel m = (PlaneModel) game.connection;
            if (m != null)
            {
                ibProxy = m.rigidBody;
                mdProxy = m.planeData;
                if (m.planeData != null)
                {

                    interpolation = m.planeData.updateFactor;
                    elevRate = m.planeData.spareCtl;
                    aelRate = m.planeData.spareStall;

                    a = m.planeData.spareWeight;
                    b = m.planeData.spareSpeed;
                    d = m.planeData.spareCG;
                    c = m.planeData.spareC;
                    e = m.planeData.spareE;
                    o = m.planeData.spareO;
                }
            }
        }
        catch (Exception bx)
        {
            try
            {
                ModelBase m = (ModelBase) game.connection;
                if (m != null)
                {
                    ibProxy = m.rigidBody;
                    mdProxy = m.planeData;
                    elevRate = m.listener.pitch;
                    aelRate = m.listener.forwardSpeed;
                    if (m.planeData != null)
                    {
                        interpolation = m.planeData.updateFactor;
                    }
                    a = m.listener.yawRate;
                    b = m.listener.rollRate;
                    d = m.listener.fade;
                    c = m.listener.brake;
                    e = m.listener.scale;
                    o = m.listener.threshold;
                }


            }
            catch (Exception ax)
            {
            }
        }


        Matrix4f world = ibProxy.getWorldMatrix();

        // lift is a one-shot flag: it is reported as 1 in a single capture and then cleared.
        if (game.lift == 1f)
        {
            lift = 1f;
            game.lift = 0f;
        }
// attitude
        resultArray[0] = world.m00;
        resultArray[1] = world.m01;
        resultArray[2] = world.m02;
        resultArray[3] = world.m03;
        resultArray[4] = world.m10;
        resultArray[5] = world.m11;
        resultArray[6] = world.m12;
        resultArray[7] = world.m13;
        resultArray[8] = world.m20;
        resultArray[9] = world.m21;
        resultArray[10] = world.m22;
        resultArray[11] = world.m23;
        resultArray[12] = world.m30;
        resultArray[13] = world.m31;
        resultArray[14] = world.m32;
        resultArray[15] = world.m33;
// pilot input
        resultArray[16] = game.dataTask.aileron;
        resultArray[17] = game.dataTask.elevator;
        resultArray[18] = game.dataTask.throttle;
        resultArray[19] = game.dataTask.rudder;
        resultArray[20] = game.dataTask.throttleHoldSwitch;
        resultArray[21] = game.dataTask.aileronSwitch;
//aircraft type
        resultArray[22] = mdProxy.planeType;

// heading
        resultArray[23] = ibProxy.heading.x;
        resultArray[24] = ibProxy.heading.y;
        resultArray[25] = ibProxy.heading.z;

// predicted position
        resultArray[26] = ibProxy.predictedPosition.x;
        resultArray[27] = ibProxy.predictedPosition.y;
        resultArray[28] = ibProxy.predictedPosition.z;

// scratch point
        resultArray[29] = ibProxy.scratchPoint.x;
        resultArray[30] = ibProxy.scratchPoint.y;
        resultArray[31] = ibProxy.scratchPoint.z;
//time index
        resultArray[32] = partialTime;
        resultArray[33] = elevRate;
        resultArray[34] = aelRate;
        resultArray[35] = lift;
// plane model data spares
        resultArray[36] = interpolation;
        // Stored in the order a, d, b, c, not in declaration order.
        resultArray[37] = a;
        resultArray[38] = d;
        resultArray[39] = b;
        resultArray[40] = c;
// plane model adjustments
        resultArray[41] = mdProxy.spareOffset;
        resultArray[42] = mdProxy.spareScale;
        resultArray[43] = mdProxy.spareLimit;

        resultArray[44] = ibProxy.frameTime;

        resultArray[45] = o;
        resultArray[46] = e;
        resultArray[47] = mdProxy.aelRate;
        resultArray[48] = mdProxy.elevRate;
        resultArray[49] = mdProxy.ruderRate;
        resultArray[50] = mdProxy.spareGain;


        return resultArray;
    }

    /**
     * Create a TextNode named "txtNode" at the origin
     */
    protected Text createLabel(String message)
    {
        return createText("txtNode", message, 0f, 0f);
    }

    /**
     * Create a TextNode at the given position using the default font texture
     */
    protected Text createText(String name, String message, float per1, float per2)
    {

        Text textNode = null;
        Renderer renderer = game.app.displaySystem.getRenderer();
        // SourceAlpha with One adds the text onto what is behind it. The alpha test discards
        // fragments whose alpha is not above the reference.
        BlendState blend = renderer.createBlendState();
        blend.setBlendEnabled(true);
        blend.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
        blend.setDestinationFunction(BlendState.DestinationFunction.One);
        blend.setTestEnabled(true);
        blend.setTestFunction(BlendState.TestFunction.GreaterThan);
        blend.setEnabled(true);

        TextureState ts =
                game.app.displaySystem.getRenderer().createTextureState();
        // The font texture (jME's default font) is loaded again on every call.
        Texture t = TextureManager.loadTexture(MainControl2.class.getClassLoader().getResource("com/jme/app/defaultfont.tga"),
                Texture.MinificationFilter.BilinearNoMipMaps, Texture.MagnificationFilter.Bilinear);
        ts.setTexture(t);

        ts.setEnabled(true);

        textNode = new Text(name, message);
        textNode.setLightCombineMode(Spatial.LightCombineMode.Off);
        textNode.setRenderState(ts);
        textNode.setRenderState(blend);
        textNode.setLocalTranslation(new Vector3f(per1, per2, 0));


        return textNode;

    }// end createText

    /**
     * builds the initial JME scene. This happens once.
     */
    public void setupScene()
    {

        System.out.println("CommandHandler: jmeOneTimeSetup: begins");
        try
        {
            game.app.camera = (LWJGLCamera) game.app.renderer.createCamera(game.screenWidth, game.screenHeight);
            // The camera is created and set while netTask is paused.
            game.netTask.pause();
            game.app.camera.setParallelProjection(false);
            game.app.renderer.setCamera(game.app.camera);
            game.netTask.resume();
            game.app.rootNode.attachChild(game.app.textNode);
            game.app.rootNode.attachChild(game.app.simNode);
            game.app.rootNode.attachChild(game.app.loadNode);
            game.app.simNode.attachChild(game.app.objectsNode);
            game.app.simNode.attachChild(game.app.hudNode);
            if (game.app.flagB)
            {
                game.app.passManager = new BasicPassManager();
                game.app.shadowedRenderPass.add(game.app.rootNode);
                game.app.shadowedRenderPass.setRenderShadows(true);
                game.app.shadowedRenderPass.setEnabled(true);
                game.app.shadowedRenderPass.setLightingMethod(ShadowedRenderPass.LightingMethod.Modulative);
            }


            // build the textured box
            createEnvironment();

            // create a zbuffer state for everything
            game.app.zBufferState = game.app.renderer.createZBufferState();
            game.app.zBufferState.setEnabled(true);
            game.app.zBufferState.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);

            game.app.photoNode.setCullHint(Spatial.CullHint.Dynamic);

            game.app.rootNode.setRenderState(game.app.zBufferState);

// assign render state
            game.app.simNode.setRenderState(game.app.zBufferState);
// attach global hud panel
            game.uiPanel = new ScrollingTextPanel(game, (int) game.maxSpeed, game.app.textNode);


// update once, make sure scenegraph is hot.
            game.app.rootNode.updateRenderState();
            // One state and geometry update before the first draw, so render states apply from the
            // first frame.
            game.app.simNode.updateRenderState();
            game.app.rootNode.updateGeometricState(0.0f, true);
            game.app.simNode.updateGeometricState(0.0f, true);

            game.app.renderer.draw(game.app.rootNode);



            game.app.passManager.add(game.app.renderPass);
            game.app.renderPass.add(game.app.rootNode);

            game.app.passManager.add(game.app.shadowedRenderPass);


            game.settings = new LineRenderer(game, 100, game.app.rootNode);

        }
        catch (Exception iox)
        {
            iox.printStackTrace();
        }
        System.out.println("CommandHandler: jmeOneTimeSetup: ends");
    }

// end jme one shot setup

    /** 
     * Renders one complete frame: handles a changed screen size, renders the
     * scene (through the pass manager when enabled), optionally draws the
     * physics debug view and writes any requested screenshots.
     */
    public synchronized void renderFrame()
    {

// update for screen resize
            if (game.screenHeight != game.viewHeight || game.screenWidth != game.viewWidth)
            {
                game.viewHeight = game.screenHeight;
                game.viewWidth = game.screenWidth;
                game.app.renderer.reinit(game.screenWidth, game.screenHeight);
                game.netTask.onResize();
                game.netTask.onSizeChanged();
            }


        game.app.renderer.clearBuffers();

        // The pass manager path runs only when flagB or flagW is set; otherwise the root node is
        // drawn directly.
        if (game.app.flagB)
        { // enable shadow pass
            game.app.passManager.updatePasses(0f);
            // render it
            game.app.passManager.renderPasses(game.app.renderer);
        }
        else if (game.app.flagW)
        {
            game.app.passManager.updatePasses(0.01f);
            // render it
            game.app.passManager.renderPasses(game.app.renderer);
        }
        else
        {
            game.app.renderer.draw(game.app.rootNode);
        }

        if (game.app.flagT)
        {
            if (game.app.renderer != null && game.loaderView != null && game.loaderView.getSpace() != null)
            {
                PhysicsSpace world = game.loaderView.getSpace();
                PhysicsDebugger.drawPhysics(world, game.app.renderer);
            }
        }

        game.app.renderer.displayBackBuffer();

        // Screenshots are taken after the back buffer is shown. Both paths are cleared every
        // frame, so each request yields at most one file.
        if (jpgOutputPath != null)
        {
            CameraController.saveJpgScreenshot(game, jpgOutputPath);
        }
        if (pngOutputPath != null)
        {
            CameraController.savePngScreenshot(game, pngOutputPath);
        }
        jpgOutputPath = null;
        pngOutputPath = null;
    }


///////////////////////////////
// exactly what it says
    public void createEnvironment()
    {
// set the background to black
        game.app.renderer.setBackgroundColor(ColorRGBA.black);

        rotation = new Quaternion();

// Create a box spinning around the vertical axis

        rotationAxis = new Vector3f(0, 1, 0);
        rotationAxis.normalizeLocal();
        float compress = 1f;
        // The box spans 10 x 7.5 x 10 units centred on its origin.
        Vector3f max = new Vector3f(5f * compress, 3.75f * compress, 5f * compress);
        Vector3f min = new Vector3f(-5f * compress, -3.75f * compress, -5f * compress);


        game.app.box = new Box("Box", min, max);
        game.app.box.setModelBound(new BoundingBox());
        game.app.box.updateModelBound();

        javax.vecmath.Vector3f lightDirection = new javax.vecmath.Vector3f(game.eyePosition);
        lightDirection.normalize();

// set model position
        game.app.box.setLocalTranslation(new Vector3f(cameraDistance, game.eyeHeight, cameraDistance));
        game.app.box.setRenderQueueMode(Renderer.QUEUE_OPAQUE);
        game.app.box.setLightCombineMode(Spatial.LightCombineMode.Off);
        game.app.loadNode.attachChild(game.app.box);
        game.app.loadNode.setRenderState(game.app.zBufferState);

// setup texture state
        TextureState ts = game.app.renderer.createTextureState();
        ts.setEnabled(true);
        Texture t1 = TextureManager.loadTexture(
                FlightCanvas.class.getClassLoader().getResource("Data/lama5.jpg"),
                Texture.MinificationFilter.BilinearNoMipMaps,
                Texture.MagnificationFilter.Bilinear,
                Image.Format.GuessNoCompression,
                1f, true);
        ts.setTexture(t1);
        game.app.loadNode.setRenderState(ts);

        game.app.loadNode.updateRenderState();
    }

    public void updateRotation()
    {
        if (game.app.box == null)
        {
            return;
        }
        Vector3f offset = new Vector3f(1, 0, 1);
        offset.normalize();


        // Steps down by 20 per call and stops at 10. Starting from 40 it goes to 20, then 10, and
        // stays there.
        cameraDistance = cameraDistance - 20f;
        if (cameraDistance < 10f)
        {
            cameraDistance = 10f;
        }


        game.app.box.setLocalTranslation(new Vector3f(cameraDistance, game.eyeHeight, cameraDistance));

        if (game.timeStep < 1.0f)
        {
            spinAngle += game.timeStep * 375;
            if (spinAngle > 315)
            {
            }
        }

// the angle is held fixed at 315 degrees
        spinAngle = 315;


        // 315 degrees is about 5.50 radians about the vertical axis.
        float radians = spinAngle * FastMath.DEG_TO_RAD;
        rotation.fromAngleNormalAxis(radians, rotationAxis);
        game.app.box.setLocalRotation(rotation);

    }
}// end class
