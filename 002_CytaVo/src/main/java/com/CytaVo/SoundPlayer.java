package com.CytaVo;

// SoundPlayer: the Player calls GameResources makes, over javax.microedition.media.Manager/Player.
// getState() answers in GameResources' terms: 1 once a play has run to its end, 0 otherwise.
// Where the host gives no player (createPlayer throws or returns null), every call still runs and
// only that state is kept: a single play then ends as soon as it starts.

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
    private Player player;
    private int loopCount = 1;
    private int state;

    public static SoundPlayer create(final byte[] data, final String mime) {
        final SoundPlayer sound = new SoundPlayer();
        try {
            sound.player = Manager.createPlayer(new ByteArrayInputStream(data), mime);
            sound.player.addPlayerListener(sound);
        } catch (Exception e) {
            sound.player = null;
        }
        return sound;
    }

    public void setLoopCount(final int count) {
        loopCount = count;
        // 1 is the Player's default; MicroEmulator's sampled player would take it as one repeat.
        if (player != null && count != 1) {
            player.setLoopCount(count);
        }
    }

    public void prefetch() throws MediaException {
        if (player != null) {
            player.prefetch();
        }
    }

    public void start() throws MediaException {
        state = (player == null && loopCount != -1) ? 1 : 0;
        if (player != null) {
            player.start();
        }
    }

    public void stop() throws MediaException {
        if (player != null) {
            player.stop();
        }
    }

    public int getState() {
        return state;
    }

    public void deallocate() {
        if (player != null) {
            player.deallocate();
        }
    }

    public void close() {
        if (player != null) {
            player.close();
        }
        player = null;
    }

    public void playerUpdate(final Player source, final String event, final Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            state = 1;
        }
    }
}
