/*
 * Base model that display models such as ModelJme build on. The constructor creates one PlaneData,
 * a RigidBody over it and a WheelContactSolver, publishes each through several alias fields, and
 * builds its own ModelRenderer, which ModelRenderer.loadRCModel later replaces through
 * setRenderer. An elapsed counter grows through advanceElapsed and is zeroed by resetElapsed,
 * which the renderer calls when tick or updateFrame finds the model; isWithinThreshold tells
 * whether it is still at or below threshold. A Vector of String[] entries is kept with a soft cap,
 * and the scene hooks here only log.
 */
package com.cyvotia.heli;

import com.jmex.physics.DynamicPhysicsNode;
import com.jmex.physics.PhysicsCollisionGeometry;
import com.jmex.physics.PhysicsNode;
import com.jmex.physics.contact.PendingContact;

import com.cyvotia.ac3d.Ac3dModelLoader;
import com.cyvotia.control.FlightModel;
import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;
import com.cyvotia.plane.PlaneData;
import com.cyvotia.plane.RigidBody;
import com.cyvotia.plane.SuspensionModel;
import com.cyvotia.plane.WheelContactSolver;

import java.util.Vector;

import javax.vecmath.Vector3f;

public class RCModel extends BaseLandscape {

    public RotorSoundPlayer listener=null;

    
    public PlaneData planeData = null;
    public RigidBody modelUpdater = null;
    // The model classes read these three objects under other names; each alias holds the same object.
    public PlaneData physics = null, modelState = null, data = null, airframe = null;
    public RigidBody heliBody = null, rigidBody = null, body = null, bodyState = null;
    public WheelContactSolver partSolver = null, factory = null, modelHelper = null, solver = null;
    public boolean newModel=false; //new model flag

    /**
     * After a load this points at the renderer that created the model, because
     * ModelRenderer.loadRCModel calls setRenderer, not at the one built in the constructor.
     */
    private ModelRenderer renderer = null;
    private float speed=0;
    
     public final static int TYPE_0 = 0;
    public final static int TYPE_1 = 1;
    public final static int TYPE_2  =2;
    public final static int TYPE_3 =3;
    public final static int TYPE_4= 4  ;
    public final static int TYPE_5 = 5 ;

    
    SuspensionModel eventBuffer=new SuspensionModel();
    
 
    
    /**
     * Time since the last reset, in whatever units callers pass to advanceElapsed, compared
     * against threshold (default 30).
     */
    private float elapsed =0;
    private float maxEntries = 30;
    /**
     * Holds String[] records; the Vector synchronizes each single call, and volatile covers only
     * the reference.
     */
    private volatile Vector entries=new Vector();
    
    private String serverName="srv";
    private String modelType="none";    
    private String modelPath="models/";
    
    //Math
    public float degToRad=(2*(float)Math.PI)/360f;

    public CameraController loader=null;
    public WheelContactSolver eventHandler=null;
    public SceneUtil modelAttacher=null;

    private float threshold=30;
    private Ac3dModelLoader displayNode=null;
    
    private long startTime=0;
    private float timeScale=1f;
    
    
    public RCModel(FlightModel context){
        super(context);
        System.out.println("=>RCModel: Constrictor ");
        // PlaneData comes first because the RigidBody takes it, and the alias assignments must
        // follow all three constructions or they would copy nulls.
        planeData=new PlaneData(this.context);
        modelUpdater=new RigidBody(this.context,planeData);
        eventHandler=new WheelContactSolver(this.context);
        physics=modelState=data=airframe=planeData;
        heliBody=rigidBody=body=bodyState=modelUpdater;
        partSolver=factory=modelHelper=solver=eventHandler;
        loader=new CameraController(context);
        
        renderer=new ModelRenderer(this.context);
        
        // Read once from the context's high-resolution counter and returned unchanged by
        // getStartTime.
        startTime=this.context.perf.highResCounter();
        System.out.println("=>RCModel: Constrictor completed ");
        
    }
    
    public void setLandscapeDetails(){
        System.out.println("=>RCModel: setLandscapeDetails---");
    }
    
    
    
    public long getStartTime(){
        return startTime;
    }
    
    public void setTimeScale(float val){
      timeScale=val;
    }
    
    public float getTimeScale(){
      return timeScale;
    }
    
    
    public  PlaneData getPlaneData() {
        
        return planeData;
    }
    

    public Ac3dModelLoader getDisplayNode(){
        return displayNode;
    }

    public void setDisplayNode(Ac3dModelLoader val){
        displayNode=val;
    }

    public void setModelType(String val){
        modelType=val;
    }
    public String getModelType(){
        return modelType;
    }
    

    public void setServerName(String val){
        this.serverName=val;
    }
    public String getServerName(){
        return serverName;
    }

