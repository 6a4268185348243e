/*
 * Loads WAV resources into Nokia Sound objects stored in a fixed array by id, picks one current
 * sound through a priority check, and starts or stops it. Playback also depends on
 * GameScreen2.soundOn and on a paused flag that a zero volume sets.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Holds up to 23 sounds indexed by id. current is the slot chosen by trySelect, and playCurrent and stopCurrent
 * act on it.
 */
public final class SoundPlayer {
    public Sound[] sounds;
    public byte current;
    /**
     * Priority of the current selection, compared by trySelect.
     */
    private byte priority = 0;
    /**
     * Set by volume 0; a later nonzero volume clears it and restarts the current sound.
     */
    private boolean paused;

    static {
        int[] n = {24389, 14531, 15124, 14360, 15846};
    }

    public SoundPlayer() {
        this.sounds = new Sound[23];
    }

    /**
     * Stops the current sound, then drops every reference so the garbage collector can reclaim
     * them.
     */
    public final void releaseAll() {
        int i;
        if (this.sounds[this.current] != null)
            this.sounds[this.current].stop();
        for (i = 0; i < 23; ++i) {
            this.sounds[i] = null;
        }

        System.gc();
    }

    /**
     * Ids 20 to 22 load named files, and any other id loads id + 1, so id 0 reads "/sound/1.wav".
     * Slot 12 is always loaded from "/sound/13.wav" after the loop.
     */
    public final void loadAll(byte[] ids) {
        try {
            for (int length = ids.length, i = 0; i < length; ++i) {
                switch (ids[i]) {
                    case 20:
                        loadSound("/sound/title.wav", ids[i]);
                        break;
                    case 21:
                        loadSound("/sound/opening.wav", ids[i]);
                        break;
                    case 22:
                        loadSound("/sound/ending.wav", ids[i]);
                        break;
                    default:
                        loadSound("/sound/" + (ids[i] + 1) + ".wav", ids[i]);
                        break;
                }

            }
            loadSound("/sound/13.wav", 12);
        } catch (Exception ignored) {
        }

    }

    /**
     * Stops the sound first so it restarts from the beginning; play(1) plays it once. An empty
     * slot throws inside the try and is ignored.
     */
    public final void playCurrent() {
        if (GameScreen2.soundOn) {
            try {
                this.sounds[this.current].stop();
                this.sounds[this.current].play(1);
            } catch (Exception ignored) {
            }
        }
    }

    public final void stopCurrent() {
        if (GameScreen2.soundOn && this.sounds[this.current] != null) {
            this.sounds[this.current].stop();
        }
    }

    /**
     * The current sound is replaced only while its priority is 0. A different sound needs a
     * priority at least equal to the current one. A refusal resets priority to 0. This only
     * selects the sound and does not start it.
     */
    public final boolean trySelect(byte soundId, byte priority) {
        boolean accepted;

        // Example: current 5 at priority 2, and a request for 7 at priority 1 is refused and
        // resets priority to 0; the same request then succeeds.
        if (soundId == this.current) {
            accepted = this.priority == 0;
        } else {
            accepted = priority >= this.priority;
        }

        if (accepted) {
            stopCurrent();
            try {
                this.current = soundId;
                this.priority = priority;
                accepted = true;
            } catch (Exception ignored) {
            }
        } else {
            this.priority = 0;
        }

        return accepted;
    }

    /**
     * Only zero versus nonzero matters; the level itself is never passed to a Sound.
     */
    public final void applyVolume(int volume) {
        if (volume == 0) {
            if (this.sounds[this.current] != null) {
                this.sounds[this.current].stop();
            }

            this.paused = true;
        } else {
            if (this.paused) {
                this.paused = false;
                playCurrent();
            }
        }
    }

    private void loadSound(String fileName, int index) {
        try {
            // A missing resource makes the read throw, and the slot keeps its previous value.
            InputStream in = getClass().getResourceAsStream(fileName);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            int b;
            while ((b = in.read()) != -1) {
                os.write(b);
            }

            in.close();
            os.close();

            // Format code 5 is passed both to the constructor and to init with the same bytes.
            sounds[index] = new Sound(os.toByteArray(), 5);
            sounds[index].init(os.toByteArray(), 5);
        } catch (Exception ignored) {
        }
    }

    public static final void setFullScreen(Canvas canvas) {
        canvas.setFullScreenMode(true);
    }
}
