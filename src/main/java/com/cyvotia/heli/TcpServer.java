/*
 * Serves newline-terminated text commands over TCP against one shared FlightModel. In server mode
 * acceptConnections binds the port and hands each accepted socket to a new TcpServer in client
 * mode on its own thread; if the port cannot be bound it waits three seconds and tries again,
 * without end. In client mode serveClient reads lines through readLine, dispatches each to
 * handleCommand and writes back the reply plus a newline until reading stops. Every connection
 * writes into the same FlightModel, so control granted by requestControl-2 and released by
 * releaseControl-2 is shared by all clients.
 */
package com.cyvotia.heli;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.vecmath.Matrix4f;

import com.cyvotia.control.FlightModel;
import com.cyvotia.core.SceneUtil;
import com.cyvotia.plane.PlaneData;
import com.cyvotia.plane.PlaneModel;
import com.cyvotia.plane.RigidBody;

public class TcpServer implements Runnable{
	
	ServerSocket serverSocket = null;
	String logName = "srv";
	String modelName = null;
	int port = 9999;
	String currentLine;
	
	/**
	 * Checked by readLine and by the accept and serve loops; volatile, so a change made on another
	 * thread is seen.
	 */
	public volatile boolean running = true;
	boolean clientMode = false;
	
	InputStream input = null;
	OutputStream output = null;
	Socket socket = null;
	
	FlightModel simulation = null;
	
	float pendingTime = 0;
	float startTime = 0;
	int bufferSize = 1000;
	/**
	 * Reads only fill the first bufferSize bytes; the second half lets the shift in readLine copy
	 * readBuffer[j+i+1] for every j below bufferLength, whose highest index is 999+999+1 = 1999.
	 */
	byte readBuffer[] = new byte[2*bufferSize];
	int bufferLength = 0;
	
	// performance profiler
	float frameStart = 0;
	    /**
	     * These hold counter readings; serveClient overwrites them in place with intervals divided
	     * by timeScale.
	     */
	    float prevTime  = 0;
	    float readTime  = 0;
	    float commandTime  = 0;
	    float timeScale  = 1000;
	    float accumulatedTime  = 0; 
	    int frameCount  = 0;
	    int historySize = 120;
	    /**
	     * Holds the values of the last setControls call on this connection; slots not sent again
	     * keep older values.
	     */
	    float controlValues[] = new float[historySize];
	    int argCount = 0;

	
	
	
	public static void main(String[] args) {
		
		FlightModel sim = new FlightModel();
		// run() stays on the calling thread and enters acceptConnections, which never returns.
		new TcpServer(sim, 9999).run();
		
	}// end main
	
	
	public TcpServer(FlightModel simulation, int simPort)
	{
		this.simulation = simulation;
		port = simPort;
		clientMode = false;
		// The log name ends with the value simulation.nextSequence() returns; setModelPosition and
		// loadModel pass it to their model lookups.
		logName = "srv" + this.simulation.nextSequence();
	}
	
	public TcpServer(FlightModel simulation, Socket socket){
		this.simulation = simulation;
		this.socket = socket;
		clientMode = true;
		logName = "srv" + this.simulation.nextSequence();
	}
	
	
	public void run(){
		
		// The constructor used decides the mode: a given socket is served once and then closed,
		// while a port is listened on.
		if(clientMode){
			serveClient();
			closeConnection();
		}else{
			// always restart server after connection loss
			acceptConnections();
		}
		
		}// end run
	
	
public void closeConnection(){
		
		// All three closes share one try, so an exception from one skips those after it.
		try{
			System.out.println("TCPServer:close:start");
		
		if(input != null) input.close();
		if(output != null) output.close();
		if(socket != null) socket.close();
		
		}catch(Exception ex1){ex1.printStackTrace();}
		
		System.out.println("TCPServer:close:end");
		
		
	}// end closeConnection
	
	
	public String readLine(){
		
		int start = 0;
		int end = 0;
		
		try{
			
		while(running){
			
			// The bytes already held are scanned first: a second command sent in the same write is
			// answered without waiting for more input.
			for(int i=0; i < bufferLength; i++){				
				// With the bytes a, b, newline, c, d held, the newline is found at i=2: "ab" is
				// returned, "cd" moves to the front and bufferLength becomes 5-2-1 = 2. A carriage
				// return before the newline stays in the line, and handleCommand's whitespace
				// split drops it.
				if(readBuffer[i] == 10){ // newline
					
					String newLine = new String(readBuffer,0,i,"US-ASCII");
						for(int j=0; j < bufferLength; j++){
							readBuffer[j] = readBuffer[j+i+1];
						}// next j
					
					bufferLength = bufferLength - i - 1;
					
					if(bufferLength < 0) bufferLength = 0;
					
					return newLine;
				}// end if end of line
					
			}// next i
			
			int available = bufferSize - bufferLength;
			// A full buffer with no newline, the end of the stream (n < 0) and any exception all
			// return null, which ends serveClient.
			if(available <= 0) return null;
			int n = input.read(readBuffer, bufferLength, available);
			
			if(n < 0) return null;
			
			bufferLength += n;
					
		}// wend running
		
		}catch(Exception ex1){
			return null;
		}
		
		return null;
		
	}// end readLine
	

