/*
 * Shows the song library in a vertical list whose sort order and scrollbar indicator follow the
 * last SongFilter stored in preferences. A preset adapter from createInstance is attached and
 * sorted in onCreateView. reloadAdapter builds a fresh adapter from SongUtils.getSongList(),
 * applies the saved filter and swaps it in. reorderList alone sets the filter on the adapter and
 * adds a DragScrollBar: a date indicator for DATE_ADDED, an alphabet indicator for any other
 * filter.
 */
package at.solmebex.amoledplayer.player.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.adapter.song.SongRecyclerAdapter;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.SongFilter;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;

import com.turingtechnologies.materialscrollbar.AlphabetIndicator;
import com.turingtechnologies.materialscrollbar.DateAndTimeIndicator;
import com.turingtechnologies.materialscrollbar.DragScrollBar;

import java.util.ArrayList;

public class SongListFragment extends Fragment {

    private RecyclerView trackList;
    SongRecyclerAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View rootView;

    public static SongListFragment createInstance(SongRecyclerAdapter adapter) {
        SongListFragment frag = new SongListFragment();
        frag.setTracklistAdapter(adapter);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_song_list, container, false);


        trackList = (RecyclerView) rootView.findViewById(R.id.song_list);

        if (trackList != null) {
            trackList.setHasFixedSize(true);
            // A newly inflated list has no adapter, so this attaches the one preset through
            // createInstance, if any.
            if (trackList.getAdapter() == null && adapter != null) {
                trackList.setAdapter(adapter);
            }
            mLayoutManager = new LinearLayoutManager(getContext());
            trackList.setLayoutManager(mLayoutManager);
            if (adapter != null) {
                // Applies the saved sort and adds the scrollbar, skipped without an adapter, so
                // the list then has neither until reloadAdapter runs.
                reorderList(SharedPreferencesHelper.get_latestSongfilter(getActivity()), getActivity());
            }
        }

        return rootView;
    }


    public void setTracklistAdapter(SongRecyclerAdapter adapter) {
        this.adapter = adapter;
    }


    public void filterListByTrackname(String filter) {

        if (adapter != null) {
            adapter.filterSongsByTrackname(filter);
        }
    }


    /**
     * Reattaches the current adapter and tells it that all of its data changed, so every visible
     * row is bound again.
     */
    public void rerenderSongAdapter() {
        if (adapter != null) {
            if (trackList != null) {
                trackList.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Builds a new adapter over a fresh ArrayList holding SongUtils.getSongList(), bound to the
     * given activity.
     */
    public void reloadAdapter(Activity activity) {
        ArrayList<Song> songAdapterList = new ArrayList<>();

        songAdapterList.addAll(SongUtils.getSongList());
        adapter = new SongRecyclerAdapter(songAdapterList, activity);
        // reorderList returns early while trackList is null, so before the view exists the saved
        // filter is not applied to the new adapter here; onCreateView applies it later.
        reorderList(SharedPreferencesHelper.get_latestSongfilter(activity), activity);
        if (trackList != null) {
            trackList.setAdapter(adapter);
        }
    }

    public void reloadAdapter() {
        ArrayList<Song> songAdapterList = new ArrayList<>();

        songAdapterList.addAll(SongUtils.getSongList());
        adapter = new SongRecyclerAdapter(songAdapterList, getActivity());
        // Uses getActivity() as context, so when detached reorderList returns early and the new
        // adapter is stored unsorted.
        reorderList(SharedPreferencesHelper.get_latestSongfilter(getActivity()), getActivity());
        if (trackList != null) {
            trackList.setAdapter(adapter);
        }
    }

    /**
     * Does nothing when context or trackList is null. With a null adapter it calls
     * reloadAdapter(), which sets a new adapter and calls back here. The second pass then finds
     * the adapter set, so the recursion stops after one round.
     */
    public void reorderList(SongFilter sf, Context context) {
        if (context != null) {
            if (trackList != null) {
                if (adapter != null) {
                    adapter.setSongFilter(sf);
                    if (sf == SongFilter.DATE_ADDED) {
                        // Creates a new DragScrollBar on trackList on every call; choosing
                        // DATE_ADDED gives a date-and-time indicator, while any other filter gives
                        // an alphabet indicator.
                        DragScrollBar materialScrollBar = new DragScrollBar(context, trackList, true);
                        materialScrollBar.addIndicator(new DateAndTimeIndicator(context, false, true, true, false), true);
                    } else {
                        DragScrollBar materialScrollBar = new DragScrollBar(context, trackList, true);
                        materialScrollBar.addIndicator(new AlphabetIndicator(context), true);
                    }
                } else {
                    reloadAdapter();
                }
            }
        }
    }

}
