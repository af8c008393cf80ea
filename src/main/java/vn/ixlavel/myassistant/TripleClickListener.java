package vn.ixlavel.myassistant;

import android.view.View;

import kotlin.Triple;

public final class TripleClickListener implements View.OnClickListener {

    public final MusicExpandableAdapter adapter;
    public final String tag;
    public final int position;
    public final int childPosition;
    public final Song song;

    public TripleClickListener(MusicExpandableAdapter adapter, String tag, int position, int childPosition, Song song) {
        this.adapter = adapter;
        this.tag = tag;
        this.position = position;
        this.childPosition = childPosition;
        this.song = song;
    }

    @Override
    public final void onClick(View view) {
        // Cập nhật trạng thái và thông báo thay đổi dữ liệu
        adapter.updatePlaying(tag, position, childPosition, song, true);
        // The listener receives song, tag and position, but childPosition is not passed on.
        adapter.songPlayListener.invoke(new Triple(song, tag, position));
        // Called after the state update, so rebound rows show the new playback state.
        adapter.notifyDataSetChanged();
    }
}
