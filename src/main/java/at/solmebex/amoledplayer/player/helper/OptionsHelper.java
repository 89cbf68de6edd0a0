/*
 * Builds and shows the app's tap-to-choose option menus for single songs, song lists, queues,
 * selections and playlists. Each openOptions_ or open...Dialog method creates a title-less Dialog
 * on the calling Activity and fills it with DialogOption rows made by the createOption_ factories.
 * It binds those rows to a RecyclerView through DialogOptionsRecyclerAdapter, widens the window
 * and shows it. Each factory captures its target, the dialog it sits in (toClose) and the caller
 * in a click listener. On a tap the listener works through the AudioRepo, PlaylistUtils,
 * SongSelectRepo, ViewInfoRepo or PreloadRepo singletons, dismisses toClose, and often shows a
 * toast with album art. Some rows chain into a second dialog: the playlist chooser
 * (openAddToPlaylistOptions) or the name prompt (openCreatePlaylistDialog).
 */
package at.solmebex.amoledplayer.player.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.AlbumDetailActivity;
import at.solmebex.amoledplayer.player.ArtistDetailActivity;
import at.solmebex.amoledplayer.player.PlaylistDetailActivity;
import at.solmebex.amoledplayer.player.SongDetailActivity;
import at.solmebex.amoledplayer.player.adapter.dialogoption.DialogOptionsRecyclerAdapter;
import at.solmebex.amoledplayer.player.adapter.playlist.PlaylistSongRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.DialogOption;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.PreloadRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;

import java.util.ArrayList;

/**
 * Holds only static methods and no fields, so every dialog and listener is built fresh per call,
 * and separate menus share nothing except the repository singletons their listeners reach.
 */
public class OptionsHelper {