    public void acceptConnections()
	{
	    
		
	    while(true){
	    	
	    	System.out.println("TCPServer: acceptConnections: waits on port " + port);
	    	
	    	// double try for graceful listen port retry			
			try{				
				serverSocket = new ServerSocket(port);
				
				    // Each client gets its own thread and TcpServer but the same simulation
				    // object; accept failures are printed and the loop continues.
				    while(running){					    	
				    	try {
				    		socket = serverSocket.accept(); 
				    		socket.setTcpNoDelay(true);
				    		TcpServer newServer = new TcpServer(simulation,socket);
				    		new Thread(newServer).start();
				    		System.out.println("===New server listener created.");
				    	}catch(Exception exx) { // unexpected exception
				    		System.out.println("TCPServer: acceptConnections: Unexpected exception");
						    exx.printStackTrace();
						 
						}
					    	    	
				    }// wend
				    
				    
			}catch(Exception ex2) {  //grace retry
			    System.out.println("TCPServer: acceptConnections: Port " + port + " not available.");
			}
				
			
			// Reached only when the port could not be bound; the pause spaces out retries.
			try {Thread.sleep(3000);}
			catch(Exception ex_thr){};
			
			
	    }// end forever while loop		
		
	}// end acceptConnections
	
	
	public void serveClient(){
		
		try{
		  
		  	
			input = socket.getInputStream();
			output = socket.getOutputStream();
			    	
		   	  
		   	  while(running){
		   		  
		   		  if(simulation != null) this.timeScale = simulation.perfFrequency;
		   		  frameStart = simulation.perf.highResCounter();
		   		  prevTime = simulation.perf.highResCounter();

		   	  
		   			  currentLine = readLine();
		   			  // A null line ends the session; run then closes the connection.
		   			  if(currentLine == null) return;
		   		  
					readTime = simulation.perf.highResCounter();
					if(currentLine == null) throw new Exception();
					
					++frameCount;
		   			
		   			String resp = handleCommand(currentLine);
		   			resp = resp + "\n";
		   				   			
	   				output.write(resp.getBytes());	
	   				
	   				// After the reply is written the readings become intervals: prevTime the
	   				// setup, readTime the wait for the line, commandTime the handling and write,
	   				// and frameStart is reused to hold their sum.
	   				commandTime = simulation.perf.highResCounter();	   				
	   				 commandTime = (commandTime - readTime)/timeScale;
	                 readTime = (readTime - prevTime)/timeScale;
	                 prevTime = (prevTime - frameStart)/timeScale;
	                 frameStart = prevTime + readTime + commandTime;  // total
	                 accumulatedTime += frameStart;
	                 
	                 // accumulatedTime wraps once it passes 1, keeping the remainder, and
	                 // frameCount restarts at that point.
	                 if(accumulatedTime > 1)
	                 {
	                	 accumulatedTime = accumulatedTime - 1;
	                 frameCount = 0;
	                 }
	                 
		   				
		   		  
		   	  }// wend
	    	    	
		
		
		
		}catch(Exception ex1){ex1.printStackTrace();}
			
		
	}// end serveClient
	
