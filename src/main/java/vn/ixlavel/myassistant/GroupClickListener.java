package vn.ixlavel.myassistant;

import android.view.View;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Click handler for one group header. It starts or continues playback of that group's visible
 * songs and tells groupPlayListener about it.
 */
public final class GroupClickListener implements View.OnClickListener {
    public final MusicExpandableAdapter adapter;
    public final int groupPosition;

    public GroupClickListener(MusicExpandableAdapter adapter, int groupPosition) {
        this.adapter = adapter;
        this.groupPosition = groupPosition;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        List list = this.adapter.songsMap.get(this.adapter.groups.get(this.groupPosition));
        // A group with no visible-song entry, or an empty one, is ignored: playback state is
        // untouched and groupPlayListener never fires.
        if (list == null || list.isEmpty()) {
            return;
        }
        Group group = this.adapter.groups.get(this.groupPosition);
        int option = 1;
        // Tapping the group that is already playing keeps the current song; otherwise playback starts at the first song.
        boolean isCurrentGroupPlaying = group.name.equals(this.adapter.playingLabel) && this.adapter.isPlaying;
        String groupName = group.name;
        int position = this.groupPosition;
        if (isCurrentGroupPlaying) {
            this.adapter.updatePlaying(groupName, position, this.adapter.selectedChildIndex, this.adapter.playingSong, false);
            this.adapter.groupPlayListener.invoke(new MusicData(list, groupName, position, option));
        } else {
            // Passing null here drops the previous child selection. The playing branch above keeps
            // selectedChildIndex and playingSong instead.
            this.adapter.updatePlaying(groupName, position, null, (Song) CollectionsKt.first(list), true);
            this.adapter.groupPlayListener.invoke(new MusicData(list, groupName, position, option));
        }
        // A full refresh redraws both the group that stopped playing and the one that started.
        this.adapter.notifyDataSetChanged();
    }
}
