// Stand-in for the Nokia UI API's Sound (a device API that no registry serves): it keeps the clip,
// its gain and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;
    private int type;
    private int gain;
    private boolean playing;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
        playing = false;
    }

    /**
     * Loops ignored; on Nokia, 0 loops forever.
     */
    public void play(int loops) {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    public void resume() {
        playing = data != null;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
