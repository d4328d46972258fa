import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound manager on the phone's media API: the sounds of archive "/6" (WAV), the channels that play
 * them, and the volume. Each sound is kept as its bytes; every play makes a Player from them,
 * which is closed when its channel stops (an open Player holds an audio line, and MicroEmulator's
 * Players close themselves after one play). Where the phone cannot make a Player the sound plays
 * silently: its channel stays busy for the sound's length, so the game's channel checks behave
 * the same.
 */
public class AudioPlayer implements PlayerListener {
    /** Number of channels; the game uses channel 0 only. */
    private static final int CHANNELS = 4;
    /** Sound ids below this are music tracks (option "Music", GameCanvas.musicOn); the rest are
     *  sound effects (option "Sound effects", GameCanvas.effectsOn). */
    private static final int FIRST_EFFECT = 9;

    /** Master volume 0..100, saved as one byte in the options record. */
    static int masterVolume = 100;

    /** Bytes of each sound, null while not loaded. */
    private static byte[][] sounds;
    /** Length of each sound in ms, -1 when unknown (not a WAV). */
    private static int[] lengths;

    /** Sound id on each channel, -1 when the channel is free. */
    private static final int[] channelSound = { -1, -1, -1, -1 };
    /** Player on each channel, null for a silent one. */
    private static final Player[] channelPlayer = new Player[CHANNELS];
    /** When a silent sound on the channel ends (ms); Long.MAX_VALUE while it loops. */
    private static final long[] channelEnd = new long[CHANNELS];
    /** Whether the sound on the channel loops forever. */
    private static final boolean[] channelLoops = new boolean[CHANNELS];
    /** Set by the Player's events when the sound on the channel has ended. */
    private static final boolean[] channelEnded = new boolean[CHANNELS];
    /** Volume of the sound on each channel, 0..100, before the master volume. */
    private static final int[] channelVolume = new int[CHANNELS];

    /** The one listener for every Player's events. */
    private static final AudioPlayer LISTENER = new AudioPlayer();

    /** Allocates n empty sound slots and frees every channel. */
    static synchronized void init(int n) {
        // Every channel is stopped first, so none keeps a sound id into the replaced arrays.
        pause();
        sounds = new byte[n][];
        lengths = new int[n];
    }

    /** Whether sound slot i is loaded. */
    static synchronized boolean isLoaded(int i) {
        return sounds != null && i >= 0 && i < sounds.length && sounds[i] != null;
    }

    /** Reads entry index of the archive through GameCanvas's reader (the archive stays open). */
    static synchronized void load(String archive, int index, boolean unused) {
        // Ignored before init and for an index outside the slots.
        if (sounds == null || index < 0 || index >= sounds.length) {
            return;
        }
        GameCanvas.openArchive(archive);
        byte[] data = GameCanvas.readChunk(index);
        sounds[index] = data;
        // The length is read once here: 1600 data bytes at 8000 bytes per second give 200 ms.
        lengths[index] = wavLength(data);
    }

    /** Sets the master volume (clamped to 0..100) and applies it to the sounds playing. */
    static synchronized void setVolume(int volume) {
        // For example, 150 becomes 100 and -5 becomes 0.
        masterVolume = volume < 0 ? 0 : (volume > 100 ? 100 : volume);
        for (int c = 0; c < CHANNELS; c++) {
            applyLevel(c);
        }
    }

    /** Restores the volume byte saved in the options record. */
    static void applyVolume(byte volume) {
        setVolume(volume);
    }

    /** Whether a sound is on the channel. */
    static boolean isChannelBusy(int channel) {
        return getChannelSound(channel) >= 0;
    }

    /** Id of the sound on the channel, -1 if none. */
    static synchronized int getChannelSound(int channel) {
        return channel >= 0 && channel < CHANNELS ? channelSound[channel] : -1;
    }

