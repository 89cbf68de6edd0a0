/*
 * Keeps a volume seek bar in step with the music stream: whenever the observed content changes,
 * onChange reads the current STREAM_MUSIC volume from the AudioManager.
 */
package at.solmebex.amoledplayer.player.helper;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SettingsContentObserver extends ContentObserver {
    private AudioManager audioManager;
    private DiscreteSeekBar volumeBar;

    public SettingsContentObserver(Handler handler, AudioManager audioManager, DiscreteSeekBar seekBarVolumeLevel) {
        super(handler);
        this.audioManager = audioManager;
        this.volumeBar = seekBarVolumeLevel;
    }
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // The raw volume index is set as progress, so the bar counts in the stream's volume steps.
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
