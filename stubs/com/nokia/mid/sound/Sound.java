/*
 * Stand-in for Nokia's phone sound API, which no registry serves. The phone's tone player is a
 * device the emulator does not have: this one keeps its state and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;

    private int state = STOPPED;

    public Sound(byte[] data, int type) {
    }

    public void init(byte[] data, int type) {
        state = STOPPED;
    }

    public void setGain(int gain) {
    }

    public int getState() {
        return state;
    }

    public void stop() {
        state = STOPPED;
    }

    public void play(int loop) {
        state = PLAYING;
    }
}