	private String handleCommand(String cm){
		
		String resp = "err 10";
		
		try{		
			// The split is on single whitespace characters, so a blank line gives one empty word
			// and the reply err 3, while a line of only spaces splits to nothing and gives err 2.
			// Any exception thrown by a handler becomes err 1.
			String[] words = cm.split("\\s");
			
			if(words.length <= 0) return "err 2";
			
			if(words[0].equals("setControls-2")) return setControls(words);
			
			if(words[0].equals("getTelemetry-2")) return getTelemetry(); 
			
			if(words[0].equals("setModelPosition-2")) return setModelPosition(words);
			
			if(words[0].equals("requestControl-2")) { requestControl(); return "ok";  }
			
			if(words[0].equals("releaseControl-2")) { releaseControl(); return "ok";  }
			
			// loadModel gets the whole line, so a model name may contain spaces.
			if(words[0].equals("modelName")) return loadModel(cm);
			
			if(words[0].equals("echo")) return "server echo: >>>" + cm;
			
			return "err 3";
						

			
		}catch(Exception ex1){ return "err 1"; }
		
	}// end handleCommands
	
	
	private void requestControl()
	{
			    
			// targetPitch 1 is the flag setControls checks; since the FlightModel is shared, a
			// release by one client makes setControls answer err 5 for every client.
			simulation.targetPitch = 1;
			// startTime is in seconds, counter over frequency; getTelemetry reports time relative
			// to it.
			startTime = (float)this.simulation.perf.highResCounter() / this.simulation.perf.highResFrequency();
			
	}
	
	private void releaseControl()
	{
		simulation.targetPitch = 0;
	}
	
	private String setControls(String[] vals)
	{

		 if(this.simulation.targetPitch == 0) return "err 5"; // local control lock
		 
 		  argCount = 0;
		   
		  // Arguments after the command word fill controlValues from index 0; a value that does
		  // not parse is stored as 0 and not counted in argCount. More than 120 arguments run past
		  // the array and handleCommand answers err 1.
		  for(int i = 1; i < vals.length; i++)
		   {
			   this.controlValues[i-1] = 0;
			   try
			   {
				   this.controlValues[i-1] = Float.parseFloat(vals[i]);
				   ++argCount;
			   }catch(Exception exConv)
			   {
				   this.controlValues[i-1] = 0;
			   }
		   }

		  // Only the first six values are used; when fewer are sent, the missing slots keep what
		  // earlier calls on this connection left there, 0 at first.
		  simulation.dataTask.aileronFallback = this.controlValues[0];
		  simulation.dataTask.elevatorFallback = this.controlValues[1];
		  simulation.dataTask.throttleFallback = this.controlValues[2];
		  simulation.dataTask.rudderFallback = this.controlValues[3]; 
		  simulation.dataTask.throttleHoldFallback = this.controlValues[4];
		  simulation.dataTask.aileronSwitchFallback = this.controlValues[5];
		  
		// Answering with telemetry lets one round trip both set and read.
		return getTelemetry();
		
	}// end setControls	
	
	
	
