/* Stand-in for JOAL 1.x's net.java.games.joal.ALFactory: gives the AL that hands its calls on to LWJGL's
   OpenAL binding (org.lwjgl.openal.AL10); ALut.alutInit opens the device first. Once ALut.alutExit has closed it
   there is no current context and, as in OpenAL, a call has no effect and alGetError answers AL_INVALID_OPERATION. */
package net.java.games.joal;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

public class ALFactory {
    private static final AL AL_IMPL = new AL() {
        public void alGenBuffers(int n, int[] buffers) {
            if (!open())
                return;
            for (int i = 0; i < n; i++)
                buffers[i] = AL10.alGenBuffers();
        }

        public void alBufferData(int buffer, int format, ByteBuffer data, int size, int frequency) {
            if (!open())
                return;
            ByteBuffer bytes = data.duplicate();
            bytes.limit(bytes.position() + size);
            AL10.alBufferData(buffer, format, bytes, frequency);
        }

        public void alDeleteBuffers(int n, int[] buffers) {
            if (!open())
                return;
            for (int i = 0; i < n; i++)
                AL10.alDeleteBuffers(buffers[i]);
        }

        public void alGenSources(int n, int[] sources) {
            if (!open())
                return;
            for (int i = 0; i < n; i++)
                sources[i] = AL10.alGenSources();
        }

        public void alDeleteSources(int n, int[] sources) {
            if (!open())
                return;
            for (int i = 0; i < n; i++)
                AL10.alDeleteSources(sources[i]);
        }

        public void alSourcei(int source, int param, int value) {
            if (!open())
                return;
            AL10.alSourcei(source, param, value);
        }

        public void alSourcef(int source, int param, float value) {
            if (!open())
                return;
            AL10.alSourcef(source, param, value);
        }

        public void alSourcefv(int source, int param, float[] values) {
            if (!open())
                return;
            AL10.alSource(source, param, (java.nio.FloatBuffer) BufferUtils.createFloatBuffer(values.length).put(values).flip());
        }

        public void alSourcePlay(int source) {
            if (!open())
                return;
            AL10.alSourcePlay(source);
        }

        public void alSourceStop(int source) {
            if (!open())
                return;
            AL10.alSourceStop(source);
        }

        public void alListenerfv(int param, float[] values) {
            if (!open())
                return;
            AL10.alListener(param, (java.nio.FloatBuffer) BufferUtils.createFloatBuffer(values.length).put(values).flip());
        }

        public int alGetError() {
            return open() ? AL10.alGetError() : AL10.AL_INVALID_OPERATION;
        }
    };

    private static boolean open() {
        return org.lwjgl.openal.AL.isCreated();
    }

    public static AL getAL() {
        return AL_IMPL;
    }
}
