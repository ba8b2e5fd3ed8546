/*
 * Wraps one OpenAL buffer and one source, through JOAL, for a single WAV file owned by an
 * OpenAlSoundTest manager. Its life cycle follows state: a new resource is 0, loadSound fills a
 * buffer and registers it in the manager's activeSounds (1), and addSource binds a source and
 * joins the manager's sources list (2). removeSource goes back to 1, close releases both and goes
 * to 0, and a load exception leaves 3. play, stop and removeSource act only at state 2, most calls
 * do nothing while the manager reports it is not initialized, and applyParams pushes pitch, gain,
 * position and velocity to the source.
 */
package com.cyvotia.heli;

import java.nio.ByteBuffer;
import java.util.Calendar;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.java.games.joal.AL;
import net.java.games.joal.util.ALut;

public class SoundResource {
    OpenAlSoundTest soundManager=null;
    public AL audioApi;
    String resourceId="";
    String fileName="";
    /**
     * Static, so the last values set by any resource are what applyParams sends for every
     * resource; they go to the source's AL_POSITION and AL_VELOCITY.
     */
    static float[] listenerPosition={ 0.0f, 0.0f, 0.0f };
    static float[] listenerVelocity={ 0.0f, 0.0f, 0.0f };
    /**
     * Multipliers used by setPositionAndVelocity and setPitchGainAndVectors: a position of 100
     * becomes 6.0 and a velocity of 10 becomes 26.0.
     */
    float positionScale=0.06f;
    float velocityScale=2.6f;
    float gain=1f;
    float pitch=1f;
    int[] bufferIds=new int[1];
    int[] sourceIds=new int[1];
    String bufferIdText="";
    int bufferId=-1;
    String sourceIdText="";
    int sourceId=-1;
    long lastPlayed=0;
    int loopMode=0;
    /**
     * A loopMode equal to this value (1) makes play loop; any other mode plays once.
     */
    int loopValue=1;
    int flags=0;
    /**
     * bufferId and sourceId start at -1 and are compared with these to tell whether a buffer or
     * source has been generated.
     */
    int noBuffer=-1;
    int noSource=-1;
    
    volatile float state=0;//0=none,1=buffer,2=source,3=load failed
    boolean looping=false;
    
    public SoundResource(OpenAlSoundTest aThis){
        init(aThis,"noname.wav",0);
    }
    
    
    public SoundResource(OpenAlSoundTest aThis,String loadPath){
       init(aThis,loadPath,0);
    }
    
    public SoundResource(OpenAlSoundTest aThis,String loadPath,int loopmode){
       init(aThis,loadPath,loopmode);   
    }
    
    private static long lastResourceId=0;

    /**
     * Gives each resource an increasing id even when several are created in the same millisecond:
     * with last 1000 and now 1000 it returns 1001, and a later now of 1005 returns 1005.
     * Synchronized so two threads cannot take the same id.
     */
    private static synchronized long nextResourceId(long now){
        lastResourceId=Math.max(now,lastResourceId+1);
        return lastResourceId;
    }

    private void init(OpenAlSoundTest aThis,String loadPath,int loopmode){
        this.soundManager=aThis;
        this.audioApi=soundManager.al;
        this.fileName=loadPath;
        loopMode=loopmode;
        Calendar time=Calendar.getInstance();
        resourceId=""+nextResourceId(time.getTimeInMillis());
        state=0;//must call loadSound to initialize
        
    }

    private void resetDefaults(){
      audioApi=soundManager.al;
    }
    
    public int getLoopMode(){
      return loopMode;
    }
    public void setLoopMode(int val){
      loopMode=val;
    }
    
    public void setFileName(String val){
        this.fileName=val;
    }
    
    public int loadFile(String path){
        this.fileName=path;
        return loadSound();
    }
    