	public String getTelemetry(){
		
	
		String resp = "";
		
		
		// Seconds since the last requestControl on this connection, or since counter zero if none
		// was made; the reply carries it times 1000, truncated, so 1.2345 gives 1234.
		float gameTimeMs = (float)simulation.perf.highResCounter() / simulation.perf.highResFrequency() - startTime;
		
		RigidBody body = new RigidBody(null,null);
		PlaneData pData = new PlaneData(null);
		float e1 = 0;
		float e2 = 0;
		float e3 = 0;
		float e4 = 0;
		float e5 = 0;
		float e6 = 0;
		
		// pick the fields according to the model type
		
		if(simulation.lastThrottle == 1){
			PlaneModel model = (PlaneModel)simulation.connection;
			body = model.rigidBody;
			pData = model.planeData;
			e4 = model.planeData.updateFactor;
		}else if(simulation.lastThrottle == 0){
			ModelBase model = (ModelBase)simulation.connection;
			body = model.rigidBody;
			pData = model.planeData;
			e1 = model.rotorSpeedRatio;
			e2 = model.bladeRatio;
			e4 = model.planeData.updateFactor;
			e5 = model.cameraX;
			e6 = model.cameraZ;
		}
		
		// The reply is 43 space-separated values with a trailing space: time, 16 matrix entries, 3
		// angles, 6 control values, plane type, position, predicted position, angular target, bias
		// and six extras.
		Matrix4f worldMatrix = body.getWorldMatrix();
		
		
		// build the response		
		// game time, m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33
		// e1, e2, e3, e4, e5, e6 are extra values that depend on the model type
		
		
		resp = resp + (int)(gameTimeMs*1000) + " " + 
		worldMatrix.m00 + " " + worldMatrix.m01 + " " + worldMatrix.m02 + " " + worldMatrix.m03 + " " +
		worldMatrix.m10 + " " + worldMatrix.m11 + " " + worldMatrix.m12 + " " + worldMatrix.m13 + " " +
		worldMatrix.m20 + " " + worldMatrix.m21 + " " + worldMatrix.m22 + " " + worldMatrix.m23 + " " +
		worldMatrix.m30 + " " + worldMatrix.m31 + " " + worldMatrix.m32 + " " + worldMatrix.m33 + " " +
		body.orientationAngles.x + " " + body.orientationAngles.y + " " + body.orientationAngles.z + " " +
		simulation.dataTask.aileron + " " + simulation.dataTask.elevator + " " + simulation.dataTask.throttle + " " + simulation.dataTask.rudder + " " + simulation.dataTask.throttleHoldSwitch + " " + simulation.dataTask.aileronSwitch + " " +
		pData.planeType + " " +
		body.getPosition().x + " " +
		body.getPosition().y + " " +
		body.getPosition().z + " " + 
		body.predictedPosition.x + " " +
		body.predictedPosition.y + " " +
		body.predictedPosition.z + " " +
		body.angularTarget.x + " " +
		body.angularTarget.y + " " +
		body.angularTarget.z +  " " + 
		simulation.bias + " " +
		e1 + " " + e2 + " " + e3 + " " + e4 + " " + e5 + " " + e6 + " ";
		
		
		return resp;
	
		
	}// end getTelemetry
	
	

	private String setModelPosition(String[] argsIn)
	{
		// A model must first be loaded with modelName on this connection; the lookup uses this
		// connection's logName and that name.
		if(modelName == null) return "err 131";
		RCModel model = simulation.ui.findModel(logName, modelName);
		if(model == null) return "err 13";
		
		synchronized (simulation) {
			// The whole word array, command word included, is passed on; holding the simulation
			// lock keeps the change from interleaving with other code that synchronizes on it.
			model.addEntryBounded(argsIn);
		}

		return "ok";
	}
	
	
	public String loadModel(String cm)
	{
		// A leading space is rejected; through handleCommand the line always starts with
		// modelName.
		if(cm.charAt(0) == ' ') return "err 3";
		try{
			
			
			String newModel = extractArgument(cm);
			// The name must resolve inside models/ before anything is loaded; modelName is set
			// only after loading returns without an exception.
			if(!isWithinFolder("models/", newModel)) return "err 3";

			
			SceneUtil prefabFactory = new SceneUtil();

		
			prefabFactory.loadModelCached(this.simulation, logName, "models/", newModel, 0);
			modelName = newModel;
			
			
			return "ok";
			
			
		}catch(Exception ex1)
		{
			return "err 1";
		}
		
		
		

	}// end loadModel
	
	
	
	String extractArgument(String str)
	{
		// Takes everything after the first space, trimmed: "modelName  heli 2 " gives "heli 2".
		// With no space, indexOf returns -1 and the whole string comes back.
		return str.substring(str.indexOf(" ")+1).trim();
	}
	
	private boolean isWithinFolder(String baseDir, String name)
	{
		if(name == null || name.length() == 0 || new File(name).isAbsolute()) return false;
		try{
			// Canonical paths resolve .. and symbolic links before the test: "a/../b" becomes
			// models/b and passes, "../x" lies outside and fails, "." equals the base and fails.
			// Path.startsWith compares whole name elements, so a sibling folder such as models2
			// does not count as inside.
			File base = new File(baseDir).getCanonicalFile();
			File target = new File(base, name).getCanonicalFile();
			return target.toPath().startsWith(base.toPath()) && !target.equals(base);
		}catch(IOException exPath){
			return false;
		}
	}
	
	


}
