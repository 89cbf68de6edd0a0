package at.solmebex.amoledplayer.player.interfaces;

import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.CoverInfo;
import at.solmebex.amoledplayer.player.enums.PlaybackState;
import at.solmebex.amoledplayer.player.enums.RepeatMode;

import java.util.ArrayList;

/**
 * Playback events of MusicService, received by the screen that is attached to it.
 */
public interface MusicPlayListener {

    /**
     * AudioRepo also sends this, and onShufflemodeChanged, while no service is connected, for a
     * change it keeps until the handover.
     */
    void onRepeatmodeChanged(RepeatMode rm);

    void onShufflemodeChanged(boolean shuffle);

    /**
     * The cover of the playing song is loaded, in all its renderings and with its colour.
     */
    void coverChanged(CoverInfo nc);

    void onServiceNotStarted();

    void onServiceConnected();

    /**
     * Another song of the queue is playing now.
     */
    void onNewSongInteraction(ArrayList<Song> songs, int position);

    /**
     * The song could not be played; null when it is not known.
     */
    void onErrorPlaying(Song s);

    void onPlaybackStateChanges(PlaybackState ps);

    /**
     * Sent after the new like state is stored and the notification's like button is updated.
     */
    void onLikeOnCurrentSongChanged();

    /**
     * The queue changed without changing the playing song.
     */
    void onPlaylistQueueUpdated(ArrayList<Song> songs, int position);
}
