/*
 * Loads one RC model, hands it to the scene cache and keeps it tied to the frame loop. A load
 * moves state from 0 to 1 once loadRCModel has split the path and built a ModelJme, then to 2 once
 * SceneUtil.addModelToCache has it. Every load method returns early unless state is 0, and
 * attachModel needs state 1. updateFrame and every tenth tick look the model up by serverName and
 * modelName and reset its elapsed timer, while a separate synchronized buffer passes float samples
 * in and out as copies.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.core.Task;

public class   ModelRenderer {
    
    private int bufferSize=100;
    /**
     * Starts at 100 floats; setSamples swaps in a new array when the incoming length differs.
     */
    volatile float[] samples=new float[bufferSize];
    private boolean hasSamples=false;
    String modelFolder="";
    String modelName="";
    private static float modelCounter=0f;
    private String serverName="";
    FlightModel context=null;
    RCModel model=null;
    RCModel attachedModel=null;
    
    
      int state=0;
      long tickCount=0;

    public ModelRenderer(FlightModel context){
        this.context=context;

    }

    /**
     * Copies data under the object lock, so later changes to the caller's array do not reach the
     * buffer; a null argument is ignored and leaves hasSamples as it was.
     */
    public  synchronized void setSamples(float[] data){
        if(data==null)return;
        hasSamples=true;
        // Resizes to the input: a 64-float array after the initial 100 makes bufferSize 64 and
        // drops the old contents.
        if(bufferSize != data.length){
           bufferSize=data.length;
           samples=new float[bufferSize];
        }
        for(int i=0;i<bufferSize;i++){
          samples[i]=data[i];
        }
        data=null;
    }
    
    public  synchronized float[] getSamples(){
       // Returns null until the first non-null setSamples call, otherwise a fresh copy of
       // bufferSize floats.
       if(hasSamples==false)return null;
       float[] ret=new float[bufferSize];
       for(int i=0;i<bufferSize;i++){
         ret[i]=samples[i];
       }
       return ret;
    }
    
    public void setAttachedModel(RCModel mod){
      attachedModel=mod;
    }
    public RCModel getAttachedModel(){
      return attachedModel;
    }
    // The members under the names the models call them by.
    public void setFloats(float[] data){ setSamples(data); }
    public float[] getFrameValues(){ return getSamples(); }
    public void setOwner(RCModel mod){ setAttachedModel(mod); }
    public RCModel getCurrentModel(){ return getAttachedModel(); }
    public RCModel getOwner(){ return getModel(); }
    public void refresh(){ tick(); }
    public void loadResource(String modelPath){ loadAndAttachDefault(modelPath); }
    
    public void tick(){
      tickCount++;
      RCModel md=null;
      // Only every tenth call does the lookup, at ticks 10, 20, 30 and so on; a model that is not
      // found is skipped.
      if(tickCount%10==0){
         md=context.ui.findModel(serverName,modelName);
         if(md != null)md.resetElapsed();
      }
    }
    
    public RCModel getModel(){
        return model;
    }
    
    
    public void updateFrame(Task task){
        //find model and call its update
        RCModel mod=null;
          // Looks the model up through the UI on each call rather than using the model field, and
          // returns quietly when nothing is registered under serverName and modelName.
          mod=context.ui.findModel(serverName,modelName);
          if(mod==null)return;
          mod.updateScene(task);
          mod.resetElapsed();
    }
    
    public void attachModel(String modelPath){
       // Works only after loadRCModel (state 1) and only once, because moving to state 2 stops a
       // second call from caching again.
       if(model==null)return;
       if(state != 1)return;
       state=2;
       new SceneUtil().addModelToCache(context,model,serverName,modelFolder,modelName,4);
       
    }
    
    /**
     * The server name comes from a float counter all renderers share, so the first load gives
     * "HeliModel1.0" and a reload's display model is cached under a name of its own while the one
     * it replaces still awaits its unload. Load errors are only printed, and state stays 1.
     */
    public void loadRCModel(String modelPath){//modelPath=cat.mdl
        if(state != 0)return;
        
        state=1;
        modelCounter+=1;
        serverName="HeliModel"+modelCounter;
        splitPath( modelPath);
        System.out.println("ModelRenderer: loadRCModel: mPath,mName="+modelFolder+" "+modelName );
        model=new ModelJme(context);
        
        model.setModelType(modelName);
        model.setModelPath(modelFolder);
        
        model.setRenderer(this);
        try{
            model.loadObject(modelName);
        }
        catch(Exception e){
            System.out.println("ModelRenderer: loadRCModel error while loading "+modelName);
            e.printStackTrace();
        }
    }
    
    
    public void loadAndAttachDefault(String modelPath){
        loadAndAttachWithMode( modelPath,4);
    }
    
    public void loadAndAttachWithMode(String modelPath,int queueMode){
        System.out.println("ModelRenderer: loadAndAttachRCModel: path="+modelPath);
        // Returns before loading when a model was already loaded or attached; otherwise it ends in
        // state 2 even if loadObject threw, since loadRCModel only prints that error.
        if(state != 0)return;
        
        SceneUtil sc=new SceneUtil();
        loadRCModel( modelPath);
        sc.addModelToCache(context,model,serverName,modelFolder,modelName,queueMode);
        System.out.println("ModelRenderer: loadAndAttachRCModel: generatedServerName,mPath,mName="+
                serverName+" "+modelFolder+" "+modelName );
        state=2;
    }
    
    public void loadAndAttachAtLandscape(String modelPath){
        System.out.println("ModelRenderer: loadAndAttachRCModel: path="+modelPath);
        if(state != 0)return;
        
        SceneUtil sc=new SceneUtil();

        // Builds no model and does not advance the counter; the cache loads under the current
        // serverName with queue mode 4.
        splitPath( modelPath);
        sc.loadModelCached(context, serverName, modelFolder, modelName, 4);        
        System.out.println("ModelRenderer: loadAndAttachRCModel: generatedServerName,mPath,mName="+
                serverName+" "+modelFolder+" "+modelName );
        state=2;
    }
    
    
    /**
     * Splits at the first slash and keeps the slash on the folder: "heli/cat.mdl" gives "heli/"
     * and "cat.mdl", "a/b/c.mdl" gives "a/" and "b/c.mdl", and "cat.mdl" gives an empty folder. A
     * null path throws.
     */
    private void splitPath(String val){
      int ind=-1;
      String ret="";
      ind=val.indexOf("/");
      if(ind<0){
         modelFolder="";
         modelName=val;
      }    
      else{
          // A path ending at its first slash, such as "heli/", keeps the whole path as folder and
          // gets the placeholder name.
          if((ind+1) >= val.length()){ //worst case
             modelFolder=val;
             modelName="missingModelName";
          }
          else {
             modelFolder=val.substring(0,ind+1);
             modelName=val.substring(ind+1);
          }
      }
      
    }
    
    
    
}
