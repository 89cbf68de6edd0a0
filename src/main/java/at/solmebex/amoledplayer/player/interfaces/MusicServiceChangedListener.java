package at.solmebex.amoledplayer.player.interfaces;

import at.solmebex.amoledplayer.player.entity.Song;

import java.util.ArrayList;

/**
 * Told by MusicService when it shuts down, with the queue, the queue position and the position
 * in the song, so a later start can go on from there.
 */
public interface MusicServiceChangedListener {

    /**
     * AudioRepo keeps all three and hands them to the next start; positionInSong is used as its
     * seek position.
     */
    void onServiceDestroyed(ArrayList<Song> playlist, int position, int positionInSong);
}
