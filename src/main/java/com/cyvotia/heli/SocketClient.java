/*
 * Streams simulation samples to a TCP server as text lines. run calls tick until running is
 * cleared, and each tick sends queued samples as setModelPosition-2 commands. When simTime reaches
 * a new whole number, tick reconnects if needed, resends the model name and retunes the sleep
 * between ticks. Each command blocks for one newline-terminated reply, and a missing reply or an
 * I/O error drops the connection.
 */
package com.cyvotia.heli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sends the model name and model positions to a server
 * over a socket, one line per command.
 */
public class SocketClient implements Runnable {

	
	int port=32000;
	String host="localhots";
	com.cyvotia.control.FlightModel simulation=null;
	public volatile boolean running=true;
	
	Socket socket=null;
	boolean connected=false;
	InputStream input=null;
	OutputStream output=null;

	public volatile float lastRoundTrip=0.0f;
	private float lastTime=0.0f;
	int sleepMillis=10;
	float loopRate=0; 
	float loopCounter=0;
	int positionsSent=0;

	float roundTripTime=0;
	float sendTime=0;
	float receiveTime=0;
	float processTime=0;
	float timeScale=1000;

	float totalTime=0;
	float minTime=0;
	float maxTime=0;
	
	/**
	 * simple command demo
	 * @param args
	 */
	public static void runDemo(String[] args)
	{
		// Runs 200 passes 300 ms apart, each sending two commands to localhost:12000; connect does
		// nothing on passes where the socket is already open.
		com.cyvotia.control.FlightModel simulation=new com.cyvotia.control.FlightModel();
		
		SocketClient client=
		new SocketClient(simulation, "localhost", 12000);
		
		
		for(int i=0;i<200;i++){
		client.connect("localhost", 12000);
		client.sendCommand("modelName F16");
		client.flush();
		client.sendCommand("echo from the client 55555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555");
		try{
			Thread.sleep(300);
		}catch(Exception e){}
		
		}
		client.close();
		System.out.println("client ended");

	}
	
	   
	public SocketClient(com.cyvotia.control.FlightModel simulation, String host, int port){
		this.simulation=simulation;
		this.port=port;
		this.host=host;
		
	}

	/**
	 * An exception in tick closes the socket but the loop keeps going, and the next whole second
	 * reconnects.
	 */
	public void run(){
		while(running){
			try{
			tick();
			}catch(Exception e){
				close();
			}
			
		}
		close();
	}
	public void close(){
		try{
			System.out.println("closing the socket!");
			input.close();
			output.close();
			socket.close();
			connected=false;
		}catch(Exception e){}
	}
	public void tick(){


		// Runs only when simTime is an exact whole number not yet handled: simTime 3.0 triggers
		// once, and 3.5 never does.
		if(simulation.simTime%1.0f==0){
			if(simulation.simTime!=lastTime)
			{
				lastTime=simulation.simTime;
				
				connect(host,port);
				sendModelName();
				if(!running) return;
				
				// adapt the loop delay 
				// for the number of samples we get per frame
				loopRate=loopCounter/1.0f;
				loopCounter=0;
				// The target is minAltitude/2 with a band of 5 either side. For example,
				// minAltitude 60 gives 25..35, so 40 ticks in a second add 1 ms of sleep.
				if(loopRate>simulation.minAltitude/2.0f+5.0f) sleepMillis++;
				if(loopRate<simulation.minAltitude/2.0f-5.0f) sleepMillis--;
				if(sleepMillis<0) sleepMillis=0;
				
				positionsSent=0;
			}
		}
		loopCounter++;
		sendPositions();
		if(!running) return;
		
		try{
			Thread.sleep(sleepMillis);
			
		}catch(Exception e){}
		
		
	}


	public void sendModelName()
	{
		if(!connected){
			return;
		}
		sendCommand("modelName "+simulation.defaultModel) ;
	}

	public void sendPositions()
	{

		if(!connected){
			return;
		}
		try{
		String text=null;
		// Drains every queued sample, with each send blocking for its reply; an exception stops
		// the drain until the next tick.
		while((text=simulation.pollSampleAsText())!=null){
		sendCommand("setModelPosition-2 "+text) ;
		positionsSent++;
		}}catch(Exception e){}
	}
	
	public void flush(){
		if(!connected){
			return;
		}
		
	}
	
    /**
     * Reads fill at most bufferSize bytes, and the bytes after a newline are kept for the next
     * call.
     */
    byte[] buffer=new byte[1000*2];
    int bufferLength=0;
    int bufferSize=1000;
	public String readLine()
	{
		int pos=0;
		int ret=0;
		try{
		while(running){
		
		// A full buffer with no newline is discarded and treated as no reply.
		int bufferSpace=bufferSize-bufferLength;
		if(bufferSpace<=0){
			bufferLength=0;
			return null;
		}
		ret=input.read(buffer, bufferLength, bufferSpace);
		
		if(ret<0) return null;
		
		// get the buffered string
		bufferLength+=ret;
		
		// see if we got a good string now
		for(pos=0;pos<bufferLength;pos++){
		
			// if not a line char, keep reading bytes
			if(buffer[pos]=='\n'){
			
		      //convert to ascii string
		      String text=new String(buffer,0,pos,"US-ASCII");
			  
		      //remove from buffer
		      for(int k=0;k<bufferLength;k++){
		    	  buffer[k]=buffer[k+pos+1];
		      }
		      
		      // Example: with 10 bytes buffered and the newline at 4, the line is bytes 0..3 and 5
		      // bytes remain.
		      bufferLength=bufferLength-pos-1;
		      
		      if(bufferLength<0) bufferLength=0;
		    
		      return text;
		}}}
		}catch(Exception e){
			return null;
		}
		return null;

	}
	
	
	public String sendCommand(String command) 
	{
		String ret=null;

		if(!connected){
			System.out.println("Connection lost, command not sent");
			return ret;
		}

		try{
			
			if(simulation!=null) timeScale=simulation.perfFrequency;

			roundTripTime=simulation.perf.highResCounter();
			
			command+="\n";
			byte[] bytes;
			bytes=command.getBytes();
			output.write(bytes);

			sendTime=simulation.perf.highResCounter();
			ret=readLine();
			
			// No reply closes the socket and returns an empty string rather than null.
			if(ret==null) 
				{
				this.close();
				return "";
				}
			
			receiveTime=simulation.perf.highResCounter();
			
			processTime=simulation.perf.highResCounter();
			processTime=(processTime-receiveTime)/timeScale;
			receiveTime=(receiveTime-sendTime)/timeScale;
			sendTime=(sendTime-roundTripTime)/timeScale;
			
			roundTripTime=sendTime+receiveTime+processTime;

		}
		catch(Exception e){
			// A write or read failure drops the connection, so the next connect opens a new
			// socket.
			try{
			input.close();
			output.close();
			socket.close();
			}catch(Exception err){}
			connected=false;
		}
		return ret;
	}
	
	
	public boolean isConnected(){
		return connected;
	}

	public void connect(String hostname, int port){
		
		// Calling this while connected does nothing; hostname and port are stored only when a new
		// attempt is made.
		if(connected){
			return;
		}
		
		host=hostname;
		this.port=port;

		// A refused connection leaves connected false without a message, and the next whole second
		// retries.
		connected=false;
		try{
			socket= new Socket(hostname,port);
			socket.setTcpNoDelay(true);
			input = socket.getInputStream();
			output = socket.getOutputStream();
			connected=true;
		}
		catch(UnknownHostException e){
			System.out.println("Host not found: "+hostname);
		}
		catch(IOException e){
		}
		
	}

}
