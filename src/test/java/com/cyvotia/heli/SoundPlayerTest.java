package com.cyvotia.heli;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.cyvotia.control.FlightModel;

/** The rotor sound mix as the models drive it, with no audio device (OpenAL not started). */
public class SoundPlayerTest {

	static FlightModel sim;

	@BeforeClass
	public static void noAudio() {
		sim = new FlightModel();
		assertFalse(OpenAlSoundTest.isInitialized());
	}

	RotorSoundPlayer heliWithChannels() {
		RotorSoundPlayer rsp = new RotorSoundPlayer(sim, 0);
		rsp.variant = "Raptor60Easy";
		String[] names = rsp.partNames();
		for (int i = 0; i < rsp.partCount(); i++) {
			rsp.channels[i] = new SoundResource(sim.inputQueue, names[i], rsp.partIndices()[i]);
			assertEquals(0, rsp.channels[i].loadSound());
		}
		return rsp;
	}

	/** Without OpenAL the player makes no sources, mixes nothing and releases nothing. */
	@Test
	public void withoutOpenAlThePlayerStaysIdle() {
		RotorSoundPlayer rsp = new RotorSoundPlayer(sim, 0);
		SoundPlayer player = new SoundPlayer();
		player.start(sim.inputQueue, rsp);
		player.update(sim.inputQueue, rsp);
		assertNull(rsp.channels[0]);
		player.stop();
		assertFalse(rsp.isReady());
		assertEquals("models/Edge/wavdata/crash1.wav", partNames(1, "Edge")[1]);
		assertEquals(5, partNames(0, "").length);
		assertEquals("models//wavdata/flap.wav", partNames(0, "")[3]);
	}

	/** A model reload stops its player and starts it again: with OpenAL on, the sounds are made anew. */
	@Test
	public void aRestartedPlayerLoadsItsSoundsAgain() {
		OpenAlSoundTest.al = net.java.games.joal.ALFactory.getAL();
		OpenAlSoundTest.initialized = true;
		try {
			RotorSoundPlayer rsp = new RotorSoundPlayer(sim, 0);
			rsp.variant = "Raptor60Easy";
			SoundPlayer player = new SoundPlayer();
			player.start(sim.inputQueue, rsp);
			SoundResource first = rsp.channels[0];
			player.stop();
			player.start(sim.inputQueue, rsp);
			assertNotSame(first, rsp.channels[0]);
		} finally {
			OpenAlSoundTest.initialized = false;
			OpenAlSoundTest.al = null;
		}
	}

	String[] partNames(float mode, String variant) {
		RotorSoundPlayer rsp = new RotorSoundPlayer(sim, mode);
		rsp.variant = variant;
		return rsp.partNames();
	}

	@Test
	public void heliMixFollowsPitchEngineAndSpeed() {
		RotorSoundPlayer rsp = heliWithChannels();
		// engine at idle: blade tone from the collective, idle hum
		rsp.engineOn = 1;
		rsp.pitch = 0.9f;
		rsp.reset();
		assertEquals(0.81f, rsp.channels[rsp.STATE_BLADE].pitch, 1e-6f);
		assertEquals(0.6f, rsp.channels[rsp.STATE_BLADE].gain, 0f);
		assertEquals(0.5f, rsp.channels[rsp.STATE_IDLE].gain, 0f);
		assertEquals(0f, rsp.channels[rsp.STATE_HELI].gain, 0f);

		// flying fast and rolling: heli tone, flap sound from the speed over the threshold
		rsp.engineOn = 0;
		rsp.pitch = 0.8f;
		rsp.forwardSpeed = 9f;
		rsp.angularVelocity.x = 1f;
		rsp.reset();
		float blend = 0.8f - 9f * 0.016f;
		assertEquals(blend, rsp.channels[rsp.STATE_HELI].pitch, 1e-6f);
		assertEquals(1f, rsp.channels[rsp.STATE_HELI].gain, 0f);
		assertEquals(0.5f, rsp.channels[rsp.STATE_FLAP].gain, 1e-6f);
		assertEquals(0.4f, rsp.channels[rsp.STATE_BLADE].gain, 1e-6f);
		assertEquals(0f, rsp.channels[rsp.STATE_IDLE].gain, 0f);

		// muted
		rsp.mode = 1;
		rsp.reset();
		for (int i = 0; i < 4; i++) assertEquals(0f, rsp.channels[i].gain, 0f);
	}

	/** No audio device: init reports -1 and leaves OpenAL off, so every sound call stays a no-op. */
	@Test
	public void initWithoutADeviceFailsCleanly() {
		int rc = OpenAlSoundTest.init();
		if (rc == 0) OpenAlSoundTest.shutdown();
		org.junit.Assume.assumeTrue(rc != 0);
		assertFalse(OpenAlSoundTest.isInitialized());
		assertNull(OpenAlSoundTest.al);
		OpenAlSoundTest.applyListener();
	}

	@Test
	public void pitchIsClampedAndPlayNeedsASource() {
		SoundResource sound = new SoundResource(sim.inputQueue, "models/x/wavdata/blade.wav", 1);
		sound.setPitchAndGain(2.5f, 0.3f);
		assertEquals(1.99f, sound.pitch, 0f);
		sound.setPitchAndGain(0.1f, 0.3f);
		assertEquals(0.6f, sound.pitch, 0f);
		sound.play();
		assertFalse(sound.looping);
		assertEquals(0, sound.forceAddSource());
		assertEquals(0f, sound.state, 0f);
	}
}
