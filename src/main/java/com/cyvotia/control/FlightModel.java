/*
 * Holds the state shared by the simulator's threads and Swing UI: control inputs, trims, wind,
 * camera and path settings, and many helper objects built with a reference back to this model so
 * they can read and write its public fields. Its methods hand work to the Swing event thread by
 * setting a text or pendingAction field on a status or view object and posting it with
 * invokeLater. It also gates model names by the trial config's status and keeps a bounded first-in
 * first-out queue of float-array samples behind this object's monitor.
 */
package com.cyvotia.control;

import com.cyvotia.core.BaseLandscape;
import com.cyvotia.core.CameraController;
import com.cyvotia.core.ModelPhysics;
import com.cyvotia.core.Task;
import com.cyvotia.core.TrialChecker;
import com.cyvotia.heli.FileServer;
import com.cyvotia.heli.Landscape;
import com.cyvotia.heli.MirrorCamera;
import com.cyvotia.heli.OpenAlSoundTest;
import com.cyvotia.heli.RadioTransmitter;
import com.cyvotia.heli.RadioTxCamera;
import com.cyvotia.heli.SocketClient;
import com.cyvotia.heli.TcpServer;
import com.cyvotia.heli.TelemetryLogger;
import com.cyvotia.ui.ChannelTable;
import com.cyvotia.ui.ClearView;
import com.cyvotia.ui.InputTimer;
import com.cyvotia.ui.LineRenderer;
import com.cyvotia.ui.ScrollingTextPanel;
import com.cyvotia.ui.StatusBar;
import com.jme.image.Image;
import com.xith3d.scenegraph.BranchGroup;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import sun.misc.Perf;

    public class FlightModel{  

    public float pitch=0.0f,roll=0.0f;
    /**
     * Field initializers run in declaration order, so helpers built with this here see every field
     * declared after them still null or zero; ui, for one, is still null when this one is
     * constructed.
     */
    public RadioTxCamera rxThread=new RadioTxCamera(this);
    public MirrorCamera sensorThread=new MirrorCamera(this);
    public com.cyvotia.heli.CameraController txThread=new com.cyvotia.heli.CameraController(this);
    public volatile boolean running=true; 
    public volatile float rateCommand=0.0f;
    public volatile float throttleCommand=0.0f;
    /**
     * Static, so every FlightModel shares one SimScene; FlightCanvas stores the renderer and
     * display system in it.
     */
    public static SimScene app=new SimScene();
    public MainControl2 ui=new MainControl2(this);
    /**
     * Same object as ui; reassigning either field later does not change the other.
     */
    public MainControl2 modelCache=ui;
    public static Image.Format guessNoCompression=Image.Format.GuessNoCompression;
    public static Image.Format imageFormat=Image.Format.Guess;
    public static int sampleBits=4;
    public static int sampleRate=4;
    public float throttle=0.0f;
    public float maxThrottle=1.0f;
    public String portName="";
    public String vendorName="";
    public String driverVersion="";
    public String adapterName="";    
    public LineRenderer settings=null;
    /** debug lines the model parts log (SimPart.logMessage) */
    public com.cyvotia.heli.LogWriter logger=new com.cyvotia.heli.LogWriter("log");
    public ScrollingTextPanel uiPanel=null;
    public float maxSpeed=20.0f;
    public float trimX=0.0f; 
    public float trimY=0.0f;
    public boolean autoStart=true;
    public volatile long lastUpdate=0L;
    public volatile float rollRate=0.0f;
    public volatile float pitchRate=0.0f;
    public volatile float yawRate=0.0f;
    public float gain=1.0f;
    /**
     * Written by FlightCanvas.printSystemInfo; "none" stays wherever a value could not be read.
     */
    public String glRenderer="none";
    public String glVendor="none";
    public String glVersion="none";
    public String adapter="none";
    public String driverString="none";
    public int channelCount=1;
    /**
     * Advanced by nextSequence; the STATE_ constants below are 1, 2 and 3, the values the first
     * three calls from 0 return.
     */
    public volatile int state=0;
    public static final int STATE_INIT=1; 
    public static final int STATE_RUN=2; 
    public static final int STATE_STOP=3; 
    public float wingspan=1.6f;
    public float limitC=2.0f;
    public float limitA=2.0f;
    public float limitB=2.0f;
    public InputTimer keyboardInput=new InputTimer(this);
    public String keyboardName="Keyboard";
    public String adcName = "ADC";
    public String ppmName="PPM";
    public String ppmHashName="PPM#";
    public String ppmAltName = "PPM";
    public String gamName="Gam";
    public String simbName="SimB";
    public String comPortName = "Com Port COM";
    public String interLinkName = "InterLink";
    public String fsOneName = "Hangar9 FS One v1";
    public Point3f startPoint = new Point3f();
    public Point3f centerPoint = new Point3f();
    /**
     * cameraTarget, debugTarget and position all refer to the centerPoint object, so changing its
     * coordinates through one field changes all four; assigning a new Point3f to one field breaks
     * that link.
     */
    public Point3f cameraTarget = centerPoint;
    /** The model position the pilot-view camera (heli.CameraController) writes and RadioTransmitter reads. */
    public Point3f debugTarget = centerPoint, position = centerPoint;
    public Vector3f velocity = new Vector3f();
    public RadioTransmitter currentModel=null;
    public float gustX = 0.0f;
    public float gustY = 0.0f;
    public float windX = 0.0f;
    public float windY = 0.0f;
    public float windZ = 0.0f;
    public float airDensity=1.0f;
    public float gustZ = 0.0f;
    public Perf perf=Perf.getPerf();
    /**
     * The number of ticks per second of the JDK-internal high-resolution counter, read once at
     * construction.
     */
    public volatile long perfFrequency=perf.highResFrequency();
    public long frameStartTime=0L;
    public long lastPerfTime=0L;
    public int counter = 0;
    public float timeStep=0.001f;
    public float altitude=0.0f;
    public float groundHeight=0.0f;
    public float heading=0.0f;
    public float verticalSpeed=0.0f;
    public float climb=0.0f;
    public float groundSpeed=0.0f;
    public float fuel=0.0f;
    public float maxAltitude=500.0f;
    public float minAltitude=0.0f;
    public float frequency=100.0f;
    /**
     * Computed once from frequency at construction: 1/100 gives 0.01; changing frequency later
     * leaves period unchanged.
     */
    public float period=1.0f/frequency;
    public float offsetX=0.0f;
    public float offsetY=0.0f;
    public float offsetZ=0.0f;

    public float damping=0.0f;

    public float bias=0.0f;

    public int retries=0;
    public volatile int pollRate=1;
    public float gravity=0.0f;
    public float mass=1.0f;
    public float drag=0.0f;
    public volatile float lift=0.0f;

    public int sampleIndex=1;

    /**
     * Cap used by queueSample; the queue can hold one more than this, 51 at the default.
     */
    public int maxSamples=50;
    public int sampleLimit=50;

    /**
     * Each element is a float[] stored by reference, so later writes to a queued array show up
     * when it is polled.
     */
    public volatile Vector samples=new Vector(); 
    public volatile float timeout=15.0f;
    public float retryDelay=6.0f;
    public float elapsedRetry=0.0f;
    public TcpServer tcpServer =null;
    public SocketClient model=null; 

    public Thread loaderThread=null;  
    public Thread readerThread=null;
    public TelemetryLogger sensorReader=null;
    public Thread writerThread=null;
    public FileServer netClient=null; 
    public Thread watchdogThread=null;
    public volatile float targetPitch=0.0f;
    public volatile float targetRoll=0.0f;
    public volatile String hostName="localhost";
    public volatile String serverName="localhost";
    public volatile float targetYaw=0.0f;
    public ModelPhysics loaderView=null;  
    public BranchGroup sceneGroup=new BranchGroup();
    public BranchGroup hudGroup=new BranchGroup();

    
    
    public volatile float smoothing=0.0f;
    public volatile float deadband=0.0f;
    public int windowWidth=1024;
    public int windowHeight=768;
    public int screenWidth=1024;
    public int screenHeight=768;
    /**
     * Copied from screenWidth and screenHeight at construction; later changes to the screen size
     * do not reach these ints.
     */
    public int viewWidth=screenWidth;
    public int viewHeight=screenHeight;
    public float fovY=39.0f;
    public float nearPlane=10.0f;
    public float farPlane=39.0f;
        public float cameraDistance=100.0f;
    public float cameraHeight=300.0f;
 
    public float cameraYaw=0.0f;
    public float cameraPitch=0.0f;
    public int cameraMode=0;
    public volatile float ailInput=0.0f;
    /** The height of PlaneModel3's first contact point above the ground; ailInput is the ground level itself. */
    public float groundOffset=0.0f;
    public volatile float eleInput=0.0f;
    public volatile float eyeHeight=1.65f;
    /**
     * Built from eyeHeight at construction, at (5, 1.65, 5); changing eyeHeight later does not
     * move it.
     */
    public Point3f eyePosition=new Point3f(5.0f,eyeHeight,5.0f);
    public OpenAlSoundTest inputQueue = new OpenAlSoundTest();
    public volatile Task currentSample=null; 
    public volatile float rudInput=0.0f;
    public volatile float thrInput=0.0f;
    public float baudRate=9600.0f;
    public ClearView clearView=null;
    public BaseLandscape connection=null;
    public float throttleMin=0.0f;
    public float throttleMax=0.0f;
    public ChannelTable panel=new ChannelTable();
    public volatile float flapPosition=0.0f;
    public String modelsPath="models/";
    public String playModelsPath="playmodels/";
    public String modelsAltPath="models/";
    public String customPath=null;
    public String defaultModel="Raptor60Easy";
    public String defaultPark="Osage Park";
    public String defaultModelAlt="Raptor60Easy";
    public String defaultModelV4="Raptor60-V4";
    public volatile float gearPosition=0.0f;
    public volatile float brakePosition=0.0f;
    public String landscapesPath="landscapes/";
    public String playgroundsPath="playgrounds/";
    public String skyPath = null;
    public String texturePath=null;
    public String parkName="Osage Park";
    public String paramsFile="/params.txt";
    public String planePropFile="/planeprop.txt";
    public boolean debugMode=false;
    public boolean verbose=false;
    public float simTime=0.0f;
    public volatile float lastThrottle=-1.0f;
    public MainControl sensorTask = new MainControl(this);  
    /**
     * commandThread is the same MainControl as sensorTask, gamePad and gamePadCtrl the same
     * GamePadControl as dataTask, and netTask the same CameraController as cameraController.
     */
    public MainControl commandThread = sensorTask;
    public GamePadControl dataTask=new GamePadControl(this);  
    public GamePadControl gamePad=dataTask, gamePadCtrl=dataTask;
    public Hashtable properties=new Hashtable();
    public Xith3DContext stats=new Xith3DContext();
    public CameraController cameraController= new CameraController(this);
    public CameraController netTask=cameraController;
    /**
     * No initializer: showMessage and hideMessage dereference it outside their try blocks, so it
     * must be set before either is called.
     */
    public StatusBar uiHandler;
    
    public float fadeLevel=0.0f;
    /**
     * Null until assigned; isAllowedModel reads config.status, so it must be set before any name
     * check.
     */
    public TrialChecker config=null;
    public Vector3f cameraOffset=new Vector3f(0.0f,100.0f,20.0f);
    public BaseLandscape session=null;
    public static final float UNSET_VALUE=-1.0f;
    public static final float ZERO_VALUE=0.0f;
    public static final float ONE_VALUE=1.0f;
    public static final float HUNDRED_VALUE=100.0f;
    public static final float TWO_VALUE=2.0f;
    public BranchGroup sceneRoot=null;
    public String autoPilotMessage="Auto Pilot is ON";
    public String autoPilotStatus="Auto Pilot is ON";
    public String trialEndedMessage="Free trial ended. Get instant activation at vendor.example";
    public int menuIndex=0;
    public Landscape mainMenu=new Landscape(this);
    public float lagTime=0.0f;
    public float jitter=0.0f;
    public float maxRoll=1.0f;
    public float maxPitch=2.0f;
    public float maxYaw=4.0f;
    public float trimStep=0.0f;
    public float rateScale=1.0f;
    public float servoOffsetA=2.0f;
    public float servoOffsetB=3.0f;
    public float servoOffsetC=4.0f;
    public float servoOffsetD=5.0f;
    public float servoOffsetE=4.0f;
    public float fovNarrow=0.0f;
    public float fovMedium=1.0f;
    /** The zoom modes (values of servoOffsetE) as heli.CameraController names its presets. */
    public float camModeA=fovNarrow, camModeB=fovMedium, camModeC=servoOffsetA, camModeD=servoOffsetB, camModeCustom=servoOffsetC;
    public int servoIndex=0;
    public float rollTrim=0.0f;
    public float pitchTrim=0.0f;
      public static volatile float instanceCount=0f;
    
  public float yawTrim=0.0f;
  

        public volatile float lastSignal=0.0f;
           /**
            * Synchronized so two threads calling this never get the same number; starting from 0
            * it returns 1, 2, 3 and so on.
            */
           public synchronized int nextSequence(){

                     state++; 
                     
                     return state;

                }




        /**
         * 1 while a message posted by showMessage is up, 0 after hideMessage; it lets hideMessage
         * skip posting when nothing is shown.
         */
        int messageActive=0;
        
        /**
         * Sets the text and action 1 on the status bar, then posts it to the Swing event thread,
         * so the display changes after this returns, not during it. Every call posts, even when a
         * message is already shown.
         */
        public void showMessage(String message){
          
           messageActive=1;
            uiHandler.text=message;
            uiHandler.pendingAction=1;
            try {

                  SwingUtilities.invokeLater(uiHandler);

            } catch(Exception ex){

                   ex.printStackTrace();

            }




        }




        /**
         * Returns without posting when no message is active, so repeated calls post at most once;
         * otherwise it posts empty text with action 2.
         */
        public void hideMessage(){

             if(messageActive==0)
                    return;

             messageActive=0;
            uiHandler.text="";
            uiHandler.pendingAction=2;
            try {

                  SwingUtilities.invokeLater(uiHandler);

            } catch(Exception ex){

                   ex.printStackTrace();

            }

        }



    /**
     * Each sound and smoke request sets clearView's single pendingAction field to a named action
     * and posts clearView to the event thread; clearView must be assigned first, and a later
     * request overwrites the value an earlier, not yet run one set.
     */
    public void requestSoundOn(){
          clearView.pendingAction=clearView.actionSoundOn;
           try {

                  SwingUtilities.invokeLater(clearView);

              } catch(Exception ex){

                 ex.printStackTrace();

            }

 
     }

  public void requestSoundOff(){
        clearView.pendingAction=clearView.actionSoundOff;
            try {

                  SwingUtilities.invokeLater(clearView);

              } catch(Exception ex){

                  ex.printStackTrace();
               }
     }

  public void requestSoundOffExit(){
        clearView.pendingAction=clearView.actionSoundOffExit;
         try {

                  SwingUtilities.invokeLater(clearView);

             } catch(Exception ex){

                  ex.printStackTrace();

             }

  }


      public void requestSmokeOff(){
          
          clearView.pendingAction=clearView.actionSmokeOff;

          try {

                  SwingUtilities.invokeLater(clearView);

              } catch(Exception ex){

                  ex.printStackTrace();
              }
      }

      public void requestSmokeOn(){
          clearView.pendingAction=clearView.actionSmokeOn;
           try {

                  SwingUtilities.invokeLater(clearView);

              } catch(Exception ex){

                   ex.printStackTrace();

             }

      }



     /**
      * A config status of 0 allows every model. Otherwise only the names below are allowed,
      * and modelName must be non-null, since equals is called on it.
      */
     public boolean isAllowedModel(String modelName){

       if(config.status==0.0f)
             return true;

       // Exact, case-sensitive matches against seven names; defaultModel, Raptor60Easy, is one of
       // them, while raptor60easy would be refused.
       if(modelName.equals("AT-6 Harvard"))
              return true; 

             if(modelName.equals("AileronTrainer"))
              return true;          
         if(modelName.equals("Raptor60Easy"))
              return true;       

           if(modelName.equals("TRex450XLEasy"))
              return true;

       if(modelName.equals("Blade CP Pro"))
           return true;

       if(modelName.equals("Twister Coast Guard"))
           return true;
       
       if(modelName.equals("Honey Bee FP"))
           return true;

              return false;

     }



  // Once the queue holds more than maxSamples, the oldest sample is dropped.
  public  synchronized void queueSample(float []sample){
              
               // Any exception is swallowed and the caller is not told.
               try {
             
                  // Trace with maxSamples 50: at size 50 the test fails and the add makes 51; at
                  // 51 the oldest is removed and the new one added, so the size stays at 51.
                  if(samples.size()>maxSamples){

                       samples.remove(0);
                       samples.add(sample);   

                  } else {

                       samples.add(sample);

                  }

               }catch(Exception ex){

               }
         }





   /**
    * Returns and removes the oldest sample, or null when the queue is empty; it shares this
    * object's lock with queueSample, so a poll never sees a half-done drop and add.
    */
   public  synchronized float[] pollSample(){

              float []sample=null;

                   if(samples.size()>0){
                         
                       sample=(float[])samples.get(0);
                       samples.remove(0);
                   }

                return sample;

           }

  
  /**
   * Consumes one sample even when it returns null for an empty array; the lock is reentrant, so
   * calling pollSample inside it is allowed. Each value is followed by a space: {1.0, 2.5} gives
   * "1.0 2.5 ".
   */
  public synchronized String pollSampleAsText(){
                   
                   float[] sample=pollSample();

                   if(sample==null)
                       return null;

                   if(sample.length==0)
                       return null;


                   StringBuffer buf=new StringBuffer("");

                   for(int i=0;i<sample.length;i++){
                        buf.append(sample[i]+" ");
               }
               
                 return buf.toString();

          }





}
