/* Stand-in for JOAL 1.x's net.java.games.joal.AL (JOAL 1.x is not served by any registry): the OpenAL calls the
   project makes, in JOAL's array form; ALFactory's implementation hands them on to LWJGL's OpenAL binding. */
package net.java.games.joal;

import java.nio.ByteBuffer;

import org.lwjgl.openal.AL10;

public interface AL {
    int AL_FALSE = AL10.AL_FALSE;
    int AL_TRUE = AL10.AL_TRUE;
    int AL_NO_ERROR = AL10.AL_NO_ERROR;
    int AL_BUFFER = AL10.AL_BUFFER;
    int AL_LOOPING = AL10.AL_LOOPING;
    int AL_PITCH = AL10.AL_PITCH;
    int AL_GAIN = AL10.AL_GAIN;
    int AL_POSITION = AL10.AL_POSITION;
    int AL_VELOCITY = AL10.AL_VELOCITY;
    int AL_ORIENTATION = AL10.AL_ORIENTATION;

    void alGenBuffers(int n, int[] buffers);

    void alBufferData(int buffer, int format, ByteBuffer data, int size, int frequency);

    void alDeleteBuffers(int n, int[] buffers);

    void alGenSources(int n, int[] sources);

    void alDeleteSources(int n, int[] sources);

    void alSourcei(int source, int param, int value);

    void alSourcef(int source, int param, float value);

    void alSourcefv(int source, int param, float[] values);

    void alSourcePlay(int source);

    void alSourceStop(int source);

    void alListenerfv(int param, float[] values);

    int alGetError();
}
