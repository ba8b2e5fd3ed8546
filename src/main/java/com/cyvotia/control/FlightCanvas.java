/*
 * Drives jME rendering inside an AWT canvas for a FlightModel: the jME canvas calls doSetup,
 * doUpdate and doRender, and the scene, tick and frame work is handed to the model's ui object.
 * doSetup reads the GL and adapter strings into the model, builds a headless LWJGL renderer of the
 * given size, and publishes the renderer and display system through the model's shared SimScene
 * before the scene is built. doUpdate and doRender return at once while initialized is true.
 */
package com.cyvotia.control;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.renderer.lwjgl.LWJGLRenderer;
import com.jme.scene.Node;
import com.jme.scene.shape.Box;
import com.jme.system.DisplaySystem;
import com.jme.util.Timer;
import com.jme.system.canvas.JMECanvasImplementor;

import org.lwjgl.opengl.GL11;

    public class FlightCanvas extends JMECanvasImplementor {

     private Quaternion attitude;
     private float spinAngle=0.0f;
     private Vector3f position;
     private Box box;
     long lastUpdateTime=0L;
     long lastRenderTime=0L;
     protected Node node;
        protected Timer timer;
        protected float zoom;
        protected Camera camera;
        protected int width;
        protected int height;
         public FlightModel controller=null;
         boolean initialized=false;

         /**
          * parent must be non-null by the time doSetup runs, since setup dereferences its app and
          * ui; w and h become the renderer size.
          */
         public FlightCanvas(FlightModel parent, int w, int h) {
            width = w;
            height = h;
            controller=parent;
        }


        public void doSetup() {
           
          if(initialized)
               return;
          
           // Resets the shared frame counter to 1 on every setup attempt, including a repeat after
           // a failed scene setup.
           controller.app.frameCount=1L;
           System.out.println("JMEController: doSetup: Initit LWJGL Display System.");
           DisplaySystem displaySystem=DisplaySystem.getDisplaySystem();

           // printSystemInfo already catches Throwable, so a failure there leaves any GL field not
           // yet read at its previous value, initially "none", and setup carries on.
           try {
                   printSystemInfo(displaySystem);
           }catch (Exception ex){
                    System.out.println("=== Error 1 printing system info =====");
           }

          
                displaySystem.setVSyncEnabled(true);
                // renderer is the field inherited from JMECanvasImplementor; it is stored in
                // SimScene's static fields so code holding only the model can reach it.
                renderer=new LWJGLRenderer(width,height);
                controller.app.renderer=renderer;
                controller.app.displaySystem=displaySystem;
	 
                // Order matters here: the renderer is set headless and registered with the display
                // system before the context's state records and default states are built for it.
                renderer.setHeadless(true);
                displaySystem.setRenderer(renderer);
	        displaySystem.getCurrentContext().setupRecords(renderer);
                DisplaySystem.updateStates(renderer);
          
          try{
               // If scene setup fails, setup is left unmarked so it runs again on the next paint.
               controller.ui.setupScene();
          }catch(Exception ex){
               ex.printStackTrace();
               return;
          }

        // setup is the inherited flag; it is reached only when setupScene returned normally.
        setup=true;
      
         }



      /**
       * Paces the loop by delegating one tick of sleep to ui; any exception from it is swallowed,
       * so a failed sleep never aborts the update.
       */
      public void doUpdate() {
           if(initialized)
               return;

             try {
                      controller.ui.sleepOneTick();
             } catch (Exception ex){

                  }

       }



      /**
       * Draws one frame through ui.renderFrame; unlike doUpdate, exceptions are not caught here
       * and reach the caller.
       */
      public void doRender() {

          if(initialized)
               return;

         controller.ui.renderFrame();

      }


      /**
       * Copies the GL renderer, vendor and version strings and the adapter and driver names into
       * the model, then prints them. Catching Throwable rather than Exception also absorbs Errors
       * such as a missing native library, so setup can go on.
       */
      void printSystemInfo(DisplaySystem system){

           try {
           
                  controller.glRenderer=GL11.glGetString(GL11.GL_RENDERER);
                   controller.glVendor=GL11.glGetString(GL11.GL_VENDOR);
                   controller.glVersion=GL11.glGetString(GL11.GL_VERSION);
                   controller.adapter=system.getAdapter();
                   controller.driverString=system.getDriverVersion();

                   System.out.println("============= System Info: ==================");
                    System.out.println("Vendor="+ controller.glVendor);
                    System.out.println("Driver ver=="+ controller.driverString);
                    System.out.println("Renderer="+ controller.glRenderer);
                    System.out.println("Open GL Ver="+ controller.glVersion);
                    System.out.println("Adapter="+ controller.adapter);
                    System.out.println("=============================================");


           } catch(Throwable ex){

                   System.out.println("=== Error 2 printing system info =====");

          }

       }


}
