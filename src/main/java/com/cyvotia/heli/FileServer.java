/*
 * Reads recorded flight files line by line and replays them into the scene. A dispatcher instance,
 * built with only the context, runs onInit: it polls the requests vector every 200 ms, opens each
 * mode-0 request's file from the classpath and starts a listener instance for it on its own
 * thread. The listener runs getChannelType, which passes each line to handleLine: modelName lines
 * load a model under this server's name, landscapeName lines load a landscape, and
 * setModelPosition-2 lines go to that model's entry buffer. When reading stops, the listener
 * closes its reader and expires the model, while the static volatile flags stay shared by every
 * instance.
 */
package com.cyvotia.heli;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;

import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.util.Vector;

public class FileServer implements Runnable {
    /**
     * Rebuilt in each constructor from context.nextSequence(); it is the key under which
     * loadModelCached stores this server's model and findModel later looks it up.
     */
    String serverName = "srv";
    String modelName = null;

    int port = 9999;
    ModelRequest request = null;

    String line;
    /**
     * Cleared by isDisabled, by a listener once loadProgress reaches 1, or after an exception in
     * getChannelType.
     */
    public volatile boolean running = true;
    boolean isListener = false;
    String fileName = null;
    LineNumberReader reader = null;
    FlightModel context = null;
    /**
     * Queue of ModelRequest items: queueRequest fills it and onInit drains it from the front.
     * Vector synchronizes each single call.
     */
    public Vector requests = new Vector();

    public volatile static boolean modelQueued = false;
    public volatile static boolean stateSaved = false;
    public String savedModelName = null;
    public String savedModelPath = null;
    public String savedLandscapeName = null;
    public String savedLandscapePath = null;
    /**
     * A value of 1 means idle or finished; queueRequest sets it to 0, and a listener stops reading
     * once it is back at 1.
     */
    public volatile static   float loadProgress = 1.0f;
    /**
     * handleLine sets this to 1 when a landscapeName line arrives, and resetProgress sets it back
     * to 0; it is static, so it spans all instances.
     */
    private volatile static   float landscapeLoaded = 0.0f;
    float elapsedTime = 0;
    float prevTime = 0;
    RCModel rcModel = null;
    /**
     * true once a landscape line has been handled
     * @return boolean
     */
    public boolean getParamCache() {
        if (landscapeLoaded == 1) {
            return true;
        }
        return false;
    }

    public FileServer(FlightModel context) {

        this.context = context;
        isListener = false;
        serverName = "srv" + context.nextSequence();

    }
    /**
     * launch file request
     * @param context Context
     * @param request ModelRequest
     */
    public FileServer(FlightModel context, ModelRequest request) {

        this.context = context;
        this.request = request;
        this.reader = request.reader;
        this.fileName = request.path;
        // Marks this instance as the reader of one request, so run takes the listener path instead
        // of the dispatcher loop.
        isListener = true;
        serverName = "srv" + context.nextSequence();
    }
    public void loadLandscape(String directory, String fileName) {

        // Saves the current model and landscape names first, then queues the file as a landscape
        // request; readParams keeps only the first save until a restore.
        Landscape.attachLoadedModel(context);
        readParams();
        queueRequest(directory, fileName, true);

   }
    // queue a load model request
    public void loadModel(String directory, String fileName) {

        queueRequest(directory, fileName, false);

    }
    public void queueRequest(String directory, String fileName,
                                      boolean isLandscape  ) {
       // Joins directory and file with '/' and fixes the model directory to models/ and the mode
       // to 0, the only mode onInit opens.
       ModelRequest modelRequest = new ModelRequest(directory + "/" + fileName, "models/", 0, isLandscape);
       requests.add(modelRequest);
       FileServer.loadProgress = 0;
       FileServer srv = context.netClient;
       // modelQueued is static, so assigning it through context.netClient sets the one flag shared
       // by all instances.
       srv.modelQueued = true;
    }
    public void   readParams() {


        System.out.println("111 saveState called, state=" + stateSaved + " model=" + context.defaultModel);
         // Only the first call after a restore records the context values, so repeated loads keep
         // the original state; stateSaved is static while the saved names belong to this instance.
         if (!stateSaved) {
            savedModelName = context.defaultModel;
            savedModelPath = context.modelsAltPath;
            savedLandscapeName = context.parkName;
            savedLandscapePath = context.skyPath;
            stateSaved = true;
        }
        System.out.println("222 saveState called, state=" + stateSaved + " model=" + context.defaultModel);
    }
    // reset the load progress flags
    public void   resetProgress() {
        loadProgress = 1.0f;
        landscapeLoaded = 0;
    }
    // query whether the previous state is saved
    public boolean  disable() {
        return this.stateSaved;
    }
    // clear the status line and reset progress
    public void getChannelName() {
        System.out.println("preserveState start");
        if (context.uiPanel != null)
          context.uiPanel.hideLine(2);
        resetProgress();

    }
    // reload the saved landscape and model
    public void getBreakPartName() {
        System.out.println("restoreState start");
        if (context.uiPanel != null)
          context.uiPanel.hideLine(2);
        // Reloads only when a save exists: the saved landscape and model go back through
        // SceneUtil.loadLandscape, then the names are cleared and stateSaved is reset so the next
        // readParams can save again.
        if (stateSaved) {
            resetProgress();
            if (savedModelName != null) {
                System.out.println("restoreState Util.loadModel lp=" + savedLandscapePath + " ln=" + this.savedLandscapeName + " mp=" + this.savedModelPath + " mn=" + this.savedModelName);
                SceneUtil.loadLandscape(context, savedLandscapePath, savedLandscapeName, savedModelPath, savedModelName, true);
                savedModelName = null;

                savedLandscapeName = null;
                savedLandscapeName = null;
                savedLandscapePath = null;

                System.out.println("restoreState Util.loadLandscape " + savedLandscapeName);
             }
            stateSaved = false;
        }
    }
    // stop the server loop
    public void isDisabled() {

        // For a listener this ends the read loop; for the dispatcher it only suspends request
        // handling, since its outer loop keeps waking every 3 s.
        running = false;

    }
    /**
     * main loop
     */
    public void run() {


        // Dispatcher instances poll the queue without end; listener instances read their file and
        // then release the reader and the model.
        if (!isListener) onInit(); else  { getChannelType(); saveParams();   }
    }

