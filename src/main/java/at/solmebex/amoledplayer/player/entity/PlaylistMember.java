/*
 * Bundles four integers for one playlist entry, its id, audio id, play order and sort order, all
 * set only through the constructor.
 */
package at.solmebex.amoledplayer.player.entity;

public class PlaylistMember {
    private int id;
    private int audio_id;
    private int playOrder;
    private int sortOrder;

    public PlaylistMember(int id, int audio_id, int playOrder, int sortOrder) {
        this.id = id;
        this.audio_id = audio_id;
        this.playOrder = playOrder;
        this.sortOrder = sortOrder;
    }


}
