package at.solmebex.amoledplayer.player.repository;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.service.MusicService;

import java.util.ArrayList;

/**
 * Keeps the song shown in the player drawer, so every screen's collapsed preview bar
 * (frameDrawerPreview) can show the current song, also one that changed on another screen.
 */
public class DrawerInfoRepo {

    /**
     * These statics outlive any one activity, so a song kept on one screen is what the next screen
     * shows when it reloads. Until a song is kept, albumId is -1 and title is null.
     */
    private static long albumId = -1;
    private static String title;
    private static String artist;

    /**
     * Keeps the song; with update set it is put on the activity's drawer preview at once.
     */
    public static void setDrawerInfo(Activity activity, long albumId, String title, String artist, boolean update) {
        DrawerInfoRepo.albumId = albumId;
        DrawerInfoRepo.title = title;
        DrawerInfoRepo.artist = artist;
        if (update)
            showDrawerInfo(activity);
    }

    /**
     * Puts the current song on the activity's drawer preview: the service's song while it runs,
     * since it also moves on by itself, else the kept one. Does nothing while neither is known.
     */
    public static void reloadDrawerInfo(Activity activity) {
        MusicService ms = AudioRepo.getInstance(activity).getMusicSrv();
        if (ms != null) {
            ArrayList<Song> playlist = ms.getPlaylist();
            int position = ms.getPlaylistPosition();
            // A stale position past an empty or shortened queue falls through to the kept song
            // instead of throwing.
            if (playlist != null && position >= 0 && position < playlist.size() && playlist.get(position) != null) {
                Song s = playlist.get(position);
                setDrawerInfo(activity, s.getAlbumId(), s.getTitle(), s.getArtist(), true);
                return;
            }
        }
        // title stays null until the first setDrawerInfo, so with nothing kept the preview is left
        // as it is.
        if (title != null)
            showDrawerInfo(activity);
    }

    /**
     * The preview exists only once the activity's player fragment has its view.
     */
    private static void showDrawerInfo(Activity activity) {
        if (activity == null)
            return;
        View preview = activity.findViewById(R.id.frameDrawerPreview);
        // Screens without the player fragment, or before its view exists, have no preview; nothing
        // is set then.
        if (preview != null) {
            TextView tvSongname = preview.findViewById(R.id.tvSongname);
            if (tvSongname != null)
                tvSongname.setText(title);
        }
    }
}
