package com.nokia.mid.sound;

/**
 * Stand-in for Nokia's UI API sound class, which no registry serves. It keeps the sound data and
 * whether it is playing, and plays nothing.
 */
public class Sound {
    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        playing = false;
    }

    public void play(int loop) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }
}
