/*
 * Turns incoming broadcasts into player commands. onReceive matches the intent's action against
 * the custom actions and forwards each one to the AudioRepo singleton. Media-button intents go to
 * onMediaButton, which reads their key event. Actions and key codes that match nothing are
 * ignored.
 */
package at.solmebex.amoledplayer.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.service.MusicService;

/**
 * Receives the notification buttons' broadcasts and media-button intents and applies them to the
 * running MusicService through AudioRepo.
 */
public class AudioPlayerBroadcastReceiver extends BroadcastReceiver {

    /**
     * Compared with equals against the intent's action, so a sender must use exactly these
     * strings.
     */
    public static final String
            ACTION_PLAY = "at.solmebex.amoledplayer.ACTION_PLAY",
            ACTION_PAUSE = "at.solmebex.amoledplayer.ACTION_PAUSE",
            ACTION_NEXT = "at.solmebex.amoledplayer.ACTION_NEXT",
            ACTION_PREVIOUS = "at.solmebex.amoledplayer.ACTION_PREVIOUS",
            ACTION_UPDATE_LIKE = "at.solmebex.amoledplayer.ACTION_UPDATE_LIKE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // getInstance keeps the application context, so a receiver running with no screen open
        // still reaches the kept player state.
        AudioRepo aRepo = AudioRepo.getInstance(context);
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            aRepo.start();
        } else if (ACTION_PAUSE.equals(action)) {
            aRepo.pause();
        } else if (ACTION_NEXT.equals(action)) {
            aRepo.playNext(true);
        } else if (ACTION_PREVIOUS.equals(action)) {
            aRepo.playPrev(true);
        } else if (ACTION_UPDATE_LIKE.equals(action)) {
            aRepo.likeOrUnlikeCurrentSong(context);
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            // The key event extra may be absent; onMediaButton treats null as nothing to do.
            onMediaButton(aRepo, (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }
    }

    /**
     * Only the key press counts, so one tap acts once. Play/pause toggles on the service's state.
     */
    private void onMediaButton(AudioRepo aRepo, KeyEvent event) {
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN)
            return;

        MusicService srv = aRepo.getMusicSrv();

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                aRepo.start();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                aRepo.pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                // With no connected service this falls through to start, which keeps the request
                // and starts a stopped service that is still bound. Otherwise a playing service is
                // paused and a paused one is started.
                if (srv != null && !srv.isPlaybackPaused())
                    aRepo.pause();
                else
                    aRepo.start();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                aRepo.playNext(true);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                aRepo.playPrev(true);
                break;
        }
    }
}
