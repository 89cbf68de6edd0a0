/*
 * Tracks the selected songs in one lazily created shared instance, matching songs by getID rather
 * than by object identity. Each kind of listener is a single slot, and setting one replaces the
 * previous one. Selecting adds a song only when its ID is absent. Deselecting removes every entry
 * with a matching ID. The change listener receives the live selection list itself.
 */
package at.solmebex.amoledplayer.player.repository;

import at.solmebex.amoledplayer.player.entity.Song;

import java.util.ArrayList;

public class SongSelectRepo {

    public interface SongSelectionChangedListener {
        void onSelectedSongsChanged(ArrayList<Song> changed);
    }

    public interface SongDeselectListener {
        void onDeselectedSong(long id);
    }

    public interface SongSelectListener {
        void onSelectSong(long id);
    }

    private SongDeselectListener dsListener;
    private SongSelectionChangedListener sListener;
    private SongSelectListener ssListener;
    private ArrayList<Song> selected = new ArrayList<>();

    private SongSelectRepo() {
    }

    public ArrayList<Song> getSelected() {
        return selected;
    }

    private static SongSelectRepo ssr;

    public static SongSelectRepo getInstance() {
        if(ssr==null) {
            ssr=new SongSelectRepo();
        }
        return ssr;
    }

    public void triggerSelectEvent() {
        if(sListener!=null) {
            sListener.onSelectedSongsChanged(selected);
        }
    }

    public void setSongSelectionChangedListener(SongSelectionChangedListener ssl) {
        this.sListener = ssl;
    }

    public void setDeselectSongListener(SongDeselectListener dsl) {
        this.dsListener = dsl;
    }

    public void setSongSelectListener(SongSelectListener ssListener) {
        this.ssListener = ssListener;
    }

    /**
     * Linear scan comparing IDs, so a different Song object with the same ID counts as selected.
     */
    public boolean isSongSelected(Song s) {
        for (Song sel : selected)
            if (sel.getID() == s.getID())
                return true;
        return false;
    }

    public boolean somethingIsSelected() {
        return !selected.isEmpty();
    }

    public void selectSongs(ArrayList<Song> select) {
        for (Song s : select) {
            selectSong(s);
        }
    }

    /**
     * A song whose ID is already present is ignored and no listener fires. Otherwise the change
     * listener fires before the per-song select listener.
     */
    public void selectSong(Song select) {
        if (!isSongSelected(select)) {
            selected.add(select);
            if (sListener != null)
                sListener.onSelectedSongsChanged(selected);
            if (ssListener != null)
                ssListener.onSelectSong(select.getID());
        }
    }

    /**
     * Matches are collected first and removed afterwards, because removing from the list inside
     * its own for-each would throw ConcurrentModificationException. The change listener fires even
     * when no ID matched.
     */
    public void deselectSong(Song deselect) {
        ArrayList<Song> remove = new ArrayList<>();
        for (Song s : selected) {
            if (s.getID() == deselect.getID()) {
                remove.add(s);
                if (dsListener != null) {
                    dsListener.onDeselectedSong(s.getID());
                }
            }
        }
        for (Song s : remove)
            selected.remove(s);
        if (sListener != null)
            sListener.onSelectedSongsChanged(selected);
    }

    /**
     * Each song is reported to the deselect listener before the list is swapped for a new empty
     * one. A list obtained earlier from getSelected keeps its old contents.
     */
    public void deselectAll() {
        for (Song s : selected) {
            if (dsListener != null) {
                dsListener.onDeselectedSong(s.getID());
            }
        }
        selected = new ArrayList<>();
        if (sListener != null)
            sListener.onSelectedSongsChanged(selected);
    }
}
