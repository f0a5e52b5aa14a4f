/*
 * Plays bundled MIDI resources through one media Player that is kept while the same track is
 * requested and rebuilt when the track changes. play() does nothing when the volume is zero, the
 * player is muted or music is disabled; otherwise it releases the old player, then creates,
 * realizes, prefetches, sets the volume and starts a new one. release() tears the player down and
 * resets currentTrack to -1. setEnabled(0) releases at once, and the listener callback replays the
 * current track when the audio device becomes available again.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiMusicPlayer extends AppHost implements PlayerListener {

    /**
     * ID трека, который был установлен ранее
     */
    public int currentTrack = -1;
    /**
     * Флаг включения/выключения музыки
     */
    public int enabled = 0;
    private boolean muted = false;
    private Player player;
    /**
     * The track argument of play() indexes this array, so only 0 to 3 are valid; any other value
     * throws inside the try and leaves currentTrack at -1.
     */
    private String[] trackPaths = { "/0.mid", "/1.mid", "/2.mid", "/3.mid" };
    /**
     * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    private int volumeLevel = 25;
    private VolumeControl volumeControl;

    public final void disable() {
        enabled = 0;
    }

    /**
     * Воспроизведение трека
     */
    public final void play(int track, int count) {
        //если громкость равна или меньше 0 или звук выключен - выходим
        if (volumeLevel <= 0 || this.muted)
            return;

        //если музыка выключена - выходим
        if (enabled == 0) {
            return;
        }

        try {
            // For the same track with a live player, nothing is rebuilt: a started player is left
            // alone and a stopped one resumes.
            if ((player == null) || (currentTrack != track)) {
                release(); //освобождаем ресурсы текущего трека
                player = createPlayer(trackPaths[track]); //получаем плейер для трека
                player.addPlayerListener(this);
                if (player != null) {
                    currentTrack = track; //если получили плейер - заносим ID трека

                    player.realize(); //выделяем память для воспроизведения трека
                    player.prefetch(); //размещаем в памяти все, чтобы сократить задержку воспроизведения
                    volumeControl = (VolumeControl) player.getControl(
                            "javax.microedition.media.control.VolumeControl");
                    if (volumeControl != null)
                        volumeControl.setLevel(volumeLevel);

                    player.start();
                }
            } else if (player.getState() == Player.STARTED)
                return;    //трек уже играет, выходим
            else
                player.start();//трек остановлен, запускаем
        } catch (Exception e) {
            // в случае ошибки освобождаем и сбрасываем плейер
            release();
            currentTrack = -1;
            player = null;
        }
    }

    /**
     * Останавливает и освобождает текущий плейер
     */
    public final void release() {
        //если память под трек выделена...
        if (player != null) {
            // stop() can throw, and the exception is swallowed so that deallocate, close and the
            // field reset still run.
            try {
                player.stop(); //...останавливаем
            } catch (Exception e) {

            }

            player.deallocate();
            player.close();
            player = null;
            volumeControl = null;
            currentTrack = -1;
        }
    }

    private Player createPlayer(String filename) {
        // A missing resource and a failed creation both give null.
        InputStream is = this.getClass().getResourceAsStream(filename);
        if (is != null) {
            try {
                return Manager.createPlayer(is, "audio/midi");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Any nonzero value counts as enabled.
     */
    public final void setEnabled(int enabled) {
        this.enabled = enabled;

        if (this.enabled == 0) {
            this.release();
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // END_OF_MEDIA and STOPPED are ignored, so a finished track is not restarted.
        if ((event != PlayerListener.END_OF_MEDIA) && (event != PlayerListener.STOPPED)) {
            if (event == PlayerListener.DEVICE_AVAILABLE) {
                this.play(this.currentTrack, 1);
            }
        }
    }
}
