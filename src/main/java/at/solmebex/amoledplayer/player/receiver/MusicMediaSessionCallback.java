package at.solmebex.amoledplayer.player.receiver;

import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;

import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.service.MusicService;

import java.util.ArrayList;

/**
 * Transport controls of the service's media session (lock screen, headset, other devices). Each
 * action goes through the MusicService's own methods.
 */
public class MusicMediaSessionCallback extends MediaSessionCompat.Callback {

    /**
     * Rewind and fast forward move this many milliseconds within the song.
     */
    private static final int SEEK_STEP = 10000;

    private MusicService musicService;

    public MusicMediaSessionCallback(MusicService musicService) {
        this.musicService = musicService;
    }

    @Override
    public void onPlay() {
        musicService.go();
    }

    @Override
    public void onPause() {
        musicService.pausePlayer();
    }

    @Override
    public void onSkipToNext() {
        musicService.playNext(true);
    }

    @Override
    public void onSkipToPrevious() {
        musicService.playPrev(true);
    }

    @Override
    public void onSeekTo(long pos) {
        // The cast keeps the low 32 bits; millisecond positions up to about 24.8 days fit.
        musicService.seek((int) pos);
    }

    @Override
    public void onRewind() {
        // Clamped at 0: at 4000 ms, rewinding seeks to 0 rather than -6000.
        musicService.seek(Math.max(0, musicService.getPosn() - SEEK_STEP));
    }

    @Override
    public void onFastForward() {
        musicService.seek(musicService.getPosn() + SEEK_STEP);
    }

    /**
     * A heart rating that differs from the stored like toggles it, like the player's like button.
     */
    @Override
    public void onSetRating(RatingCompat rating) {
        ArrayList<Song> playlist = musicService.getPlaylist();
        int position = musicService.getPlaylistPosition();

        // The size check keeps get(position) from throwing on an empty or shorter list. Toggling
        // only on a difference makes a repeated rating with the same heart do nothing.
        if (rating.getRatingStyle() == RatingCompat.RATING_HEART && playlist.size() > position
                && rating.hasHeart() != DatabaseFunctions.isLiked(playlist.get(position).getID())) {
            // Goes through AudioRepo, so the notification and the screen are updated as with the
            // like button.
            AudioRepo.getInstance(musicService).likeOrUnlikeCurrentSong(musicService);
        }
    }
}
