/**
 * Sound manager: sound slots, volume and channels. Playback is silent for now: a started sound
 * ends at the next update().
 */
public class AudioPlayer {
    /** Number of channels; the game uses channel 0 only. */
    private static final int CHANNELS = 4;

    /** Master volume 0..100, saved as one byte in the options record. */
    static int colorTable = 100;

    /** Which slots are loaded. */
    private static boolean[] loaded;
    /** Sound id on each channel, -1 when the channel is free. */
    private static final int[] channelSound = { -1, -1, -1, -1 };

    /** Allocates n empty sound slots and frees every channel. */
    static void init(int n) {
        loaded = new boolean[n];
        pause();
    }

    /** Whether sound slot i is loaded. */
    static boolean isLoaded(int i) {
        return loaded != null && i >= 0 && i < loaded.length && loaded[i];
    }

    /** Loads sound index from the archive; for now only marks the slot as loaded. */
    static void load(String archive, int index, boolean flag) {
        if (loaded != null && index >= 0 && index < loaded.length) {
            loaded[index] = true;
        }
    }

    /** Sets the master volume (clamped to 0..100). */
    static void setVolume(int volume) {
        colorTable = volume < 0 ? 0 : (volume > 100 ? 100 : volume);
    }

    /** Restores the volume byte saved in the options record. */
    static void applyVolume(byte volume) {
        setVolume(volume);
    }

    /** Whether a sound is on the channel. */
    static boolean isChannelBusy(int channel) {
        return getChannelType(channel) >= 0;
    }

    /** Same as isChannelBusy. */
    static boolean isPlaying(int channel) {
        return isChannelBusy(channel);
    }

    /** Id of the sound on the channel, -1 if none. */
    static int getChannelType(int channel) {
        return channel >= 0 && channel < CHANNELS ? channelSound[channel] : -1;
    }

    /** Puts loaded sound soundId on the channel; loopCount 0 = forever, 1 = once. */
    static void startTone(int channel, int soundId, int loopCount, int volume, int unused) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        stopChannel(channel);
        if (isLoaded(soundId)) {
            channelSound[channel] = soundId;
        }
    }

    /** Frees the channel. */
    static void stopChannel(int channel) {
        if (channel >= 0 && channel < CHANNELS) {
            channelSound[channel] = -1;
        }
    }

    /** Stops every channel (the canvas was hidden). */
    static void pause() {
        for (int i = 0; i < CHANNELS; i++) {
            stopChannel(i);
        }
    }

    /** Once per frame: frees the channels whose sound has ended (silent sounds end at once). */
    static void update() {
        pause();
    }
}
