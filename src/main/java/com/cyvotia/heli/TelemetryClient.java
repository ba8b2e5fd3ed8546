/*
 * Command-line client for a line-based TCP protocol in which each command line sent gets one reply
 * line. main connects, reads telemetry once and requests control. It then, about every 10 ms,
 * sends stick values and parses the reply until input appears on standard input, and finally
 * releases control and closes the socket. parseTelemetry maps each reply's numbers into a
 * RotorState, and damp scales the stick values before they are sent back.
 */
package com.cyvotia.heli;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

public class TelemetryClient {
	//networking
	Socket socket = null;
	PrintWriter out = null;
	BufferedReader in = null;
	String host = "localhost";
	int port = 3500;
	boolean connected = false;
	
	public static void main(String[] args) throws IOException {
		TelemetryClient aircraft = new TelemetryClient();
		if (args.length != 2) {
			System.out.println("Usage: java com.cyvotia.object.TCPTestCleint host port");
			return;
		}
    
		String host = args[0];
		// If the port argument does not parse, the usage line is printed and 3200 is used.
		int port = 3200;
		try {
			port = Integer.parseInt(args[1]);
		} catch (Exception e) {
			System.out.println("Usage: java com.cyvotia.object.TCPTestClient host port");
		}
    
		aircraft.connect(host,port);
    
		RotorState state = new RotorState();
	
		String request = "";
    
		if (aircraft.connected) {
			String reply = aircraft.sendCommand("getTelemetry-2");
			if (reply == null) {
				aircraft.disconnect();
				return;
			}
			state = aircraft.parseTelemetry(reply);
			aircraft.damp(state);
			aircraft.sendCommand("requestControl-2");
      
			// Any bytes waiting on standard input end the loop, e.g. after the user types a line
			// and presses Enter.
			while (System.in.available() == 0) {
				try {
					Thread.sleep(10);
				}
				catch (Exception e)
				{ }
        
				//send controls and read telemetry
				request = "setControls-2 "+state.stickAile+" "+state.stickElev+" "+state.stickColl+" "+state.stickRudder+" "+state.stickThrottle+" "+state.stickGyro;
				// The sticks sent are those from the previous reply after damp has scaled them.
				reply = aircraft.sendCommand(request);
				if (reply == null) {
					break;
				}
				state = aircraft.parseTelemetry(reply);
				aircraft.damp(state);
			}
			aircraft.sendCommand("releaseControl-2");
		}
    
		aircraft.disconnect();
	}
	
	public void connect(String addr, int port)
	{
		host = addr;
		this.port = port;
		connected = false;
		try {
			socket = new Socket(host, port);
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			connected = true;
		} 
		catch (UnknownHostException e) {
			System.err.println("Host not found: " + host);
		}
		catch (IOException e) {
			System.err.println("Host " + host + ". Port not active: " + port);
		}
	}
  
	/**
	 * Blocks until a reply line arrives. Returns null when not connected, on an I/O error (which
	 * also marks the client disconnected), or when the server has closed the stream.
	 */
	public String sendCommand(String instruction) {
		String reply = null;
		if (connected == false)	{
			System.out.println("Connection lost, command not sent");
			return reply;
		}
		try {
			System.out.println(instruction);
			out.println(instruction);
			reply = in.readLine();
			System.out.println(reply);    
		}
		catch (Exception e) {		
			connected = false;
		}
		return reply;
	}
	
	/**
	 * Every exception is ignored, so it can also be called after a failed connect.
	 */
	public void disconnect() {
		try {
			out.close();
			in.close();
			socket.close();
		}
		catch (Exception e) {	
		}
	}
	
	//dampen controls
	public void damp(RotorState rotor) {
		
		// Only model types 0 and 1 are damped: aileron and elevator become 0.3 times their value,
		// e.g. 0.5 becomes 0.15.
		float factor = 0.3f;
		if (rotor.modelType == 0) {
			rotor.stickAile *= factor;
			rotor.stickElev *= factor;
		}
		
		if (rotor.modelType == 1) {
			rotor.stickAile *= factor;
			rotor.stickElev *= factor;
		}
	}

	public RotorState parseTelemetry(String telemetry) {
		//parse the reply
    
		String[] words = telemetry.split("\\s");
		float[] data = new float[words.length];
    
		for (int i = 0; i < words.length; i++) {
			try {
				data[i] = Float.parseFloat(words[i]);
			}
			catch (Exception e) {
				data[i] = 0;
			}
		}
    
		RotorState state = new RotorState();
		// A reply with fewer than 43 tokens throws ArrayIndexOutOfBoundsException at the first
		// missing index.
		state.timestamp = (long)data[0];
    
		// The rotation is read as three rows of three from a block starting at index 1 with a
		// stride of four, so indices 4, 8 and 12 to 16 are not read; index 36 is also skipped
		// below.
		state.rotation.m00 = data[1];
		state.rotation.m01 = data[1+1];
		state.rotation.m02 = data[1+2];
		state.rotation.m10 = data[1+4];
		state.rotation.m11 = data[1+5];
		state.rotation.m12 = data[1+6];
		state.rotation.m20 = data[1+8];
		state.rotation.m21 = data[1+9];
		state.rotation.m22 = data[1+10];
      
		state.rollAngle = data[17];
		state.pitchAngle = data[18];
		state.yawAngle = data[19];
      
		state.stickAile = data[20];
		state.stickElev = data[21];
		state.stickColl = data[22];
		state.stickRudder = data[23];
		state.stickThrottle = data[24];
		state.stickGyro = data[25];
      
		state.modelType = data[26];
      
		state.speed.x = data[27];
		state.speed.y = data[28];
		state.speed.z = data[29];
      
		state.position.x = data[30];
		state.position.y = data[31];
		state.position.z = data[32];
      
		state.rollRate = data[33];
		state.pitchRate = data[34];
		state.yawRate = data[35];
      
		state.mainRotRpm = data[37];
		state.realBladePitch = data[38];
      
		state.crashFlag = data[39];
		state.stopEngineFlag = data[40];
      
		state.tiltX = data[41];
		state.tiltZ = data[42];
    
		return state;
	}
}