   public void  saveParams() {
        try {
        System.out.println("FileServer:close:start");
        if (reader != null) {
            reader.close();
        }
        // Expires the model loaded by a modelName line, if any; exceptions from either step are
        // printed and the method still finishes.
        if (rcModel != null) {
            rcModel.expire();
        }

        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("FileServer:close:end");
    }
    /**
     * Returns the next line, or null at end of file or on any read error, including a null reader.
     */
    public String getParamDir() {
          String line = null;
          try {
              line = reader.readLine();
          }
          catch (Exception e) {
              line = null;
          }
          return line;
      }


    public void  onInit() {



        // Restarts request polling 3 s after running is cleared or the inner loop throws, so this
        // method never returns.
        while (true) {
            try {
                while (running) {
                    try {
                         if (requests.size() > 0) {
                           // Takes the oldest request; requests with another mode, or whose file
                           // cannot be opened, are dropped.
                           ModelRequest e1 = (ModelRequest) requests.get(0);
                           requests.remove(0);
                           if (e1.mode == 0) {
                            e1.reader = setTypeName(e1.path);
                            if (e1.reader != null) {
                                // Each opened file gets its own listener thread sharing this
                                // context.
                                new Thread(new FileServer(context, e1)).start();
                                System.out.println("===New file server listener created.");
                            }
                           }


                        } // end of if(requests.size() > 0)


                    }
                    catch (Exception e) {
                        System.out.println("TCPServer: acceptConnections: Unexpected exception");
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {}


                } // end of while(running)

            } // end of try
            catch (Exception e) {}

            try {
            Thread.sleep(3000);
            }
            catch (Exception e) {

            }


        } // end of outer while(true)


    }
    
    public void getChannelType() {

        try {
        int count = 0;
        while (running) {
            if (request.mode == 0) {

                // A count of -1 from handleLine means the model's buffer is full; the read is then
                // skipped, so the same line is retried after a 1 ms pause.
                if (count >= 0)
                line = getParamDir();
                // At end of file the reader is reopened from fileName, so the recording replays
                // until loadProgress reaches 1. If reopening fails, the reader is null and the
                // next close throws, which ends the loop through the outer catch.
                if (line == null) {
                    reader.close();
                    if (fileName != null) {
                        reader = setTypeName(fileName);
                    }
                }
                else {
                count = handleLine(line, request);
                // Any non-zero result, including errors and unknown keywords, adds a 1 ms pause
                // before the next line.
                if (count != 0) {

                try {
                   Thread.sleep(1);
                } catch (Exception ess) {}
                }
                }
                // loadProgress is shared, so resetProgress or any other code that sets it to 1
                // stops every listener after its current line.
                if (loadProgress == 1) {
                    running = false;
                }

            } // end of if
        } // end of while
        } // end of try
        catch (Exception e) {
            e.printStackTrace();
            running = false;
        }

    }

    /**
     * Returns 0 when a line is handled and 1 for an unknown keyword or a missing model name. It
     * returns 2 when the line yields no parts or the model is not found, 3 on an exception, and -1
     * when the model has no room.
     */
    private int handleLine(String line, ModelRequest req) {
        int rc = 0;
        try {

            // Splits on single whitespace characters, so repeated spaces give empty parts and the
            // keyword must start at the first character.
            String[] parts = line.split("\\s"); // split line on white space
             // Runs once; it only serves as a block that break can leave after the first matching
             // keyword.
             while (true) {
               if (parts.length <= 0) {
                  rc = 2;
                  break;
               }
               if (parts[0].equals("setModelPosition-2")) {
                   rc = handleSetPosition(parts);
               break;

            }

            if (parts[0].equals("modelName")) {
                  rc = setParamDir(line);
               break;
            }
            if (parts[0].equals("landscapeName")) {
            // mark that a landscape line was seen
                landscapeLoaded = 1;
                rc = this.handleLandscapeName(line, req);
                break;
            }
            rc = 1;
            break;
            }
        }

        catch (Exception e) {
            rc = 3;
        }

       return rc;
    }

    /**
     * load the named model
     * @param line String
     * @return int
     */
    public int setParamDir(String line) {

        if (line.charAt(0) == ' ') {
            return 1;
        }
        // execute command

        try {
            // Takes the text after the first space, trimmed, so 'modelName  Heli ' gives 'Heli';
            // later position lines use this name to find the model.
            String mn = stripKeyword(line);
             modelName = mn;

             // Load failures are swallowed and the method still returns 0, while modelName keeps
             // the new value.
             this.rcModel = new SceneUtil().loadModelCached(context, serverName, request.directory , mn, request.mode);

        }
       catch (Exception e) {

       }
        return 0;
    }
    /**
     * set current landscape
     * @param line String
     * @param req ModelRequest
     * @return int
     */
    public int handleLandscapeName(String line, ModelRequest req) {
         // Non-landscape requests ignore the line but still report it as handled.
         if (!req.isLandscape) { return 0; } 
        if (line.charAt(0) == ' ') {
            return 1;
        }
        // execute command
        Landscape l = null;
        try {
            String fn = stripKeyword(line);
            // show the player message
            if (context.uiPanel != null)
              context.uiPanel.setLine(2, "Flight Record Player: Press the space bar to stop");
            //
            if (context.parkName.equalsIgnoreCase(fn)) {
                    // A landscape already shown under that name, compared ignoring case, is not
                    // reloaded.
                    return 0;
            }
            new SceneUtil();
            // Passes the name from an earlier modelName line, which is still null if no such line
            // came first in the file.
            l = SceneUtil.loadLandscape(context, context.landscapesPath, fn, req.directory, modelName, false);
            //wait for attachments to complete.
            while (!l.attachComplete) {
                try {
                // Polls every 10 ms with no timeout, so this listener blocks until the landscape
                // reports attachComplete.
                Thread.sleep(10);
                }
                catch (Exception e) {}
            }
            return 0;

        }
       catch (Exception e) {

       }

        return 0;
    }
    /**
     * pass a position record to the current model
     * @param parts String[]
     * @return int
     */
    private int handleSetPosition(String[] parts) {

        // Position lines that arrive before any modelName line are skipped with 1.
        if (modelName == null) {
            System.out.println("####### no model name!!!!!!!!!+++++++++");
            return 1;
        }
        RCModel model = context.ui.findModel(serverName, modelName);
        if (model == null) {
            System.out.println("####### model object not found " + serverName + " " + modelName);
            return 2;
        }
        int rc = 0;
        // When the buffer is full, -1 makes getChannelType resend this same line instead of
        // dropping it.
        if (model.hasRoom()) {

           model.addEntry(parts);

        } else {
           return -1;

        }

        return 0;
    }
    /**
     * open file with reader stream.
     * @param fileName String
     * @return LineNumberReader
     */
    public LineNumberReader setTypeName(String fileName) {
      LineNumberReader result = null;
      try {
           // Resolves the name through the system class loader; a missing resource gives a null
           // URL, and the exception path then returns null.
           URL url2 = ClassLoader.getSystemResource(fileName);
           System.out.println("File name=" + fileName);
           System.out.println("Load URL=" + url2);
           String diskPath = url2.getFile();
           // A colon at index 2 means a path such as '/C:/dir/file', so the leading slash is
           // dropped to leave a drive path.
           if (diskPath.indexOf(':') == 2) {
               diskPath = diskPath.substring(1);
           }
           diskPath = SceneUtil.decodeSpaces(diskPath);
           result = new LineNumberReader(new FileReader(diskPath));




        }
        catch (Exception e) {
            System.out.println(e);
        }
        return result;
    }



    /**
     * strip keyword
     * @param keywordLine String
     * @return String
     */
    String stripKeyword(String keywordLine) {
        // With no space, indexOf gives -1 and the whole line is kept, trimmed.
        int k = keywordLine.indexOf(" ");
        String val = keywordLine.substring(k + 1);
        val = val.trim();
        return val;
    }


}
