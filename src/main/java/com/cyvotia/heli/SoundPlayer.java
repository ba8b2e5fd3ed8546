package com.cyvotia.heli;

public class SoundPlayer {
	OpenAlSoundTest audio=null;
	public Assembly assembly=null;
	float active=0;
	
	/**
	 * Sources are created once while OpenAL is initialized, because active stays 1 until release. Later calls
	 * only reset the assembly. A null assembly leaves the previous state unchanged.
	 */
	public void setup(OpenAlSoundTest audio, Assembly assembly) {
		if (assembly==null) { return;}
		
		this.assembly=assembly;
		this.audio=audio;
			
		if (OpenAlSoundTest.isInitialized()) {
			if (active==0) {
				assembly.update();
				createSources();
				active=1;
			}
		}else{
			active=0;
		}
		
		if (active==1) {
			stopAll();
		}
	}

	// The models call setup and release by these names.
	public void update(OpenAlSoundTest audio, Assembly assembly) { setup(audio, assembly); }
	public void start(OpenAlSoundTest audio, Assembly assembly) { setup(audio, assembly); }
	public void stop() { release(); }

	/**
	 * Parts are closed only if createSources ran.
	 */
	public void release() {
		if (active==0) { return; }
		if (assembly==null) { return; }
		
		for (int i=0; i<assembly.partCount(); i++) {
			assembly.parts()[i].close();
		}
		
		assembly.finish();
		active=0;
	}
	
	
	private void createSources() {
		System.out.println("SoundManagerImpl:init:");
		
		for (int i=0;i<assembly.partCount();i++) {
			// Each slot gets a new SoundResource before it is loaded.
			assembly.parts()[i] = new SoundResource(audio,assembly.partNames()[i], assembly.partIndices()[i]);
			assembly.parts()[i].loadSound();
			assembly.parts()[i].forceAddSource();
		}
	}


	private void stopAll() {
		assembly.reset();
	}
}
