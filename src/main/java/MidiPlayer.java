/*
 * Plays one of four MIDI resources through the MMAPI Player, keeping at most one player alive and
 * reusing it when the same track is requested again. play builds a player with createPlayer,
 * realizes and prefetches it, applies the volume and starts it. stopPlayer releases the player and
 * resets currentTrack to -1. The player reports events back through playerUpdate, which replays
 * the current track when the audio device becomes available again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer extends AppHost implements PlayerListener {
    /**
     * 0 means music is off; any other value lets play proceed.
     */
    public int enabled = 0;
    private boolean failed = false;
    private String[] trackPaths = {
        "/0.mid",
        "/1.mid",
        "/2.mid",
        "/3.mid"
    };

    /**
     * Level handed to VolumeControl, on its 0 to 100 scale; at 0, play does nothing.
     */
    private int volume = 100;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * -1 whenever no player is held.
     */
    public int currentTrack = -1;

    public final void disable() {
        this.enabled = 0;
    }
    /**
     * track indexes trackPaths, so its range is 0 to 3; loops goes to setLoopCount, where -1 means
     * loop forever.
     */
    public final void play(int track, int loops) {
        if (this.volume > 0 && !this.failed) {
            if (this.enabled == 0) {
                return;
            }

            try {
                // Same track with a live player: it is resumed if not started, instead of being
                // reloaded from the file.
                if (this.player != null && this.currentTrack == track) {
                    if (this.player.getState() != Player.STARTED) {
                        this.player.start();
                    }

                    return;
                }

                this.stopPlayer();
                this.player = this.createPlayer(this.trackPaths[track]);
                this.player.addPlayerListener(this);

                if (this.player != null) {
                    this.currentTrack = track;
                    // setLoopCount comes before start, since MMAPI rejects it once the player has
                    // started.
                    this.player.realize();
                    this.player.setLoopCount(loops);
                    this.player.prefetch();
                    this.volumeControl = (VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl");
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.volume);
                    }

                    this.player.start();
                }
            } catch (Exception e) {
                // Any failure releases and drops the player, so the next play call builds one again.
                this.stopPlayer();
                this.currentTrack = -1;
                this.player = null;
            }
        }
    }
    public final void stopPlayer() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
            }

            // deallocate and close run even when stop failed, and the fields are reset so the next
            // play builds a new player.
            this.player.deallocate();
            this.player.close();
            this.player = null;
            this.volumeControl = null;
            this.currentTrack = -1;
        }
    }
    /**
     * Returns null when the resource is missing or the platform cannot create a MIDI player; on a
     * creation failure the stream is closed here.
     */
    private Player createPlayer(String path) {
        InputStream resource;
        if ((resource = this.getClass().getResourceAsStream(path)) != null) {
            try {
                return Manager.createPlayer(resource, "audio/midi");
            } catch (Exception e) {
                try {
                    resource.close();
                } catch (Exception closeFailed) {
                }
                return null;
            }
        } else {
            return null;
        }
    }
    public final void setEnabled(int value) {
        this.enabled = value;
        if (this.enabled == 0) {
            this.stopPlayer();
        }
    }
    /**
     * END_OF_MEDIA and STOPPED are ignored; DEVICE_AVAILABLE plays currentTrack again with a loop
     * count of 1.
     */
    public final void playerUpdate(Player player, String event, Object data) {
       if (event != PlayerListener.END_OF_MEDIA) {
          if (event == PlayerListener.STOPPED) {
             return;
          }

          if (event == PlayerListener.DEVICE_AVAILABLE) {
             this.play(this.currentTrack, 1);
          }
       }
    }
}
