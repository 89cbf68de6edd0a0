/*
 * Holds a playlist's id, name, date and member song ids, and resolves those ids to Song objects on
 * demand. members is the source list, and songMembers is a cache that reloadSongMembers rebuilds
 * whenever it is empty or differs in size from members. loadPreviewCoverInImageViews reads that
 * cache to fill three image views with album covers taken from the first, middle and last songs.
 */
package at.solmebex.amoledplayer.player.entity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Date;

public class Playlist {
    private long id;
    private String name;
    private Date added;
    private ArrayList<Long> members = new ArrayList<>();
    private ArrayList<Song> songMembers = new ArrayList<>();

    private Bitmap previewCover;


    public void setMembers(ArrayList<Long> members) {
        // The given list is stored as is, so later changes the caller makes to it change this
        // playlist.
        this.members = members;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getAdded() {
        return added;
    }

    public int getSongCount() {
        return members.size();
    }

    public void setAdded(Date added) {
        this.added = added;
    }

    public void addMember(Long m) {
        members.add(m);
    }

    public ArrayList<Long> getMembers() {
        return members;
    }

    public void reloadSongMembers() {
        songMembers = new ArrayList<>();
        for (long m : members) {
            Song s = SongUtils.getSongById(m);
            // Ids that SongUtils cannot resolve are skipped, so songMembers can end up shorter
            // than members.
            if (s != null)
                songMembers.add(s);
        }
    }

    public ArrayList<Song> getSongMembers() {
        // Because skipped ids keep the sizes apart, a playlist with any unresolvable id reloads on
        // every call. Swapping one id for another keeps the sizes equal and goes unnoticed until
        // an explicit reload.
        if (songMembers.size() < 1 || (songMembers.size() != members.size()))
            reloadSongMembers();
        return songMembers;
    }

    public void loadPreviewCoverInImageViews(final Activity caller, ImageView ivLeft, ImageView ivMid, ImageView ivRight) {

        int width = GlobalFunctions.getActivityWidth(caller);
        // Each cover gets a square a third of the activity width, for example 1080 / 3 = 360
        // pixels.
        int singleSize = width / 3;
        ArrayList<Song> mems = getSongMembers();
        // An empty or fully unresolvable playlist shows the placeholder drawable in all three
        // views.
        if (mems.size() < 1) {
            Picasso.with(caller).load(R.drawable.empty_album).resize(singleSize, singleSize).centerCrop().into(ivLeft);
            Picasso.with(caller).load(R.drawable.empty_album).resize(singleSize, singleSize).centerCrop().into(ivMid);
            Picasso.with(caller).load(R.drawable.empty_album).resize(singleSize, singleSize).centerCrop().into(ivRight);
            return;
        }

        Song left = mems.get(0);
        // Middle index (size - 1) / 2: with 4 songs this is index 1, and with 1 song all three
        // picks are the same song.
        Song middle = mems.get((mems.size() - 1) / 2);
        Song right = mems.get(mems.size() - 1);

        if (left != null || middle != null || right != null) {
            long leftId = 0;
            long middleId = 0;
            long rightId = 0;

            // A missing middle falls back to the left album id, and a missing right falls back to
            // the middle one.
            if (left != null)
                leftId = left.getAlbumId();
            if (middle != null)
                middleId = middle.getAlbumId();
            else
                middleId = leftId;

            if (right != null)
                rightId = right.getAlbumId();
            else
                rightId = middleId;

            ImageUtil.loadCoverInImageView(caller, leftId, ivLeft, singleSize);
            ImageUtil.loadCoverInImageView(caller, middleId, ivMid, singleSize);
            ImageUtil.loadCoverInImageView(caller, rightId, ivRight, singleSize);
        }

    }


}