    public void setModelPath(String val){
        this.modelPath=val;
    }

    public Dimensions getHelper() {
        return null;
    }

    public void setHelper(Dimensions val) {
    }

    
    public String getModelPath(){
        return this.modelPath;
    }
    
    public void setThreshold(float val){
        // Changing the limit also restarts the count, so a model given a shorter limit is not
        // judged over it at once.
        threshold=val;
        resetElapsed();
    }

    public SuspensionModel getEventBuffer(){
        return eventBuffer;
    }

    public float getSpeed(){
        return this.speed;
    }
    public void setSpeed(float val){
        this.speed=val;
    }

    public RigidBody getModelUpdater() {
        
        return modelUpdater;
    }

    
    public boolean hasRoom(){
        // Room means fewer than two thirds of maxEntries: with the default 30 that is fewer than
        // 20 entries.
        if(entries.size() < ((maxEntries/6f)*4f))return true;
        else return false;
    }
    
    public float getMaxEntries(){
        return maxEntries;
    }
    
    public void setMaxEntries(float val){
        maxEntries=val;
    }
    
    public float getEntryCount(){
        return (float)entries.size();
    }
    
    public void addEntry(String[] val){
        entries.add(val);
    }
    
    public String[] getEntry(int index){
        return (String[])entries.get(index);
    }
    
    public void removeEntry(int index){
        entries.remove(index);
    }
    
    public void addEntryBounded(String[] val){
        // Trims only once the list is already above maxEntries, dropping the oldest entry; with 30
        // the list grows to 31 and then stays at 31.
        if(entries.size()> maxEntries){
            entries.remove(0);
            entries.add(val);
        }
        else{
            entries.add(val);
        }
    }    
    
    public void resetElapsed(){
        elapsed=0;
    }
    
    public void expire(){
        // Large enough that isWithinThreshold reports false until the next reset, for any
        // threshold below it.
        elapsed = 999999;
    }
    
    public boolean isWithinThreshold() {
        // Equal counts as inside: elapsed 30 with threshold 30 returns true.
        if(elapsed>threshold){
            return false;
        }
        else return true;
    }

    public float getElapsedTime(){
        return elapsed;
    }

    public float getThreshold(){
        return threshold;
    }
    public void advanceElapsed(float delta){
        elapsed+=delta;
    }
    
    public void setRenderer(ModelRenderer r){
        renderer=r;
    }
    public ModelRenderer getRenderer(){
        return renderer;
    }
    // The renderer under the names the model classes call it by.
    public ModelRenderer getLoader(){ return renderer; }
    public ModelRenderer getSimulation(){ return renderer; }
    public ModelRenderer getSimContext(){ return renderer; }
    public ModelRenderer getRoot(){ return renderer; }
    public ModelRenderer getFlightData(){ return renderer; }
    public ModelRenderer getAssembly(){ return renderer; }
    public ModelRenderer getLandscape(){ return renderer; }
    public ModelRenderer scene(){ return renderer; }

    public boolean active=false;
    public Vector3f offset=new Vector3f();
    // Members under the names the callers use.
    public void setModelName(String val){ setModelType(val); }
    public String getModelName(){ return getModelType(); }
    public void setGroupName(String val){ setServerName(val); }
    public String getSourceName(){ return getServerName(); }
    public void setMeshSize(int val){ setSpeed(val); }
    public void reactivate(){ resetElapsed(); }
    public void setResetTime(int val){ setThreshold(val); }
    public void setResetTime(float val){ setModelType(val); }
    public void setModelResetTime(float val){ setThreshold(val); }
    public float getModelKind(){ return modelSubtype; }
    public boolean isVisible(){ return active; }
    public String getNode(){ return getName(); }
    /**
     * Reads the throttle field of the RigidBody built in the constructor.
     */
    public float getThrottleLevel(){ return modelUpdater.throttle; }

    
    /**
     * These hooks only print here; loadObject returns 0, and the two contact callbacks below
     * accept every contact by returning true.
     */
    @Override
    public void attach() {
        System.out.println("RCModel: Attach:");
    }
    
    @Override
    public void detach() {
        System.out.println("RCModel: Detach:");
    }
    
    @Override
    public void nextFrame(Task task) {
        System.out.println("RCModel: nextFrame:");
    }

    @Override
    public void updateScene(Task task){
        System.out.println("RCModel: updateScene:");
    }
    @Override
    public int loadObject(String object){
        System.out.println("RCModel: loadObject: start name="+object);
        return 0;
    }
    
    //phys node function
    public boolean onCollision(PendingContact p, DynamicPhysicsNode n, 
         PhysicsCollisionGeometry g,PhysicsNode n2,PhysicsCollisionGeometry g2) {
       return true;
    }
    
    public boolean onContact(PendingContact c) {
      return true;  
    }


}