    /**
     * Stops the channel, then plays loaded sound soundId on it at volume 0..100 (times the master
     * volume); loopCount 0 = forever, 1 = once. A sound whose option is off does not start.
     */
    static synchronized void startTone(int channel, int soundId, int loopCount, int volume, int unused) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        // The channel is always stopped first, so a new sound replaces the old one, and a refused
        // sound still frees the channel.
        stopChannel(channel);
        if (!isLoaded(soundId) || !allowed(soundId)) {
            return;
        }
        Player p = createPlayer(sounds[soundId]);
        boolean loops = loopCount <= 0;
        channelSound[channel] = soundId;
        channelPlayer[channel] = p;
        channelLoops[channel] = loops;
        channelEnded[channel] = false;
        channelVolume[channel] = volume;
        // An unknown length counts as 0, so a silent copy frees its channel at the next update.
        int length = lengths[soundId] < 0 ? 0 : lengths[soundId];
        // A 200 ms sound played 3 times ends 600 ms from now. Looping sounds never end by time.
        channelEnd[channel] = loops ? Long.MAX_VALUE : System.currentTimeMillis() + length * loopCount;
        if (p != null) {
            try {
                p.addPlayerListener(LISTENER);
                // 1 is the Player's default loop count, so only other counts are set.
                if (loopCount != 1) {
                    p.setLoopCount(loops ? -1 : loopCount);
                }
                // The volume is set before start, so playback begins at the intended level.
                applyLevel(channel);
                p.start();
            } catch (Throwable e) {
                // A Player that fails to start is dropped and the sound goes on silently.
                p.close();
                channelPlayer[channel] = null;
            }
        }
    }

    /** Stops the sound on the channel and frees it. */
    static synchronized void stopChannel(int channel) {
        if (channel < 0 || channel >= CHANNELS) {
            return;
        }
        Player p = channelPlayer[channel];
        // Cleared before close, so this Player's CLOSED event matches no channel and cannot end a
        // sound started on it later.
        channelPlayer[channel] = null;
        channelSound[channel] = -1;
        if (p != null) {
            try {
                p.stop();
            } catch (Throwable e) {
            }
            p.close();
        }
    }

    /** Stops every channel (the canvas was hidden); the game starts sounds again once shown. */
    static synchronized void pause() {
        for (int c = 0; c < CHANNELS; c++) {
            stopChannel(c);
        }
    }

    /**
     * Once per frame: frees each channel whose sound has ended (its Player said so, or a silent
     * sound's length has passed) and stops the sounds whose option has been turned off.
     */
    static synchronized void update() {
        long now = System.currentTimeMillis();
        for (int c = 0; c < CHANNELS; c++) {
            int id = channelSound[c];
            if (id < 0) {
                continue;
            }
            // A channel with a Player ends through its events; a silent channel ends by the clock.
            boolean ended = channelPlayer[c] != null ? channelEnded[c] : now >= channelEnd[c];
            if (ended || !allowed(id)) {
                stopChannel(c);
            }
        }
    }

    /** Player events: the end of a sound played once, a close or an error ends its channel. */
    public void playerUpdate(Player player, String event, Object data) {
        // Takes the same lock as the static synchronized methods, whatever thread delivers the
        // event.
        synchronized (AudioPlayer.class) {
            for (int c = 0; c < CHANNELS; c++) {
                if (channelPlayer[c] == player && (PlayerListener.CLOSED.equals(event)
                        || PlayerListener.ERROR.equals(event)
                        || (PlayerListener.END_OF_MEDIA.equals(event) && !channelLoops[c]))) {
                    // END_OF_MEDIA is ignored on a looping channel, so only a close or an error
                    // ends it.
                    channelEnded[c] = true;
                }
            }
        }
    }

    /** Whether the option for this sound (music or sound effects) is on. */
    private static boolean allowed(int soundId) {
        // Ids 0..8 are music; 9 and up are effects.
        return soundId < FIRST_EFFECT ? GameCanvas.musicOn : GameCanvas.effectsOn;
    }

    /** Sets the channel's Player to its volume times the master volume, if it has a VolumeControl. */
    private static void applyLevel(int channel) {
        Player p = channelPlayer[channel];
        if (p == null) {
            return;
        }
        try {
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                // Both factors run 0..100: a master of 50 and a channel volume of 80 give level
                // 40.
                vc.setLevel(masterVolume * channelVolume[channel] / 100);
            }
        } catch (Throwable e) {
        }
    }

    /** A prefetched WAV Player for the bytes, or null if the phone cannot make one. */
    private static Player createPlayer(byte[] data) {
        try {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            if (p != null) {
                p.realize();
                // Any failure while creating, realizing or prefetching gives null.
                p.prefetch();
            }
            return p;
        } catch (Throwable e) {
            // No audio device (MicroEmulator without a sound card throws here): play silently.
            return null;
        }
    }

    /** Length in ms of a WAV file: its data chunk size over the byte rate; -1 if not a WAV. */
    private static int wavLength(byte[] d) {
        // 44 bytes is the smallest header that includes a data chunk. Only the 'R' of RIFF and the
        // 'W' of WAVE are checked.
        if (d == null || d.length < 44 || d[0] != 'R' || d[8] != 'W') {
            return -1;
        }
        // The byte rate sits at offset 28 in the standard fmt layout.
        int byteRate = le32(d, 28);
        // Chunks start at 12, after "RIFF", the size and "WAVE", and each takes 8 header bytes
        // plus its size. A negative size stops the walk.
        for (int pos = 12; pos + 8 <= d.length && le32(d, pos + 4) >= 0; pos += 8 + le32(d, pos + 4)) {
            if (d[pos] == 'd' && d[pos + 1] == 'a' && d[pos + 2] == 't' && d[pos + 3] == 'a') {
                // Widened to long so size x 1000 cannot overflow: 1600 x 1000 / 8000 = 200 ms.
                return byteRate > 0 ? (int) (le32(d, pos + 4) * 1000L / byteRate) : -1;
            }
        }
        return -1;
    }

    private static int le32(byte[] d, int i) {
        // & 255 removes each byte's sign extension. The bytes are little-endian.
        return (d[i] & 255) | (d[i + 1] & 255) << 8 | (d[i + 2] & 255) << 16 | (d[i + 3] & 255) << 24;
    }
}
