package vn.ixlavel.myassistant

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * Rows of the floating player's video list. A row click hands its VideoInfo to [listener].
 */
class VideoListAdapter(
    private val videos: ArrayList<VideoInfo>,
    @JvmField val listener: (Any?) -> Any?
) : RecyclerView.Adapter<VideoListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.itemThumbnail)
        val title: TextView = view.findViewById(R.id.itemTitle)
        val channel: TextView = view.findViewById(R.id.itemChannel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val video = videos[position]
        holder.title.text = video.title
        holder.channel.text = video.channelTitle
        Glide.with(holder.itemView.context.applicationContext).load(video.thumbnailUrl).into(holder.thumbnail)
        holder.itemView.setOnClickListener(PairClickListener(2, this, video))
    }

    override fun getItemCount(): Int = videos.size
}