    public int loadSound(){
        if(this.soundManager.isInitialized()==false)return 0;
        // Returns 0 without loading once state is above 0, so a resource that failed with state 3
        // is not loaded again.
        if(this.state >0)return 0;
        if(bufferId == noBuffer){
            boolean generated=false;
            try {
                    System.out.println("SoundResource:loadSound: loading..."+fileName);
                    int[] format=  new int[1];
                    int[] size= new int[1];
                    ByteBuffer[] data= new ByteBuffer[1];
                    int[] freq= new int[1];
                    int[] loop= new int[1];
                    if(audioApi==null)System.out.println("SoundResource:loadSound: al=null");
                    if(bufferIds==null)System.out.println("SoundResource:loadSound: buffers=null");
                    audioApi.alGenBuffers(1,bufferIds);
                    generated=true;
                    System.out.println("SoundResource:loadSound: after ...");
                    
                    // The WAV data is copied into the OpenAL buffer and then released, so the
                    // buffer alone holds the sound.
                    ALut.alutLoadWAVFile(fileName, format, data, size, freq, loop) ;
                    audioApi.alBufferData(bufferIds[0],format[0],data[0],size[0],freq[0]);
                    ALut.alutUnloadWAV(format[0],data[0],size[0],freq[0]);
                    // Success records the buffer id and registers this resource under resourceId;
                    // on an AL error the buffer is deleted and -1 returned with state still 0, so
                    // the load can be tried again.
                    if(audioApi.alGetError() == AL.AL_NO_ERROR){
                        bufferIdText=""+bufferIds[0];
                        bufferId=bufferIds[0];
                        soundManager.activeSounds.put(resourceId,this);
                        state=1;
                        System.out.println("SoundResource:loadSound: "+" loaded===>"+fileName);
                        return 0;
                    }
                    else{
                        audioApi.alDeleteBuffers(1,bufferIds);
                        return -1;
                    }
            }catch(Exception err){
                System.out.println("SoundResource:loadSound: exception "+err);
                err.printStackTrace();
                // After an exception the method still returns 0, and state 3 is what marks the
                // failure.
                state=3;
                if(generated)audioApi.alDeleteBuffers(1,bufferIds);
            }
        }
        else return 0;
        
        return 0;
    }

    public int forceAddSource(){
        if(this.soundManager.isInitialized()==false)return 0;
        if(state>1)return 0;
        int ret=addSource();
        // On a first failure it calls the manager's playNextReady, tries addSource once more and
        // returns that second result.
        if(ret<0){
            System.out.println("SoundResource:forceAddSource: failed to add source, resource id="+resourceId);
            soundManager.playNextReady();
            ret=addSource();
        }
        System.out.println("SoundResource:forceAddSource: ret code="+ret);
        return ret;
    }
    
    public int addSource(){
        if(this.soundManager.isInitialized()==false)return 0;
        if(state>1)return 0;
        // An existing source is kept, so repeated calls return 0 without generating another.
        if(sourceId == noSource){
            System.out.println("SoundResource:addSource: "+"adding...");
            audioApi.alGenSources(1,sourceIds);
            if(audioApi.alGetError() != AL.AL_NO_ERROR){
               System.err.println("Error generating audio source.");
               return -1;
            }
            // Binds the loaded buffer to the new source, and lastPlayed starts from this moment.
            audioApi.alSourcei(sourceIds[0],AL.AL_BUFFER,bufferIds[0]);
            sourceIdText=""+sourceIds[0];
            sourceId=sourceIds[0];
            Calendar time=Calendar.getInstance();
            lastPlayed=time.getTimeInMillis();
            soundManager.sources.add(this);
            looping=false;
            state=2;
        }
        return 0;
    }
    
    public void removeSource(){
        if(this.soundManager.isInitialized()==false)return;
        // Only a resource with a source can drop it; the buffer stays, so addSource can bind a new
        // source later.
        if(state != 2)return;
            audioApi.alDeleteSources(1,sourceIds);
            sourceId=noSource;
            sourceIdText="";
            sourceId=-1;
            System.out.println("Removed SoundResource # "+resourceId);
            state=1;
    }
    
    public void close(){//call to destroy
        System.out.println("SoundResource:close:start");
        // Checks the manager's AL handle rather than isInitialized, and frees whichever of source
        // and buffer exist, whatever the state.
        if(this.soundManager.al==null)return;
        if(sourceId != noSource){
            audioApi.alDeleteSources(1,sourceIds);
            sourceId=noSource;
            sourceIdText="";
        }
        if(bufferId != noBuffer){
            audioApi.alDeleteBuffers(1,bufferIds);
            bufferId=noBuffer;
            bufferIdText="";
        }
        state=0;
        looping=false;
        System.out.println("SoundResource:close:Removed SoundResource # "+resourceId);
    }
    