    /**
     * Full menu for one song with nine rows, in the order they are added below: playback, queue,
     * playlist, album and artist navigation, and details. The cover view is handed only to the
     * album row, where a non-null cover turns the plain fade into a shared-element transition.
     */
    public static void openOptions_Song_General(final Song target, final Activity caller,
                                                ImageView cover) {
        // The no-title feature is requested before setContentView because Android refuses
        // requestWindowFeature once content has been set.
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        // A tap outside the dialog closes it without running any row's action.
        dialog.setCanceledOnTouchOutside(true);

        // Rows appear in the list in the order they are added here.
        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        dialogOptions.add(createOption_PlayNow(target, dialog, caller));
        dialogOptions.add(createOption_Repeat(target, dialog, caller));
        dialogOptions.add(createOption_AddToQueue(target, dialog, caller));
        dialogOptions.add(createOption_NextTitle(target, dialog, caller));
        dialogOptions.add(createOption_NewPlaylist(target, dialog, caller));
        dialogOptions.add(createOption_AddToPlaylist(target, dialog, caller));
        dialogOptions.add(createOption_ToAlbum(target, dialog, caller, cover));
        dialogOptions.add(createOption_ToArtist(target, dialog, caller));
        dialogOptions.add(createOption_Details(target, dialog, caller));

        // The RecyclerView id must exist in R.layout.dialog_options, or findViewById returns null
        // and the next call throws.
        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        // Row changes never resize the RecyclerView itself, which lets it skip re-measuring when
        // the adapter changes.
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        // Copying the window's current attributes first keeps its gravity, animations and flags;
        // only width and height are overridden, so the dialog spans the screen width and is as
        // tall as its rows.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        // show can throw, for example a WindowManager.BadTokenException when the caller Activity
        // is finishing; here the error is logged and the method returns without a dialog instead
        // of crashing.
        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("DIALOG", "Error: " + ex.getMessage());
        }
    }

    /**
     * Menu for one entry of a song list such as the queue. The song at position drives the
     * single-song rows, while the whole list feeds the two playlist rows. position must be a valid
     * index, since list.get is called three times while the rows are built.
     */
    public static void openOptions_Queue_General(final ArrayList<Song> list,
                                                 int position, final Activity caller,
                                                 ImageView cover) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        dialog.setCanceledOnTouchOutside(true);

        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        dialogOptions.add(createOption_AddToPlaylist(list.get(position), dialog, caller));
        // The whole list goes to the name prompt, so with more than one song the new playlist's
        // detail screen opens after creation.
        dialogOptions.add(createOption_Queue_NewPlaylist(list, dialog, caller));
        dialogOptions.add(createOption_Queue_AddPlaylist(list, dialog, caller));
        dialogOptions.add(createOption_ToAlbum(list.get(position), dialog, caller, cover));
        dialogOptions.add(createOption_ToArtist(list.get(position), dialog, caller));


        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        // Unlike the single-song menu, any failure in show propagates to the caller here.
        dialog.show();
    }

    /**
     * The same list-and-position menu as the queue variant but without the album row, so no cover
     * view is needed.
     */
    public static void openOptions_Album_General(final ArrayList<Song> list, int position,
                                                 final Activity caller) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        dialog.setCanceledOnTouchOutside(true);

        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        dialogOptions.add(createOption_AddToPlaylist(list.get(position), dialog, caller));
        dialogOptions.add(createOption_Queue_NewPlaylist(list, dialog, caller));
        dialogOptions.add(createOption_Queue_AddPlaylist(list, dialog, caller));
        dialogOptions.add(createOption_ToArtist(list.get(position), dialog, caller));

        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    /**
     * Menu for a multi-song selection. Most rows clear the selection in SongSelectRepo when
     * tapped; the "next title" row leaves it in place, and the queue row clears it only for a
     * non-empty list.
     */
    public static void openOptions_Selected_SongList_General(final ArrayList<Song> target,
                                                             final Activity caller) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        dialog.setCanceledOnTouchOutside(true);

        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        dialogOptions.add(createOption_Play(target, dialog, caller));
        // For a null or empty target, the list overload of createOption_NextTitle returns null
        // instead of an option.
        dialogOptions.add(createOption_NextTitle(target, dialog, caller));
        dialogOptions.add(createOption_Selected_NewPlaylist(target, dialog, caller));
        dialogOptions.add(createOption_Selected_AddPlaylist(target, dialog, caller));
        dialogOptions.add(createOption_Selected_AddToQueue(target, dialog, caller));
        // Clear only empties the selection; it needs no song list.
        dialogOptions.add(createOption_selected_clear(dialog, caller));

        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        dialog.show();
    }

    /**
     * The same rows as the general song menu in the same order, minus Details.
     */
    public static void openOptions_Song_Playlist(final Song target,
                                                 final PlaylistSongRecyclerAdapter playlistAdapter,
                                                 final Activity caller, ImageView cover) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        dialog.setCanceledOnTouchOutside(true);

        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        dialogOptions.add(createOption_PlayNow(target, dialog, caller));
        dialogOptions.add(createOption_Repeat(target, dialog, caller));
        dialogOptions.add(createOption_AddToQueue(target, dialog, caller));
        dialogOptions.add(createOption_NextTitle(target, dialog, caller));
        dialogOptions.add(createOption_NewPlaylist(target, dialog, caller));
        dialogOptions.add(createOption_AddToPlaylist(target, dialog, caller));
        dialogOptions.add(createOption_ToAlbum(target, dialog, caller, cover));
        dialogOptions.add(createOption_ToArtist(target, dialog, caller));

        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("DIALOG", "Error: " + ex.getMessage());
        }
    }

    /**
     * Menu for a whole playlist: delete it, copy its songs into another playlist, or select all
     * its songs. backpress is forwarded to the delete row so it can also leave the screen it was
     * opened from.
     */
    public static void openOptions_Playlist(final Playlist target,
                                            final boolean backpress,
                                            final Activity caller) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        dialog.setCanceledOnTouchOutside(true);

        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        dialogOptions.add(createOption_Playlist_Delete(target, dialog, backpress, caller));
        // The copy row is skipped when the playlist has no members, so an empty playlist shows two
        // rows instead of three.
        if (target.getMembers().size() > 0)
            dialogOptions.add(createOption_List_AddPlaylist(target.getSongMembers(), dialog, caller));
        dialogOptions.add(createOption_select_allSongs(target.getSongMembers(), dialog, caller));


        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("DIALOG", "Error: " + ex.getMessage());
        }
    }


    /**
     * Second-level chooser with one row per playlist returned by PlaylistUtils.getPlaylistList;
     * tapping a row adds target to that playlist. With no playlists, the dialog opens with an
     * empty list.
     */
    public static void openAddToPlaylistOptions(final Song target, final Activity caller) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        dialog.setCanceledOnTouchOutside(true);

        ArrayList<Playlist> displayLists = PlaylistUtils.getPlaylistList();

        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        for (Playlist p : displayLists) {
            dialogOptions.add(createOption_AddToPlaylistPlaylist(target, p, dialog, caller));
        }

        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("DIALOG", "Error: " + ex.getMessage());
        }

    }

    /**
     * List overload of the chooser: the rows are built from the same playlist list, but each one
     * adds every song in targets.
     */
    public static void openAddToPlaylistOptions(final ArrayList<Song> targets, final Activity caller) {
        final Dialog dialog = new Dialog(caller);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_options);
        dialog.setCanceledOnTouchOutside(true);

        ArrayList<Playlist> displayLists = PlaylistUtils.getPlaylistList();

        ArrayList<DialogOption> dialogOptions = new ArrayList<>();
        for (Playlist p : displayLists) {
            dialogOptions.add(createOption_AddToPlaylistPlaylist(targets, p, dialog, caller));
        }

        RecyclerView rvOptions = (RecyclerView) dialog.findViewById(R.id.rvOptionlist);
        rvOptions.setHasFixedSize(true);
        DialogOptionsRecyclerAdapter ora = new DialogOptionsRecyclerAdapter(dialogOptions, caller);
        rvOptions.setAdapter(ora);
        rvOptions.setLayoutManager(new LinearLayoutManager(caller));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("DIALOG", "Error: " + ex.getMessage());
        }

    }


    /**
     * Prompt for a playlist name. Tapping create makes the playlist, adds each song of songList
     * (null creates it empty), reloads the cached playlist list and closes. The new playlist's
     * detail screen opens only if more than one song was passed and createPlaylist returned a
     * nonzero id. For example, three songs and id 42 open PlaylistDetailActivity with extra "42",
     * while a single song just closes the prompt.
     */
    public static void openCreatePlaylistDialog(final Activity act, final ArrayList<Song> songList) {
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_new_playlist);
        dialog.setCanceledOnTouchOutside(true);

        // Captured as final so the click listener can read the typed text when the button is
        // tapped.
        final EditText etPlaylistname = (EditText) dialog.findViewById(R.id.etPlaylistname);

        View createButton = dialog.findViewById(R.id.create_button);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playlistName = etPlaylistname.getText().toString();
                // An empty name does nothing: the prompt stays open and no playlist is created. A
                // name made only of spaces is not empty and passes this check.
                if (!playlistName.equalsIgnoreCase("")) {
                    // The returned id is reused for every add and for the detail screen below.
                    long current_playlist = PlaylistUtils.createPlaylist(act, playlistName);

                    if (songList != null) {
                        for (Song s : songList) {
                            // Songs are added one call at a time in list order, each under the id
                            // created above.
                            PlaylistUtils.addToPlaylist(act, current_playlist, s.getID());
                        }
                    }

                    // Reloading after the adds lets views that read ViewInfoRepo see the new
                    // playlist with its songs.
                    ViewInfoRepo.getInstance().reloadPlaylistList();

                    dialog.dismiss();

                    if (songList != null && songList.size() > 1 && current_playlist != 0) {
                        Intent intent = new Intent(act, PlaylistDetailActivity.class);
                        // The id travels as a String extra, so PlaylistDetailActivity must read it
                        // as a string.
                        intent.putExtra(PlaylistDetailActivity.EXTRA_PLAYLIST, Long.toString(current_playlist));
                        act.startActivity(intent);
                    }
                }

            }
        });


        // Display the dialog
        try {
            dialog.show();
        } catch (Exception ex) {
            Log.e("DIALOG", "Error: " + ex.getMessage());
        }
    }

    /**
     * Plays the song immediately without rebuilding the queue. setNextTitle places it right after
     * the current track, then playNext(true) moves on to it, and the rest of the queue stays where
     * it was.
     */
    public static DialogOption createOption_PlayNow(final Song target,
                                                    final Dialog toClose,
                                                    final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioRepo aRepo = AudioRepo.getInstance(caller);
                aRepo.setNextTitle(target);
                // setNextTitle must run first, or playNext would move to whatever was queued next
                // before.
                aRepo.playNext(true);
                if (toClose != null) {
                    toClose.dismiss();
                }
                // The toast uses the song's album art, looked up by album id.
                GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.getAlbumId()), "Playing: " + target.getTitle(), caller);
            }
        };
        DialogOption opt = new DialogOption("Play now", "Plays " + target.getTitle() + " now, without resetting your \"Playing\"-Queue", action);
        return opt;
    }

    /**
     * Replaces playback with the given list, starting at index 0. A null or empty list plays
     * nothing, but the dialog still closes and the selection is still cleared.
     */
    public static DialogOption createOption_Play(final ArrayList<Song> target,
                                                 final Dialog toClose,
                                                 final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (target != null && target.size() > 0) {
                    AudioRepo aRepo = AudioRepo.getInstance(caller);
                    aRepo.playList(target, 0);
                    // Only the first song's album art is shown; a null first entry skips the toast
                    // but not playback.
                    if (target.get(0) != null) {
                        GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.get(0).getAlbumId()), "Playing selected Songs", caller);
                    }

                }
                if (toClose != null)
                    toClose.dismiss();
                SongSelectRepo.getInstance().deselectAll();

            }
        };
        DialogOption opt = new DialogOption("Play", "Plays selected songs", action);
        return opt;
    }

    /**
     * Loops one song: it is wrapped in a one-element list, and repeat mode is set to Track before
     * playList, so playback starts already in track-repeat mode.
     */
    public static DialogOption createOption_Repeat(final Song target,
                                                   final Dialog toClose,
                                                   final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioRepo aRepo = AudioRepo.getInstance(caller);
                ArrayList<Song> repeatList = new ArrayList<>();
                repeatList.add(target);
                aRepo.setRepeatmode(RepeatMode.Track);
                aRepo.playList(repeatList, 0);
                if (toClose != null) {
                    toClose.dismiss();
                }
                GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.getAlbumId()), "Now playing on repeat: " + target.getTitle(), caller);
            }
        };
        DialogOption opt = new DialogOption("Play on Repeat", "Plays this song on repeat", action);
        return opt;
    }

    /**
     * Appends the song to the end of the current queue without changing what is playing.
     */
    public static DialogOption createOption_AddToQueue(final Song target,
                                                       final Dialog toClose,
                                                       final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioRepo aRepo = AudioRepo.getInstance(caller);
                aRepo.addToQueue(target);
                if (toClose != null) {
                    toClose.dismiss();
                }
                GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.getAlbumId()), "Added " + target.getTitle() + " to the queue", caller);
            }
        };
        DialogOption opt = new DialogOption("Add to Queue", "Adds this song to your current \"Playing\"-Queue", action);
        return opt;
    }

    /**
     * Queues the song directly after the current one without starting it; tapping again with
     * another song puts that one in front.
     */
    public static DialogOption createOption_NextTitle(final Song target,
                                                      final Dialog toClose,
                                                      final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioRepo aRepo = AudioRepo.getInstance(caller);
                aRepo.setNextTitle(target);
                if (toClose != null) {
                    toClose.dismiss();
                }
                GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.getAlbumId()), target.getTitle() + " will be played next.", caller);
            }
        };
        DialogOption opt = new DialogOption("Set as next Title", "This is going to be the next song played", action);
        return opt;
    }

    /**
     * List overload: it returns null instead of an option when target is null or empty, so an
     * empty selection yields no row object.
     */
    public static DialogOption createOption_NextTitle(final ArrayList<Song> target,
                                                      final Dialog toClose,
                                                      final Activity caller) {
        DialogOption option = null;
        if (target != null && target.size() > 0) {
            View.OnClickListener action = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: for [A, B, C] the loop calls setNextTitle with C, then B, then A,
                    // leaving A, B, C after the current track.
                    AudioRepo aRepo = AudioRepo.getInstance(caller);
                    // Each song goes right after the current one, so the last is set first and
                    // the songs follow in list order.
                    for (int i = target.size() - 1; i >= 0; i--)
                        aRepo.setNextTitle(target.get(i));
                    if (toClose != null) {
                        toClose.dismiss();
                    }
                    if (target.get(0) != null) {
                        // The toast counts every song in the list; for three songs it reads "3
                        // songs will be played next."
                        GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.get(0).getAlbumId()), target.size() + " songs will be played next.", caller);
                    }

                }
            };

            option = new DialogOption("Set as next Title", "This is going to be the next song played", action);
        }
        return option;
    }

    /**
     * Wraps the one song in a list and opens the name prompt. With one song, size > 1 fails in the
     * prompt, so the detail screen does not open after creation.
     */
    public static DialogOption createOption_NewPlaylist(final Song target,
                                                        final Dialog toClose,
                                                        final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Song> songsAdd = new ArrayList<>();
                songsAdd.add(target);
                // The prompt is opened before this menu is dismissed; both belong to caller, so
                // only the prompt remains.
                openCreatePlaylistDialog(caller, songsAdd);
                if (toClose != null) {
                    toClose.dismiss();
                }
            }
        };
        DialogOption opt = new DialogOption("Add to new Playlist", "Creates a new Playlist from this song", action);

        return opt;
    }

    /**
     * Opens the playlist chooser for the selected songs, closes this menu and clears the
     * selection.
     */
    public static DialogOption createOption_Selected_AddPlaylist(final ArrayList<Song> target,
                                                                 final Dialog toClose,
                                                                 final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddToPlaylistOptions(target, caller);
                if (toClose != null) {
                    toClose.dismiss();
                }
                SongSelectRepo.getInstance().deselectAll();
            }
        };
        DialogOption opt = new DialogOption("Add to Playlist", "Adds your selection to a Playlist", action);

        return opt;
    }

    /**
     * Same chooser for a playlist's songs; unlike the selection variant, it touches no selection
     * state.
     */
    public static DialogOption createOption_List_AddPlaylist(final ArrayList<Song> target,
                                                             final Dialog toClose,
                                                             final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddToPlaylistOptions(target, caller);
                if (toClose != null)
                    toClose.dismiss();

            }
        };
        DialogOption opt = new DialogOption("Add to Playlist", "Adds this list to another Playlist", action);

        return opt;
    }

    /**
     * Chooser for the whole list passed in as the queue; no selection state is changed.
     */
    public static DialogOption createOption_Queue_AddPlaylist(final ArrayList<Song> target,
                                                              final Dialog toClose,
                                                              final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddToPlaylistOptions(target, caller);
                if (toClose != null)
                    toClose.dismiss();

            }
        };
        DialogOption opt = new DialogOption("Add to Playlist", "Adds the current queue to a Playlist", action);

        return opt;
    }

    /**
     * Opens the name prompt with the selected songs and clears the selection. More than one
     * selected song makes the prompt open the new playlist afterwards.
     */
    public static DialogOption createOption_Selected_NewPlaylist(final ArrayList<Song> target,
                                                                 final Dialog toClose,
                                                                 final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreatePlaylistDialog(caller, target);
                if (toClose != null) {
                    toClose.dismiss();
                }
                SongSelectRepo.getInstance().deselectAll();
            }
        };
        DialogOption opt = new DialogOption("New Playlist from Selection", "Creates a new Playlist from your selection", action);

        return opt;
    }

    /**
     * Name prompt for the whole queue list; more than one song means the new playlist's screen
     * opens after creation.
     */
    public static DialogOption createOption_Queue_NewPlaylist(final ArrayList<Song> target,
                                                              final Dialog toClose,
                                                              final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCreatePlaylistDialog(caller, target);
                if (toClose != null) {
                    toClose.dismiss();
                }
            }
        };
        DialogOption opt = new DialogOption("New Playlist from Queue", "Creates a new Playlist from the queue", action);

        return opt;
    }

    /**
     * Here the menu is closed before the chooser opens, the reverse of the list variants; either
     * way only the chooser is left on screen.
     */
    public static DialogOption createOption_AddToPlaylist(final Song target,
                                                          final Dialog toClose,
                                                          final Activity caller) {

        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toClose != null) {
                    toClose.dismiss();
                }
                openAddToPlaylistOptions(target, caller);
            }
        };
        DialogOption opt = new DialogOption("Add Song to Playlist", "Add this song to an existing Playlist", action);

        return opt;
    }

    /**
     * Opens the song's album screen, passing the album id as a String extra. With a cover view,
     * its bitmap is first parked in PreloadRepo with showAllDetails off, and the fade bundle is
     * replaced by a shared-element transition named "albumCover". The cover must hold a
     * BitmapDrawable for the cast to work.
     */
    public static DialogOption createOption_ToAlbum(final Song target,
                                                    final Dialog toClose,
                                                    final Activity caller,
                                                    final ImageView cover) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(caller, AlbumDetailActivity.class);
                intent.putExtra(AlbumDetailActivity.EXTRA_ALBUM, "" + target.getAlbumId());

                // The default is a plain fade, used whenever no cover view is given.
                Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(caller, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                if (cover != null) {
                    Bitmap coverBitmap = ((BitmapDrawable) cover.getDrawable()).getBitmap();
                    // The preload is stored before startActivity so it is already there when the
                    // album screen starts.
                    PreloadRepo.getInstance().setPreloadedSingleBitmap(coverBitmap);
                    PreloadRepo.getInstance().setExtraInfo_showAllDetails(false);
                    // The destination view needs the same transition name, "albumCover", for the
                    // image to animate across.
                    bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(caller, cover, "albumCover").toBundle();
                }

                if (caller != null) {
                    caller.startActivity(intent, bundle);
                }
                if (toClose != null) {
                    toClose.dismiss();
                }
            }
        };
        DialogOption opt = new DialogOption("Jump to Album", "Jump to the songs Album", action);

        return opt;

    }

    /**
     * Opens the artist screen for the song, passing its artist key as a String extra.
     */
    public static DialogOption createOption_ToArtist(final Song target,
                                                     final Dialog toClose,
                                                     final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(caller, ArtistDetailActivity.class);
                intent.putExtra(ArtistDetailActivity.EXTRA_ARTIST, "" + target.getArtistKey());
                caller.startActivity(intent);
                if (toClose != null) {
                    toClose.dismiss();
                }
            }
        };
        DialogOption opt = new DialogOption("Jump to Artist", "Jump to the songs Artistpage", action);

        return opt;
    }

    /**
     * Opens the song detail screen, passing the song's ID unchanged as the extra.
     */
    public static DialogOption createOption_Details(final Song target,
                                                    final Dialog toClose,
                                                    final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(caller, SongDetailActivity.class);
                intent.putExtra(SongDetailActivity.EXTRA_SONG, target.getID());
                caller.startActivity(intent);
                if (toClose != null) {
                    toClose.dismiss();
                }
            }
        };
        DialogOption opt = new DialogOption("Details", "Shows details for this song", action);

        return opt;
    }

    public static DialogOption createOption_Edit(Song target) {
        View.OnClickListener action = null;
        DialogOption opt = new DialogOption("Edit", "Edit Infos for this song", action);

        return opt;
    }

    public static DialogOption createOption_Delete(Song target) {
        View.OnClickListener action = null;
        DialogOption opt = new DialogOption("Delete", "Delete this song from your device", action);

        return opt;
    }

    /**
     * One chooser row for a single song. The title is the playlist's name and the subtitle its
     * song count at build time, for example "12 Songs". A tap adds the song by id, closes the
     * chooser, shows a toast and reloads the cached playlist list so counts refresh.
     */
    public static DialogOption createOption_AddToPlaylistPlaylist(final Song target,
                                                                  final Playlist playlist,
                                                                  final Dialog toClose,
                                                                  final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistUtils.addToPlaylist(caller, playlist.getId(), target.getID());
                if (toClose != null) {
                    toClose.dismiss();
                }
                GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.getAlbumId()), "Added " + target.getTitle() + " to " + playlist.getName(), caller);
                // The reload runs after the add so the refreshed list includes the new song.
                ViewInfoRepo.getInstance().reloadPlaylistList();
            }
        };
        DialogOption opt = new DialogOption(playlist.getName(), playlist.getSongCount() + " Songs", action);

        return opt;
    }

    /**
     * Chooser row for many songs: one addToPlaylist call per song, in list order. For a null or
     * empty list nothing happens and the chooser stays open. For example, four songs added to
     * "Road" show "Added 4 titles to Road".
     */
    public static DialogOption createOption_AddToPlaylistPlaylist(final ArrayList<Song> targets,
                                                                  final Playlist playlist,
                                                                  final Dialog toClose,
                                                                  final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targets != null && targets.size() > 0) {
                    for (Song target : targets) {
                        PlaylistUtils.addToPlaylist(caller, playlist.getId(), target.getID());
                    }
                    if (toClose != null) {
                        toClose.dismiss();
                    }
                    if (targets.get(0) != null) {
                        GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(targets.get(0).getAlbumId()), "Added " + targets.size() + " titles to " + playlist.getName(), caller);
                    }
                    ViewInfoRepo.getInstance().reloadPlaylistList();
                }
            }
        };
        DialogOption opt = new DialogOption(playlist.getName(), playlist.getSongCount() + " Songs", action);

        return opt;
    }

    /**
     * Removes the song both from the stored playlist, by the adapter's playlist id, and from the
     * adapter's songs list. The list removal uses List.remove(Object), which drops the first
     * element equal to target.
     */
    public static DialogOption createOption_DeleteFromPlaylist(final Song target,
                                                               final PlaylistSongRecyclerAdapter playlistAdapter,
                                                               final Dialog toClose,
                                                               final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistUtils.removeSongFromPlaylist(caller, playlistAdapter.getPlaylistId(), target.getID());
                playlistAdapter.songs.remove(target);
                if (toClose != null) {
                    toClose.dismiss();
                }
                GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(target.getAlbumId()), "Removed " + target.getTitle(), caller);
                // The cached playlist list is reloaded after removal so other views see the new
                // count.
                ViewInfoRepo.getInstance().reloadPlaylistList();
            }
        };
        DialogOption opt = new DialogOption("Delete from playlist", "Removes the song from this playlist", action);

        return opt;
    }

    /**
     * Only empties the selection in SongSelectRepo; caller is not used.
     */
    public static DialogOption createOption_selected_clear(final Dialog toClose,
                                                           final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SongSelectRepo.getInstance().deselectAll();
                if (toClose != null) {
                    toClose.dismiss();
                }
            }
        };
        DialogOption opt = new DialogOption("Clear", "Clear your selection", action);

        return opt;
    }

    /**
     * Appends each selected song to the queue in selection order, then closes the menu and clears
     * the selection. For an empty or null list nothing happens: the menu stays open and the
     * selection is kept.
     */
    private static DialogOption createOption_Selected_AddToQueue(final ArrayList<Song> targets,
                                                                 final Dialog toClose,
                                                                 final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (targets != null && targets.size() > 0) {
                    AudioRepo aRepo = AudioRepo.getInstance(caller);
                    for (Song target : targets) {
                        aRepo.addToQueue(target);
                    }
                    if (toClose != null) {
                        toClose.dismiss();
                    }
                    SongSelectRepo.getInstance().deselectAll();
                    if (targets.get(0) != null) {
                        GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(targets.get(0).getAlbumId()), "Added selected Songs to the queue", caller);
                    }
                }
            }
        };
        DialogOption opt = new DialogOption("Add to Queue", "Adds this song to your current \"Playing\"-Queue", action);
        return opt;
    }

    /**
     * Closes the menu, then marks every song in toSelect as selected in SongSelectRepo.
     */
    public static DialogOption createOption_select_allSongs(final ArrayList<Song> toSelect,
                                                            final Dialog toClose, final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toClose != null) {
                    toClose.dismiss();
                }
                SongSelectRepo.getInstance().selectSongs(toSelect);
            }
        };

        DialogOption opt = new DialogOption("Select all", "Select all Songs", action);
        return opt;
    }

    /**
     * Deletes the playlist by id and closes the menu. When backpress is set, it calls
     * onBackPressed so the caller leaves the deleted playlist's screen. Both the playlist list and
     * the home playlist view are then reloaded so neither still shows it.
     */
    public static DialogOption createOption_Playlist_Delete(final Playlist target,
                                                            final Dialog toClose,
                                                            final boolean backpress,
                                                            final Activity caller) {
        View.OnClickListener action = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistUtils.deletePlaylist(caller, target.getId());
                if (toClose != null) {
                    toClose.dismiss();
                }
                if (backpress) {
                    // backpress is chosen by the code that opens the menu; passing false keeps the
                    // caller on its current screen.
                    caller.onBackPressed();
                }
                ViewInfoRepo.getInstance().reloadPlaylistList();
                ViewInfoRepo.getInstance().reloadHomePlaylist();
            }
        };
        DialogOption opt = new DialogOption("Delete", "Delete " + target.getName(), action);

        return opt;
    }

}
