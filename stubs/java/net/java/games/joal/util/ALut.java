/* Stand-in for JOAL 1.x's net.java.games.joal.util.ALut: opens and closes the OpenAL device through LWJGL
   (org.lwjgl.openal.AL) and reads WAV files with LWJGL's org.lwjgl.util.WaveData. */
package net.java.games.joal.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.lwjgl.LWJGLException;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.util.WaveData;

public class ALut {
    /** Opens the default OpenAL device and context. */
    public static void alutInit() throws LWJGLException {
        try {
            AL.create();
        } catch (LinkageError e) {
            throw new LWJGLException("OpenAL natives not available: " + e);
        }
    }

    public static void alutExit() {
        AL.destroy();
    }

    /** Reads a WAV file (or class-path resource) into data[0], with its format, byte size and sample rate. */
    public static void alutLoadWAVFile(String fileName, int[] format, ByteBuffer[] data, int[] size, int[] frequency,
            int[] loop) throws IOException {
        WaveData wave;
        if (new File(fileName).isFile()) {
            try (InputStream in = new BufferedInputStream(new FileInputStream(fileName))) {
                wave = WaveData.create(in);
            }
        } else {
            wave = WaveData.create(fileName);
        }
        if (wave == null)
            throw new IOException("cannot read WAV file " + fileName);
        format[0] = wave.format;
        data[0] = wave.data;
        size[0] = wave.data.remaining();
        frequency[0] = wave.samplerate;
        loop[0] = AL10.AL_FALSE;
    }

    /** Nothing to free: the wave data is an ordinary buffer, left to the garbage collector. */
    public static void alutUnloadWAV(int format, ByteBuffer data, int size, int frequency) {
    }
}