    public void play(){
        if(this.soundManager.isInitialized()==false)return;
        if(state != 2)return;
        
        // A looping sound starts once and keeps playing through later calls while looping is set;
        // a one-shot sound restarts from the beginning on every call.
        if(loopMode ==loopValue){
            audioApi.alSourcei(sourceIds[0],AL.AL_LOOPING,  1);
            if(looping==false){
                audioApi.alSourcePlay(sourceIds[0]);
                looping=true;
            }
        }
        else{
            audioApi.alSourcei(sourceIds[0],AL.AL_LOOPING,  0);
            audioApi.alSourcePlay(sourceIds[0]);
        }
        Calendar time=Calendar.getInstance();
        lastPlayed=time.getTimeInMillis();
    }
    
    public void stop(){
        if(this.soundManager.isInitialized()==false)return;
        if(state != 2)return;
        
        
        if(loopMode ==loopValue){
             audioApi.alSourcei(sourceIds[0],AL.AL_LOOPING,  1);
        }
        else{
             audioApi.alSourcei(sourceIds[0],AL.AL_LOOPING,  0);
        }
        // Clearing the flag lets the next play call start a looping sound again.
        looping=false;
        audioApi.alSourceStop(sourceIds[0]);
        Calendar time=Calendar.getInstance();
        lastPlayed=time.getTimeInMillis();
    }
    
    
    public void setPitchGainAndPosition(float pitch,float gain,Point3f pos,Vector3f vel){
      if(this.soundManager.isInitialized()==false)return;
      this.pitch=pitch;this.gain=gain;
      // Unlike setPositionAndVelocity, these values are stored without scaling.
      listenerPosition[0]=pos.x;
      listenerPosition[1]=pos.y;
      listenerPosition[2]=pos.z;
      listenerVelocity[0]=vel.x;
      listenerVelocity[1]=vel.y;
      listenerVelocity[2]=vel.z;
      applyParams();
    }
    
    public void setPitchGainAndVectors(float pitch,float gain,float[] pos,float[] vel){
      if(this.soundManager.isInitialized()==false)return;
      this.pitch=pitch;this.gain=gain;
      // The caller's arrays become the shared static arrays and are scaled in place, so afterwards
      // the caller holds its values multiplied by positionScale and velocityScale.
      listenerPosition=pos;
      listenerVelocity=vel;
      listenerPosition[0]=listenerPosition[0]*positionScale;
      listenerPosition[1]=listenerPosition[1]*positionScale;
      listenerPosition[2]=listenerPosition[2]*positionScale;
      listenerVelocity[0]=listenerVelocity[0]*velocityScale;
      listenerVelocity[1]=listenerVelocity[1]*velocityScale;
      listenerVelocity[2]=listenerVelocity[2]*velocityScale;
      applyParams();
    }
    
    
    public void   applyParams(){
      if(this.soundManager.isInitialized()==false)return;
      // Nothing is sent until addSource has created a source; the stored values reach it on a
      // later call.
      if(sourceId != noSource){
       audioApi.alSourcef(sourceIds[0], AL.AL_PITCH,    pitch     );
       audioApi.alSourcef(sourceIds[0], AL.AL_GAIN,     gain             );
       audioApi.alSourcefv(sourceIds[0], AL.AL_POSITION, listenerPosition);
       audioApi.alSourcefv(sourceIds[0], AL.AL_VELOCITY, listenerVelocity);
      }
    }
    
    public void setPitchAndGain(float pitch,float gain){
      this.pitch=pitch;this.gain=gain;
      // Pitch is clamped to 0.6 through 1.99, so 2.5 becomes 1.99 and 0.3 becomes 0.6; gain is
      // passed through unchanged.
      if(this.pitch>1.99f)this.pitch=1.99f;
      if(this.pitch<0.6f)this.pitch=0.6f;
      applyParams();
    }
    
    public void setPositionAndVelocity(Point3f pos,Vector3f vel){
      if(this.soundManager.isInitialized()==false)return;
      listenerPosition[0]=pos.x*positionScale;
      listenerPosition[1]=pos.y*positionScale;
      listenerPosition[2]=pos.z*positionScale;
      listenerVelocity[0]=vel.x*velocityScale;
      listenerVelocity[1]=vel.y*velocityScale;
      listenerVelocity[2]=vel.z*velocityScale;
      applyParams();
    }
    
    
    
    
}
